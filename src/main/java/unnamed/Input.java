package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Keys, pointer and tilt. The event methods run on the host's event thread and record into the
 * next frame's fields; the game loop reads this frame's once a frame and calls endFrame() when
 * the frame is done, which hands the next frame's over. So an event that arrives after a frame
 * has read its input counts in the next frame instead of being lost.
 */
public final class Input
{
	private static final int UP = 1;
	private static final int DOWN = 2;
	private static final int LEFT = 4;
	private static final int RIGHT = 8;
	private static final int FIRE = 16;
	private static final int LEFT_SOFT = 32;
	private static final int RIGHT_SOFT = 64;
	private static final int BACK = 128;
	public static boolean touchSupported;
	private static int keysHeld;
	/**
	 * Keys pressed before the last endFrame, since the one before. A key pressed and released
	 * between two frames still counts as down for one frame, so a quick tap is not lost.
	 */
	private static int keysPressed;
	private static int pressX = -1;
	private static int pressY = -1;
	private static int releaseX = -1;
	private static int releaseY = -1;
	private static int dragX = -1;
	private static int dragY = -1;
	private static int holdX = -1;
	private static int holdY = -1;
	private static int nextKeysPressed;
	private static int nextPressX = -1;
	private static int nextPressY = -1;
	private static int nextReleaseX = -1;
	private static int nextReleaseY = -1;
	private static int nextDragX = -1;
	private static int nextDragY = -1;
	private static int nextHoldX = -1;
	private static int nextHoldY = -1;
	private static boolean pointerDown;
	/**
	 * Set when clearPointer() forgets a touch that is still down: its drags and release are
	 * dropped too, so the tap that closed a screen does not also select in the next one.
	 */
	private static boolean touchCleared;
	private static SensorConnection sensor;
	private static boolean sensorOpened;
	
	/**
	 * The digits 2, 8, 4, 6 and 5 double the direction keys and fire. Any other code gives 0 and
	 * is ignored.
	 */
	private static int keyBit(int keyCode)
	{
		switch (keyCode)
		{
		case -1:
		case '2':
			return UP;
		case -2:
		case '8':
			return DOWN;
		case -3:
		case '4':
			return LEFT;
		case -4:
		case '6':
			return RIGHT;
		case -5:
		case '5':
			return FIRE;
		case -6:
			return LEFT_SOFT;
		case -7:
			return RIGHT_SOFT;
		case -8:
		case -11:
			return BACK;
		default:
			return 0;
		}
	}
	
	public static synchronized void keyPressed(int keyCode)
	{
		keysHeld |= keyBit(keyCode);
		// Remembered apart from keysHeld, so a release before endFrame still leaves the press for
		// the next frame.
		nextKeysPressed |= keyBit(keyCode);
	}
	
	public static synchronized void keyReleased(int keyCode)
	{
		keysHeld &= ~keyBit(keyCode);
	}
	
	private static boolean isDown(int key)
	{
		// Down while held, or when pressed since the last frame even if already released.
		return ((keysHeld | keysPressed) & key) != 0;
	}
	
	public static boolean isUpKey()
	{
		return isDown(UP);
	}
	
	public static boolean isDownKey()
	{
		return isDown(DOWN);
	}
	
	public static boolean isLeftKey()
	{
		return isDown(LEFT);
	}
	
	public static boolean isRightKey()
	{
		return isDown(RIGHT);
	}
	
	public static boolean isFireKey()
	{
		return isDown(FIRE);
	}
	
	public static boolean isLeftSoftDown()
	{
		return isDown(LEFT_SOFT);
	}
	
	public static boolean isRightSoftDown()
	{
		return isDown(RIGHT_SOFT);
	}
	
	public static boolean isBackDown()
	{
		return isDown(BACK);
	}
	
	public static synchronized void pointerPressed(int x, int y)
	{
		// A new press restarts the hold at its own point and lifts an earlier clear.
		nextPressX = nextHoldX = x;
		nextPressY = nextHoldY = y;
		pointerDown = true;
		touchCleared = false;
	}
	
	public static synchronized void pointerDragged(int x, int y)
	{
		if (touchCleared)
		{
			return;
		}
		nextDragX = nextHoldX = x;
		nextDragY = nextHoldY = y;
	}
	
	public static synchronized void pointerReleased(int x, int y)
	{
		// The hold is handed over with the release, so a tap that is pressed and released
		// within one frame still moves the cursor before its release is read.
		pointerDown = false;
		if (!touchCleared)
		{
			nextReleaseX = x;
			nextReleaseY = y;
		}
	}
	
	private static void read(int[] pointer, int x, int y)
	{
		// Both are -1 when there was no such event in this frame.
		pointer[0] = x;
		pointer[1] = y;
	}
	
