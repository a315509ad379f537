/*
 * Runs the game's screens from one loop in run. Each pass reads the soft keys and back, handles
 * input for the current screen state, picks the soft key icons, runs timed per-state updates,
 * repaints synchronously and waits for the next 50 ms frame. The menu screens share static layout
 * fields (cursor, scrollIndex, visibleItems, itemCount, menuTop and the button metrics).
 * changeState rebuilds these on every switch, paint fixes menuTop on its first draw, and the
 * pointer helpers hit-test against them. Everything is drawn into an off-screen 240x400 image that
 * paint copies to the canvas, rotated when the canvas is not 240 wide. When the exit screen sets
 * quit, the loop ends, the subsystems are released and a settings table is handed to a manager
 * built from the MIDlet.
 */
package unnamed;

import com.kitmaker.thiefrunner.main.ThiefRunnerMidlet;
import com.kitmaker.thiefrunner.main.VservManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
	extends Canvas
	implements Runnable
{
	/**
	 * Every frame is drawn into this fixed 240x400 image first. paint then copies it to the screen
	 * in one call.
	 */
	private static Image backBuffer;
	/**
	 * Number of whole 50 ms frames that waitForNextFrame counted for the last pass, kept between 1
	 * and 5. It is public so per-frame code elsewhere can read it.
	 */
	public static int frameSteps;
	private static long currentTime;
	/**
	 * Start of the next frame interval. waitForNextFrame advances it by whole frames instead of
	 * setting it to the current time, so leftover milliseconds carry into the next count.
	 */
	public static long lastFrameTime;
	private static int frameDuration = 50;
	/**
	 * Shared x, y pair that the Input read methods fill. A -1 in a slot means no pointer event,
	 * and several handlers write -1 back to consume a tap.
	 */
	public static int[] pointer = { -1, -1 };
	/**
	 * One-shot tilt directions, true only on the pass in which readTilt sees the angle enter that
	 * direction's window.
	 */
	private static boolean tiltUp;
	private static boolean tiltDown;
	private static boolean tiltLeft;
	private static boolean tiltRight;
	/**
	 * Latches that stop a tilt direction from firing again until the angle has left its window.
	 */
	private static boolean tiltUpHeld;
	private static boolean tiltDownHeld;
	private static boolean tiltLeftHeld;
	private static boolean tiltRightHeld;
	/**
	 * Current screen id. The three switches in run and the one in paint all branch on it, and it
	 * is changed by changeState or by direct assignment.
	 */
	public static byte state;
	/**
	 * Screen that the sound and language screens go to when they are left. A value of 3 also gives
	 * the language screen a second row, and there the choice applies only on confirmation.
	 */
	private static byte returnState;
	/**
	 * Latches for key edge detection: a key acts on the pass in which it goes down, then not again
	 * until a pass sees it up.
	 */
	private static boolean upHeld = false;
	private static boolean downHeld = false;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	private static boolean fireHeld = false;
	private static boolean leftSoftHeld = false;
	private static boolean rightSoftHeld = false;
	/**
	 * Starts true, so a back key already down when the loop starts does nothing until it has been
	 * released once.
	 */
	private static boolean backHeld = true;
	/**
	 * Set once the soft key icon positions have been computed from the icon sizes.
	 */
	private static boolean iconsLaidOut = false;
	private static int softIconY;
	private static int leftIconX;
	private static int rightIconX;
	/**
	 * Icon ids for the two soft keys, which softIcon maps to images. Id 0 means no icon, and it
	 * also stops run from reading that soft key.
	 */
	private static byte leftSoftIcon = 0;
	private static byte rightSoftIcon = 0;
	/**
	 * True only during the pass in which the key went down; all three are cleared at the top of
	 * every pass.
	 */
	private static boolean leftSoftPressed;
	private static boolean rightSoftPressed;
	private static boolean backPressed;
	public static long[] timestamps;
	/**
	 * Language index edited on the language screens, kept in 0..2 by wrapping, and copied into
	 * Resources.language when applied.
	 */
	private static byte languageChoice;
	/**
	 * Help text scroll position. paint passes it through TextBox.scroll and stores the value that
	 * comes back.
	 */
	private static byte helpScroll;
	/**
	 * Horizontal offset of the scrolling strip on the loading and result screens, from 0 up to the
	 * strip's width.
	 */
	private static int scrollOffset;
	/**
	 * Makes Game.prepareLoading run once per visit to the loading screen. In paint it also decides
	 * whether the soft key icons depend on Game.showSoftKeys.
	 */
	private static boolean loadingStarted;
	private static String loadingDots = "";
	/**
	 * Width reserved for the loading text; 0 means it has not been measured yet.
	 */
	private static int loadingTextWidth = 0;
	/**
	 * Counts changeState calls since the last completed switch. A switch with delay d happens only
	 * once this count exceeds d / 1000.
	 */
	private static int transitionCalls;
	/**
	 * Whether items are hidden above or below the visible window. These flags drive the blinking
	 * arrows, the arrow hit boxes and the extra top offset of the buttons.
	 */
	private static boolean canScrollUp;
	private static boolean canScrollDown;
	/**
	 * Button and arrow metrics are read from the images on the first completed changeState only.
	 */
	private static boolean metricsReady = false;
	/**
	 * Screen y of the menu's top edge. changeState sets it to -1 and the next paint recomputes it
	 * for that screen; the pointer handlers ignore input while it is -1.
	 */
	private static int menuTop;
	private static int arrowWidth;
	private static int arrowHeight;
	private static int buttonHeight;
	/**
	 * Vertical offset that centres a label in its button: half the difference between the button
	 * height and the font height.
	 */
	private static int labelOffset;
	private static int buttonGap;
	private static int fullMenuHeight;
	private static int menuHeight;
	/**
	 * Height available to a menu; a menu taller than this scrolls.
	 */
	private static int menuArea;
	/**
	 * Index of the first item shown; the highlighted item is scrollIndex + cursor.
	 */
	private static byte scrollIndex;
	/**
	 * Highlighted row within the visible window, from 0 to visibleItems - 1.
	 */
	private static byte cursor;
	private static byte visibleItems;
	private static byte itemCount;
	/**
	 * Set by the exit screen; the loop ends after it finishes the current pass.
	 */
	private static boolean quit = false;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isEndInstanceRunning;
	
	public GameScreen()
	{
		setFullScreenMode(true);
		backBuffer = Image.createImage(240, 400);
	}
	
	/**
	 * Thread body. Loader.load(1) and Loader.load(2) run before the first pass, and the matching
	 * unloads run after the loop in reverse order. A pass runs input for the current state, picks
	 * the soft key icons, runs per-state updates, paints synchronously and waits for the next 50
	 * ms slot.
	 */
	public final void run()
	{
		// State 0 shows the splash; the third switch moves on from it on the second pass.
		state = 0;
		Loader.load(1);
		Loader.load(2);
		while (!quit)
		{
			try
			{
				// The one-shot presses are cleared first, so each one is true for at most one
				// pass.
				backPressed = false;
				rightSoftPressed = false;
				leftSoftPressed = false;
				// soft keys only count while they have an icon; a press fires once per hold
				if (leftSoftIcon != 0)
				{
					if (!Input.isLeftSoftDown())
					{
						leftSoftHeld = false;
					}
					else if (!leftSoftHeld)
					{
						leftSoftHeld = true;
						leftSoftPressed = true;
					}
				}
				if (rightSoftIcon != 0)
				{
					if (!Input.isRightSoftDown())
					{
						rightSoftHeld = false;
					}
					else if (!rightSoftHeld)
					{
						rightSoftHeld = true;
						rightSoftPressed = true;
					}
				}
				// Unlike the soft keys, back is read in every state, whether or not an icon is
				// shown.
				if (!Input.isBackDown())
				{
					backHeld = false;
				}
				else if (!backHeld)
				{
					backHeld = true;
					backPressed = true;
				}
				// Per-screen input. Every menu screen follows one pattern: up and down move the
				// cursor, arrow taps and pointer hover adjust it, and fire, a release on the
				// highlighted button, the right soft key or a touched right soft icon confirm
				// selectedItem().
				switch (state)
				{
				// Items follow the label order in paint: 0 leads to 6, 1 to 3, 2 to 4, 3 to 5 and
				// 4 to 17. Without touch changeState gives this menu four rows, so item 4 is
				// reachable only by touch; the left soft key and back also lead to 17.
				case 2:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							changeState((byte) 6, 100);
							break;
						case 1:
							// The edited choice starts from the active language.
							languageChoice = Resources.language;
							changeState((byte) 3, 100);
							break;
						case 2:
							changeState((byte) 4, 100);
							// The help screen always opens at the start of its text.
							helpScroll = 0;
							break;
						case 3:
							changeState((byte) 5, 100);
							break;
						case 4:
							changeState((byte) 17, 100);
							break;
						default:
							break;
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 17, 100);
					}
					break;
				}
				case 3:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					if (!Input.isRightKey())
					{
						rightHeld = false;
					}
					else if (!rightHeld && selectedItem() == 1)
					{
						// (2 + 1) % 3 is 0, so the choice wraps inside 0..2. It changes only while
						// item 1 is highlighted.
						languageChoice = (byte) ((languageChoice + 1) % 3);
						rightHeld = true;
					}
					if (!Input.isLeftKey())
					{
						leftHeld = false;
					}
					else if (!leftHeld && selectedItem() == 1)
					{
						// Going below 0 wraps to the top: 0 - 1 is -1, plus 3 gives 2.
						if (--languageChoice < 0)
						{
							languageChoice += 3;
						}
						leftHeld = true;
					}
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							// returnState is set before changeState because changeState sizes the
							// menu of screen 10 from it. Screens 10 and 11 also go back to it when
							// they are left.
							returnState = 3;
							changeState((byte) 11, 1);
							break;
						case 1:
							returnState = 3;
							changeState((byte) 10, 1);
							// After screen 10 opens, the edited choice is discarded and starts
							// again from the active language.
							languageChoice = Resources.language;
							break;
						case 2:
							changeState((byte) 2, 100);
							break;
						default:
							break;
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 2, 100);
					}
					break;
				}
				// Down or a tilt down moves the help text one step on, and up or a tilt up moves
				// it back; paint hands the value to TextBox.scroll and keeps its result. Fire, a
				// tap anywhere, the left soft key or back return to 2.
				case 4:
				{
					readTilt();
					boolean downPressed = false;
					boolean upPressed = false;
					boolean firePressed = false;
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						downPressed = true;
						downHeld = true;
					}
					if (downPressed || tiltDown)
					{
						helpScroll++;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						upPressed = true;
						upHeld = true;
					}
					if (upPressed || tiltUp)
					{
						helpScroll--;
					}
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					// readPointerPress writes the press position into pointer, so pointer[0] != -1
					// below means a tap landed anywhere on the screen.
					Input.readPointerPress(pointer);
					Game.updateSoftKeys();
					if (firePressed || pointer[0] != -1 || leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 2, 1);
					}
					break;
				}
				// Same exits as the help screen, without scrolling.
				case 5:
				{
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					Input.readPointerPress(pointer);
					Game.updateSoftKeys();
					if (firePressed || pointer[0] != -1 || leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 2, 1);
					}
					break;
				}
				// The menu depends on unlockedLevels and matches the labels in paint and the row
				// counts in changeState. Above 9 it offers 13, 12 and 2; from 2 to 9 it adds 15 at
				// the top; at 1 or below it offers only 15 and 2. Without touch the last row,
				// which leads to 2, is dropped, leaving the left soft key and back.
				case 6:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						if (Game.unlockedLevels > 9)
						{
							switch (selectedItem())
							{
							case 0:
								changeState((byte) 13, 100);
								break;
							case 1:
								changeState((byte) 12, 100);
								// Level picking starts at level 1.
								Game.selectedLevel = 1;
								break;
							case 2:
								changeState((byte) 2, 100);
								break;
							default:
								break;
							}
						}
						else if (Game.unlockedLevels > 1)
						{
							switch (selectedItem())
							{
							case 0:
								changeState((byte) 15, 100);
								// Entering 15 stamps stateStartTime, because the loading screen
								// animates from it and waits 4000 ms. loadingStarted false lets
								// prepareLoading run once there. levelSelected false tells the
								// resume in screen 9 and the result screen that no level was
								// picked.
								Game.stateStartTime = System.currentTimeMillis();
								loadingStarted = false;
								Game.levelSelected = false;
								Sound.stop(true);
								break;
							case 1:
								changeState((byte) 13, 100);
								break;
							case 2:
								changeState((byte) 12, 100);
								Game.selectedLevel = 1;
								break;
							case 3:
								changeState((byte) 2, 100);
								break;
							default:
								break;
							}
						}
						else
						{
							switch (selectedItem())
							{
							case 0:
								changeState((byte) 15, 100);
								Game.stateStartTime = System.currentTimeMillis();
								loadingStarted = false;
								Game.levelSelected = false;
								Sound.stop(true);
								break;
							case 1:
								changeState((byte) 2, 100);
								break;
							default:
								break;
							}
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 2, 100);
					}
					break;
				}
				// States 7 and 8 hand the whole pass to Game.
				case 7:
					Game.updatePlaying();
					break;
				case 8:
					Game.updateTransition();
					break;
				// Item 0, the left soft key and back all resume state 7. Resources are reloaded
				// with the stage of the picked level, or of unlockedLevels when none was picked,
				// and both start times reset to now. Item 1 opens 14, and item 2 opens 11 with
				// returnState 9 so that the sound screen comes back here.
				case 9:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							changeState((byte) 7, 1);
							Sound.resume();
							Resources.unload();
							Resources.load();
							if (Game.levelSelected)
							{
								Resources.loadStage(Game.selectedLevel);
							}
							else
							{
								Resources.loadStage(Game.unlockedLevels);
							}
							// Both start times get the same instant, so timing measured from
							// either begins again at the resume.
							Game.stateStartTime = Game.levelStartTime = System.currentTimeMillis();
							break;
						case 1:
							changeState((byte) 14, 1);
							break;
						case 2:
							returnState = 9;
							changeState((byte) 11, 1);
							break;
						default:
							break;
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 7, 1);
						Sound.resume();
						Resources.unload();
						Resources.load();
						if (Game.levelSelected)
						{
							Resources.loadStage(Game.selectedLevel);
						}
						else
						{
							Resources.loadStage(Game.unlockedLevels);
						}
						Game.stateStartTime = Game.levelStartTime = System.currentTimeMillis();
					}
					break;
				}
				// Entered from 3 (returnState 3), the screen has a language row and a leave row,
				// so up and down move between them. On the startup path it has a single row, and
				// up and down are not read.
				case 10:
				{
					if (returnState == 3)
					{
						if (!Input.isDownKey())
						{
							downHeld = false;
						}
						else if (!downHeld)
						{
							moveDown();
							downHeld = true;
						}
						if (!Input.isUpKey())
						{
							upHeld = false;
						}
						else if (!upHeld)
						{
							moveUp();
							upHeld = true;
						}
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					readTilt();
					boolean rightPressed = false;
					boolean leftPressed = false;
					if (!Input.isRightKey())
					{
						rightHeld = false;
					}
					else if (!rightHeld)
					{
						rightPressed = true;
						rightHeld = true;
					}
					// Right or a tilt right on the language row cycles forward. Outside the
					// options path the choice is written to Resources.language at once and stage 0
					// is reloaded.
					if ((rightPressed || tiltRight) && selectedItem() == 0)
					{
						languageChoice = (byte) ((languageChoice + 1) % 3);
						if (returnState != 3)
						{
							Resources.language = languageChoice;
							Resources.loadStage(0);
						}
					}
					if (!Input.isLeftKey())
					{
						leftHeld = false;
					}
					else if (!leftHeld)
					{
						leftPressed = true;
						leftHeld = true;
					}
					// Left or a tilt left cycles backwards with the same wrap from 0 to 2.
					if ((leftPressed || tiltLeft) && selectedItem() == 0)
					{
						if (--languageChoice < 0)
						{
							languageChoice += 3;
						}
						if (returnState != 3)
						{
							Resources.language = languageChoice;
							Resources.loadStage(0);
						}
					}
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					// From options, item 0 applies the choice and item 1 leaves; if no language
					// was ever set (-1), Resources.applyDefaultLanguage supplies one. On the
					// startup path a confirm always leaves and commits the choice.
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						if (returnState == 3)
						{
							switch (selectedItem())
							{
							case 0:
								Resources.language = languageChoice;
								Resources.loadStage(0);
								break;
							case 1:
								changeState(returnState, 100);
								if (Resources.language == -1)
								{
									Resources.applyDefaultLanguage();
								}
								break;
							default:
								break;
							}
						}
						else
						{
							changeState(returnState, 100);
							// changeState has already used returnState, so setting 2 here sends
							// the next screen back to the main menu: the startup chain is 0, then
							// 10, then 11, then 2.
							returnState = 2;
							Resources.language = languageChoice;
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState(returnState, 100);
						// As on confirm, the screen queued at startup then returns to the main menu.
						returnState = 2;
					}
					break;
				}
				// Both answers leave to returnState. Item 0 disables sound; item 1 enables it and
				// starts music 0 unless the screen returns to the paused screen 9. There is no
				// left icon and back is not read, so only a confirm leaves.
				case 11:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							Sound.disable();
							break;
						case 1:
							Sound.enable();
							if (returnState != 9)
							{
								Sound.play((byte) 0);
							}
							break;
						default:
							break;
						}
						changeState(returnState, 1);
					}
					break;
				}
				case 12:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					readTilt();
					boolean rightPressed = false;
					boolean leftPressed = false;
					if (!Input.isRightKey())
					{
						rightHeld = false;
					}
					else if (!rightHeld)
					{
						rightPressed = true;
						rightHeld = true;
					}
					if ((rightPressed || tiltRight) && selectedItem() == 0)
					{
						// Right cycles selectedLevel through 1..unlockedLevels - 1: with 5
						// unlocked, 4 + 1 gives 5, which equals the count and wraps to 1.
						if (++Game.selectedLevel == Game.unlockedLevels)
						{
							Game.selectedLevel = 1;
						}
					}
					if (!Input.isLeftKey())
					{
						leftHeld = false;
					}
					else if (!leftHeld)
					{
						leftPressed = true;
						leftHeld = true;
					}
					if ((leftPressed || tiltLeft) && selectedItem() == 0)
					{
						// Left wraps from below 1 to the top: with 5 unlocked, 1 - 1 gives 0, plus
						// 4 gives 4.
						if (--Game.selectedLevel <= 0)
						{
							Game.selectedLevel += Game.unlockedLevels - 1;
						}
					}
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							// Starting the picked level sets levelSelected, so the result screen
							// and the resume use selectedLevel.
							changeState((byte) 15, 100);
							Game.stateStartTime = System.currentTimeMillis();
							loadingStarted = false;
							Game.levelSelected = true;
							Sound.stop(true);
							break;
						case 1:
							changeState((byte) 6, 100);
							break;
						default:
							break;
						}
					}
					if (leftSoftPressed || Game.leftSoftTouched || backPressed)
					{
						changeState((byte) 6, 100);
					}
					break;
				}
				// Item 0 returns to 6. Item 1 resets unlockedLevels to 1 and goes to loading. Back
				// is not read here, so only a confirm leaves.
				case 13:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							changeState((byte) 6, 1);
							break;
						case 1:
							changeState((byte) 15, 100);
							Game.stateStartTime = System.currentTimeMillis();
							loadingStarted = false;
							Game.levelSelected = false;
							Game.unlockedLevels = 1;
							Sound.stop(true);
							break;
						default:
							break;
						}
					}
					break;
				}
				// Item 0 returns to the pause screen 9. Item 1 resets the game, reloads resources,
				// restarts music 0 and doubles the volume, the inverse of the halving that
				// hideNotify applies when it pauses play.
				case 14:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							changeState((byte) 9, 1);
							break;
						case 1:
							changeState((byte) 2, 1);
							Game.reset();
							Resources.unload();
							Resources.load();
							Sound.play((byte) 0);
							Sound.setVolume(Sound.getVolume() << 1);
							break;
						default:
							break;
						}
					}
					break;
				}
				// Item 1 sets quit, so the loop ends after this pass; item 0 or back return to 2.
				// The left soft key has no icon here, so it is never read.
				case 17:
				{
					if (!Input.isDownKey())
					{
						downHeld = false;
					}
					else if (!downHeld)
					{
						moveDown();
						downHeld = true;
					}
					if (!Input.isUpKey())
					{
						upHeld = false;
					}
					else if (!upHeld)
					{
						moveUp();
						upHeld = true;
					}
					handleArrowTaps();
					Game.updateSoftKeys();
					handlePointerHover();
					boolean firePressed = false;
					if (!Input.isFireKey())
					{
						fireHeld = false;
					}
					else if (!fireHeld)
					{
						firePressed = true;
						fireHeld = true;
					}
					if (firePressed || pointerSelected() || rightSoftPressed || Game.rightSoftTouched)
					{
						switch (selectedItem())
						{
						case 0:
							changeState((byte) 2, 1);
							break;
						case 1:
							quit = true;
							break;
						default:
							break;
						}
					}
					if (backPressed)
					{
						changeState((byte) 2, 1);
					}
					break;
				}
				default:
					break;
				}
				// soft key icons for the current state
				switch (state)
				{
				// Icons are chosen after input, so the pair set here decides which soft keys the
				// next pass reads. changeState clears both, and this switch restores them for the
				// new state in the same pass.
				case 0:
				case 8:
				case 15:
					rightSoftIcon = 0;
					leftSoftIcon = 0;
					break;
				case 2:
					leftSoftIcon = 4;
					rightSoftIcon = 1;
					break;
				case 3:
				case 6:
				case 9:
				case 12:
					leftSoftIcon = 2;
					rightSoftIcon = 1;
					break;
				case 4:
				case 5:
					leftSoftIcon = 2;
					rightSoftIcon = 0;
					break;
				// During play both soft keys have icons; once Game.gameEnded is set, only the
				// right one does.
				case 7:
					if (!Game.gameEnded)
					{
						leftSoftIcon = 5;
						rightSoftIcon = 6;
						break;
					}
					leftSoftIcon = 0;
					rightSoftIcon = 3;
					break;
				// The startup language screen has no left icon, so only a confirm or back leave
				// it.
				case 10:
					if (returnState == 3)
					{
						leftSoftIcon = 2;
						rightSoftIcon = 1;
						break;
					}
					leftSoftIcon = 0;
					rightSoftIcon = 1;
					break;
				case 11:
				case 13:
				case 14:
				case 17:
					leftSoftIcon = 0;
					rightSoftIcon = 1;
					break;
				// A win with no picked level shows icon 3 on the right; any other result shows
				// icon 2.
				case 16:
					if (Game.endReason == 0 && !Game.levelSelected)
					{
						leftSoftIcon = 4;
						rightSoftIcon = 3;
						break;
					}
					leftSoftIcon = 4;
					rightSoftIcon = 2;
					break;
				default:
					break;
				}
				// Per-state updates and timed transitions, run after input.
				switch (state)
				{
				// The splash picks the first screen: language selection, followed by sound (11),
				// when no language is set (-1); otherwise sound, followed by the main menu. With
				// delay 1000, changeState switches only once transitionCalls exceeds 1, so the
				// first pass just counts and the second sleeps 1000 ms and switches.
				case 0:
					if (Resources.language == -1)
					{
						returnState = 11;
						changeState((byte) 10, 1000);
					}
					else
					{
						returnState = 2;
						changeState((byte) 11, 1000);
					}
					Resources.loadStage(0);
					if (!iconsLaidOut)
					{
						// Layout waits until both play icons are loaded. Until then it prints a
						// console message, and the next pass through this case tries again.
						if (Resources.iconPlayLeft != null && Resources.iconPlayRight != null)
						{
							// iconSpan is twice the wider icon width, so each icon centre sits one
							// wider-width in from its screen edge. Widths 30 and 34 give a span of
							// 68, a left centre at x 34 and a right centre at x 206.
							int iconSpan = Resources.iconPlayLeft.getWidth() > Resources.iconPlayRight.getWidth() ? Resources.iconPlayLeft.getWidth() << 1 : Resources.iconPlayRight.getWidth() << 1;
							// The taller icon's height; heights 28 and 30 put the icon centres at
							// y 370.
							softIconY = 400 - (Resources.iconPlayLeft.getHeight() > Resources.iconPlayRight.getHeight() ? Resources.iconPlayLeft.getHeight() : Resources.iconPlayRight.getHeight());
							leftIconX = iconSpan >> 1;
							rightIconX = 240 - (iconSpan >> 1);
							iconsLaidOut = true;
						}
						else
						{
							System.out.println("Los iconos no est\u00e1n cargados");
						}
					}
					break;
				case 7:
					Game.afterPlaying();
					break;
				case 8:
					Game.afterTransition();
					break;
				case 9:
					Game.afterPause();
					break;
				case 15:
				{
					Game.updateLoading();
					if (loadingTextWidth == 0)
					{
						// Room for the text plus three dots, measured once: a 7-character text and
						// a largeFont.getWidth() of 10 give (7 + 3) × 10 = 100. paint draws the
						// text left-aligned from 120 minus half this width, so the growing dots do
						// not shift it.
						loadingTextWidth = (Resources.texts[25].length() + 3) * Resources.largeFont.getWidth();
					}
					long now = System.currentTimeMillis();
					if (Resources.scrollImage != null)
					{
						// Fixed-point share of the strip width for the position inside a 10 s
						// cycle: 2500 ms into the cycle on a 240-wide strip gives 240 × 2500 /
						// 10000 = 60.
						scrollOffset = FixedPoint.toInt((int) (FixedPoint.toFixed(Resources.scrollImage.getWidth()) * ((now - Game.stateStartTime) % 10000L) / 10000L));
					}
					else
					{
						scrollOffset = 0;
					}
					// One more dot every 500 ms, cycling from 0 to 3: 1700 ms gives 1700 / 500 =
					// 3, so "...".
					int dotCount = (int) ((now - Game.stateStartTime) / 500L % 4L);
					loadingDots = "";
					for (int dot = 0; dot < dotCount; dot++)
					{
						loadingDots = loadingDots + ".";
					}
					TextBox.setText(Resources.texts[25] + loadingDots, Resources.largeFont, loadingTextWidth,
							Resources.largeFont.getHeight());
					// Loading work starts only 4000 ms after entering. From then on Game.step runs
					// every pass until Game.isLoaded.
					if (now - Game.stateStartTime > 4000L)
					{
						if (!loadingStarted)
						{
							Game.prepareLoading();
							loadingStarted = true;
						}
						Game.step();
						if (Game.isLoaded())
						{
							// The state is set directly rather than through changeState, so there
							// is no sleep and no menu reset. Music 2 starts and Resources.unload
							// runs before Game.start.
							state = 7;
							Sound.play((byte) 2);
							Resources.unload();
							Game.start(Game.prepareLevel());
						}
					}
					break;
				}
				case 16:
				{
					// Keys are acted on only 4000 ms after entering, the same moment paint starts
					// showing the icons. Game.step keeps running each pass except on the pass that
					// leaves after a win, where Loader set 2 is unloaded instead.
					Game.updateSoftKeys();
					boolean keepStepping = true;
					long now = System.currentTimeMillis();
					if (Resources.scrollImage != null)
					{
						scrollOffset = FixedPoint.toInt((int) (FixedPoint.toFixed(Resources.scrollImage.getWidth()) * ((now - Game.stateStartTime) % 10000L) / 10000L));
					}
					else
					{
						scrollOffset = 0;
					}
					if (now - Game.stateStartTime > 4000L)
					{
						// A win with unlockedLevels at 9 raises it to 10 and returns to the main
						// menu without waiting for a key; from then on screen 6 uses its layout
						// for more than 9 levels.
						if (Game.endReason == 0 && Game.unlockedLevels == 9)
						{
							Game.unlockedLevels++;
							Game.stateStartTime = now;
							loadingStarted = false;
							keepStepping = false;
							Loader.unload(2);
							changeState((byte) 2, 1);
							Sound.play((byte) 0);
						}
						else if (Game.levelSelected)
						{
							if (!Game.rightSoftTouched && !rightSoftPressed)
							{
								if (Game.leftSoftTouched || leftSoftPressed)
								{
									changeState((byte) 12, 1);
									Sound.play((byte) 0);
									Game.stateStartTime = now;
									if (Game.endReason == 0)
									{
										keepStepping = false;
										Loader.unload(2);
									}
								}
							}
							else
							{
								// The state is set directly, so loadingStarted is cleared here for
								// prepareLoading to run again.
								state = 15;
								Game.stateStartTime = now;
								loadingStarted = false;
								if (Game.endReason == 0)
								{
									keepStepping = false;
									Loader.unload(2);
								}
							}
						}
						else if (!Game.rightSoftTouched && !rightSoftPressed)
						{
							if (Game.leftSoftTouched || leftSoftPressed)
							{
								Game.stateStartTime = now;
								if (Game.endReason == 0)
								{
									keepStepping = false;
									Loader.unload(2);
									Game.unlockedLevels++;
								}
								changeState((byte) 6, 1);
								Sound.play((byte) 0);
							}
						}
						else
						{
							Game.stateStartTime = now;
							state = 15;
							loadingStarted = false;
							if (Game.endReason == 0)
							{
								keepStepping = false;
								Loader.unload(2);
								Game.unlockedLevels++;
							}
						}
					}
					if (keepStepping)
					{
						Game.step();
					}
					break;
				}
				default:
					break;
				}
				// serviceRepaints blocks until paint has run, so each frame shows this pass's
				// state before Input.endFrame and the frame wait.
				repaint();
				serviceRepaints();
				if (ThiefRunnerMidlet.playMusicMyself)
				{
					Sound.update();
				}
				Input.endFrame();
				waitForNextFrame();
				System.gc();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// After quit, sound, resources, game state, both Loader sets and input are released, in
		// that order.
		Sound.release();
		Resources.unload();
		Resources.dispose();
		Game.reset();
		Game.release();
		Loader.unload(2);
		Loader.unload(1);
		Input.release();
		System.gc();
		vservMidlet = ThiefRunnerMidlet.ms_vMIDlet;
		// The flag is static and set before the closing sequence, so the sequence runs at most
		// once even if run is entered again.
		if (isEndInstanceRunning)
		{
			return;
		}
		isEndInstanceRunning = true;
		// String settings that are passed, with the MIDlet, to the manager whose showAtEnd is the
		// thread's last call.
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_ZONE_ID");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAds", "true");
		new VservManager(vservMidlet, configHashTable).showAtEnd();
	}
	
	/**
	 * Puts the highlight on the first item of an unscrolled menu; changeState calls it after every
	 * switch.
	 */
	public static void resetMenu()
	{
		cursor = 0;
		scrollIndex = 0;
	}
	
	/**
	 * Absolute index of the highlighted item: scrollIndex 1 with cursor 2 gives item 3.
	 */
	private static byte selectedItem()
	{
		return (byte) (scrollIndex + cursor);
	}
	
	/**
	 * Moves the highlight one item up, without wrapping. On the top visible row the window scrolls
	 * instead: scrollIndex 1 with cursor 0 becomes scrollIndex 0 with cursor 0. The scroll flags
	 * depend only on scrollIndex, so refreshing them before the cursor moves is enough.
	 */
	private static void moveUp()
	{
		if (cursor == 0 && scrollIndex > 0)
		{
			scrollIndex--;
		}
		canScrollUp = scrollIndex > 0;
		canScrollDown = scrollIndex + visibleItems < itemCount;
		if (cursor > 0)
		{
			cursor--;
		}
	}
	
	/**
	 * Mirror of moveUp that stops at the last item. With 5 items and 3 visible, scrollIndex
	 * reaches at most 2, and canScrollDown turns false there because 2 + 3 is not below 5.
	 */
	private static void moveDown()
	{
		if (cursor == visibleItems - 1 && scrollIndex + visibleItems < itemCount)
		{
			scrollIndex++;
		}
		canScrollUp = scrollIndex > 0;
		canScrollDown = scrollIndex + visibleItems < itemCount;
		if (cursor < visibleItems - 1)
		{
			cursor++;
		}
	}
	
	// taps on the scroll arrows above and below the menu
	private static void handleArrowTaps()
	{
		Input.readPointerPress(pointer);
		// Taps count only in a strip twice the arrow width, centred on x 120, and only once paint
		// has set menuTop.
		if (menuTop != -1 && pointer[0] > 120 - arrowWidth && pointer[0] < 120 + arrowWidth)
		{
			// The up-arrow zone runs from half an arrow above menuTop to the top of the first
			// button. cursor is forced to 0 so that moveUp scrolls the window rather than moving
			// the highlight, and the pointer is cleared so the same tap is not read as a button
			// press.
			if (canScrollUp && pointer[1] > menuTop - (arrowHeight >> 1) && pointer[1] < menuTop + arrowHeight + buttonGap)
			{
				cursor = 0;
				moveUp();
				Input.clearPointer();
			}
			// The down-arrow zone is the matching band at the bottom of the menu, ending half an
			// arrow below it; cursor is forced to the last row so that moveDown scrolls.
			if (canScrollDown && pointer[1] > menuTop + menuHeight - arrowHeight - buttonGap && pointer[1] < menuTop + menuHeight + (arrowHeight >> 1))
			{
				cursor = (byte) (visibleItems - 1);
				moveDown();
				Input.clearPointer();
			}
		}
	}
	
	// moves the cursor to the button under the pointer
	private static void handlePointerHover()
	{
		// Hover is skipped when a soft icon was touched, so that touch does not also move the
		// highlight.
		if (!Game.leftSoftTouched && !Game.rightSoftTouched)
		{
			// The drag position is tried first; only when it misses the buttons is the held
			// position used.
			Input.readPointerDrag(pointer);
			// Rows are hit only within the button image's width centred at x 120 and at y 350 or
			// above, which keeps the soft icon band at the bottom out.
			if (menuTop != -1 && pointer[1] <= 350 && pointer[0] > 120 - (Resources.buttonImage.getWidth() >> 1)
					&& pointer[0] < 120 + (Resources.buttonImage.getWidth() >> 1))
			{
				// When the menu scrolls, buttons start one arrow plus one gap lower, matching
				// paint.
				int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + buttonGap) + menuTop;
				// Each row spans a button and the gap below it: with top 200, button 40 and gap
				// 20, y 265 gives 65 / 60 = 1. The result is clamped to the visible rows.
				int row = (pointer[1] - top) / (buttonHeight + buttonGap);
				cursor = row < 0 ? (byte) 0 : (byte) (row >= visibleItems ? visibleItems - 1 : row);
				return;
			}
			Input.readPointerHold(pointer);
			if (menuTop != -1 && pointer[1] <= 350 && pointer[0] > 120 - (Resources.buttonImage.getWidth() >> 1)
					&& pointer[0] < 120 + (Resources.buttonImage.getWidth() >> 1))
			{
				int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + buttonGap) + menuTop;
				int row = (pointer[1] - top) / (buttonHeight + buttonGap);
				cursor = row < 0 ? (byte) 0 : (byte) (row >= visibleItems ? visibleItems - 1 : row);
			}
		}
	}
	
	// true when the pointer was released on the highlighted button
	private static boolean pointerSelected()
	{
		if (!Game.leftSoftTouched && !Game.rightSoftTouched)
		{
			Input.readPointerRelease(pointer);
			if (menuTop != -1 && pointer[1] <= 350 && pointer[0] > 120 - (Resources.buttonImage.getWidth() >> 1)
					&& pointer[0] < 120 + (Resources.buttonImage.getWidth() >> 1))
			{
				int top = (!canScrollDown && !canScrollUp ? 0 : arrowHeight + buttonGap) + menuTop;
				// Division truncates toward zero, so the extra -1 turns positions above top into a
				// row that never matches: 10 pixels above gives -10 / 60 = 0, minus 1 is -1.
				// Inside the menu, a release on the highlighted button or on the gap below it
				// confirms.
				int row = (pointer[1] - top) / (buttonHeight + buttonGap) - (pointer[1] - top < 0 ? 1 : 0);
				// The release is consumed, so later reads in this pass see no pointer.
				pointer[1] = -1;
				pointer[0] = -1;
				return row == cursor;
			}
		}
		return false;
	}
	
	// turns the tilt angle into one-shot direction presses
	private static void readTilt()
	{
		// Each direction has a window between two of Game's angle limits, widened by
		// angleTolerance on both sides, and fires once when the angle enters it. Neighbouring
		// windows share a limit, so with a positive tolerance an angle close to that limit fires
		// both directions.
		int angle = Input.getTiltAngle((byte) 1, 0);
		tiltUp = false;
		tiltRight = false;
		tiltLeft = false;
		tiltDown = false;
		if (angle > Game.angleRightLimit - Game.angleTolerance && angle < Game.angleDownLimit + Game.angleTolerance)
		{
			if (!tiltDownHeld)
			{
				tiltDown = true;
				tiltDownHeld = true;
			}
		}
		else
		{
			tiltDownHeld = false;
		}
		if (angle > Game.angleLeftLimit - Game.angleTolerance && angle < Game.angleUpLimit + Game.angleTolerance)
		{
			if (!tiltUpHeld)
			{
				tiltUp = true;
				tiltUpHeld = true;
			}
		}
		else
		{
			tiltUpHeld = false;
		}
		if (angle > Game.angleDownLimit - Game.angleTolerance && angle < Game.angleLeftLimit + Game.angleTolerance)
		{
			if (!tiltLeftHeld)
			{
				tiltLeft = true;
				tiltLeftHeld = true;
			}
		}
		else
		{
			tiltLeftHeld = false;
		}
		// The right window wraps around: it runs from just above 0 to angleRightLimit plus the
		// tolerance, and from angleUpLimit minus the tolerance upward.
		if (angle > 0 && angle < Game.angleRightLimit + Game.angleTolerance || angle > Game.angleUpLimit - Game.angleTolerance)
		{
			if (!tiltRightHeld)
			{
				tiltRight = true;
				tiltRightHeld = true;
			}
			return;
		}
		tiltRightHeld = false;
	}
	
	/**
	 * The arrows blink, 250 ms on and 250 ms off. Their top is 126 + (menuArea - menuHeight) / 2;
	 * with menuArea 224 and an even menuHeight this equals 238 - menuHeight / 2, the menuTop most
	 * screens use. Frame 0 is the up arrow at the top and frame 1 the down arrow at the bottom
	 * edge.
	 */
	private static void drawScrollArrows(Graphics g)
	{
		if (canScrollUp && System.currentTimeMillis() % 500L < 250L)
		{
			Resources.arrowSprite.setFrame(0);
			Resources.arrowSprite.setPosition(120 - (arrowWidth >> 1), 126 + (menuArea - menuHeight >> 1));
			Resources.arrowSprite.paint(g);
		}
		if (canScrollDown && System.currentTimeMillis() % 500L < 250L)
		{
			Resources.arrowSprite.setFrame(1);
			Resources.arrowSprite.setPosition(120 - (arrowWidth >> 1), 126 + (menuArea - menuHeight >> 1) + menuHeight - arrowHeight);
			Resources.arrowSprite.paint(g);
		}
	}
	
	/**
	 * Draws the current state into the back buffer, adds the soft key icons and copies the buffer
	 * to g.
	 */
	public final void paint(Graphics g)
	{
		Graphics localGraphics = backBuffer.getGraphics();
		switch (state)
		{
		case 0:
			// Resources.load is called on every splash paint.
			Resources.load();
			localGraphics.setColor(255, 255, 255);
			localGraphics.fillRect(0, 0, 240, 400);
			localGraphics.drawImage(Resources.splashImage, 120, 200, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
		{
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			// menuTop is recomputed on the first paint after each switch, centring the menu on y
			// 238: a 180-high menu starts at 148.
			if (menuTop == -1)
			{
				menuTop = 238 - (menuHeight >> 1);
			}
			// A scrolling menu leaves room for the up arrow above its first button.
			int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
			for (int row = 0; row < visibleItems; row++)
			{
				// The highlight blinks: the selected image shows while the time modulo 239 ms is
				// above 119, about half of each cycle.
				if (row == cursor && System.currentTimeMillis() % 239L > 119L)
				{
					localGraphics.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				else
				{
					localGraphics.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				// Labels are picked by absolute index, so a scrolled menu shows the right texts;
				// the order matches the actions in run.
				switch (scrollIndex + row)
				{
				case 0:
					TextBox.setText(Resources.texts[0], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 1:
					TextBox.setText(Resources.texts[1], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 2:
					TextBox.setText(Resources.texts[2], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 3:
					TextBox.setText(Resources.texts[3], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 4:
					TextBox.setText(Resources.texts[4], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				default:
					break;
				}
				TextBox.draw(localGraphics, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
			}
			drawScrollArrows(localGraphics);
			break;
		}
		// Same menu drawing with texts 9, 10 and 8, and texts[1] as the title at y 96.
		case 3:
		{
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (menuTop == -1)
			{
				menuTop = 238 - (menuHeight >> 1);
			}
			int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
			for (int row = 0; row < visibleItems; row++)
			{
				if (row == cursor && System.currentTimeMillis() % 239L > 119L)
				{
					localGraphics.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				else
				{
					localGraphics.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				switch (scrollIndex + row)
				{
				case 0:
					TextBox.setText(Resources.texts[9], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 1:
					TextBox.setText(Resources.texts[10], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 2:
					TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				default:
					break;
				}
				TextBox.draw(localGraphics, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
			}
			drawScrollArrows(localGraphics);
			TextBox.setText(Resources.texts[1], Resources.largeFont, 240, Resources.largeFont.getHeight());
			TextBox.draw(localGraphics, Resources.largeFont, 120, 96, (byte) 1);
			break;
		}
		case 4:
		{
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawPanel(localGraphics, 15, 96, 210, 279);
			TextBox.setText(Resources.texts[2], Resources.largeFont, 240, Resources.largeFont.getHeight());
			TextBox.draw(localGraphics, Resources.largeFont, 120, 96, (byte) 1);
			// The help text depends on touch support and is laid out 195 wide and 174 high,
			// centred on y 263.
			TextBox.setText(Resources.texts[Input.touchSupported ? 34 : 12], Resources.smallFont, 195, 174);
			// Stored back, so the next change from run starts from the value TextBox.scroll
			// returned.
			helpScroll = TextBox.scroll(helpScroll);
			TextBox.draw(localGraphics, Resources.smallFont, 120, 263 - (TextBox.height >> 1), (byte) 1);
			int textTop = 263 - (TextBox.height >> 1);
			// Blinking triangles mark more text above or below the visible part.
			if (!TextBox.atTop() && System.currentTimeMillis() % 500L < 250L)
			{
				localGraphics.setColor(207, 224, 224);
				localGraphics.fillTriangle(114, textTop - 6, 126, textTop - 6, 120, textTop - 12);
			}
			if (!TextBox.atBottom() && System.currentTimeMillis() % 500L < 250L)
			{
				localGraphics.setColor(207, 224, 224);
				localGraphics.fillTriangle(114, textTop + TextBox.height + 6, 126, textTop + TextBox.height + 6, 120, textTop + TextBox.height + 12);
			}
			break;
		}
		// Title plus four lines centred on y 199, 242, 284 and 327; the last box allows three
		// lines.
		case 5:
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawPanel(localGraphics, 15, 96, 210, 279);
			TextBox.setText(Resources.texts[3], Resources.largeFont, 240, Resources.largeFont.getHeight());
			TextBox.draw(localGraphics, Resources.largeFont, 120, 96, (byte) 1);
			TextBox.setText(Resources.texts[13], Resources.smallFont, 240, Resources.smallFont.getHeight());
			TextBox.draw(localGraphics, Resources.smallFont, 120, 199 - (Resources.smallFont.getHeight() >> 1), (byte) 1);
			TextBox.setText(Resources.texts[14], Resources.smallFont, 240, Resources.smallFont.getHeight());
			TextBox.draw(localGraphics, Resources.smallFont, 120, 242 - (Resources.smallFont.getHeight() >> 1), (byte) 1);
			TextBox.setText(Resources.texts[15], Resources.smallFont, 240, Resources.smallFont.getHeight());
			TextBox.draw(localGraphics, Resources.smallFont, 120, 284 - (Resources.smallFont.getHeight() >> 1), (byte) 1);
			TextBox.setText(Resources.texts[16], Resources.smallFont, 240, Resources.smallFont.getHeight() * 3);
			TextBox.draw(localGraphics, Resources.smallFont, 120, 327 - (Resources.smallFont.getHeight() >> 1), (byte) 1);
			break;
		case 6:
		{
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (menuTop == -1)
			{
				menuTop = 238 - (menuHeight >> 1);
			}
			int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
			for (int row = 0; row < visibleItems; row++)
			{
				if (row == cursor && System.currentTimeMillis() % 239L > 119L)
				{
					localGraphics.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				else
				{
					localGraphics.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				int item = scrollIndex + row;
				// The same three layouts as screen 6 in run and changeState.
				if (Game.unlockedLevels > 9)
				{
					switch (item)
					{
					case 0:
						TextBox.setText(Resources.texts[6], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 1:
						TextBox.setText(Resources.texts[7], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 2:
						TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					default:
						break;
					}
				}
				else if (Game.unlockedLevels > 1)
				{
					switch (item)
					{
					case 0:
						TextBox.setText(Resources.texts[5], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 1:
						TextBox.setText(Resources.texts[6], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 2:
						TextBox.setText(Resources.texts[7], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 3:
						TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					default:
						break;
					}
				}
				else
				{
					switch (item)
					{
					case 0:
						TextBox.setText(Resources.texts[6], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					case 1:
						TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
						break;
					default:
						break;
					}
				}
				TextBox.draw(localGraphics, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
			}
			drawScrollArrows(localGraphics);
			break;
		}
		case 7:
		case 8:
			Game.paint(localGraphics);
			break;
		case 9:
		{
			localGraphics.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (menuTop == -1)
			{
				menuTop = 238 - (menuHeight >> 1);
			}
			int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
			for (int row = 0; row < visibleItems; row++)
			{
				if (row == cursor && System.currentTimeMillis() % 239L > 119L)
				{
					localGraphics.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				else
				{
					localGraphics.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
				}
				switch (scrollIndex + row)
				{
				case 0:
					TextBox.setText(Resources.texts[5], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 1:
					TextBox.setText(Resources.texts[17], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				case 2:
					TextBox.setText(Resources.texts[9], Resources.largeFont, 240, Resources.largeFont.getHeight());
					break;
				default:
					break;
				}
				TextBox.draw(localGraphics, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
			}
			drawScrollArrows(localGraphics);
			break;
		}
		case 10:
			drawLanguageScreen(localGraphics);
			break;
		case 11:
			drawSoundScreen(localGraphics);
			break;
		case 12:
			drawLevelScreen(localGraphics);
			break;
		case 13:
			drawNewGameScreen(localGraphics);
			break;
		case 14:
			drawLeaveLevelScreen(localGraphics);
			break;
		case 15:
			localGraphics.setColor(0, 0, 0);
			localGraphics.fillRect(0, 0, 240, 400);
			// Two copies one width apart: with offset 60 and width 240 the first covers x 60 to
			// 300 and the second x -180 to 60, so the strip wraps without a gap.
			if (Resources.scrollImage != null)
			{
				localGraphics.drawImage(Resources.scrollImage, scrollOffset, 400 - Resources.scrollImage.getHeight(), 0);
				localGraphics.drawImage(Resources.scrollImage, scrollOffset - Resources.scrollImage.getWidth(), 400 - Resources.scrollImage.getHeight(), 0);
			}
			TextBox.draw(localGraphics, Resources.largeFont, 120 - (loadingTextWidth >> 1), 200 - (Resources.largeFont.getHeight() >> 1), (byte) 0);
			Game.paintOverlay(localGraphics);
			break;
		case 16:
			localGraphics.setColor(0, 0, 0);
			localGraphics.fillRect(0, 0, 240, 400);
			TextBox.setText(Resources.texts[19], Resources.largeFont, 240, Resources.largeFont.getHeight());
			TextBox.draw(localGraphics, Resources.largeFont, 120, 66, (byte) 1);
			// The result line is texts[26] for endReason 0 and texts[27] for any other reason.
			if (Game.endReason == 0)
			{
				TextBox.setText(Resources.texts[26], Resources.largeFont, 240, Resources.largeFont.getHeight());
			}
			else
			{
				TextBox.setText(Resources.texts[27], Resources.largeFont, 240, Resources.largeFont.getHeight());
			}
			TextBox.draw(localGraphics, Resources.largeFont, 120, 133, (byte) 1);
			switch (Game.endReason)
			{
			case 0:
				TextBox.setText(Resources.texts[31], Resources.smallFont, 210, Resources.largeFont.getHeight() << 3);
				break;
			case 1:
				TextBox.setText(Resources.texts[28], Resources.smallFont, 210, Resources.largeFont.getHeight() << 3);
				break;
			case 2:
				TextBox.setText(Resources.texts[29], Resources.smallFont, 210, Resources.largeFont.getHeight() << 3);
				break;
			case 3:
				TextBox.setText(Resources.texts[30], Resources.smallFont, 210, Resources.largeFont.getHeight() << 3);
				break;
			default:
				break;
			}
			// A win shows the reason text left-aligned at x 15 and the score right-aligned at x
			// 225 on the same row; other reasons centre the text.
			if (Game.endReason == 0)
			{
				TextBox.draw(localGraphics, Resources.smallFont, 15, 266, (byte) 0);
				TextBox.setText("" + Game.score, Resources.smallFont, 210, Resources.largeFont.getHeight() << 2);
				TextBox.draw(localGraphics, Resources.smallFont, 225, 266, (byte) 2);
			}
			else
			{
				TextBox.draw(localGraphics, Resources.smallFont, 120, 266, (byte) 1);
			}
			if (Resources.scrollImage != null)
			{
				localGraphics.drawImage(Resources.scrollImage, scrollOffset, 400 - Resources.scrollImage.getHeight(), 0);
				localGraphics.drawImage(Resources.scrollImage, scrollOffset - Resources.scrollImage.getWidth(), 400 - Resources.scrollImage.getHeight(), 0);
			}
			Game.paintOverlay(localGraphics);
			break;
		case 17:
			drawExitScreen(localGraphics);
			break;
		default:
			break;
		}
		// Once loading has started, icons show only while Game.showSoftKeys() is true. On the
		// result screen they wait for its 4000 ms, the moment run starts acting on its soft keys.
		if ((!loadingStarted || Game.showSoftKeys()) && (state != 16 || System.currentTimeMillis() - Game.stateStartTime > 4000L))
		{
			if (leftSoftIcon != 0)
			{
				Image icon = softIcon(leftSoftIcon);
				localGraphics.drawImage(icon, leftIconX - (icon.getWidth() >> 1), softIconY - (icon.getHeight() >> 1), 0);
			}
			if (rightSoftIcon != 0)
			{
				Image icon = softIcon(rightSoftIcon);
				int shakeY = 0;
				int shakeX = 0;
				// During play, while Game.shaking is set, the right icon jitters in the second
				// half of every 2 s cycle. nextInt() % n gives offsets from -(n - 1) to n - 1,
				// where n is a quarter of an icon side.
				if (state == 7 && !Game.gameEnded && Game.shaking && System.currentTimeMillis() % 2000L > 1000L)
				{
					shakeX = Game.random.nextInt() % (icon.getHeight() >> 2);
					shakeY = Game.random.nextInt() % (icon.getWidth() >> 2);
				}
				localGraphics.drawImage(icon, rightIconX - (icon.getWidth() >> 1) + shakeX, softIconY - (icon.getHeight() >> 1) + shakeY, 0);
			}
		}
		// landscape screens get the buffer rotated
		if (getWidth() != 240)
		{
			// The rotation turns the 240x400 buffer into a 400x240 image.
			g.drawRegion(backBuffer, 0, 0, 240, 400, Sprite.TRANS_ROT270, 0, 0, 0);
			return;
		}
		// Portrait canvases get the buffer unchanged.
		g.drawRegion(backBuffer, 0, 0, 240, 400, Sprite.TRANS_NONE, 0, 0, 0);
	}
	
	/**
	 * Sets the TextBox text for two-answer menus: 0 gives texts[20] and 1 gives texts[21]. Any
	 * other index leaves the previous text in place.
	 */
	private static void setAnswerLabel(int optionIndex)
	{
		switch (optionIndex)
		{
		case 0: 
			TextBox.setText(Resources.texts[20], Resources.largeFont, 240, Resources.largeFont.getHeight());
			return;
		case 1: 
			TextBox.setText(Resources.texts[21], Resources.largeFont, 240, Resources.largeFont.getHeight());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Two-answer menu for screen 11, centred on y 238, with texts[23] as the title at y 96.
	 */
	private static void drawSoundScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (menuTop == -1)
		{
			menuTop = 238 - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			setAnswerLabel(scrollIndex + row);
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
		TextBox.setText(Resources.texts[23], Resources.largeFont, 240, Resources.largeFont.getHeight());
		TextBox.draw(g, Resources.largeFont, 120, 96, (byte) 1);
	}
	
	/**
	 * Same layout as the sound screen but centred on y 250, with texts[33] as the title.
	 */
	private static void drawExitScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (menuTop == -1)
		{
			menuTop = 250 - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			setAnswerLabel(scrollIndex + row);
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
		TextBox.setText(Resources.texts[33], Resources.largeFont, 240, Resources.largeFont.getHeight());
		TextBox.draw(g, Resources.largeFont, 120, 96, (byte) 1);
	}
	
	/**
	 * Confirmation for screen 13: a panel sized to texts[18], the title texts[32], then the two
	 * answers below. The body text is set twice because the title replaces it in TextBox between
	 * measuring and drawing.
	 */
	private static void drawNewGameScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		TextBox.setText(Resources.texts[18], Resources.smallFont, 195, 400);
		drawPanel(g, 15, 96, 210, 30 + TextBox.height + 6);
		TextBox.setText(Resources.texts[32], Resources.largeFont, 240, Resources.largeFont.getHeight());
		TextBox.draw(g, Resources.largeFont, 120, 96, (byte) 1);
		TextBox.setText(Resources.texts[18], Resources.smallFont, 195, 400);
		TextBox.draw(g, Resources.smallFont, 120, 126, (byte) 1);
		if (menuTop == -1)
		{
			// Centres the menu in the space under the body text. With text height 60 and
			// menuHeight 100: 126 + 60 + 25 = 211, plus (274 - 60 - 50) / 2 = 82, minus 50 gives
			// 243. TextBox.height here is the body text's, set just above.
			menuTop = 126 + TextBox.height + 25 + (274 - TextBox.height - 50 >> 1) - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			setAnswerLabel(scrollIndex + row);
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
	}
	
	/**
	 * Same layout as drawNewGameScreen, with texts[22] as the body.
	 */
	private static void drawLeaveLevelScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		TextBox.setText(Resources.texts[22], Resources.smallFont, 195, 400);
		drawPanel(g, 15, 96, 210, 30 + TextBox.height + 6);
		TextBox.setText(Resources.texts[32], Resources.largeFont, 240, Resources.largeFont.getHeight());
		TextBox.draw(g, Resources.largeFont, 120, 96, (byte) 1);
		TextBox.setText(Resources.texts[22], Resources.smallFont, 195, 400);
		TextBox.draw(g, Resources.smallFont, 120, 126, (byte) 1);
		if (menuTop == -1)
		{
			menuTop = 126 + TextBox.height + 25 + (274 - TextBox.height - 50 >> 1) - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			setAnswerLabel(scrollIndex + row);
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
	}
	
	/**
	 * Row 0 shows texts[35 + languageChoice], so choices 0 to 2 use texts 35 to 37. Side arrows
	 * flank the first visible row, inset a sixteenth of the button width from each edge; they use
	 * frames 2 and 3 while row 0 is highlighted and frames 0 and 1 otherwise.
	 */
	private static void drawLanguageScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (menuTop == -1)
		{
			menuTop = 238 - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			switch (scrollIndex + row)
			{
			case 0: 
				TextBox.setText(Resources.texts[35 + languageChoice], Resources.largeFont, 240, Resources.largeFont.getHeight());
				break;
			case 1: 
				TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
				break;
			default:
				break;
			}
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
		Resources.sideArrowSprite.setFrame(selectedItem() == 0 ? 2 : 0);
		Resources.sideArrowSprite.setPosition(120 - (Resources.buttonSelectedImage.getWidth() >> 1) + (Resources.buttonSelectedImage.getWidth() >> 4),
				menuTop + arrowSpace + (buttonHeight >> 1) - (Resources.sideArrowSprite.getHeight() >> 1));
		Resources.sideArrowSprite.paint(g);
		Resources.sideArrowSprite.setFrame(selectedItem() == 0 ? 3 : 1);
		Resources.sideArrowSprite.setPosition(120 + (Resources.buttonSelectedImage.getWidth() >> 1) - (Resources.buttonSelectedImage.getWidth() >> 4) - Resources.sideArrowSprite.getWidth(), Resources.sideArrowSprite.getY());
		Resources.sideArrowSprite.paint(g);
		TextBox.setText(Resources.texts[24], Resources.largeFont, 240, Resources.largeFont.getHeight());
		TextBox.draw(g, Resources.largeFont, 120, 96, (byte) 1);
	}
	
	/**
	 * Row 0 shows texts[19] followed by the level number. Side arrows appear only when more than 2
	 * levels are unlocked, since with 2 only level 1 can be picked.
	 */
	private static void drawLevelScreen(Graphics g)
	{
		g.drawImage(Resources.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (menuTop == -1)
		{
			menuTop = 238 - (menuHeight >> 1);
		}
		int arrowSpace = !canScrollUp && !canScrollDown ? 0 : arrowHeight + buttonGap;
		for (int row = 0; row < visibleItems; row++)
		{
			if (row == cursor && System.currentTimeMillis() % 239L > 119L)
			{
				g.drawImage(Resources.buttonSelectedImage, 120 - (Resources.buttonSelectedImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			else
			{
				g.drawImage(Resources.buttonImage, 120 - (Resources.buttonImage.getWidth() >> 1), menuTop + arrowSpace + (buttonHeight + buttonGap) * row, 0);
			}
			switch (scrollIndex + row)
			{
			case 0: 
				TextBox.setText(Resources.texts[19] + " " + Game.selectedLevel, Resources.largeFont, 240,
						Resources.largeFont.getHeight());
				break;
			case 1: 
				TextBox.setText(Resources.texts[8], Resources.largeFont, 240, Resources.largeFont.getHeight());
				break;
			default:
				break;
			}
			TextBox.draw(g, Resources.largeFont, 120, menuTop + arrowSpace + (buttonGap + buttonHeight) * row + labelOffset, (byte) 1);
		}
		drawScrollArrows(g);
		if (Game.unlockedLevels > 2)
		{
			Resources.sideArrowSprite.setFrame(selectedItem() == 0 ? 2 : 0);
			Resources.sideArrowSprite.setPosition(120 - (Resources.buttonSelectedImage.getWidth() >> 1) + (Resources.buttonSelectedImage.getWidth() >> 4),
					menuTop + arrowSpace + (buttonHeight >> 1) - (Resources.sideArrowSprite.getHeight() >> 1));
			Resources.sideArrowSprite.paint(g);
			Resources.sideArrowSprite.setFrame(selectedItem() == 0 ? 3 : 1);
			Resources.sideArrowSprite.setPosition(120 + (Resources.buttonSelectedImage.getWidth() >> 1) - (Resources.buttonSelectedImage.getWidth() >> 4) - Resources.sideArrowSprite.getWidth(), Resources.sideArrowSprite.getY());
			Resources.sideArrowSprite.paint(g);
		}
	}
	
	/**
	 * Maps icon ids to images: 1 iconSelect, 2 iconBack, 3 iconNext, 4 iconExit, 5 and 6 the two
	 * play icons. Id 0 and unknown ids give null; paint never asks for id 0.
	 */
	private static Image softIcon(byte iconId)
	{
		switch (iconId)
		{
		case 1: 
			return Resources.iconSelect;
		case 2: 
			return Resources.iconBack;
		case 3: 
			return Resources.iconNext;
		case 4: 
			return Resources.iconExit;
		case 5: 
			return Resources.iconPlayLeft;
		case 6: 
			return Resources.iconPlayRight;
		default:
			return null;
		}
	}
	
	/**
	 * Switches to newState after sleeping delay ms, reloads resources and rebuilds the shared menu
	 * layout. A call switches only when the running count of calls exceeds delay / 1000: any delay
	 * under 1000 switches at once, while delay 1000 needs a second call. The sleep blocks the
	 * calling thread for the whole delay.
	 */
	public static void changeState(byte newState, int delay)
	{
		if (++transitionCalls > delay / 1000)
		{
			try
			{
				Thread.sleep(delay);
			}
			catch (Exception e) {}
			state = newState;
			Resources.unload();
			Resources.load();
			byte rowsCount;
			switch (state)
			{
			case 2: 
				// On devices without touch some menus lose their last row; here that gives 5 rows
				// with touch and 4 without.
				rowsCount = (byte) (5 - (!Input.touchSupported ? 1 : 0));
				break;
			case 3: 
				rowsCount = (byte) (3 - (!Input.touchSupported ? 1 : 0));
				break;
			case 6: 
				rowsCount = Game.unlockedLevels > 9 ? (byte) (3 - (!Input.touchSupported ? 1 : 0))
						: Game.unlockedLevels > 1 ? (byte) (4 - (!Input.touchSupported ? 1 : 0)) : (byte) (2 - (!Input.touchSupported ? 1 : 0));
				break;
			case 9: 
				// Screens 9, 11, 13, 14 and 17 keep all their rows.
				rowsCount = 3;
				break;
			case 10: 
				rowsCount = returnState == 3 ? (byte) (2 - (!Input.touchSupported ? 1 : 0)) : (byte) 1;
				break;
			case 11: 
				rowsCount = 2;
				break;
			case 12: 
				rowsCount = (byte) (2 - (!Input.touchSupported ? 1 : 0));
				break;
			case 13: 
				rowsCount = 2;
				break;
			case 14: 
				rowsCount = 2;
				break;
			case 17: 
				rowsCount = 2;
				break;
			default:
				rowsCount = 0;
				break;
			}
			// Metrics are taken on the first switch, after Resources.load, because they come from
			// the button and arrow images. The gap is half the button height with touch and an
			// eighth without: 24 or 6 for a 48-high button.
			if (!metricsReady)
			{
				buttonHeight = Resources.buttonImage.getHeight();
				labelOffset = buttonHeight - Resources.largeFont.getHeight() >> 1;
				buttonGap = Resources.buttonImage.getHeight() >> (Input.touchSupported ? 1 : 3);
				arrowHeight = Resources.arrowSprite.getHeight();
				arrowWidth = Resources.arrowSprite.getWidth();
				menuArea = 224;
				metricsReady = true;
			}
			menuTop = -1;
			cursor = 0;
			scrollIndex = 0;
			itemCount = rowsCount;
			// For example, 5 rows of 48 with a gap of 24 give 5 × 48 + 4 × 24 = 336.
			fullMenuHeight = rowsCount * buttonHeight + (itemCount - 1) * buttonGap;
			// only as many buttons as fit in the menu area, with room for the scroll arrows
			if (menuArea < fullMenuHeight)
			{
				// A menu that is too tall shows the area minus one button and two arrow-plus-gap
				// bands, divided by the row pitch, plus one: with arrows 16 high, (224 - 48 - 80)
				// / 72 + 1 = 2.
				visibleItems = (byte) ((menuArea - buttonHeight - (buttonGap + arrowHeight << 1)) / (buttonHeight + buttonGap) + 1);
			}
			else
			{
				visibleItems = itemCount;
			}
			if (visibleItems == itemCount)
			{
				menuHeight = fullMenuHeight;
			}
			else
			{
				// A scrolling menu's height counts both arrows plus a gap above, between and below
				// the buttons: 2 × 48 + 32 + 3 × 24 = 200.
				menuHeight = visibleItems * buttonHeight + (arrowHeight << 1) + buttonGap * (visibleItems + 1);
			}
			canScrollUp = false;
			// A scrolled menu starts at the top, so only the down arrow can show.
			canScrollDown = visibleItems != itemCount;
			resetMenu();
			// Pointer and soft-touch state are cleared, so input meant for the old screen is not
			// applied to the new one.
			Input.clearPointer();
			Game.rightSoftTouched = false;
			Game.leftSoftTouched = false;
			rightSoftIcon = 0;
			leftSoftIcon = 0;
			// The count is reset, so the next delayed switch again needs its full number of calls.
			transitionCalls = 0;
		}
	}
	
	/**
	 * Draws a tiled panel at x 15, y 96, 210 wide and height tall, then edges and corners around
	 * it. Each setClip(0, 0, 240, 400) resets the clip, so the getClip reads that follow return
	 * full-screen values.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(15, 96, 210, height);
		for (int tileX = 15; tileX <= 225; tileX += Resources.panelTile.getWidth())
		{
			for (int tileY = 96; tileY <= height + 96; tileY += Resources.panelTile.getHeight())
			{
				g.drawImage(Resources.panelTile, tileX, tileY, 0);
			}
		}
		g.setClip(0, 0, 240, 400);
		g.setClip(15, g.getClipY(), 210, g.getClipHeight());
		// Horizontal edges sit just above and below the panel, clipped to its width.
		for (int edgeX = 15; edgeX <= 225; edgeX += Resources.panelEdgeHorizontal.getWidth())
		{
			g.drawImage(Resources.panelEdgeHorizontal, edgeX, 96 - Resources.panelEdgeHorizontal.getHeight(), 0);
			g.drawImage(Resources.panelEdgeHorizontal, edgeX, height + 96, 0);
		}
		g.setClip(0, 0, 240, 400);
		g.setClip(g.getClipX(), 96, g.getClipWidth(), height);
		// Vertical edges sit just outside the left and right sides, clipped to its height.
		for (int edgeY = 96; edgeY <= height + 96; edgeY += Resources.panelEdgeVertical.getHeight())
		{
			g.drawImage(Resources.panelEdgeVertical, 15 - Resources.panelEdgeVertical.getWidth(), edgeY, 0);
			g.drawImage(Resources.panelEdgeVertical, 225, edgeY, 0);
		}
		g.setClip(0, 0, 240, 400);
		// Corners are pushed outward by one and a half edge thicknesses, so an edge 8 high gives
		// 12. Frames 3, 2, 1 and 0 go to the top left, top right, bottom left and bottom right.
		int cornerInset = Resources.panelEdgeHorizontal.getHeight() * 3 >> 1;
		Resources.panelCornerSprite.setFrame(3);
		Resources.panelCornerSprite.setPosition(15 - cornerInset, 96 - cornerInset);
		Resources.panelCornerSprite.paint(g);
		Resources.panelCornerSprite.setFrame(2);
		Resources.panelCornerSprite.setPosition(225 - Resources.panelCornerSprite.getWidth() + cornerInset, 96 - cornerInset);
		Resources.panelCornerSprite.paint(g);
		Resources.panelCornerSprite.setFrame(1);
		Resources.panelCornerSprite.setPosition(15 - cornerInset, height + 96 - Resources.panelCornerSprite.getWidth() + cornerInset);
		Resources.panelCornerSprite.paint(g);
		Resources.panelCornerSprite.setFrame(0);
		Resources.panelCornerSprite.setPosition(225 - Resources.panelCornerSprite.getWidth() + cornerInset, height + 96 - Resources.panelCornerSprite.getWidth() + cornerInset);
		Resources.panelCornerSprite.paint(g);
	}
	
	// counts elapsed frames (at most 5) and waits until at least one has passed
	private static void waitForNextFrame()
	{
		currentTime = System.currentTimeMillis();
		// At 130 ms after lastFrameTime this gives 2 frames and moves lastFrameTime on by 100 ms,
		// carrying 30 ms. At 20 ms it gives 0, so the thread yields until 50 ms have passed and
		// counts 1.
		frameSteps = (int) ((currentTime - lastFrameTime) / frameDuration);
		if (frameSteps > 5)
		{
			frameSteps = 5;
		}
		if (frameSteps == 0)
		{
			frameSteps = 1;
			while (System.currentTimeMillis() - lastFrameTime < frameDuration)
			{
				Thread.yield();
			}
		}
		lastFrameTime += frameSteps * frameDuration;
	}
	
	/**
	 * Key events only update Input; run polls the keys each pass.
	 */
	protected final void keyPressed(int keyCode)
	{
		Input.keyPressed(keyCode);
	}
	
	protected final void keyReleased(int keyCode)
	{
		Input.keyReleased(keyCode);
	}
	
	/**
	 * Repeats are ignored; a held key acts once because run edge-detects.
	 */
	protected final void keyRepeated(int keyCode) {}
	
	/**
	 * Pointer events are only recorded in Input; the pointer helpers read them back during run's
	 * passes.
	 */
	protected final void pointerDragged(int x, int y)
	{
		Input.pointerDragged(x, y);
	}
	
	protected final void pointerPressed(int x, int y)
	{
		Input.pointerPressed(x, y);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		Input.pointerReleased(x, y);
	}
	
	/**
	 * Sound resumes when the canvas is shown again.
	 */
	public final void showNotify()
	{
		Sound.resume();
	}
	
	/**
	 * On hide, sound stops. An unfinished game in state 7 is paused: the volume is halved,
	 * Game.active is cleared, screen 9 opens and stage 0 is reloaded. A volume of 80 becomes 40,
	 * and leaving through screen 14 doubles it back to 80.
	 */
	public final void hideNotify()
	{
		Sound.stop(false);
		if (state == 7 && !Game.gameEnded)
		{
			Sound.setVolume(Sound.getVolume() >> 1);
			Game.active = false;
			changeState((byte) 9, 1);
			Resources.loadStage(0);
		}
	}
}
