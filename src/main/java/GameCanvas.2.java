import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	// dialog scripts: triples of {text index, 16, 1}
	public static final byte[][] dialogScript0 = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
			{6, 16, 1}, {7, 16, 1}};
	public static final byte[][] dialogScript6 = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}};
	/**
	 * Level 7 has no scripts, so any scriptIndex there is out of range.
	 */
	public static final byte[][] dialogScript7 = new byte[0][];
	public static final byte[][][] dialogScripts = {GameCanvas.dialogScript0, GameCanvas.dialogScript1,
			GameCanvas.dialogScript2, GameCanvas.dialogScript3, GameCanvas.dialogScript4, GameCanvas.dialogScript5,
			GameCanvas.dialogScript6, GameCanvas.dialogScript7};
	public static int[] valueTable;
	private static boolean needsRepaint = true;
	static boolean keyActivity = true;
	static TextRenderer font = null;
	public static boolean pauseFlag;
	public static String[] texts;
	public static int scriptIndex = -1;
	public static int scriptStep = -1;
	public static Actor[] actorSlots = new Actor[3];
	public static String[] menuTexts;
	static boolean musicOn;
	static boolean soundOn;
	static int frameCount;
	static int[] slotValues = new int[4];
	static GameCanvas instance = null;
	static int nextState = -1;
	public static boolean busy = false;
	public static int loadCounter;
	public static long startTime;
	public static int elapsedTime;
	private static boolean hasGraphics = false;
	public static Graphics gfx;
	static final byte[] offsetTable = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
	public static int state = 0;
	public static int prevState = state;
	public static boolean fading;
	// key bit masks: held, last key code, pressed this frame, pending press, pending release
	public static int keyHeld;
	public static int lastKeyCode;
	public static int keyPressedNow;
	public static int keyPressedPending;
	public static int keyReleasedPending;
	public static int keyBlockFrames;
	private static int keyMask = -1;
	private static int lastTapKey;
	private static int tapCount;
	private static long lastTapTime;
	public static int repeatKey;
	public static long repeatStartTime;
	public static long repeatDelay = 300L;
	// resource library
	static String libName;
	static int libCount;
	static int libNextIndex;
	static int[] libOffsets;
	static byte[][] libData;
	static InputStream libStream;
	public static int timeLimit = 400;
	public static int baseSpeed = 22;
	// camera
	public static int cameraMode;
	public static int camX;
	public static int camY;
	public static int camStepX;
	public static int camStepY;
	public static int camTargetX;
	public static int camTargetY;
	public static int level;
	public static boolean vibrationEnabled = true;
	private static int shakeTick;
	private static int shakeDuration;
	private static boolean shaking;
	private static int shakeBaseX;
	private static int shakeBaseY;
	public static int camOffsetY = 96;
	static int[] rectData = new int[4];
	static int markX;
	static int markY;
	public static byte[] levelBytes;
	public static int fadeCounter;
	public static int fadeTarget;
	/**
	 * The flag marks levels whose camera follows a path, and levelPathIndex picks it. -1 entries
	 * are only reached where the flag is false.
	 */
	public static boolean[] pathCameraLevels = {false, false, true, false, false, true, false, false};
	public static byte[] levelPathIndex = {-1, -1, 0, -1, -1, 1, -1, -1};
	static final int[] columnTable = {0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1};
	static final int[] levelFlags = {0, 0, 0, 1, 0, 0, 0, 0};
	public static int itemCount;
	public static int[] itemIds;
	public static int itemTotal;
	public static byte[][] mapLayers;
	public static byte[][] tileData;
	public static Image[][] tileImages;
	public static int[] palette;
	public static byte[] collisionMap;
	public static byte[] objectMap;
	public static byte[] extraMap;
	public static int mapWidth;
	public static int mapHeight;
	static int[] tileCacheX = new int[3];
	static int[] tileCacheY = new int[3];
	static int enemyCount;
	static Graphics bufferGraphics;
	public static TextRenderer[] fonts;
	static boolean levelStarted;
	static boolean levelReady;
	static int stepCount;
	static int targetX;
	static int targetY;
	static Actor[] actorPool;
	static int[] actorOrder;
	// 16 direction vectors scaled by 256
	public static final int[][] directionVectors = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181},
			{98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181}, {-98, -237}};
	static int initStep = -1;
	public static Image splashImage;
	static int[] effectX = new int[31];
	static int[] effectY = new int[31];
	static int[] effectType = new int[31];
	private static int[] savedState;
	private static boolean stateSaved = false;
	private static int saveCount = 0;
	public static boolean dialogActive = false;
	public static String dialogText;
	public static int dialogPage;
	public static boolean tutorialPending = true;
	public static boolean tutorialShown = false;
	static boolean dialogNonBlocking = false;
	public static boolean cutsceneActive = false;
	public static Actor cutsceneActor = null;
	public static int[] keyHistory;
	public static boolean specialKeyReleased;
	public static int keyHistoryPos;
	public static int titleParam;
	private static boolean levelStarting;
	private static boolean levelEnding;
	public static TextRenderer pendingText;
	public static int languageState;

	private static void paintLevel() {
		if (World.specialMode) {
			prepareSpecialPaint();
		}
		paintBackground(gfx);
		// The play area sits below an 8-pixel strip, so world y camY draws at screen y 8.
		gfx.setClip(0, 8, 128, 120);
		Actor.drawAll(gfx, camX - 0, camY - 8);
		if (Actor.overlay != null) {
			Actor.overlay.paint(gfx);
		}
		if (World.linkActive) {
			World.player.linked.refresh();
			if (World.player.linked.state == 12 && !World.grabActive) {
				Actor.drawLink(gfx, World.player.pos[0], World.player.pos[1], World.player.linked.pos[0], World.player.linked.pos[1], World.player.direction);
			}
		}
		if (World.grabActive) {
			World.grabTarget.refresh();
			if (World.grabTarget.state == 11) {
				Actor.drawLink(gfx, World.player.pos[0], World.player.pos[1], World.grabTarget.pos[0], World.grabTarget.pos[1], World.player.direction);
			}
		}
		// The player is drawn after actors and links so it stays on top; the HUD comes last.
		World.player.draw(gfx, camX - 0, camY - 8);
		paintHud(gfx);
	}

	public static void showMenuScreen() {
		setState(4);
		initMenu();
		openMenu(12, 2);
	}

	public static void showConfirmScreen() {
		setState(5);
		initMenu();
		openMenu(11, 2);
	}

	public static void tryStartDialog(int script, int step) {
		if (!startDialog(script, step)) {
			return;
		}
		dialogActive = true;
	}

	private static void clearScreen() {
		gfx.setClip(0, 0, 128, 149);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, 149);
	}

	private static void attachGraphics(Graphics graphics) {
		hasGraphics = true;
		gfx = graphics;
		needsRepaint = true;
	}

	private static void detachGraphics() {
		hasGraphics = false;
		gfx = null;
	}

	private static void updateFrame() throws Exception {
		frameCount++;
		// frameCount wraps after 10000.
		if (frameCount > 10000) {
			frameCount = 0;
		}
		updateAudio();
		switch (state) {
			case -1:
				updateSplash();
				return;
			case 0:
				// staged loading, one step per frame
				if (initStep == -1) {
					initResources();
					initData();
				} else if (initStep == 21) {
					int i = 0;
					while (i < 30) {
						i += 3;
						effectX[i] = -1;
						effectY[i] = -1;
						effectType[i] = -1;
					}
					finishLoading();
				} else if (initStep > 21) {
					TextRenderer.init();
					font = loadFont(0);
					splashImage = null;
					// This blocks the update thread for three seconds.
					Thread.sleep(3000L);
					setState(21);
					System.gc();
				}
				initStep++;
				return;
			case 1:
				if (languageState != 0 && languageState != 3) {
					// 16416 is the '5' bit plus the bit of code -20. 15700 is the union of 5140
					// (keys 2, 4, codes -1, -2) and 10560 (keys 6, 8, codes -6, -5).
					if (isKeyPressed(16416)) {
						setState(2);
						initTitle();
					}
					if (isKeyPressed(15700)) {
						if (isKeyPressed(5140) && TextRenderer.language > 0) {
							TextRenderer.language--;
						}
						if (isKeyPressed(10560) && TextRenderer.language < TextRenderer.languageCount - 1) {
							TextRenderer.language++;
						}
						languageState = 1;
					}
				} else if (isKeyPressed(-1)) {
					languageState = 1;
				}
				clearKeys();
				return;
			case 2:
				if (fadeCounter < 100) {
					updateTitle(titleParam);
					return;
				}
				// From 100 the counter rises by 4, so the state change needs it to land exactly on
				// 104.
				if (fadeCounter == 104) {
					pendingText = null;
					releaseTitle();
					setState(3);
				}
				fadeCounter += 4;
				return;
			case 3:
				if (handlePause(false)) {
					initMenu();
					return;
				}
				if (tutorialPending) {
					updateTutorial();
				}
				if (levelStarted && levelReady && isKeyPressed(16416)) {
					skipIntro();
					snapCamera();
					setCameraMode(0);
					clearKeys();
				}
				updateDialog();
				updateTimers();
				// A blocking dialog freezes actors and the player; dialog and timers keep running.
				if (dialogActive && !dialogNonBlocking) {
					return;
				}
				updateActors();
				updatePlayer();
				updateScene();
				if (World.specialMode) {
					updateSpecialMode();
				}
				updateEffects();
				updateTriggers();
				return;
			case 4:
				updateMenuScreen();
				return;
			case 5:
				updateConfirmScreen();
				return;
			case 6:
				updateDialog();
				return;
			case 7:
				updateMainMenu();
				return;
			case 9:
				updateOptions();
				return;
			case 10:
			case 14:
				updateHelp();
				return;
			case 11:
				updateSoundMenu();
				return;
			case 12:
				updateLevelSelect();
				return;
			case 13:
				updateStore();
				return;
			case 16:
				updateCredits();
				return;
			case 17:
				return;
			case 18:
				updateGameOver();
				return;
			case 19:
				updateVictory();
				return;
			case 20:
			case 22:
				updateCutscene();
				return;
			case 21:
				updateIntroScreen();
				return;
			case 23:
				updateEnding();
				return;
			case 24:
				updateBonus();
				break;
			default:
				break;
		}
	}

	private static void newGame() {
		World.prepare();
		startLevel(3);
		unblockKeys();
	}

	private static void startLevel(int newState) {
		initLevel((int[]) null);
		setState(newState);
		initLevelTimer();
		levelStarting = true;
		levelEnding = false;
		tutorialPending = false;
		tutorialShown = false;
	}

	private static void restartLevel() {
		initLevel(savedState);
		initLevelTimer();
		levelStarting = true;
		levelEnding = false;
		tutorialPending = false;
		tutorialShown = false;
	}

	private static void initLevel(int[] savedData) {
		releaseLevel();
		// Only a null argument drops the checkpoint; restartLevel passes it back in to restore.
		if (savedData == null) {
			savedState = null;
		}
		saveCount = 0;
		stateSaved = false;
		loadMap();
		Actor.clearAll();
		camTargetX = 0;
		camTargetX = 0;
		loadActors();
		restoreState(savedData);
		blockKeys(0);
		// 70 falls by 5 per frame, giving 14 fade frames during which keys are cleared and level
		// logic waits.
		fadeCounter = 70;
		// This sets state 3 itself; startLevel then replaces it with its own state.
		setState(3);
		Effects.reset();
		shakeTick = 0;
		World.reset();
		Actor.resetAll();
		fading = false;
		cutsceneActive = false;
		cutsceneActor = null;
		dialogActive = false;
		clearKeys();
		endShake();
	}

	private static void updateScene() {
		prepareTiles(camX, camY);
		if (fadeCounter > 0) {
			fadeCounter -= 5;
			blockKeys(0);
			fading = true;
		} else {
			if (levelStarted) {
				updateLevelLogic();
			}
			fading = false;
		}
		Actor.updateAll();
	}

	private static void updateDialog() {
		if (!dialogActive) {
			return;
		}
		if (!isTextScrolling()) {
			switch (getDialogInput()) {
				case 1:
					if (!isLastPage(dialogPage)) {
						dialogText = getDialogPage(++dialogPage);
						setDialogText(dialogText);
						return;
					}
					// next line of the current script
					scriptStep += 3;
					if (scriptStep < dialogScripts[level][scriptIndex].length) {
						prepareDialog(texts[dialogScripts[level][scriptIndex][scriptStep + 0]], font);
						dialogPage = 0;
						dialogText = getDialogPage(dialogPage);
						setDialogText(dialogText);
						break;
					}
					if (!dialogNonBlocking) {
						clearKeys();
					}
					setDialogText((String) null);
					dialogActive = false;
					break;
				default:
					break;
			}
		}
		updateTextBox();
	}

	// counts quick repeated taps of the same key
	private static void registerTap(int mask) {
		// Taps of the same key within 300 ms of the previous one extend the count.
		if (lastTapKey == mask && System.currentTimeMillis() <= 300L + lastTapTime) {
			tapCount++;
		} else {
			lastTapKey = mask;
			tapCount = 1;
		}
		lastTapTime = System.currentTimeMillis();
	}

	public static boolean isKeyRepeating(int mask, long delay) {
		// This fires once the key has been down for delay ms since startRepeat or
		// resetRepeatTimer; callers reset the timer to repeat.
		if ((repeatKey & mask) != 0 && System.currentTimeMillis() - repeatStartTime >= delay) {
			return true;
		}
		return false;
	}

	public static void resetRepeatTimer() {
		repeatStartTime = System.currentTimeMillis();
	}

	private static void startRepeat(int mask) {
		repeatKey = mask;
		repeatStartTime = System.currentTimeMillis();
	}

	private static void stopRepeat(int mask) {
		// Releasing a different key leaves the current repeat running.
		if ((repeatKey & mask) != 0) {
			repeatKey = 0;
		}
	}

	public static void setKeyMask(int mask) {
		keyMask = mask;
	}

	private static void updateKeys() {
		if (keyBlockFrames > 0) {
			keyBlockFrames--;
		}
		// A press is visible in keyPressedNow for exactly one update. Held bits add presses before
		// removing releases, so a press and release within one frame still counts as pressed but
		// not held.
		keyPressedNow = keyPressedPending;
		keyHeld |= keyPressedPending;
		keyHeld &= ~keyReleasedPending;
		keyPressedPending = 0;
		keyReleasedPending = 0;
	}

	public static boolean isKeyPressed(int mask) {
		if ((keyPressedNow & keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int mask) {
		if ((keyHeld & keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	static void blockKeys(int frames) {
		keyBlockFrames = frames;
		clearKeys();
	}

	public static void clearKeys() {
		keyHeld = 0;
		keyPressedNow = 0;
		keyPressedPending = 0;
		lastKeyCode = 0;
		repeatKey = 0;
		// With -1, the next updateKeys clears every held bit, including presses that arrive before
		// it runs.
		keyReleasedPending = -1;
	}

	public static void clearGameKeys() {
		// 0x3fde covers the bits of keys 1-4 and 6-9 and of codes -1, -2, -5 and -6. The bits of
		// '0', '5' and the higher keys are kept.
		keyHeld &= ~0x3fde;
		keyPressedNow &= ~0x3fde;
		keyPressedPending &= ~0x3fde;
		lastKeyCode &= ~0x3fde;
		keyReleasedPending &= 0;
	}

	private static void unblockKeys() {
		blockKeys(0);
	}

	private static void blockKeysLong() {
		// 268435455 frames only count down in updateKeys, so input stays off until blockKeys is
		// called again.
		blockKeys(268435455);
	}

	protected final void keyPressed(int keyCode) {
		needsRepaint = true;
		keyActivity = true;
		// While blocked, presses are dropped but still request a repaint.
		if (keyBlockFrames > 0) {
			return;
		}
		lastKeyCode = keyCode;
		int mask = keyCodeToMask(keyCode);
		keyPressedPending |= mask;
		registerTap(mask);
		startRepeat(mask);
	}

	protected final void keyReleased(int keyCode) {
		if (keyBlockFrames > 0) {
			return;
		}
		int mask = keyCodeToMask(keyCode);
		lastKeyCode = 0;
		keyReleasedPending |= mask;
		stopRepeat(mask);
		// keyHistory is a ring buffer of released keys; the position wraps to 0 at its length.
		keyHistory[keyHistoryPos] = keyCodeToDigit(keyCode);
		if (keyCode == 48 || keyCode == 35) {
			specialKeyReleased = true;
		}
		keyHistoryPos++;
		if (keyHistoryPos >= keyHistory.length) {
			keyHistoryPos = 0;
		}
	}

	private static int keyCodeToMask(int keyCode) {
		// 48-57 are the MIDP number keys and map to bits 0-9, with 35 '#' and 42 '*'. Unknown
		// codes give 0 and register nothing.
		switch (keyCode) {
			case -22:
				return 32768;
			case -21:
				return 65536;
			case -20:
				return 16384;
			case -6:
				return 2048;
			case -5:
				return 8192;
			case -2:
				return 4096;
			case -1:
				return 1024;
			case 10:
				return 1048576;
			case 11:
				return 2097152;
			case 23:
				return 131072;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	// library file: 16-bit entry count, then 32-bit offsets, then the entry data
	private static void openLibrary(String path, boolean preload) {
		closeLibrary();
		libName = path;
		try {
			libStream = "".getClass().getResourceAsStream(path);
			// The count and offsets are little-endian. Bytes 03 00 give 3.
			libCount = libStream.read() & 0xff;
			libCount += (libStream.read() & 0xff) << 8;
			libOffsets = new int[libCount];
			for (int i = 0; i < libCount; i++) {
				libOffsets[i] = libStream.read() & 0xff;
				libOffsets[i] += (libStream.read() & 0xff) << 8;
				libOffsets[i] += (libStream.read() & 0xff) << 16;
				libOffsets[i] += (libStream.read() & 0xff) << 24;
			}
			if (preload) {
				libData = new byte[libCount][];
				// There are libCount offsets but libCount - 1 entries, since each size is the gap
				// to the next offset. Offsets {0,10,10,25} hold 10 bytes, an empty entry and 15
				// bytes.
				for (int i = 0; i < libCount - 1; i++) {
					int size;
					if ((size = libOffsets[i + 1] - libOffsets[i]) > 0) {
						libData[i] = new byte[size];
						libStream.read(libData[i]);
					}
				}
				libStream.close();
				libStream = null;
				System.gc();
			} else {
				libNextIndex = 0;
			}
		} catch (Exception e) {
			new StringBuffer().append("Lib_Open(").append(path).append(")").toString();
		}
		System.gc();
	}

	private static void closeLibrary() {
		if (libStream != null) {
			try {
				libStream.close();
				libStream = null;
			} catch (Exception e) {}
		}
		libName = null;
		libOffsets = null;
		libData = (byte[][]) null;
		libCount = 0;
		System.gc();
	}

	private static byte[] getLibraryData(int index, boolean flag) {
		byte[] data = null;
		long offset = 0L;
		if (index >= 0 && index < libCount - 1) {
			int size;
			// An empty entry returns null in both modes without moving the stream.
			if ((size = libOffsets[index + 1] - libOffsets[index]) == 0) {
				return null;
			}
			if (libData == null) {
				// streamed library: entries can only be read forward
				try {
					// The stream only moves forward, so an entry before libNextIndex can no longer
					// be read.
					if (index < libNextIndex) {
						return null;
					}
					// skip may skip fewer bytes than asked, so it loops until the gap to the entry
					// is consumed.
					for (long remaining = libOffsets[index] - libOffsets[libNextIndex]; remaining > 0L; remaining -= libStream.skip(remaining)) {}
					data = new byte[size];
					libStream.read(data);
					libNextIndex = index + 1;
				} catch (Exception e) {
					new StringBuffer().append("Lib[").append(libName).append("]->GetData(").append(index).append(", ").append(flag)
							.append(")").toString();
				}
				System.gc();
				return data;
			}
			data = libData[index];
			return data;
		}
		return null;
	}

	static void snapCamera() {
		updateCameraTarget(true);
		setCamera(camTargetX, camTargetY);
	}

	static void snapCameraKeepCache() {
		updateCameraTarget(false);
		setCamera(camTargetX, camTargetY);
		int cachedX = tileCacheX[0];
		int cachedY = tileCacheY[0];
		setCamera(camTargetX, camTargetY);
		tileCacheX[0] = cachedX;
		tileCacheY[0] = cachedY;
	}

	private static void setCamera(int x, int y) {
		camX = x;
		// The shake base follows the new position, so endShake restores here and not to the old
		// view.
		shakeBaseX = x;
		camY = y;
		shakeBaseY = y;
		camTargetX = x;
		camTargetY = y;
		tileCacheX[0] = -1;
		tileCacheY[0] = -1;
		Debug.log("SetCamera called");
	}

	public static void setCameraMode(int mode) {
		cameraMode = mode;
	}

	public static void startShake(int duration) {
		// -1 stops a running shake instead of starting one.
		if (duration == -1) {
			endShake();
		} else {
			shaking = true;
			shakeTick = 0;
			shakeDuration = duration;
			if (vibrationEnabled) {
				Display.getDisplay(GloftGRAW2.instance).vibrate(6000);
			}
			shakeBaseX = camX;
			shakeBaseY = camY;
		}
		Debug.log("StartShockCamera");
	}

	private static void endShake() {
		shakeTick = 0;
		shakeDuration = 0;
		shaking = false;
		camX = shakeBaseX;
		camY = shakeBaseY;
		// vibrate(0) stops vibration even when vibrationEnabled is off.
		Display.getDisplay(GloftGRAW2.instance).vibrate(0);
		Debug.log("EndShockCamera");
	}

	private static void updateShake() {
		if (!shaking) {
			return;
		}
		int wave = sine(90 * shakeTick);
		// The swing shrinks linearly, by (duration - tick)/duration, to zero on the last tick.
		// With duration 10, tick 5 gives half the tick-0 swing. shakeDuration must be above zero
		// while shaking, since it is the divisor.
		int amplitude = (5 * (shakeDuration - shakeTick) * wave >> 8) / shakeDuration;
		camX = shakeBaseX + random(-2, 2);
		camY = amplitude + shakeBaseY + random(0, 0);
		shakeTick++;
		if (shakeTick > shakeDuration) {
			endShake();
		}
	}

	private static void centerOnTarget() {
		camTargetX = toPixels(targetX);
		camTargetY = toPixels(targetY);
	}

	private static void updateCameraTarget(boolean snap) {
		int sumX = 0;
		int sumY = 0;
		int nearCount = 0;
		for (int n = 0; n < Actor.count; n++) {
			Actor actor = Actor.list[n];
			// Positions carry 8 fraction bits; only living active actors within 108 px of the hero
			// count.
			if (actor.hp > 0 && actor.isActive() && length(delta(Actor.hero.pos, actor.pos)) >> 8 < 108) {
				sumX += actor.pos[0] >> 8;
				sumY += (actor.pos[1] >> 8) - 24;
				if (actor.type == 107) {
					sumY -= 75;
				}
				nearCount++;
			}
		}
		int smoothing = World.player.speed;
		// The follow fraction is (speed + 1)/8, capped at 7/8. Speed 2 closes 3/8 of the gap per
		// frame.
		if (++smoothing >= 8) {
			smoothing = 7;
		}
		if (World.player.moveMode != 2 && nearCount > 0) {
			// frame the hero together with nearby actors
			int heroX = Actor.hero.pos[0] >> 8;
			int heroY = Actor.hero.pos[1] >> 8;
			// The goal is 60% hero and 40% the average of nearby actors, minus half the 128x120
			// view. Hero x 200 with average 300 gives 120 + 120 - 64 = 176.
			int goalX = heroX * 60 / 100 + sumX / nearCount * 40 / 100 - 64;
			int goalY = heroY * 60 / 100 + sumY / nearCount * 40 / 100 - 60;
			// More than a screen away from the hero, the target jumps instead of easing, so
			// teleports don't pan across the map.
			if (abs(camTargetX - (Actor.hero.pos[0] >> 8)) > 128) {
				camTargetX = goalX;
			} else {
				// The target moves a quarter of the remaining gap each frame, so 40 pixels away
				// closes by 10.
				camTargetX += (goalX - camTargetX) * 2 / 8;
			}
			if (abs(camTargetY - (Actor.hero.pos[1] >> 8)) > 120) {
				camTargetY = goalY;
			} else {
				camTargetY += (goalY - camTargetY) * 2 / 8;
			}
			moveCamera(true, true, false);
		} else if (World.player.moveMode == 0) {
			int dir = Actor.hero.direction;
			if (World.player.halfDirs) {
				dir /= 2;
			}
			// cameraOffsets holds {x, y} pairs; dir / 2 * 2 makes two neighbouring directions
			// share a pair, so dir 5 reads entries 4 and 5.
			int offX = World.cameraOffsets[dir / 2 * 2];
			int offY = World.cameraOffsets[dir / 2 * 2 + 1];
			if (World.player.aiming) {
				if (World.player.aimDirection != 4 && World.player.aimDirection != 0) {
					offY = World.cameraOffsets[3];
					offX = World.cameraOffsets[World.player.aimDirection / 2 * 2];
				} else {
					offY = World.cameraOffsets[World.player.aimDirection / 2 * 2 + 1];
					offX = World.cameraOffsets[0];
				}
			}
			if (abs(camTargetX - (Actor.hero.pos[0] >> 8)) > 128) {
				camTargetX = offX + (Actor.hero.pos[0] >> 8);
			} else if (World.player.isMoving()) {
				int goal = offX + (Actor.hero.pos[0] >> 8);
				camTargetX += (goal - camTargetX) * smoothing / 8;
			}
			if (abs(camTargetY - (Actor.hero.pos[1] >> 8)) > 120) {
				camTargetY = offY + (Actor.hero.pos[1] >> 8);
			} else if (World.player.isMoving()) {
				int goal = offY + (Actor.hero.pos[1] >> 8);
				camTargetY += (goal - camTargetY) * smoothing / 8;
			}
		} else if (World.player.moveMode == 2) {
			// camOffsetY is reset to 96 after use, so a changed offset lasts one update.
			camTargetY = (World.player.pos[1] >> 8) - camOffsetY;
			if (pathCameraLevels[level]) {
				// follow the level's camera path, interpolated by the player's height
				for (int k = 0; k < cameraPaths[levelPathIndex[level]].length; k += 2) {
					if (World.player.pos[1] >> 8 > cameraPaths[levelPathIndex[level]][k + 1]) {
						k -= 2;
						// Cameras paths are {x, y} pairs listed with y falling. The first pair
						// whose y is above the player's is the segment's far end, so k steps back
						// one pair and x is interpolated linearly between the two. For example,
						// pairs (10,300),(50,100) and player y 200 give 10 +
						// 40*(200-300)/(100-300) = 30.
						camTargetX = cameraPaths[levelPathIndex[level]][k] + (cameraPaths[levelPathIndex[level]][k + 2] - cameraPaths[levelPathIndex[level]][k])
								* ((World.player.pos[1] >> 8) - cameraPaths[levelPathIndex[level]][k + 1]) / (cameraPaths[levelPathIndex[level]][k + 3] - cameraPaths[levelPathIndex[level]][k + 1]);
						break;
					}
				}
			} else {
				camTargetX = (World.player.pos[0] >> 8) - 64;
				camTargetY = (World.player.pos[1] >> 8) - 60;
			}
			camOffsetY = 96;
		}
		// This runs after every mode branch, so a snap or mode 1 always overrides them and centres
		// the player.
		if (World.player.moveMode == 1 || snap) {
			camTargetX = (World.player.pos[0] >> 8) - 64;
			camTargetY = (World.player.pos[1] >> 8) - 60;
		}
		// This keeps the 128x120 view inside the map of 8-pixel tiles. mapWidth 40 gives 320 px,
		// so x ranges 0..192. The early return means the top edge wins on maps shorter than the
		// view.
		if (camTargetX < 0) {
			camTargetX = 0;
		} else if (camTargetX + 128 > mapWidth * 8) {
			camTargetX = mapWidth * 8 - 128;
		}
		if (camTargetY < 0) {
			camTargetY = 0;
			return;
		}
		if (camTargetY + 120 > mapHeight * 8) {
			camTargetY = mapHeight * 8 - 120;
		}
	}

	private static int cameraStep(int distance, boolean instant) {
		if (instant) {
			return 0;
		}
		return easeStep(distance);
	}

	private static int easeStep(int distance) {
		int sign;
		if (distance > 0) {
			sign = 1;
		} else if (distance == 0) {
			sign = 0;
		} else {
			sign = -1;
		}
		int step;
		// Distances of 20 or more move 9 px per frame, 5..19 move 30% + 1 (10 gives 4), 2..4 move
		// 1, and 0 or 1 move their full value.
		if ((step = distance * sign) >= 20) {
			step = 9;
		} else if (step >= 5) {
			step = step * 30 / 100 + 1;
		} else if (step > 1) {
			step = 1;
		}
		return step * sign;
	}

	private static void moveCamera(boolean followX, boolean followY, boolean instant) {
		if (!followX && !followY) {
			camX = camTargetX;
			camY = camTargetY;
		} else {
			int dx = camTargetX - camX;
			int dy = camTargetY - camY;
			camStepX = cameraStep(dx, instant);
			camStepY = cameraStep(dy, instant);
			// keep the movement along a straight line
			if (abs(dx) > abs(dy)) {
				camStepY = camStepY * abs(dy) / abs(dx);
			} else if (dy != 0) {
				camStepX = camStepX * abs(dx) / abs(dy);
			}
			if (followX) {
				camX += camStepX;
			} else {
				camX = camTargetX;
			}
			if (followY) {
				camY += camStepY;
			} else {
				camY = camTargetY;
			}
		}
		if (camX < 0) {
			camX = 0;
		} else if (camX > mapWidth * 8 - 128) {
			camX = mapWidth * 8 - 128;
		}
		if (camY < 0) {
			camY = 0;
			return;
		}
		if (camY > mapHeight * 8 - 120) {
			camY = mapHeight * 8 - 120;
		}
	}
}
