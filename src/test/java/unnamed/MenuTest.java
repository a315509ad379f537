package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest
{
	private Phone phone;
	
	@After
	public void stop() throws Exception
	{
		// Clears the tilt so the next phone lies level again.
		System.clearProperty("sensor.acceleration");
		phone.stop();
	}
	
	private int selected() throws Exception
	{
		// The selected row is the list's scroll offset plus the cursor within the visible rows.
		return phone.getInt("unnamed.GameScreen", "scrollIndex") + phone.getInt("unnamed.GameScreen", "cursor");
	}
	
	/**
	 * On a touch screen two of the five rows fit; keys and the scroll arrows move through them, a
	 * tap selects only when it is released on the row it pressed, back opens the exit question.
	 */
	@Test
	public void mainMenuScrollsAndSelectsOnRelease() throws Exception
	{
		phone = Phone.toMainMenu(false);
		assertEquals(2, phone.getInt("unnamed.GameScreen", "visibleItems"));
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		// Three downs from row 0 reach row 3, scrolling the two-row window down to start at row 2.
		assertEquals(3, selected());
		// the up arrow above the buttons scrolls the list back by a row
		phone.tap(120, 153);
		assertEquals(1, phone.getInt("unnamed.GameScreen", "scrollIndex"));
		// Pressed on one row and released on another, so nothing is selected and the main menu (2)
		// stays.
		phone.display().pointerPressed(120, 208);
		Thread.sleep(150);
		phone.display().pointerReleased(120, 268);
		Thread.sleep(150);
		assertEquals(2, phone.state());
		// With the list scrolled to 1, the lower visible row is row 2, which opens help (4).
		phone.tap(120, 268);
		phone.waitFor(4, 2000);
		phone.key(Phone.BACK);
		phone.waitFor(2, 2000);
		phone.key(Phone.BACK);
		phone.waitFor(17, 2000);
		// Row 0 of the exit question (17) returns to the main menu; row 1 ends the MIDlet.
		phone.choose(0, 2);
	}
	
	/**
	 * Settings' Language changes the texts only on confirm, a tilt steps the language once however
	 * long it is held, and Back returns to Settings.
	 */
	@Test
	public void settingsLanguageAppliesOnConfirm() throws Exception
	{
		phone = Phone.toMainMenu(false);
		phone.choose(1, 3);
		assertEquals(3, phone.getInt("unnamed.GameScreen", "itemCount"));
		// Settings row 1 opens the language screen (10).
		phone.choose(1, 10);
		phone.key(Phone.RIGHT);
		// The right key moved the choice, but the texts stay English until fire.
		assertEquals("Language", phone.text(24));
		System.setProperty("sensor.acceleration", "-5,0,8");
		Thread.sleep(400);
		System.setProperty("sensor.acceleration", "0,0,9.8");
		// Right went to 1 and the held tilt went to 2 only once. Language 2 is French.
		assertEquals(2, phone.getInt("unnamed.GameScreen", "languageChoice"));
		phone.key(Phone.FIRE);
		assertEquals("Langue", phone.text(24));
		phone.choose(1, 3);
		// Text 9 is also French now.
		assertEquals("Son", phone.text(9));
	}
	
	/**
	 * The touch help text scrolls with keys and a downward tilt, not a sideways one, and stops at
	 * its last line; a tap closes it. About closes with back.
	 */
	@Test
	public void helpScrollsAndAboutCloses() throws Exception
	{
		phone = Phone.toMainMenu(false);
		phone.choose(2, 4);
		phone.key(Phone.DOWN);
		assertEquals(1, phone.getInt("unnamed.GameScreen", "helpScroll"));
		// tipped right and a little down, 20 degrees: the right band, not the down one
		System.setProperty("sensor.acceleration", "-4.7,1.7,8");
		Thread.sleep(300);
		assertEquals(1, phone.getInt("unnamed.GameScreen", "helpScroll"));
		// Tipped down: one more line.
		System.setProperty("sensor.acceleration", "0,5,8");
		Thread.sleep(300);
		System.setProperty("sensor.acceleration", "0,0,9.8");
		assertEquals(2, phone.getInt("unnamed.GameScreen", "helpScroll"));
		// A scroll past the end is pulled back to the last line within a few frames.
		phone.set("unnamed.GameScreen", "helpScroll", Byte.valueOf((byte) 100));
		Thread.sleep(200);
		int last = phone.getInt("unnamed.GameScreen", "helpScroll");
		assertTrue(last > 2 && last < 100);
		phone.key(Phone.DOWN);
		assertEquals(last, phone.getInt("unnamed.GameScreen", "helpScroll"));
		// A tap closes help to the main menu; row 3 there opens About (5).
		phone.tap(120, 200);
		phone.waitFor(2, 2000);
		phone.choose(3, 5);
		phone.key(Phone.BACK);
		phone.waitFor(2, 2000);
	}
}
