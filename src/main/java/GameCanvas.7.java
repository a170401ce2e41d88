import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

	/** Default resolution */
	private static final int GENERIC_SCREEN_WIDTH = 128;
	private static final int GENERIC_SCREEN_HEIGHT = 149;
	private static final int GAME_BAR_HEIGHT = 17;

	/** Splash screen time on screen */
	private static final int GAME_SPLASH_SCREEN_DELAY = 40;

	public static final byte[][] animFrames = {
		{0, 16, 1},
		{1, 16, 1},
		{2, 16, 1},
		{3, 16, 1},
		{4, 16, 1},
		{5, 16, 1},
		{6, 16, 1},
		{7, 16, 1}
	};

	public static final byte[][] cellSpecsSmall = new byte[][]
	{
		{0, 16, 1},
		{1, 16, 1},
		{2, 16, 1},
		{3, 16, 1},
	};

	private static boolean redrawMenu = true;

	/** Text objects */
	static Sprite textRenderer = null;

	public static boolean paused;
	public static String[] menuLabels2;
	public static int currentLevel = -1;
	public static int currentFrame = -1;
	public static Actor[] actors = new Actor[3];
	public static String[] labels;

	static boolean busy2;
	static boolean ready;

	/** Animation tick */
	static int animTick;

	/** Camera variables */
	static int[] cameraBoundsPx = new int[4];

	public static boolean armed = false;
	public static int counter;

	/** Used to time the calculating of stuff */
	public static long lastTime;

	public static int frameCounter;

	/** We store our canvas graphic object here */
	public static Graphics screenGraphics;

	static final byte[] directionOffsets = new byte[] {
		0, 0, 4, 1, 4, 2, 3, 2,
		1, 3, -1, 3, -3, 2, -4, 1
	};

	public static int state = 0;
	/** State that was active before the last state change */
	public static int defaultScreen = state;
	public static boolean keyHandled = false;
	public static int lastCode = -1;
	public static int bestLevel = 0;

	/** Position on the screen */
	public static int cameraX;
	public static int cameraY;

	public static boolean canPaint = true;
	public static int fadeLevel = 96;

	/** Camera variables */
	static int[] cameraOuterBounds = new int[4];
	static int[] cameraInnerBounds = new int[4];

	/** Actor part animations */
	static int animPhaseA;
	static int animPhaseB;

	public static int cursorIndex;
	public static byte[] levelData;
	public static int levelIndex;
	public static int countdown;

	public static boolean[] isSolid = new boolean[] {false, false, true, false, false, true, false, false};
	public static byte[] dirDx = {-1, -1, 0, -1, -1, 1, -1, -1};

	static final int[] frameIndexB = new int[] {
		1, 7, -1,
		1, 7, -1,
		5, 11, -1,
		1, 7, -1,
		5, 11, 15,
		1, 7, -1,
		3, 9, 15,
		3, 9, -1};

	public static short[][] mapTiles;
	public static byte[] cellFlags;
	public static byte[] mapFlags;
	public static int mapWidth;
	public static int mapHeight;

	/** Volume to which the sound is to be fading */
	static int[] channelVolumes = new int[3];

	/** Pitch to which the sound is to be changing */
	static int[] channelPitches = new int[3];

	/** number of parts to load */
	static int partCount;

	public static Sprite[] entities;

	static int barCounter = 0;
	public static int hoverSlot = 0;
	public static int miniX, miniY;

	/** Minimap image and its graphics */
	public static Image backgroundImage;
	public static Graphics miniGraphics;

	static int drawX = 95;
	static int clipX2;
	static int clipY2;
	static int clipW;
	static int clipH;

	public static String codeString;
	public static int[] codeDigits;
	public static boolean codePending;
	public static int codeLen;

	/** Label indexes of the soft keys, -1 for none */
	static int leftSoftIdx;
	static int rightSoftIdx;

	public static int menuPage;
	public static int levelSelection;
	public static int[] iconIdx;
	public static boolean hasNew;
	public static int cursorLimit;
	public static int difficulty;
	public static int[] levelIcons;
	public static int[][] levelTimes;

	private static Sprite currentPlayer;
	private static int blinkTick;
	private static String credits;
	private static int creditLines;
	private static int creditScroll;
	public static int creditSpeed;
	private static String aboutText;
	private static String helpText;
	private static int introTick;
	private static Image iconImage;
	public static Image bannerImage;
	public static boolean[] mainMenuEnabled;
	public static final int[] menuDefaults;
	public static String[] optionLabels;
	public static int focusItem;
	public static byte pendingAction;
	static boolean[] optionEnabled;
	private static boolean menuVisible;
	private static boolean menuLocked;
	public static Sprite dialogSprite;
	private static int idleTick;
	public static int difficulty2;
	private static boolean isRunning;
	private static int lastSoundA;
	private static int lastSoundB;
	static boolean isStopping;
	static boolean isLooping;
	public static boolean hideNew;
	static boolean extraEnabled;

	/**
	 * maxX and maxY are exclusive and clamped to the map size. minX and minY are used as given, so
	 * callers must pass values inside the map. An empty range returns before the clip is touched.
	 */
	private static void drawTileRect(final int minX, final int minY, int maxX, int maxY) {
		if (maxX > mapWidth) {
			maxX = mapWidth;
		}
		if (maxY > mapHeight) {
			maxY = mapHeight;
		}
		if (minX == maxX || minY == maxY) {
			return;
		}
		miniGraphics.setClip(0, 0, 32, 32);

		for (int x = minX; x < maxX; ++x) {
			for (int y = minY; y < maxY; ++y) {
				drawTile(x, y);
			}
		}
	}

	/**
	 * Each map cell is 2 px in the 32x32 buffer, with coordinates taken modulo 32. That makes cell
	 * 17 land at px 2, on top of cell 1. The 3x3 square overlaps the next cell by one pixel.
	 */
	private static void drawTile(final int x, final int y) {
		final int px = 2 * x % 32;
		final int py = 2 * y % 32;

		miniGraphics.setColor(0x2DA5AC);
		miniGraphics.fillRect(px, py, 3, 3);

		// Cells without flag 8 are painted over in the darker colour. Cells with flag 8 keep the
		// lighter one.
		if (!cellHasFlags(x, y, 8)) {
			miniGraphics.setColor(0x2C5B5E);
			miniGraphics.fillRect(px, py, 3, 3);
		}
	}

	/**
	 * The minimap buffer is a 32x32 tile that wraps around, so the view at (miniX, miniY) is
	 * stitched from four blits, one per quadrant. For example, miniX = 40 gives offX = 8, leftW =
	 * 24 and rightW = 8. A zero-width quadrant is dropped by drawClipped.
	 */
	private static void drawCursorBox(final Graphics g) {
		final int offX = miniX % 32;
		final int offY = miniY % 32;
		final int leftW = 32 - offX;
		final int rightW = 32 - leftW;
		final int topH = 32 - offY;
		final int bottomH = 32 - topH;

		drawClipped(g, drawX, 10, leftW, topH, drawX - offX, 10 - offY);
		drawClipped(g, drawX + leftW, 10, rightW, topH, drawX + leftW, 10 - offY);
		drawClipped(g, drawX, 10 + topH, leftW, bottomH, drawX - offX, 10 + topH);
		drawClipped(g, drawX + leftW, 10 + topH, rightW, bottomH, drawX + leftW, 10 + topH);
	}

	/**
	 * Intersects the target rectangle with the clip window (clipX2, clipY2, clipW, clipH). srcX
	 * and srcY are where the image's top-left goes, and clipping does not move them, so the image
	 * stays registered. Nothing is drawn when the intersection is empty.
	 */
	private static void drawClipped(final Graphics g, int x, int y, int width, int height, final int srcX, final int srcY) {
		if (x < clipX2) {
			width = width - clipX2 + x;
			x = clipX2;
		}
		if (y < clipY2) {
			height = height - clipY2 + y;
			y = clipY2;
		}
		if (x + width > clipX2 + clipW) {
			width = clipX2 + clipW - x;
		}
		if (y + height > clipY2 + clipH) {
			height = clipY2 + clipH - y;
		}
		if (width > 0 && height > 0) {
			g.setClip(x, y, width, height);
			g.drawImage(backgroundImage, srcX, srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Does nothing unless a code is pending. Only the first codeLen - 1 digits are joined: with
	 * codeLen 4 and digits 1, 2, 3, x the result is "123".
	 */
	private static void flushCode() {
		if (codePending) {
			codeString = "";
			for (int i = 0; i < codeLen - 1; ++i) {
				codeString = codeString + Integer.toString(codeDigits[i]);
			}
			codeLen = 0;
			codePending = false;
		}
	}

	/**
	 * Converts an ASCII character code to its digit: '7' (55) gives 7. Input is not range-checked,
	 * so non-digits give values outside 0..9.
	 */
	private static int digitValue(final int i) {
		return i - 48;
	}

	private static void drawSprite(final Graphics g, Actor sprite, final int offsetX, final int offsetY) {
		sprite.paint(g, 0 - offsetX, 0 - offsetY);
	}

	private static void setSoftKeys(final int itemLeft, final int itemRight) {
		leftSoftIdx = itemLeft;
		rightSoftIdx = itemRight;
	}

	/**
	 * Draws the soft key texts taken from GameCanvas:labels
	 * @param g
	 */
	private static void drawSoftKeys(final Graphics g) {
		if (textRenderer == null) {
			return;
		}
		textRenderer.setPalette(2);
		if (leftSoftIdx != -1) {
			textRenderer.drawString(g, labels[leftSoftIdx], 123, 147, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (rightSoftIdx != -1) {
			textRenderer.drawString(g, labels[rightSoftIdx], 5, 147, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/** Moves the menu cursor on the navigation keys, skipping a disabled item, and returns the key handled */
	private static int pollDirection(int itemCount) {
		if (isPressed(1028)) {
			menuPage--;
			menuPage = menuPage < 0 ? itemCount - 1 : menuPage % itemCount;
			if (optionEnabled != null && menuPage < optionEnabled.length) {
				if (!optionEnabled[menuPage]) {
					menuPage--;
					menuPage = menuPage < 0 ? itemCount - 1 : menuPage % itemCount;
				}
			}
			return 1028;
		}
		if (isPressed(2304)) {
			menuPage++;
			menuPage = menuPage < 0 ? itemCount - 1 : menuPage % itemCount;
			if (optionEnabled != null && menuPage < optionEnabled.length) {
				if (!optionEnabled[menuPage]) {
					menuPage++;
					menuPage = menuPage < 0 ? itemCount - 1 : menuPage % itemCount;
				}
			}
			return 2304;
		}
		if (isPressed(4112)) {
			return 4112;
		}
		if (isPressed(8256)) {
			return 8256;
		}
		if (isPressed(49184)) {
			return 49184;
		}
		if (isPressed(65536)) {
			return 65536;
		}
		return 0;
	}

	private static void handleMenuKeys2() {
		// Only levels 0..bestLevel are listed, so the count is bestLevel + 1.
		switch (pollDirection(bestLevel + 1)) {
			case 49184: {
				levelSelection = menuPage;
				setState(18);
				return;
			}
			case 65536: {
				menuPage = 1;
				clearInput();
				setState(13);
				break;
			}
			default:
				break;
		}
	}

	private static void moveNextIcon() {
		unloadLevel();
		levelSelection++;
		// Level selection cycles through 8 levels, 0..7.
		if (levelSelection >= 8) {
			levelSelection = 0;
		}
		setState(1);
	}

	private static void setState(final int newState) {
		// Every transition first resets the per-screen menu flags. A new screen starts with all
		// items enabled and a full redraw.
		optionEnabled = null;
		hasNew = false;
		redrawMenu = true;
		menuVisible = true;

		// A duration of 0 stops any running vibration.
		Display.getDisplay(GloftGRAW2.instance).vibrate(0);

		switch (newState) {
			case -1:
				setSoftKeys(-1, -1);
				break;
			case 0:
				setSoftKeys(-1, -1);
				break;
			case 1:
				isRunning = false;
				hoverSlot = frameCounter;
				difficulty2 = 3;
				setSoftKeys(-1, -1);
				break;
			case 2:
				dialogSprite = null;
				credits = null;
				stopFinishedSounds();
				collectGarbage();
				levelIndex = 0;
				difficulty2 = 3;
				setSoftKeys(-1, -1);
				keyHandled = true;
				lockInputForever();
				System.gc();
				break;
			case 3:
				setSoftKeys(-1, -1);
				break;
			case 4:
				armed = true;
				Actor.pool = null;
				Actor.poolSize = 0;
				System.gc();
				initIntroScreen();
				menuPage = 0;
				idleTick = 0;
				setSoftKeys(-1, -1);
				break;
			case 5:
				// Whichever level follows the completed one is remembered for the main menu's
				// first item. After the last level (7) it becomes -1, which disables that item.
				if (lastCode == 0) {
					lastSoundA = (levelSelection < 7) ? levelSelection + 1 : -1;
					lastSoundB = difficulty;
				}
				bestLevel = bestLevel < levelSelection ? levelSelection : bestLevel;

				// Finishing level 7 unlocks the fourth difficulty. The new marker is raised only
				// the first time, while cursorLimit is not yet 4.
				if (levelSelection == 7) {
					if (cursorLimit == 4) {
						hasNew = false;
					}
					else {
						hasNew = true;
					}
					cursorLimit = 4;
				}

				setSoftKeys(-1, -1);

				// Only a higher totalCost replaces the stored value. The save happens before the
				// actor pool is released.
				if (levelTimes[difficulty][levelSelection] < totalCost()) {
					levelTimes[difficulty][levelSelection] = (int) totalCost();
				}

				saveGame();
				Actor.pool = null;
				Actor.poolSize = 0;
				System.gc();
				initSplashScreen();
				break;
			case 6:
				break;
			case 7:
				setSoftKeys(48, 49);
				menuPage = 0;
				break;
			case 9:
				barCounter = 0;
				menuVisible = false;
				setSoftKeys(48, 49);
				menuPage = 0;
				break;
			case 10:
				menuVisible = false;
				menuPage = 0;
				// Each option label gets labels[33] or labels[34] appended, depending on its
				// toggle.
				optionLabels[0] = labels[32] + (isLooping ? "  " + labels[33] : "  " + labels[34]);
				optionLabels[1] = labels[31] + (isStopping ? "  " + labels[33] : "  " + labels[34]);
				optionLabels[2] = labels[25] + (canPaint ? "  " + labels[33] : "  " + labels[34]);
				setSoftKeys(48, 49);
				break;
			case 11:
				setSoftKeys(18, 19);
				break;
			case 12:
				setSoftKeys(-1, -1);
				break;
			case 13:
				if (textRenderer != null && textRenderer.hasPendingCache(2)) {
					textRenderer.buildCache(2, 0, -1, -1);
				}
				Scene.step = 0;
				barCounter = 0;
				setSoftKeys(48, -1);
				menuPage = 1;
				// Menu item 0 is enabled only when lastSoundA is set, and the cursor starts on it.
				// Otherwise the cursor starts on item 1.
				if (lastSoundA >= 0) {
					mainMenuEnabled[0] = true;
					menuPage = 0;
				}
				else {
					mainMenuEnabled[0] = false;
					menuPage = 1;
				}
				if (extraEnabled) {
					mainMenuEnabled[3] = true;
				}
				else {
					mainMenuEnabled[3] = false;
				}
				optionEnabled = mainMenuEnabled;
				saveGame();
				// keyHandled is set by states 2 and 16, so this sound plays only when arriving
				// from them. The flag is cleared right after.
				if (keyHandled) {
					playSound(10);
				}
				keyHandled = false;
				focusItem = findNewItem();
				break;
			case 14:
				optionLabels[0] = labels[32] + (isLooping ? "  " + labels[33] : "  " + labels[34]);
				optionLabels[1] = labels[31] + (isStopping ? "  " + labels[33] : "  " + labels[34]);
				optionLabels[2] = labels[25] + (canPaint ? "  " + labels[33] : "  " + labels[34]);
				setSoftKeys(48, 49);
				menuPage = 0;
				break;
			case 16:
				keyHandled = true;
				stopFinishedSounds();
				setSoftKeys(-1, -1);
				pendingAction = 1;
				break;
			case 18:
				setSoftKeys(48, 49);
				menuPage = 0;
				break;
			case 19:
				creditScroll = 0;
				creditSpeed = 1;
				setSoftKeys(-1, 49);
				loadCredits();
				creditLines = countLines(credits);
				break;
			case 20:
			case 22:
				setSoftKeys(-1, 49);
				aboutText = labels[61];
				aboutText = textRenderer.wrapText(aboutText, 120);
				Sprite.preparePages(aboutText, 9);
				break;
			case 21:
				loadGameText(0);
				labels = loadTexts(0, 87);
				releaseText();
				helpText = labels[62];
				labels[60] = null;
				textRenderer.setFont(5);
				break;
			case 23:
				// state still holds the screen being left here, because it is only replaced after
				// the switch.
				if (state == 9) {
					menuVisible = false;
				}
				setSoftKeys(18, 19);
				break;
			case 24:
				difficulty2 = 3;
				labels[85] = textRenderer.wrapText(labels[85], 118);
				setSoftKeys(50, -1);
				break;
			default:
				setSoftKeys(-1, -1);
				break;
		}
		// Recorded after the switch, so defaultScreen is always the state just left.
		defaultScreen = state;
		state = newState;
	}

	private static void drawIconMenu2(final Graphics g) {
		drawBackdrop(g, 1);
		drawFrameBorder(g);
		drawItemList(g, iconIdx, bestLevel + 1, menuPage, GENERIC_SCREEN_WIDTH / 2, 18, 14, 90);
	}

	private static void drawLevelMenu(final Graphics g) {
		drawBackdrop(g, 1);
		drawFrameBorder(g);
		drawLabelButton(g, labels[79], 5, 18, 118, false);
		drawItemList(g, levelIcons, cursorLimit, menuPage, GENERIC_SCREEN_WIDTH / 2, 53, 14, 90);
	}

	private static void handleLevelKeys() {
		final int m = pollDirection(cursorLimit);
		switch (m) {
			case 49184: {
				difficulty = menuPage;
				setState(1);
				return;
			}
			case 65536: {
				if (lastCode == 1) {
					setState(7);
				}
				else {
					setState(13);
					menuPage = 1;
				}
				clearInput();
				break;
			}
			default:
				break;
		}
	}

	private static void drawBackdrop(final Graphics g, final int index) {
		// The "/mm" sprite is loaded once on first use and shared with drawTitle.
		if (currentPlayer == null) {
			openResource("/mm", false);
			currentPlayer = new Sprite();
			currentPlayer.loadData(readResource(1, false), 0, 0);
			closeResource();
		}
		currentPlayer.setPalette(index);
		currentPlayer.paintFrame(g, 0, GENERIC_SCREEN_WIDTH / 2, GENERIC_SCREEN_HEIGHT / 2, 0, 0, 0);
	}

	private static void drawTitle(final Graphics g) {
		if (currentPlayer == null) {
			try {
				currentPlayer = new Sprite();
				openResource("/mm", false);
				currentPlayer.load(readResource(1, false), 0);
				currentPlayer.setPalette(0);
				closeResource();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		drawBackdrop(g, 0);

		// "press key" text blinks: visible for half of every 10 ticks
		final int b = blinkTick % 10;
		if (b >= 0 && b < 5) {
			textRenderer.setPalette(2);
			g.setColor(0);
			textRenderer.measureString(labels[3]);
			final int w = Sprite.stringWidth + 4;
			g.fillRect(64 - w / 2, 125, w, 13);
			textRenderer.drawString(g, labels[3], 64, 134, Graphics.TOP | Graphics.HCENTER);
		}
		blinkTick++;
	}

	private static void handleTitleKeys() {
		// The pending cache for palette 1 is built while the title waits for a key.
		if (currentPlayer != null && currentPlayer.hasPendingCache(1)) {
			currentPlayer.buildCache(1, 0, -1, -1);
		}

		if (isPressed(16416)) {
			setState(13);
		}
	}

	private static void drawCredits(final Graphics g) {
		drawBackdrop(g, 1);

		g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
		textRenderer.setFont(4);
		textRenderer.setPalette(2);
		// The text starts below the screen and moves up creditScroll pixels. The scroll resets
		// when creditScroll - 149 >= creditLines * 12 - 100: with 20 lines that is at 289.
		textRenderer.drawText(g, credits, 0, credits.length(), 64, GENERIC_SCREEN_HEIGHT - creditScroll, Graphics.HCENTER, true);
		creditScroll += creditSpeed;
		if (creditScroll - GENERIC_SCREEN_HEIGHT >= creditLines * 12 - 100) {
			creditScroll = 0;
		}

		// The bars are painted after the text so scrolling lines are hidden under the top and
		// bottom 17 px.
		g.setColor(0);
		g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GAME_BAR_HEIGHT);
		g.fillRect(0, GENERIC_SCREEN_HEIGHT - GAME_BAR_HEIGHT, GENERIC_SCREEN_WIDTH, GAME_BAR_HEIGHT);
		textRenderer.setPalette(2);
		textRenderer.drawString(g, labels[10], GENERIC_SCREEN_WIDTH / 2, GAME_BAR_HEIGHT - 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Counts newline characters plus one, so an empty string counts as one line.
	 */
	private static int countLines(final String msg) {
		int lines = 0;
		for (int i = 0; i < msg.length(); i++) {
			if (msg.charAt(i) == '\n') {
				lines++;
			}
		}
		lines++;
		return lines;
	}

	private static void handleCreditKeys() {
		if (isPressed(65536)) {
			setState(13);
			credits = null;
			return;
		}
		if (isPressed(2304)) {
			// Forward cycles 1, 2, 3, 4, 1.
			creditSpeed = creditSpeed % 4 + 1;
			return;
		}
		if (isPressed(1028)) {
			// Back goes 4, 3, 2, 1, 0 and then 3. Speed 0 halts scrolling.
			creditSpeed = (creditSpeed + 3) % 4;
		}
	}

	private static void loadCredits() {
		loadGameText(0);
		credits = getText(60);
		releaseText();
		final String version = ((MIDlet) GloftGRAW2.instance).getAppProperty("MIDlet-Version");
		final int temp;
		// replace the version placeholder with the MIDlet version
		credits = credits.substring(0, (temp = credits.indexOf("%VVVVVV"))) + version + credits.substring(temp + 7);
		credits = textRenderer.wrapText(credits, 124);
	}

	private static void drawAbout(final Graphics g, final boolean scroll) {
		if (scroll) {
			drawBackdrop(g, 1);
		}
		else {
			updateMenu();
		}
		textRenderer.setFont(4);
		textRenderer.setPalette(2);
		textRenderer.drawString(g, labels[9], 64, GAME_BAR_HEIGHT - 2, Graphics.TOP | Graphics.HCENTER);
		textRenderer.setPalette(2);
		textRenderer.drawPage(g, aboutText, Sprite.currentPage, 64, GENERIC_SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(0x01A3F4);
		// Arrows show only when a page exists above or below the current one.
		if (Sprite.currentPage > 0) {
			g.fillTriangle(60, 25, 68, 25, 64, 21);
		}
		if (Sprite.currentPage < Sprite.pageCount - 1) {
			g.fillTriangle(60, 130, 68, 130, 64, 134);
		}
	}

	private static void handleAboutKeys() {
		if (isPressed(65536)) {
			// State 20 is reached from the main menu and returns there. Other callers of this
			// screen return to state 9.
			if (state == 20) {
				setState(13);
				return;
			}
			setState(9);
			return;
		}
		if (isPressed(2304) && Sprite.currentPage < Sprite.pageCount - 1) {
			Sprite.currentPage++;
			return;
		}
		if (isPressed(1028) && Sprite.currentPage > 0) {
			Sprite.currentPage--;
		}
	}

	private static void drawIntro(final Graphics g) {
		int offsetY = 5;
		clearScreen();
		g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
		// Ticks 0..39 show the splash. At tick 40 the help text is wrapped and paginated, and the
		// icon is released.
		if (introTick == GAME_SPLASH_SCREEN_DELAY) {
			textRenderer.setFont(2);
			helpText = textRenderer.wrapText(helpText, 124);
			Sprite.preparePages(helpText, 25);
			iconImage = null;
		}
		else if (introTick == 0) {
			textRenderer.setFont(5);
			offsetY = 20;
		}

		if (introTick < GAME_SPLASH_SCREEN_DELAY) {
			textRenderer.drawText(screenGraphics, labels[63], 0, labels[63].length(), 64, 79, Graphics.TOP | Graphics.HCENTER, false);
			screenGraphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
			screenGraphics.drawImage(iconImage, 64, 29, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		textRenderer.drawPage(screenGraphics, helpText, Sprite.currentPage, 64, 74 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void updateIntro() {
		introTick++;

		// after the splash, turn one page every delay period
		if (introTick > GAME_SPLASH_SCREEN_DELAY && introTick % GAME_SPLASH_SCREEN_DELAY == 0) {
			Sprite.currentPage++;
		}
		// With 3 pages this leaves at tick 161. Splash and help strings are freed on the way out.
		if (introTick > (Sprite.pageCount + 1) * GAME_SPLASH_SCREEN_DELAY) {
			setState(11);
			iconImage = null;
			helpText = null;
			labels[63] = null;
			labels[62] = null;
			System.gc();
		}
	}

	private static void drawLoadingScreen(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
		g.setColor(0xffffff);
		textRenderer.drawString(g, labels[2], GENERIC_SCREEN_WIDTH / 2, GENERIC_SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
	}

	private static void handleLoadKeys() throws Exception {
		if (textRenderer != null && textRenderer.hasPendingCache(2)) {
			textRenderer.buildCache(2, 0, -1, -1);
		}

		// This key keeps the current sound settings. The other key switches both sound flags off
		// before loading.
		if (isPressed(49184)) {
			loadGame();
			playSound(10);
			setState(12);
			// The loading label is dropped once used.
			labels[2] = null;
			return;
		}

		if (isPressed(65536)) {
			setState(12);
			isStopping = false;
			isLooping = false;
			stopFinishedSounds();
			loadGame();
			labels[2] = null;
		}
	}

	/**
	 * Returns the position of entry 7 in menuDefaults, or -1 when it is absent.
	 */
	private static int findNewItem() {
		final int length = menuDefaults.length;
		for (int i = 0; i < length; ++i) {
			if (menuDefaults[i] == 7) {
				return i;
			}
		}
		return -1;
	}

	private static void drawItemMenu(final Graphics g) {
		drawBackdrop(g, 1);
		drawFrameBorder(g);
		drawMenuItems(g, menuPage);
	}

	private static void drawMenuItems(final Graphics g, final int selected) {
		final int tempItemLength = menuDefaults.length;
		drawItemList(g, menuDefaults, tempItemLength, selected, GENERIC_SCREEN_WIDTH / 2, 18, 14, 90);
	}

	private static void drawItemList(final Graphics g, final int[] indexes, final int amount, final int selected,
			int x, int y, final int offset, final int width) {
		boolean highlight;
		int end = amount;
		for (int i = 0; i < end; i++) {
			// disabled items are skipped and take no space
			if (optionEnabled != null && i < optionEnabled.length && !optionEnabled[i]) {
				continue;
			}
			final String label = labels[indexes[i]];
			highlight = false;
			int x2 = x;
			if (selected == i) {
				x2 = x + 4;
				highlight = true;
			}

			if (i == focusItem && state == 13) {
				textRenderer.setPalette(1);
				textRenderer.drawString(g, label, x2 - (width >> 1) + (width >> 1), y + 9, Graphics.TOP | Graphics.HCENTER);
				drawFrameBox(g, x2 - (width >> 1), y, width, highlight);
			}
			else {
				drawLabelButton(g, label, x2 - (width >> 1), y, width, highlight);
			}
			// The banner blinks, showing when animTick % 10 is 4..9. redrawMenu is set so the menu
			// keeps repainting while it blinks. The image is loaded once. If loading fails it
			// stays null.
			if (!hideNew && indexes[i] == 7 && (animTick % 10) > 3) {
				if (bannerImage == null)
					try {
						bannerImage = Image.createImage("/new.png");
					}
					catch (Exception ex) {}
				g.drawImage(bannerImage, x2 + 38, y + 3, Graphics.TOP | Graphics.HCENTER);
				redrawMenu = true;
			}

			y = y + offset;
		}
	}

	private static void drawTextList(final Graphics g, final String[] textList, final int amount, final int selected,
			int x, int y, final int offset, final int width) {
		boolean highlight;
		int end = amount;
		for (int i = 0; i < end; i++) {
			final String label = textList[i];
			highlight = false;
			int x2 = x;
			if (selected == i) {
				x2 = x + 4;
				highlight = true;
			}

			drawLabelButton(g, label, x2 - (width >> 1), y, width, highlight);
			y = y + offset;
		}
	}

	private static void drawLabelButton(final Graphics g, final String label, final int x2, final int y, final int width, final boolean highlight) {
		drawFrameBox(g, x2, y, width, highlight);

		if (highlight) {
			textRenderer.setPalette(1);
			g.setColor(0xff0000);
		}
		else {
			textRenderer.setPalette(2);
			g.setColor(0x88CC);
		}

		textRenderer.drawString(g, label, x2 + (width >> 1), y + 9, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawFrameBox(final Graphics g, final int x2, final int y, final int width,
			final boolean highlight) {
		final int color = highlight ? 0xff0000 : 0x88CC;
		g.setColor(color);
		// Draws a 13 px high outline with the corners cut by one pixel.
		g.drawLine(x2, y + 1, x2, y + 13 - 2);
		g.drawLine(x2 + 1, y, x2 + width - 2, y);
		g.drawLine(x2 + 1, y + 13 - 1, x2 + width - 2, y + 13 - 1);
		g.drawLine(x2 + width - 1, y + 1, x2 + width - 1, y + 13 - 2);
		// With the menu shown, the box interior is left unfilled.
		if (menuVisible) {
			if (highlight) return;
		}
		else {
			if (highlight) {
				g.setColor(0x2F0101);
			} else {
				g.setColor(0x07161E);
			}

			g.fillRect(x2 + 1, y + 1, width - 2, 11);
		}
	}

	private static void drawPlayer(final Graphics g) {
		final int x = Actor.player.position[0];
		final int y = Actor.player.position[1];

		// Positions are fixed point with 8 fractional bits: 25600 is 100 px. The sprite is drawn
		// 23 px above the actor's point.
		final int x2 = (x >> 8) - cameraX - 0;
		final int y2 = (y >> 8) - cameraY - 8 - 15;

		if (cameraY < 1450) {
			menuLocked = false;
			return;
		}

		entities[2].paintAnimationFrame(g, 56, 0, x2, y2, 0, 0, 0);
	}
}
