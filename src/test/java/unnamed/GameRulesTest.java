package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the run, frame by frame without the emulator's clock.
 */
public class GameRulesTest
{
	private static void start(String cells, int policeSpeed, int seconds)
	{
		Loader.cells = cells;
		Loader.policeSpeed = policeSpeed;
		Loader.timeLimit = seconds;
		GameScreen.frameSteps = 1;
		Game.start(1);
	}
	
	/**
	 * Runs frames until the run ends, jumping whenever the action icon shakes: 0 never, 1 with
	 * fire, 2 with a tap on the icon.
	 */
	private static int run(int jump)
	{
		// The frame cap turns a run that never ends into a failed assertion, not a hang.
		for (int frame = 0; frame < 2000 && !Game.gameEnded; frame++)
		{
			if (jump == 1 && Game.shaking)
			{
				Input.keyPressed(-5);
			}
			if (jump == 2 && Game.shaking)
			{
				Input.pointerPressed(206, 370);
				Input.pointerReleased(206, 370);
			}
			Game.updatePlaying();
			Game.afterPlaying();
			// Fire is released every frame, so a held shake still gives one press a frame.
			// endFrame hands on events that came after the read.
			Input.keyReleased(-5);
			Input.endFrame();
		}
		assertTrue(Game.gameEnded);
		return Game.endReason;
	}
	
	@Test
	public void gapsMustBeJumpedAndDiamondsScore()
	{
		start("--D---_------", 0, 60);
		// End reasons: 0 won, 1 caught, 2 fell, 3 out of time. The diamond comes before the gap,
		// so both runs score 100.
		assertEquals(2, run(0));
		assertEquals(100, Game.score);
		start("--D---_------", 0, 60);
		assertEquals(0, run(2));
		assertEquals(100, Game.score);
	}
	
	@Test
	public void fencesNotJumpedLetThePoliceCatchUp()
	{
		start("---F---F---F---F------", 60, 60);
		assertEquals(1, run(0));
		start("---F---F---F---F------", 60, 60);
		assertEquals(0, run(1));
	}
	
	/**
	 * Play time counts from levelStartTime, which resuming from a pause resets.
	 */
	@Test
	public void timeRunsOutOnlyWhilePlaying() throws Exception
	{
		start("-----", 0, 1);
		Thread.sleep(600);
		Game.afterPlaying();
		// a pause of 600 ms, then the resume
		Thread.sleep(600);
		Game.levelStartTime = System.currentTimeMillis();
		Game.afterPlaying();
		assertFalse(Game.gameEnded);
		Thread.sleep(500);
		// 600 + 500 = 1100 ms played passes the limit. The 1200 ms of wall clock before the resume
		// did not.
		Game.afterPlaying();
		assertEquals(3, Game.endReason);
	}
}
