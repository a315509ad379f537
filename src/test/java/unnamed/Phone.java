package unnamed;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and plays it as a player would: keys
 * and taps go through the host to the canvas. The game's classes live in the host's MIDlet
 * class loader, so their state is read by name.
 */
final class Phone
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int BACK = -8;
	/**
	 * Chosen once per JVM; user.home points the emulator's file record stores into it.
	 */
	private static String home;
	final MIDlet midlet;
	
	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	/**
	 * Starts the game on a new phone: nothing stored.
	 */
	static Phone start() throws Exception
	{
		if (home == null)
		{
			home = Files.createTempDirectory("phone").toString();
			System.setProperty("user.home", home);
		}
		// Deletes only the .rs record stores, so the run starts with nothing stored.
		Files.walk(Paths.get(home)).filter(path -> path.toString().endsWith(".rs")).forEach(path -> path.toFile().delete());
		return restart();
	}
	
	/**
	 * Starts the game again with what the last run stored.
	 */
	static Phone restart() throws Exception
	{
		// Remembered so a MIDlet still current from before is not taken for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "com.kitmaker.thiefrunner.main.ThiefRunnerMidlet" });
		// Polls for up to 10 s (100 × 100 ms).
		for (int i = 0; i < 100; i++)
		{
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current != null && current != before && current.getClass().getName().endsWith("ThiefRunnerMidlet"))
			{
				return new Phone(current);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the MIDlet did not start");
	}
	
	private Field field(String className, String name) throws Exception
	{
		// Loaded by name through the MIDlet's class loader. The test's own classes of the same
		// name have separate statics.
		Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	
	Object get(String className, String name) throws Exception
	{
		// Static fields only.
		return field(className, name).get(null);
	}
	
	int getInt(String className, String name) throws Exception
	{
		// Number covers byte and short fields too, such as helpScroll.
		return ((Number) get(className, name)).intValue();
	}
	
	void set(String className, String name, Object value) throws Exception
	{
		// The value's box must suit the field: Byte for a byte field. An Integer there throws
		// IllegalArgumentException.
		field(className, name).set(null, value);
	}
	
	boolean is(String className, String name) throws Exception
	{
		return ((Boolean) get(className, name)).booleanValue();
	}
	
	int state() throws Exception
	{
		return getInt("unnamed.GameScreen", "state");
	}
	
	String text(int index) throws Exception
	{
		return ((String[]) get("unnamed.Resources", "texts"))[index];
	}
	
	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}
	
	/**
	 * Presses and releases a key, holding it for three frames.
	 */
	void key(int code) throws Exception
	{
		DisplayAccess display = display();
		display.keyPressed(code);
		Thread.sleep(150);
		display.keyReleased(code);
		Thread.sleep(150);
	}
	
	/**
	 * Presses down row times and fire, and waits for the state that follows.
	 */
	void choose(int row, int nextState) throws Exception
	{
		for (int i = 0; i < row; i++)
		{
			key(DOWN);
		}
		key(FIRE);
		waitFor(nextState, 3000);
	}
	
	void tap(int x, int y) throws Exception
	{
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		Thread.sleep(150);
		display.pointerReleased(x, y);
		Thread.sleep(150);
	}
	
	/**
	 * Waits until the game is in the state, and one more frame so the state's entry is done.
	 */
	void waitFor(int state, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// With millis 0, it only checks that the game is already in the state and waits the extra
		// frame.
		while (state() != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("waited for state " + state + ", still in " + state());
			}
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}
	
	/**
	 * Ends the game loop as Exit does, so the next start in this JVM runs alone.
	 */
	void stop() throws Exception
	{
		set("unnamed.GameScreen", "quit", Boolean.TRUE);
		// Waits up to 5 s for the MIDlet to be destroyed; if it is not, it returns quietly.
		for (int i = 0; i < 50 && !destroyed(); i++)
		{
			Thread.sleep(100);
		}
	}
	
	/**
	 * Plays the run until it ends, holding speedKey (0 for none) and, when jump is set, jumping
	 * whenever the action icon shakes.
	 * 
	 * @return the end reason
	 */
	int run(int speedKey, boolean jump) throws Exception
	{
		DisplayAccess display = display();
		if (speedKey != 0)
		{
			display.keyPressed(speedKey);
		}
		// Caps the run at 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!is("unnamed.Game", "gameEnded"))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the run did not end");
			}
			// The shake is polled every 20 ms, so a long shake may get more than one jump.
			if (jump && is("unnamed.Game", "shaking"))
			{
				display.keyPressed(FIRE);
				Thread.sleep(30);
				display.keyReleased(FIRE);
			}
			Thread.sleep(20);
		}
		if (speedKey != 0)
		{
			display.keyReleased(speedKey);
		}
		return getInt("unnamed.Game", "endReason");
	}
	
	/**
	 * Starts the level that the play menu's highlighted row loads, and waits through the 4 s of
	 * loading until play.
	 */
	void loadLevel() throws Exception
	{
		key(FIRE);
		// 15 is loading. After 150 + 3500 ms it must still be loading, then play (7) must follow.
		waitFor(15, 3000);
		Thread.sleep(3500);
		if (state() != 15)
		{
			throw new AssertionError("loading took less than 4 s");
		}
		waitFor(7, 3000);
	}
	
	/**
	 * From the end of a run through the fade to the level-end screen, whose keys count after 4 s.
	 */
	void toLevelEnd() throws Exception
	{
		key(FIRE);
		// 16 is the fade to the level-end screen.
		waitFor(16, 3000);
		Thread.sleep(4000);
	}
	
	/**
	 * From the start through the language screen (English) and the sound question to the main
	 * menu.
	 */
	static Phone toMainMenu(boolean soundOn) throws Exception
	{
		Phone phone = start();
		long end = System.currentTimeMillis() + 5000;
		// Only the first start shows the language screen (10); later starts go straight to sound
		// (11). If neither shows within 5 s, waitFor(11) fails.
		while (phone.state() != 10 && phone.state() != 11 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		if (phone.state() == 10)
		{
			phone.waitFor(10, 0);
			phone.key(FIRE);
		}
		phone.waitFor(11, 3000);
		if (soundOn)
		{
			// Sound row 1 turns sound on; row 0 leaves it off.
			phone.key(DOWN);
		}
		phone.key(FIRE);
		phone.waitFor(2, 3000);
		return phone;
	}
	
	boolean destroyed()
	{
		// True once another MIDlet, or none, is current.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
