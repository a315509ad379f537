package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	/**
	 * The first start asks the language, then sound; Exit's Yes ends the MIDlet; the next start
	 * remembers the language and goes from the splash to sound.
	 */
	@Test
	public void firstStartAsksLanguageThenSoundAndExitEndsTheMidlet() throws Exception
	{
		Phone phone = Phone.start();
		// The splash (0) shows at once.
		assertEquals(0, phone.state());
		phone.waitFor(10, 5000);
		phone.key(Phone.RIGHT);
		// Unlike Settings, the first language screen switches the texts as soon as a language is
		// highlighted.
		assertEquals("Español", phone.text(36));
		assertEquals("Idioma", phone.text(24));
		phone.choose(0, 11);
		phone.choose(0, 2);
		assertEquals("Jugar", phone.text(0));
		// as if two levels were won
		phone.set("unnamed.Game", "unlockedLevels", Integer.valueOf(3));
		// The left soft key on the main menu opens the exit question; its row 1 (Yes) ends the
		// MIDlet.
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(17, 3000);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		Thread.sleep(500);
		assertTrue(phone.destroyed());
		// The record stores are kept, so Spanish (1) and the three open levels come back.
		Phone again = Phone.restart();
		again.waitFor(11, 5000);
		assertEquals(1, again.getInt("unnamed.Resources", "language"));
		assertEquals(3, again.getInt("unnamed.Game", "unlockedLevels"));
		again.stop();
	}
	
	/**
	 * Back on the first start's language screen goes on to sound, and sound to the main menu.
	 */
	@Test
	public void backOnTheFirstLanguageScreenStillReachesTheMainMenu() throws Exception
	{
		Phone phone = Phone.start();
		phone.waitFor(10, 5000);
		phone.key(Phone.BACK);
		phone.waitFor(11, 3000);
		phone.choose(0, 2);
		phone.stop();
	}
}
