package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The run: a rooftop chase seen from the side. The thief runs on his own through the level's roof
 * cells, the police run behind him; he must reach the level's end in time, jumping fences and
 * gaps and picking up diamonds on the way.
 */
public final class Game
{
	/**
	 * The tilt bands in degrees, also GameScreen's for the menus: right up to angleRightLimit
	 * (and again above angleUpLimit), then down, left and up up to their limits; each band is
	 * widened by angleTolerance on both sides.
	 */
	public static int angleRightLimit = 45;
	public static int angleDownLimit = 135;
	public static int angleLeftLimit = 225;
	public static int angleUpLimit = 315;
	public static int angleTolerance = 10;
	private static final String STORE = "progress";
	private static final int CELL = 40;
	/**
	 * Where the roofs' top is on screen, and where the thief stands on it.
	 */
	private static final int ROOF_Y = 300;
	private static final int THIEF_X = 80;
	/**
	 * The top of the strip that the loading and level-end screens scroll.
	 */
	private static final int STRIP_Y = 360;
	/**
	 * Speeds are pixels a frame in 16.16: 2, 4 and 6 px.
	 */
	private static final int SLOW = FixedPoint.toFixed(2);
	private static final int NORMAL = FixedPoint.toFixed(4);
	private static final int FAST = FixedPoint.toFixed(6);
	/**
	 * A quarter pixel a frame per frame, so going from normal to fast (4 to 6 px) takes 8 frames.
	 */
	private static final int ACCELERATION = FixedPoint.toFixed(1) >> 2;
	/**
	 * A jump lasts 24 frames: 96 px at the normal speed, so a gap or fence cell one cell ahead
	 * is cleared, and only 48 px when running slowly.
	 */
	private static final int JUMP_FRAMES = 24;
	private static final int JUMP_HEIGHT = 50;
	private static final int STUMBLE_FRAMES = 20;
	/**
	 * The police start 160 px behind the thief and catch him once within 16 px.
	 */
	private static final int POLICE_START = 160;
	private static final int CATCH_DISTANCE = 16;
	private static final int HINT_TIME = 3000;
	private static final int FADE_FRAMES = 10;
	private static final int FIRE = 1;
	private static final int RIGHT_SOFT = 2;
	private static final int LEFT_SOFT = 4;
	private static final int BACK = 8;
	/**
	 * 1..10: the highest level the player may play; 10 when all nine are won.
	 */
	public static int unlockedLevels = readProgress();
	public static int selectedLevel;
	/**
	 * True when the level was chosen from the level list rather than by progress.
	 */
	public static boolean levelSelected;
	public static long stateStartTime;
	/**
	 * Where play time was last counted from; GameScreen resets it on resume, so a pause costs no
	 * time.
	 */
	public static long levelStartTime;
	public static boolean leftSoftTouched;
	public static boolean rightSoftTouched;
	public static boolean gameEnded;
	/**
	 * 0 the level's end reached, 1 caught by the police, 2 fell into a gap, 3 out of time.
	 */
	public static byte endReason;
	public static int score;
	/**
	 * True while a fence or gap is close enough to jump.
	 */
	public static boolean shaking;
	/**
	 * False after a pause or an interruption: the run waits for fire or a tap.
	 */
	public static boolean active;
	public static Random random = new Random();
	private static int[] pointer = new int[2];
	private static int keysHeld;
	private static boolean firePressed;
	private static boolean rightSoftPressed;
	private static boolean pausePressed;
	private static char[] cells;
	private static int level;
	private static int timeLimit;
	private static long playedTime;
	private static int policeSpeed;
	/**
	 * The thief's and the police's positions and the thief's speed, in 16.16 pixels.
	 */
	private static int thiefX;
	private static int policeX;
	private static int speed;
	private static int jumpFrames;
	private static int stumbleFrames;
	private static boolean pendingShared;
	private static boolean pendingLevel;
	private static int overlayX;
	private static int fadeFrames;
	private static int[] fadeRows = new int[240 * 8];
	
	private static int readProgress()
	{
		byte stored = Resources.readStored(STORE);
		// Nothing stored yet means a first start, with only level 1 open.
		return stored == -1 ? 1 : stored;
	}
	
