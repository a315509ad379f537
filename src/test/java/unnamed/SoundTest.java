package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * The emulator here has no audio device, so the players fail and the game goes on silently;
 * what the game asks of the music shows in Sound's track and flags.
 */
public class SoundTest
{
	private Phone phone;
	
	@After
	public void stop() throws Exception
	{
		phone.stop();
	}
	
	private void startLevel() throws Exception
	{
		phone.choose(0, 6);
		// Play menu row 0 starts loading (15).
		phone.choose(0, 15);
		// the menu music stops for loading
		assertEquals(-1, phone.getInt("unnamed.Sound", "track"));
		// Allows 8 s for the 4 s of loading.
		phone.waitFor(7, 8000);
	}
	
	/**
	 * Yes starts the menu music; Settings' Sound No leaves every later play silent, the level's
	 * too.
	 */
	@Test
	public void yesPlaysMenuMusicAndNoSilencesLaterPlays() throws Exception
	{
		phone = Phone.toMainMenu(true);
		assertTrue(phone.is("unnamed.Sound", "enabled"));
		// Track 0 is the menu music.
		assertEquals(0, phone.getInt("unnamed.Sound", "track"));
		phone.choose(1, 3);
		phone.choose(0, 11);
		// Settings row 0 is the sound question (11); its row 0 is No and returns to Settings.
		phone.choose(0, 3);
		assertFalse(phone.is("unnamed.Sound", "enabled"));
		assertEquals(-1, phone.getInt("unnamed.Sound", "track"));
		phone.key(Phone.BACK);
		phone.waitFor(2, 2000);
		startLevel();
		// Even the level music stays off.
		assertEquals(-1, phone.getInt("unnamed.Sound", "track"));
	}
	
	/**
	 * The level music starts with play; a pause pauses it and Continue resumes it; an interruption
	 * halves the volume and leaving to the main menu doubles it back; the pause menu's sound Yes
	 * does not restart the music.
	 */
	@Test
	public void levelMusicFollowsPauseAndInterruption() throws Exception
	{
		phone = Phone.toMainMenu(true);
		startLevel();
		// Track 2 is the level music.
		assertEquals(2, phone.getInt("unnamed.Sound", "track"));
		assertTrue(phone.is("unnamed.Sound", "playing"));
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(9, 2000);
		assertFalse(phone.is("unnamed.Sound", "playing"));
		phone.choose(0, 7);
		assertTrue(phone.is("unnamed.Sound", "playing"));
		Displayable game = phone.display().getCurrent();
		phone.display().setCurrent(new Form("call"));
		phone.waitFor(9, 2000);
		// 100 halved to 50.
		assertEquals(50, phone.getInt("unnamed.Sound", "volume"));
		phone.display().setCurrent(game);
		phone.choose(2, 11);
		// Pause menu row 2 is the sound question; Yes (row 1) returns to the pause menu (9).
		phone.choose(1, 9);
		assertEquals(2, phone.getInt("unnamed.Sound", "track"));
		phone.choose(1, 14);
		phone.choose(1, 2);
		assertEquals(100, phone.getInt("unnamed.Sound", "volume"));
		// Leaving restores volume 100 and the menu track.
		assertEquals(0, phone.getInt("unnamed.Sound", "track"));
	}
}
