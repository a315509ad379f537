package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The two loaders: group 1 the graphics every level shares, group 2 the data of the level Game
 * is about to play.
 */
public final class Loader
{
	static Image thief;
	static Image police;
	static Image fence;
	static Image roof;
	static Image diamond;
	/**
	 * The level that group 2 holds, 0 for none.
	 */
	static int level;
	/**
	 * Seconds the level gives the thief.
	 */
	static int timeLimit;
	/**
	 * Sixteenths of a pixel the police run a frame.
	 */
	static int policeSpeed;
	/**
	 * One character a roof cell: '-' roof, 'F' a fence on it, 'D' a diamond on it, '_' a gap.
	 */
	static String cells;
	
	public static void load(int group)
	{
		if (isLoaded(group))
		{
			return;
		}
		if (group == 1)
		{
			thief = Resources.image("thief");
			police = Resources.image("police");
			fence = Resources.image("fence");
			roof = Resources.image("roof");
			diamond = Resources.image("diamond");
			return;
		}
		// Always the level Game is about to play, so loading can never fill group 2 with a
		// different one.
		int wanted = Game.prepareLevel();
		Vector lines = Resources.readLines("/levels/" + wanted + ".txt");
		timeLimit = Integer.parseInt((String) lines.elementAt(0));
		policeSpeed = Integer.parseInt((String) lines.elementAt(1));
		// Every line, the cells too, must end in a newline: readLines keeps only terminated lines.
		cells = (String) lines.elementAt(2);
		// Set last, so a failed parse leaves group 2 unloaded.
		level = wanted;
	}
	
	/**
	 * Group 2 counts as loaded only when it holds the level Game is about to play.
	 */
	static boolean isLoaded(int group)
	{
		return group == 1 ? thief != null : level == Game.prepareLevel();
	}
	
	public static void unload(int group)
	{
		if (group == 1)
		{
			thief = police = fence = roof = diamond = null;
		}
		else
		{
			cells = null;
			level = 0;
		}
	}
}