	/**
	 * Sets the touched flags for a tap this frame on the bottom corners, where GameScreen draws
	 * the soft-key icons.
	 */
	public static void updateSoftKeys()
	{
		Input.readPointerPress(pointer);
		// An untouched frame reads -1 for both coordinates, which fails the y test, so nothing is
		// touched. The screen is 240 wide: left corner 0..79, right corner 160 and up.
		leftSoftTouched = pointer[1] > 350 && pointer[0] >= 0 && pointer[0] < 80;
		rightSoftTouched = pointer[1] > 350 && pointer[0] >= 160;
	}
	
	/**
	 * A key counts as pressed on the frame it goes down, once a hold.
	 */
	private static boolean pressed(boolean down, int key)
	{
		if (!down)
		{
			keysHeld &= ~key;
			return false;
		}
		// A bit stays set in keysHeld while the key is down, so only the first frame of a hold
		// returns true.
		boolean wasHeld = (keysHeld & key) != 0;
		keysHeld |= key;
		return !wasHeld;
	}
	
	private static void readKeys()
	{
		firePressed = pressed(Input.isFireKey(), FIRE);
		rightSoftPressed = pressed(Input.isRightSoftDown(), RIGHT_SOFT);
		boolean leftSoft = pressed(Input.isLeftSoftDown(), LEFT_SOFT);
		boolean back = pressed(Input.isBackDown(), BACK);
		// Left soft key and back both pause.
		pausePressed = leftSoft || back;
	}
	
	public static int prepareLevel()
	{
		int next = levelSelected ? selectedLevel : unlockedLevels;
		// 10 means all nine are won; the player then replays level 9.
		return next > 9 ? 9 : next;
	}
	
	/**
	 * Once a visit to the loading screen: the level's texts, and what of the loaders' groups is
	 * still to be loaded.
	 */
	public static void prepareLoading()
	{
		Resources.loadStage(prepareLevel());
		// Group 2 counts as loaded only when it holds this level, so a level change reloads it.
		pendingShared = !Loader.isLoaded(1);
		pendingLevel = !Loader.isLoaded(2);
	}
	
	/**
	 * Loads one pending piece, so that the screen keeps moving between pieces.
	 */
	public static void step()
	{
		// At most one group a call, the shared graphics first.
		if (pendingShared)
		{
			Loader.load(1);
			pendingShared = false;
		}
		else if (pendingLevel)
		{
			Loader.load(2);
			pendingLevel = false;
		}
	}
	
	public static boolean isLoaded()
	{
		return !pendingShared && !pendingLevel;
	}
	
	public static boolean showSoftKeys()
	{
		return isLoaded();
	}
	
	public static void updateLoading()
	{
		// Six pixels a frame, wrapping at 280, so the thief is drawn from -20 to 259 and re-enters
		// from the left edge.
		overlayX = (overlayX + 6 * GameScreen.frameSteps) % 280;
	}
	
