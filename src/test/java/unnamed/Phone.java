package unnamed;

import java.lang.reflect.Field;
import java.nio.file.Files;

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
	private static boolean homeSet;
	final MIDlet midlet;
	
	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	/**
	 * Starts the game; the record stores live in the folder the JVM's user.home names, so a
	 * second start in the same JVM finds what the first one stored.
	 */
	static Phone start() throws Exception
	{
		if (!homeSet)
		{
			// a new phone: nothing stored yet
			homeSet = true;
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		}
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "com.kitmaker.thiefrunner.main.ThiefRunnerMidlet" });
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
		Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	
	Object get(String className, String name) throws Exception
	{
		return field(className, name).get(null);
	}
	
	int getInt(String className, String name) throws Exception
	{
		return ((Number) get(className, name)).intValue();
	}
	
	void set(String className, String name, Object value) throws Exception
	{
		field(className, name).set(null, value);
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
	 * From the start through the language screen (English) and the sound question (No) to the
	 * main menu.
	 */
	static Phone toMainMenu() throws Exception
	{
		Phone phone = start();
		phone.waitFor(10, 5000);
		phone.key(FIRE);
		phone.waitFor(11, 3000);
		phone.key(FIRE);
		phone.waitFor(2, 3000);
		return phone;
	}
	
	boolean destroyed()
	{
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
