package com.kitmaker.thiefrunner.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Input;

public final class ThiefRunnerMidlet
	extends MIDlet
{
	/**
	 * This MIDlet, handed to the ad SDK when the game ends.
	 */
	public static MIDlet ms_vMIDlet;
	/**
	 * When true the game loops its music itself through Sound.update() each frame, for phones
	 * whose players ignore a loop count.
	 */
	public static boolean playMusicMyself = false;
	private static GameScreen screen;
	
	protected void startApp()
	{
		// Later startApps come after a pause; showNotify resumes the sound, so only the first
		// one builds the game.
		if (screen != null)
		{
			return;
		}
		ms_vMIDlet = this;
		screen = new GameScreen();
		Input.touchSupported = screen.hasPointerEvents();
		Display.getDisplay(this).setCurrent(screen);
		// The loop counts its frames from here.
		GameScreen.lastFrameTime = System.currentTimeMillis();
		// The loop runs on its own thread so that startApp returns and the host's event thread
		// stays free to deliver keys and taps.
		new Thread(screen).start();
	}
	
	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional) {}
}
