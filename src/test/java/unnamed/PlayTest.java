package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class PlayTest
{
	private Phone phone;
	
	@After
	public void stop() throws Exception
	{
		// Ends the game loop so the next test's MIDlet runs alone.
		phone.stop();
	}
	
	/**
	 * New game loads level 1, the run is won, the play menu then offers Continue, which loads
	 * level 2.
	 */
	@Test
	public void newGameIsWonAndContinueLoadsTheNextLevel() throws Exception
	{
		phone = Phone.toMainMenu(false);
		// Main menu row 0 opens the play menu (6). With nothing won it has two rows.
		phone.choose(0, 6);
		assertEquals(2, phone.getInt("unnamed.GameScreen", "itemCount"));
		phone.loadLevel();
		assertEquals(1, phone.getInt("unnamed.Loader", "level"));
		// Running fast and jumping every gap wins (0).
		assertEquals(0, phone.run(Phone.RIGHT, true));
		assertTrue(phone.getInt("unnamed.Game", "score") > 0);
		phone.toLevelEnd();
		// The left soft key goes to the play menu. Winning level 1 opened level 2 and added two
		// rows.
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(6, 3000);
		assertEquals(2, phone.getInt("unnamed.Game", "unlockedLevels"));
		assertEquals(4, phone.getInt("unnamed.GameScreen", "itemCount"));
		phone.loadLevel();
		assertEquals(2, phone.getInt("unnamed.Loader", "level"));
	}
	
	/**
	 * A gap not jumped is a fall, running slowly lets the police catch up, and the level-end
	 * screen's right soft key retries the same level.
	 */
	@Test
	public void fallingAndBeingCaughtLoseAndRetry() throws Exception
	{
		phone = Phone.toMainMenu(false);
		phone.choose(0, 6);
		phone.loadLevel();
		// Without jumps the first gap is a fall (2).
		assertEquals(2, phone.run(0, false));
		phone.toLevelEnd();
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(15, 3000);
		// Allows 6 s for the 4 s of loading.
		phone.waitFor(7, 6000);
		// A loss opens no level.
		assertEquals(1, phone.getInt("unnamed.Game", "unlockedLevels"));
		// Held left slows the run, so the police catch up (1) even with every jump.
		assertEquals(1, phone.run(Phone.LEFT, true));
	}
	
	/**
	 * The left soft key pauses once a press, Continue waits for fire, back pauses too, Main menu
	 * asks first; an interruption pauses as well.
	 */
	@Test
	public void pauseResumesAndLeaves() throws Exception
	{
		phone = Phone.toMainMenu(false);
		phone.choose(0, 6);
		phone.loadLevel();
		phone.display().keyPressed(Phone.LEFT_SOFT);
		phone.waitFor(9, 2000);
		Thread.sleep(300);
		// The key is released on the pause menu (9), and the release does not resume.
		phone.display().keyReleased(Phone.LEFT_SOFT);
		Thread.sleep(200);
		// held through the pause menu, the key did not resume at once
		assertEquals(9, phone.state());
		// Row 0 (Continue) returns to play (7), but the game stays still until fire.
		phone.choose(0, 7);
		assertFalse(phone.is("unnamed.Game", "active"));
		phone.key(Phone.FIRE);
		assertTrue(phone.is("unnamed.Game", "active"));
		phone.key(Phone.BACK);
		phone.waitFor(9, 2000);
		// Main menu asks first (14); its row 0 returns to the pause menu.
		phone.choose(1, 14);
		phone.choose(0, 9);
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(7, 2000);
		phone.key(Phone.FIRE);
		// a call takes the screen, then gives it back
		Displayable game = phone.display().getCurrent();
		// Another screen taking the display pauses the game.
		phone.display().setCurrent(new Form("call"));
		phone.waitFor(9, 2000);
		phone.display().setCurrent(game);
		phone.choose(1, 14);
		// Row 1 of the question leaves to the main menu.
		phone.choose(1, 2);
	}
	
	/**
	 * With levels won, Select level cycles through them and loads the chosen one in place of the
	 * level loaded at start; after it, the left soft key returns to the level list.
	 */
	@Test
	public void selectedLevelReturnsToTheLevelList() throws Exception
	{
		phone = Phone.toMainMenu(false);
		// a phone on which four levels are won
		phone.set("unnamed.Game", "unlockedLevels", Integer.valueOf(5));
		phone.choose(0, 6);
		// Play menu row 2 is the level list (12).
		phone.choose(2, 12);
		phone.key(Phone.LEFT);
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.getInt("unnamed.Game", "selectedLevel"));
		phone.key(Phone.LEFT);
		// Cycles through the four won levels only. Left from 1 wraps to 4, and right goes back to
		// 1.
		assertEquals(4, phone.getInt("unnamed.Game", "selectedLevel"));
		// the start loaded level 1; the chosen one loads after the 4 s
		assertEquals(1, phone.getInt("unnamed.Loader", "level"));
		phone.loadLevel();
		assertEquals(4, phone.getInt("unnamed.Loader", "level"));
		assertEquals(0, phone.run(Phone.RIGHT, true));
		phone.toLevelEnd();
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor(12, 3000);
		// Replaying a won level opens no new one.
		assertEquals(5, phone.getInt("unnamed.Game", "unlockedLevels"));
	}
	
	/**
	 * Winning level 9 returns to the main menu with all levels won, the play menu then has three
	 * rows, and its New game asks before it resets the progress.
	 */
	@Test
	public void winningLevelNineWinsAllAndNewGameAsksFirst() throws Exception
	{
		phone = Phone.toMainMenu(false);
		// a phone on which eight levels are won
		phone.set("unnamed.Game", "unlockedLevels", Integer.valueOf(9));
		phone.choose(0, 6);
		phone.loadLevel();
		assertEquals(9, phone.getInt("unnamed.Loader", "level"));
		assertEquals(0, phone.run(Phone.RIGHT, true));
		phone.toLevelEnd();
		// After the last level the level-end screen goes to the main menu by itself.
		phone.waitFor(2, 3000);
		assertEquals(10, phone.getInt("unnamed.Game", "unlockedLevels"));
		phone.choose(0, 6);
		assertEquals(3, phone.getInt("unnamed.GameScreen", "itemCount"));
		// Row 0 of the New game question (13) returns to the play menu. Row 1 loads (15) with
		// progress reset to level 1.
		phone.choose(0, 13);
		phone.choose(0, 6);
		phone.choose(0, 13);
		phone.choose(1, 15);
		assertEquals(1, phone.getInt("unnamed.Game", "unlockedLevels"));
	}
}