	/**
	 * The thief running on the strip at the bottom of the loading and level-end screens.
	 */
	public static void paintOverlay(Graphics g)
	{
		if (Loader.thief != null)
		{
			g.drawImage(Loader.thief, overlayX - 20, STRIP_Y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	
	/**
	 * Builds the run from the level data Loader holds.
	 * 
	 * @param playLevel the level that Loader's group 2 holds
	 */
	public static void start(int playLevel)
	{
		level = playLevel;
		// toCharArray hands back a new array, so the run can knock over fences and take diamonds
		// while Loader's string keeps the level as loaded for the next start.
		cells = Loader.cells.toCharArray();
		timeLimit = Loader.timeLimit * 1000;
		// sixteenths of a pixel to 16.16
		policeSpeed = Loader.policeSpeed << 12;
		// The thief starts in the middle of the first cell, at x 20; the police start at -140.
		thiefX = FixedPoint.toFixed(CELL >> 1);
		policeX = thiefX - FixedPoint.toFixed(POLICE_START);
		speed = NORMAL;
		jumpFrames = 0;
		stumbleFrames = 0;
		playedTime = 0;
		score = 0;
		gameEnded = false;
		endReason = 0;
		shaking = false;
		active = true;
		stateStartTime = levelStartTime = System.currentTimeMillis();
	}
	
	/**
	 * The cell under a position in pixels; past the level's end there is only roof.
	 */
	private static char cellAt(int x)
	{
		return x / CELL < cells.length ? cells[x / CELL] : '-';
	}
	
	private static void end(byte reason)
	{
		gameEnded = true;
		endReason = reason;
		shaking = false;
	}
	
	public static void updatePlaying()
	{
		updateSoftKeys();
		readKeys();
		// pointer holds this frame's press, left there by updateSoftKeys.
		boolean tapped = pointer[0] != -1;
		if (gameEnded)
		{
			if (rightSoftPressed || firePressed || tapped)
			{
				fadeFrames = 0;
				GameScreen.changeState((byte) 8, 1);
			}
			return;
		}
		if (pausePressed || leftSoftTouched)
		{
			active = false;
			Sound.stop(false);
			// The pause screen uses the menu texts, so the level's two lines are dropped here.
			GameScreen.changeState((byte) 9, 1);
			Resources.loadStage(0);
			return;
		}
		if (!active)
		{
			if (firePressed || tapped)
			{
				active = true;
				// Counting restarts now, so the time spent waiting is not played time;
				// afterPlaying counts nothing while inactive.
				levelStartTime = System.currentTimeMillis();
			}
			return;
		}
		// No new jump while in the air or stumbling.
		if ((firePressed || rightSoftPressed || rightSoftTouched) && jumpFrames == 0 && stumbleFrames == 0)
		{
			jumpFrames = JUMP_FRAMES;
		}
		// 0 means level or no sensor and matches neither band, so the speed stays normal. Fast
		// covers 1..54 and 306..360, slow 126..234; the arrow keys win over tilt.
		int angle = Input.getTiltAngle((byte) 1, 0);
		int target = NORMAL;
		if (Input.isRightKey() || angle > 0 && angle < angleRightLimit + angleTolerance || angle > angleUpLimit - angleTolerance)
		{
			target = FAST;
		}
		else if (Input.isLeftKey() || angle > angleDownLimit - angleTolerance && angle < angleLeftLimit + angleTolerance)
		{
			target = SLOW;
		}
		// frameSteps moves a frame's worth of steps at a time; stepping stops as soon as the run
		// ends, so nothing moves after the end.
		for (int frame = 0; frame < GameScreen.frameSteps && !gameEnded; frame++)
		{
			// Moves toward the target by one ACCELERATION a step without overshooting it.
			speed = speed < target ? Math.min(target, speed + ACCELERATION) : Math.max(target, speed - ACCELERATION);
			if (stumbleFrames > 0)
			{
				stumbleFrames--;
			}
			else
			{
				thiefX += speed;
			}
			if (jumpFrames > 0)
			{
				jumpFrames--;
			}
			policeX += policeSpeed;
			int x = FixedPoint.toInt(thiefX);
			// The end is reached once the thief's pixel passes the last cell, at cells.length *
			// 40.
			if (x / CELL >= cells.length)
			{
				end((byte) 0);
			}
			else if (jumpFrames == 0)
			{
				switch (cells[x / CELL])
				{
				case '_':
					end((byte) 2);
					break;
				case 'F':
					// Running into a fence stops the thief a moment and knocks it over.
					stumbleFrames = STUMBLE_FRAMES;
					cells[x / CELL] = '-';
					break;
				case 'D':
					score += 100;
					cells[x / CELL] = '-';
					break;
				default:
					break;
				}
			}
			// Tested after both have moved, so a step that ends the level on the last cell counts
			// as reaching the end even if the police are close.
			if (!gameEnded && policeX >= thiefX - FixedPoint.toFixed(CATCH_DISTANCE))
			{
				end((byte) 1);
			}
		}
	}
	
	public static void afterPlaying()
	{
		if (gameEnded || !active)
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Wall time between frames; a pause is left out because GameScreen resets levelStartTime
		// on resume.
		playedTime += now - levelStartTime;
		levelStartTime = now;
		if (playedTime >= timeLimit)
		{
			end((byte) 3);
			return;
		}
		// The cell one whole cell ahead of the thief's.
		char ahead = cellAt(FixedPoint.toInt(thiefX) + CELL);
		shaking = jumpFrames == 0 && (ahead == 'F' || ahead == '_');
	}
	
	public static void afterPause()
	{
		active = false;
		// Keys still down from the pause menu are not new presses when play resumes.
		keysHeld = FIRE | RIGHT_SOFT | LEFT_SOFT | BACK;
	}
	
	public static void updateTransition()
	{
		fadeFrames += GameScreen.frameSteps;
	}
	
	public static void afterTransition()
	{
		// After 10 frames of fade the level-end screen takes over and its time starts.
		if (fadeFrames >= FADE_FRAMES)
		{
			Sound.stop(true);
			GameScreen.changeState((byte) 16, 1);
			stateStartTime = System.currentTimeMillis();
		}
	}
	
	private static void drawText(Graphics g, String text, GameFont font, int x, int y, byte align)
	{
		TextBox.setText(text, font, 210, 400);
		TextBox.draw(g, font, x, y, align);
	}
	
	public static void paint(Graphics g)
	{
		g.setColor(0x101830);
		g.fillRect(0, 0, 240, 400);
		// The world x at the screen's left edge; the thief is always drawn at x 80. At the start
		// it is 20 - 80 = -60.
		int camera = FixedPoint.toInt(thiefX) - THIEF_X;
		// Only the cells within the 240 px screen. The max is needed because -60 / 40 truncates to
		// -1.
		for (int cell = Math.max(0, camera / CELL); cell <= (camera + 240) / CELL && cell < cells.length; cell++)
		{
			int x = cell * CELL - camera;
			if (cells[cell] != '_')
			{
				g.drawImage(Loader.roof, x, ROOF_Y, Graphics.TOP | Graphics.LEFT);
			}
			if (cells[cell] == 'F')
			{
				g.drawImage(Loader.fence, x + (CELL >> 1), ROOF_Y, Graphics.BOTTOM | Graphics.HCENTER);
			}
			else if (cells[cell] == 'D')
			{
				g.drawImage(Loader.diamond, x + (CELL >> 1), ROOF_Y - 4, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		// the jump's arc: up and down again over its frames
		int rise = JUMP_HEIGHT * 4 * jumpFrames * (JUMP_FRAMES - jumpFrames) / (JUMP_FRAMES * JUMP_FRAMES);
		g.drawImage(Loader.police, FixedPoint.toInt(policeX) - camera, ROOF_Y, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawImage(Loader.thief, THIEF_X, ROOF_Y - rise, Graphics.BOTTOM | Graphics.HCENTER);
		drawText(g, "" + score, Resources.largeFont, 8, 8, (byte) 0);
		// Seconds rounded up: 1500 ms left shows 2. The value never goes below 0.
		drawText(g, "" + Math.max(0, (timeLimit - playedTime + 999) / 1000), Resources.largeFont, 232, 8, (byte) 2);
		if (gameEnded)
		{
			// Reached end shows texts[26]; caught, fell and out of time show texts[28], [29] and
			// [30].
			drawText(g, Resources.texts[endReason == 0 ? 26 : 27 + endReason], Resources.largeFont, 120, 160, (byte) 1);
		}
		else if (!active)
		{
			drawText(g, Resources.texts[11], Resources.largeFont, 120, 160, (byte) 1);
		}
		else if (playedTime < HINT_TIME && Resources.texts.length > 39)
		{
			// Entries 38 and 39 are the level's name and hint, which loadStage puts after the 38
			// menu texts.
			drawText(g, Resources.texts[19] + " " + level + ": " + Resources.texts[38], Resources.largeFont, 120, 120, (byte) 1);
			drawText(g, Resources.texts[39], Resources.smallFont, 120, 150, (byte) 1);
		}
		if (GameScreen.state == 8)
		{
			// The fade to the level-end screen darkens in eight-row strips, which drawRGB blends.
			int alpha = Math.min(255, 255 * fadeFrames / FADE_FRAMES) << 24;
			for (int i = 0; i < fadeRows.length; i++)
			{
				fadeRows[i] = alpha;
			}
			for (int y = 0; y < 400; y += 8)
			{
				g.drawRGB(fadeRows, 0, 240, 0, y, 240, 8, true);
			}
		}
	}
	
	/**
	 * Clears the run, when leaving it for the main menu and at exit.
	 */
	public static void reset()
	{
		cells = null;
		gameEnded = false;
		endReason = 0;
		score = 0;
		shaking = false;
		active = false;
	}
	
	/**
	 * Stores the progress at exit.
	 */
	public static void release()
	{
		// 1..10 fits in a byte.
		Resources.store(STORE, (byte) unlockedLevels);
	}
}