	public static void readPointerPress(int[] pointer)
	{
		read(pointer, pressX, pressY);
	}
	
	public static void readPointerRelease(int[] pointer)
	{
		read(pointer, releaseX, releaseY);
	}
	
	public static void readPointerDrag(int[] pointer)
	{
		read(pointer, dragX, dragY);
	}
	
	public static void readPointerHold(int[] pointer)
	{
		read(pointer, holdX, holdY);
	}
	
	public static synchronized void clearPointer()
	{
		pressX = pressY = releaseX = releaseY = dragX = dragY = holdX = holdY = -1;
		// What came for the next frame is the rest of the same touch, unless a new touch began.
		if (nextPressX == -1)
		{
			nextReleaseX = nextReleaseY = nextDragX = nextDragY = nextHoldX = nextHoldY = -1;
			// Only a touch still down is ignored from here on; its next press lifts this again.
			touchCleared = pointerDown;
		}
	}
	
	public static synchronized void endFrame()
	{
		// Synchronized with the event methods, so no event lands halfway through the hand-over.
		keysPressed = nextKeysPressed;
		pressX = nextPressX;
		pressY = nextPressY;
		releaseX = nextReleaseX;
		releaseY = nextReleaseY;
		dragX = nextDragX;
		dragY = nextDragY;
		holdX = nextHoldX;
		holdY = nextHoldY;
		nextKeysPressed = 0;
		nextPressX = nextPressY = nextReleaseX = nextReleaseY = nextDragX = nextDragY = -1;
		// While the finger stays down, the hold carries into following frames; otherwise it lasts
		// one frame.
		if (!pointerDown)
		{
			nextHoldX = nextHoldY = -1;
		}
	}
	
	/**
	 * The direction the phone is tipped, in degrees on the screen: 360 (not 0) right, 90 down
	 * toward the player, 180 left, 270 up. 0 when the phone lies level or has no accelerometer.
	 * 
	 * @param deadZone how far, in m/s^2 across the screen, the phone must be tipped before it
	 *            counts; less is level
	 * @param offset degrees added to the direction, for a screen turned against the sensor
	 */
	public static int getTiltAngle(byte deadZone, int offset)
	{
		if (!sensorOpened)
		{
			// Opened once; a phone without an accelerometer keeps sensor null.
			sensorOpened = true;
			try
			{
				SensorInfo[] infos = SensorManager.findSensors("acceleration", null);
				if (infos.length > 0)
				{
					sensor = (SensorConnection) Connector.open(infos[0].getUrl());
				}
			}
			catch (Exception e)
			{
				sensor = null;
			}
		}
		if (sensor == null)
		{
			return 0;
		}
		double x;
		double y;
		try
		{
			Data[] data = sensor.getData(1);
			// Tipping the right edge down takes the felt acceleration away from +x, and tipping
			// the bottom edge down moves it toward +y; so -x is right and +y is down on screen.
			x = -data[0].getDoubleValues()[0];
			y = data[1].getDoubleValues()[0];
		}
		catch (Exception e)
		{
			return 0;
		}
		// Squares are compared, so no square root is needed; a dead zone of 1 means 1 m/s^2.
		if (x * x + y * y < deadZone * deadZone)
		{
			return 0;
		}
		int angle = ((int) direction(x, y) + offset) % 360;
		// A direction of 0 comes back as 360, so that 0 keeps meaning level. A negative result is
		// wrapped: -20 gives 340.
		return angle <= 0 ? angle + 360 : angle;
	}
	
	/**
	 * The angle of (x, y) in degrees, 0 to 360. CLDC's Math has no atan, so this uses
	 * atan(z) = 45z + 15.6z(1 - |z|) for |z| <= 1, which is within a third of a degree.
	 */
	private static double direction(double x, double y)
	{
		double ax = Math.abs(x);
		double ay = Math.abs(y);
		// The smaller over the larger, so z is between 0 and 1, where the formula holds.
		double z = ax > ay ? ay / ax : ax / ay;
		// For z = 1, 45 degrees; for z = 0.5, 22.5 + 3.9 = 26.4, against a true 26.57.
		double angle = 45 * z + 15.6 * z * (1 - z);
		if (ay > ax)
		{
			// Steeper than 45 degrees: the angle is measured from the other axis.
			angle = 90 - angle;
		}
		if (x < 0)
		{
			angle = 180 - angle;
		}
		// The left half mirrors the angle about 90, and negative y mirrors it below the x axis.
		return y < 0 ? 360 - angle : angle;
	}
	
	public static void release()
	{
		try
		{
			if (sensor != null)
			{
				sensor.close();
			}
		}
		catch (Exception e) {}
		sensor = null;
		// The next getTiltAngle looks for the sensor again.
		sensorOpened = false;
	}
}
