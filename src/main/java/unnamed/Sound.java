package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.kitmaker.thiefrunner.main.ThiefRunnerMidlet;

/**
 * The music: one MIDI player at a time. Without audio the game goes on silently: every failure
 * of the player is caught and only leaves it null.
 */
public final class Sound
{
	private static Player player;
	/**
	 * The track wanted now (0 menus, 2 levels), -1 for none; kept even when the player fails.
	 */
	static byte track = -1;
	/**
	 * True while the track should sound: cleared by a pause, set again by resume.
	 */
	static boolean playing;
	static boolean enabled = true;
	private static int volume = 100;
	
	public static void play(byte newTrack)
	{
		if (!enabled)
		{
			return;
		}
		// Closes any earlier player, so only one player exists.
		stop(true);
		track = newTrack;
		playing = true;
		try
		{
			player = Manager.createPlayer(Sound.class.getResourceAsStream("/snd/track" + newTrack + ".mid"), "audio/midi");
			player.realize();
			player.prefetch();
			// Looped by the player, or by update() when the game loops its music itself.
			player.setLoopCount(ThiefRunnerMidlet.playMusicMyself ? 1 : -1);
			applyVolume();
			player.start();
		}
		catch (Throwable e)
		{
			// A player that failed partway is closed and left null.
			close();
		}
	}
	
	/**
	 * @param forGood true stops the track; false pauses it until resume()
	 */
	public static void stop(boolean forGood)
	{
		playing = false;
		if (forGood)
		{
			track = -1;
			close();
		}
		else if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Throwable e)
			{
				close();
			}
		}
	}
	
	public static void resume()
	{
		if (!enabled || track == -1)
		{
			return;
		}
		playing = true;
		// This only restarts an existing player. After stop(true), track is -1 and nothing
		// resumes.
		start();
	}
	
	private static void start()
	{
		try
		{
			if (player != null)
			{
				player.start();
			}
		}
		catch (Throwable e)
		{
			close();
		}
	}
	
	private static void close()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
	
	public static void enable()
	{
		enabled = true;
	}
	
	public static void disable()
	{
		stop(true);
		enabled = false;
	}
	
	public static int getVolume()
	{
		return volume;
	}
	
	public static void setVolume(int newVolume)
	{
		// Kept within 0..100, the range of VolumeControl.
		volume = Math.max(0, Math.min(100, newVolume));
		applyVolume();
	}
	
	private static void applyVolume()
	{
		if (player != null)
		{
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
			{
				control.setLevel(volume);
			}
		}
	}
	
	/**
	 * Restarts the track when it has ended; for phones whose players ignore the loop count.
	 */
	public static void update()
	{
		// playing is false during a pause, so a paused track is not restarted here.
		if (playing && player != null && player.getState() != Player.STARTED)
		{
			start();
		}
	}
	
	public static void release()
	{
		stop(true);
	}
}
