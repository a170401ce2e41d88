import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

	public static final byte[][] animFrames = { { 0, 16, 1 }, { 1, 16, 1 },
			{ 2, 16, 1 }, { 3, 16, 1 }, { 4, 16, 1 }, { 5, 16, 1 },
			{ 6, 16, 1 }, { 7, 16, 1 } };
	public static final byte[][] cellSpecsSmall = { { 0, 16, 1 }, { 1, 16, 1 },
			{ 2, 16, 1 }, { 3, 16, 1 } };
	static Sprite textRenderer = null;
	public static Actor[] actors = new Actor[3];
	public static String[] labels;
	static boolean ready = false;
	static int animTick = 0;
	static int[] cameraBoundsPx = new int[4];
	static GameCanvas instance = null;
	static int fadeStep = -1;
	public static boolean armed = false;
	public static int counter;
	public static long lastTime;
	public static int frameCounter;
	public static Graphics screenGraphics;
	static final byte[] directionOffsets = { 0, 0, 4, 1, 4,
			2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1 };
	public static int state = 0;
	public static int frameCounter2;
	/**
	 * instance is still null here, but reading a static field through a null reference never
	 * dereferences it in Java, so this simply copies state, which is already 0 at this point.
	 */
	public static int defaultScreen = instance.state;
	public static boolean keyHandled = false;
	public static int lastCode = -1;
	public static int bestLevel = 0;
	public static int cursorPage;
	public static int camDeltaX;
	public static boolean canPaint = true;
	static int[] cameraOuterBounds = new int[4];
	public static int levelIndex;
	public static byte[] dirDx = { -1, -1, 0, -1, -1, 1, -1, -1 };
	static final int[] frameIndexA = { 0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1,
			4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1 };
	static final int[] frameIndexB = { 1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1,
			5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1 };
	static final int[] flags = { 0, 0, 0, 1,
			0, 0, 0, 0 };
	public static int actorCount;
	public static int[] actorIds;
	public static int coinCount2;
	public static byte[][] layerBytes;
	public static short[][] mapTiles;
	public static byte[][] collisionMap;
	public static Image[][] spriteImages;
	public static int[] layerWidths;
	public static byte[] mapFlags;
	static int[] channelFlags = new int[3];
	public static Sprite[] entities;
	public static int barValue = 0;
	public static int hoverSlot = 0;
	static boolean drawingMenu = false;
	public static int menuPage;
	public static int levelSelection;
	public static int difficulty;
	private static Sprite currentPlayer;
	public static Image bannerImage;
	public static String[] menuLabels;
	public static Actor menuPrimary;
	public static Sprite menuSecondary;
	public static Actor menuTertiary;
	public static Actor dialogTransition;
	public static Sprite dialogSprite;
	private static boolean hasSplash;
	private static int idleTick;
	private static final int[] barGeometry;
	private static int barWidth;
	private static int barHeight;
	private static int barPadding;
	private static int barTop;
	public static Sprite backgroundScreen;
	public static int difficulty2;
	private static int ammoCount;
	private static String caption;
	private static String footer;
	private static boolean isRunning;
	static final int[] helpIcons;
	private static int lastSoundA;
	private static int lastSoundB;
	public static int creditsScroll;
	public static short bonusMultiplier;
	public static short[] bonusTable;
	public static int animFrame;
	public static boolean animPlaying;
	public static boolean animFinished;
	public static int cameraFrame;
	static boolean isLooping;
	static boolean isStopping;
	static Player[] players;
	static int musicTrack;
	static int sfxTrack;
	public static boolean hideNew;
	public static int bossHits;


	/**
	 * Only objects that are still null are created, so re-entering reuses them. Every readResource
	 * call must stay between openResource and closeResource.
	 */
	private static void initIntroScreen() {
		openResource("/mm", false);
		if (currentPlayer == null) {
			currentPlayer = new Sprite();
			currentPlayer.load(GameCanvas.readResource(1, false), 0, 0);
			currentPlayer.setPalette(1);
		}

		if (menuPrimary == null) {
			menuPrimary = new Actor();
			menuPrimary.setSprite(currentPlayer, 1);
		}
		if (menuSecondary == null) {
			menuSecondary = new Sprite();
			menuSecondary.load(GameCanvas.readResource(2, false), 0, 0);
		}

		if (menuTertiary == null) {
			menuTertiary = new Actor();
			menuTertiary.setSprite(menuSecondary, 0);
		}

		if (dialogSprite == null) {
			dialogSprite = new Sprite();
			dialogSprite.load(GameCanvas.readResource(3, false), 0, 0);
		}

		if (dialogTransition == null) {
			dialogTransition = new Actor();
			dialogTransition.setSprite(dialogSprite, 0);
			dialogTransition.setAnimation(1);
		}

		closeResource();
		hasSplash = false;
		idleTick = 0;
	}

	private static void drawIntro2(javax.microedition.lcdui.Graphics g) {
		idleTick++;
		if (menuPrimary != null) {
			updateMenu();
			// black bars grow over the first frames
			g.setColor(0);
			if (idleTick <= 2) {
				g.fillRect(0, 0, 128, -2);
				g.fillRect(0, 135, 128, 14);
			} else if (idleTick <= 4) {
				g.fillRect(0, 0, 128, 41);
				g.fillRect(0, 114, 128, 35);
			} else if (idleTick <= 6) {
				g.fillRect(0, 0, 128, 77);
				g.fillRect(0, 34, 128, 115);
			} else {
				g.fillRect(0, 0, 128, 149);
			}
			menuPrimary.draw(g, 64, 74);
			if (menuPrimary.finished) {
				// When the opening animation ends, drawing switches to the splash stage below.
				menuPrimary = null;
				hasSplash = true;
			}
		}
		if (hasSplash) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			currentPlayer.drawAnimFrame(g, 1, 7, 64, 74, 0, 0, 0);
			if (dialogTransition != null) {
				// Soft keys appear only once the transition has finished drawing.
				if (dialogTransition.draw(g, 70, 74)) {
					dialogTransition = null;
					dialogSprite = null;
					setSoftKeys(48, -1);
				}
			} else {
				menuTertiary.draw(g, 64, 66);
				drawIconMenu(g);
			}
		}
	}

	private static void drawIconMenu(javax.microedition.lcdui.Graphics g) {
		drawItemList(g, barGeometry, barGeometry.length, menuPage, barWidth, barTop, barHeight, barPadding);
	}

	private static void handleMainMenuInput() {
		// Input is ignored while the transition animation plays; it is nulled when its draw call
		// reports the end.
		if (dialogTransition != null) {
			return;
		}
		int action;
		// 49184 is the same mask handleMenuKeys maps to action 5 (select), and the argument is the
		// number of menu items.
		switch (action = pollDirection((barGeometry.length))) {
		case 49184:
			collectGarbage();
			switch (menuPage) {
			case 0:
				// Menu sprite references are dropped before leaving so they can be reclaimed while
				// the level loads.
				menuPrimary = null;
				menuTertiary = null;
				currentPlayer = null;
				menuSecondary = null;
				clearInput();
				reloadLevel();
				bossHits++;
				break;
			case 1:
				menuPrimary = null;
				menuTertiary = null;
				currentPlayer = null;
				menuSecondary = null;
				clearInput();
				restartLevel();
				bossHits++;
				resetCounters();
				break;
			case 2:
				menuPrimary = null;
				menuTertiary = null;
				currentPlayer = null;
				menuSecondary = null;
				clearInput();
				unloadLevel();
				levelIndex = 0;
				menuPage = 0;
				// The resume level and difficulty are stored only when lastCode is 0.
				if (lastCode == 0) {
					lastSoundA = levelSelection;
					lastSoundB = difficulty;
				}
				// Keeps the highest level ever selected.
				bestLevel = (bestLevel >= levelSelection ? bestLevel : levelSelection);
				setState(13);
				break;
			default:
				break;
			}
		default:
			break;
		}
	}

	private static void drawLevelIntro(javax.microedition.lcdui.Graphics g) {
		if (menuPrimary != null) {
			updateMenu();
			g.setColor(0);
			if (idleTick <= 2) {
				g.fillRect(0, 0, 128, -2);
				g.fillRect(0, 135, 128, 14);
			} else if (idleTick <= 4) {
				g.fillRect(0, 0, 128, 41);
				g.fillRect(0, 114, 128, 35);
			} else if (idleTick <= 6) {
				g.fillRect(0, 0, 128, 77);
				g.fillRect(0, 34, 128, 115);
			} else {
				g.fillRect(0, 0, 128, 149);
			}
			menuPrimary.draw(g, 64, 74);
			if (menuPrimary.finished) {
				menuPrimary = null;
				hasSplash = true;
			}
		}
		if (hasSplash) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			currentPlayer.drawAnimFrame(g, 1, 7, 64, 74, 0, 0, 0);
			if (dialogTransition != null) {
				if (dialogTransition.draw(g, 70, 74)) {
					dialogTransition = null;
					if (levelIndex == 1) {
						setSoftKeys(-1, 52);
					} else if (levelSelection == 7) {
						setSoftKeys(50, -1);
					} else {
						setSoftKeys(17, 52);
					}
				}
			} else {
				dialogSprite.drawFrame(g, 69, 64, 10, 0, 0, 0);
				drawStats(g);
			}
		}
	}

	private static void initSplashScreen() {
		openResource("/mm", false);
		if (currentPlayer == null) {
			currentPlayer = new Sprite();
			currentPlayer.load(GameCanvas.readResource(1, false), 0, 0);
			currentPlayer.setPalette(1);
		}
		if (menuPrimary == null) {
			menuPrimary = new Actor();
			menuPrimary.setSprite(currentPlayer, 1);
		}
		if (dialogSprite == null) {
			dialogSprite = new Sprite();
			dialogSprite.load(GameCanvas.readResource(3, false), 0, 0);
		}
		if (dialogTransition == null) {
			dialogTransition = new Actor();
			dialogTransition.setSprite(dialogSprite, 0);
			dialogTransition.setAnimation(0);
		}
		closeResource();
		menuPage = 0;
		idleTick = 0;
		hasSplash = false;
	}

	private static void handlePauseInput() {
		if (dialogTransition != null) {
			return;
		}
		// Select is ignored when levelIndex is 1. Level 7 exits to state 24 instead of the normal
		// return.
		if (isPressed(49184) && levelIndex != 1) {
			if (levelSelection == 7) {
				menuPrimary = null;
				currentPlayer = null;
				backgroundScreen = null;
				clearInput();
				unloadLevel();
				levelIndex = 0;
				menuPage = 0;
				setState(24);
				return;
			}
			menuPrimary = null;
			currentPlayer = null;
			backgroundScreen = null;
			dialogSprite = null;
			clearInput();
			returnToMenu();
			return;
		}
		if (isPressed(65536)) {
			// Back is ignored on level 7 while levelIndex is 0.
			if (levelSelection == 7 && levelIndex == 0) {
				return;
			}
			menuPrimary = null;
			currentPlayer = null;
			backgroundScreen = null;
			dialogSprite = null;
			clearInput();
			unloadLevel();
			levelIndex = 0;
			menuPage = 0;
			setState(13);
		}
	}

	private static void drawSettingsScreen(javax.microedition.lcdui.Graphics g) {
		// In state 14 the list is drawn over the backdrop and frame with a 90 px extent; elsewhere
		// the screen is just cleared and 80 px is used.
		if (state == 14) {
			drawBackdrop(g, 1);
			drawFrameBorder(g);
			drawTextList(g, menuLabels, menuLabels.length, menuPage, 64, 60, 14, 90);
		} else {
			updateMenu();
			drawTextList(g, menuLabels, menuLabels.length, menuPage, 64, 60, 14, 80);
		}
		textRenderer.setPalette(2);
		textRenderer.drawString(g, labels[8], 64, 15, 17);
	}

	/**
	 * The first matching mask wins, so select outranks back and the directions; action stays 0
	 * when nothing is pressed.
	 */
	private static void handleMenuKeys() {
		int action = 0;
		if (isPressed(49184)) {
			action = 5;
		} else if (isPressed(65536)) {
			action = 6;
		} else if (isPressed(1028)) {
			action = 1;
		} else if (isPressed(2304)) {
			action = 2;
		} else if (isPressed(4112)) {
			action = 3;
		} else if (isPressed(8256)) {
			action = 4;
		}
		boolean handled;
		// Returns to state 13 only when processMenuKey reports the key was consumed.
		if (handled = processMenuKey(action)) {
			setState(13);
		}
	}

	// draws the preview scene of the selected level and the loading bar
	private static void drawLevelPreview(javax.microedition.lcdui.Graphics g, int progress) {
		// difficulty2 acts as a stage: 3 loads the backdrop and builds the caption, then 1 draws
		// the scene each call. Only level 1 moves on to 2 after drawing.
		if (difficulty2 == 3) {
			if (backgroundScreen == null) {
				openResource("/mm", false);
				backgroundScreen = new Sprite();
				backgroundScreen.load(GameCanvas.readResource(0, false), 0, 0);
				closeResource();
			}
			drawBackdrop(g, 1);
			backgroundScreen.drawFrame(g, 1, 64, 74, 0, 0, 0);
			g.setColor(4882827);
			g.drawRect(2, 5, 123, 117);
			textRenderer.setPalette(1);
			textRenderer.drawString(g, labels[0], 64, 139, 33);
			ammoCount = levelSelection;
			caption = textRenderer.wrapText(getText(ammoCount + 9), 121);
			Sprite.splitPages(caption, 3);
			textRenderer.setPalette(2);
			difficulty2 = 1;
			// The backdrop and player sprites are dropped once the caption is built, so they load
			// again from "/mm" the next time they are needed.
			backgroundScreen = null;
			currentPlayer = null;
		} else if (difficulty2 == 1 && entities != null) {
			if (levelSelection == 0) {
				// Each level's scene is drawn only after every entity sprite it uses has been
				// created; until then, only the progress bar shows.
				if (entities[0] != null && entities[2] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[2].drawAnimFrame(g, 47, 0, 54, 55, 0, 0, 0);
					entities[0].drawAnimFrame(g, 3, 1, 55, 67, 0, 0, 0);
				}
			} else if (levelSelection == 1) {
				if (entities[1] != null && entities[6] != null && entities[0] != null && entities[3] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[1].drawAnimFrame(g, 78, 4, 56, 55, 0, 0, 0);
					entities[1].drawAnimFrame(g, 76, 4, 46, 60, 0, 0, 0);
					entities[6].drawAnimFrame(g, 1, 4, 56, 45, 0, 0, 0);
					entities[3].drawAnimFrame(g, 0, 0, 71, 72, 0, 0, 0);
					entities[0].drawAnimFrame(g, 5, 2, 71, 75, 0, 0, 0);
					difficulty2 = 2;
				}
			} else if (levelSelection == 2 || levelSelection == 5) {
				if (entities[1] != null && entities[13] != null && entities[0] != null && entities[9] != null
						&& entities[2] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[13].drawAnimFrame(g, 0, 0, 56, 65, 0, 0, 0);
					entities[9].drawAnimFrame(g, 56, 0, 56, 65, 0, 0, 0);
					entities[0].drawAnimFrame(g, 87, 0, 56, 63, 0, 0, 0);
					entities[2].drawAnimFrame(g, 5, 0, 84, 60, 0, 0, 0);
					entities[2].drawAnimFrame(g, 9, 0, 31, 60, 0, 0, 0);
				}
			} else if (levelSelection == 3) {
				if (entities[0] != null && entities[3] != null && entities[2] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[2].drawAnimFrame(g, 3, 0, 52, 68, 0, 0, 0);
					entities[3].drawAnimFrame(g, 20, 0, 52, 55, 0, 0, 0);
					entities[0].drawAnimFrame(g, 36, 2, 52, 50, 0, 0, 0);
				}
			} else if (levelSelection == 4) {
				if (entities[1] != null && entities[0] != null && entities[3] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[1].drawAnimFrame(g, 18, 2, 32, 44, 0, 0, 0);
					entities[1].drawAnimFrame(g, 18, 2, 88, 44, 1, 0, 0);
					entities[3].drawAnimFrame(g, 21, 2, 55, 70, 0, 0, 0);
					entities[0].drawAnimFrame(g, 23, 0, 55, 85, 0, 0, 0);
				}
			} else if (levelSelection == 6) {
				if (entities[1] != null && entities[3] != null && entities[0] != null && entities[9] != null
						&& entities[2] != null) {
					textRenderer.drawPage(g, caption, 0, 64, 121, 33);
					entities[1].drawAnimFrame(g, 117, 0, 55, 22, 0, 0, 0);
					entities[3].drawAnimFrame(g, 59, 0, 57, 27, 0, 0, 0);
					entities[9].drawAnimFrame(g, 33, 1, 55, 22, 0, 0, 0);
					entities[3].drawAnimFrame(g, 20, 0, 32, 69, 0, 0, 0);
					entities[3].drawAnimFrame(g, 20, 0, 82, 69, 0, 0, 0);
					entities[0].drawAnimFrame(g, 23, 0, 37, 79, 0, 0, 0);
					entities[0].drawAnimFrame(g, 97, 2, 77, 79, 0, 0, 0);
					entities[2].drawAnimFrame(g, 5, 0, 57, 69, 0, 0, 0);
				}
			} else if (levelSelection == 7 && entities[3] != null && entities[0] != null && entities[9] != null
					&& entities[2] != null) {
				textRenderer.drawPage(g, caption, 0, 64, 121, 33);
				entities[2].drawAnimFrame(g, 51, 0, 65, 45, 0, 0, 0);
				entities[0].drawAnimFrame(g, 2, 1, 42, 57, 0, 0, 0);
				entities[3].drawAnimFrame(g, 59, 0, 65, 71, 0, 0, 0);
				entities[9].drawAnimFrame(g, 16, 0, 63, 61, 0, 0, 0);
			}
		}
		drawProgressBar(g, progress);
	}

	private static void drawProgressBar(javax.microedition.lcdui.Graphics g, int progress) {
		// Restores the caller's colour afterwards, so callers can keep drawing without resetting
		// it.
		int color = g.getColor();
		g.setColor(1143664);
		g.drawRect(20, 139, 88, 8);
		g.setColor(735562);
		g.drawRect(20, 140, 88, 6);
		g.setColor(2579513);
		g.drawRect(20, 141, 88, 4);
		g.setColor(881515);
		g.drawLine(21, 142, 107, 142);
		g.drawLine(21, 144, 107, 144);
		g.setColor(8713708);
		// The fill runs from x 21 to 21 + 86 * progress / 108, so progress is expected in 0..108:
		// 54 ends at 64 and 108 ends at 107, the inner edge of the frame.
		g.drawLine(21, 143, 21 + 86 * progress / 108, 143);
		g.setColor(color);
	}

	private static void drawSelectionText(javax.microedition.lcdui.Graphics g) {
		if (fadeStep > 0) {
			g.setClip(0, 0, 128, 149);
			drawPreviewFrame(g);
		}
		// Stages here: 3 sets up the text, 0 types it out until isTextEnd, and 1 draws the current
		// page once and moves to 2. A positive fadeStep forces a full redraw and is always cleared
		// at the end.
		if (difficulty2 == 3) {
			g.setClip(0, 0, 128, 149);
			drawPreviewFrame(g);
			loadGameText(1);
			footer = textRenderer.wrapText(getText(levelSelection + 0), 114);
			setText(footer, true);
			Sprite.splitPages(footer, 8);
			textRenderer.setPalette(2);
			textRenderer.drawString(g, labels[54], 64, 147, 33);
			difficulty2 = 0;
		} else if (difficulty2 == 0) {
			if (hasElapsed(hoverSlot, 10)) {
				textRenderer.setLineSpacing(4);
				drawingMenu = true;
				// After a pass where drawWrappedCheck returned false, the text box is repainted,
				// clipped to the same 4,30,118,75 rectangle drawPreviewFrame outlines.
				if (isRunning) {
					g.setClip(4, 30, 118, 75);
					drawPreviewFrame(g);
					isRunning = false;
				}
				if (!drawWrappedCheck(textRenderer, g, 6, 39, 6, 0)) {
					isRunning = true;
				}
				drawingMenu = false;
			}
			if (isTextEnd()) {
				difficulty2 = 1;
				isRunning = false;
			}
			textRenderer.setPalette(2);
			textRenderer.drawString(g, labels[54], 64, 147, 33);
		} else if (difficulty2 == 1 || fadeStep > 0) {
			g.setClip(0, 0, 128, 149);
			drawPreviewFrame(g);
			// scroll arrows
			g.setColor(107508);
			// Arrows show only when a page exists above or below; currentPage stays within
			// 0..pageCount-1.
			if (Sprite.currentPage > 0) {
				g.fillTriangle(60, 26, 68, 26, 64, 22);
			}
			if (Sprite.currentPage < Sprite.pageCount - 1) {
				g.fillTriangle(60, 108, 68, 108, 64, 112);
			}
			textRenderer.setLineSpacing(4);
			textRenderer.drawPage(g, footer, Sprite.currentPage, 6, 39, 0);
			textRenderer.drawString(g, labels[84], 64, 147, 33);
			difficulty2 = 2;
			fadeStep = 0;
		}
		if (fadeStep > 0) {
			fadeStep = 0;
		}
	}

	private static void drawPreviewFrame(javax.microedition.lcdui.Graphics g) {
		// Both sprites are loaded in one open/close of "/mm", and only the ones still null.
		if (backgroundScreen == null || dialogSprite == null) {
			openResource("/mm", false);
			if (backgroundScreen == null) {
				backgroundScreen = new Sprite();
				backgroundScreen.load(GameCanvas.readResource(0, false), 0, 0);
			}
			if (dialogSprite == null) {
				dialogSprite = new Sprite();
				dialogSprite.load(GameCanvas.readResource(3, false), 0, 0);
			}
			closeResource();
		}
		drawBackdrop(g, 1);
		backgroundScreen.drawFrame(g, 1, 64, 54, 0, 0, 0);
		int titleWidth;
		titleWidth = dialogSprite.getFrameWidth(59);
		// Centres the title frame with a 4 px shift left and places the level-number frame just
		// right of it. With a width of 40, they sit at x 40 and x 81.
		dialogSprite.drawFrame(g, 59, (128 - titleWidth) / 2 - 4, 10, 0, 0, 0);
		dialogSprite.drawFrame(g, 60 + levelSelection, 64 + titleWidth / 2 - 3, 10, 0, 0, 0);
		g.setColor(4882827);
		g.drawRect(4, 30, 118, 75);
	}

	private static void handleLevelMenu() {
		// Cached sprite data is released before the menu handles input.
		if (currentPlayer != null && currentPlayer.hasCache(1)) {
			currentPlayer.releaseCache(1, 0, -1, -1);
		}
		if (textRenderer != null && textRenderer.hasCache(2)) {
			textRenderer.releaseCache(2, 0, -1, -1);
		}
		if (backgroundScreen != null && backgroundScreen.hasCache(0)) {
			backgroundScreen.releaseCache(0, 0, -1, -1);
		}
		int action;
		switch (action = pollDirection(8)) {
		case 49184:
			switch (menuPage) {
			case 0:
				// A non-negative lastSoundA means saved progress exists: resume with the saved
				// level, using difficulty 0 if the saved one is negative.
				if (lastSoundA >= 0) {
					levelSelection = lastSoundA;
					difficulty = lastSoundB >= 0 ? lastSoundB : 0;
					setState(1);
				} else {
					setState(7);
				}
				levelIndex = 0;
				clearInput();
				break;
			case 1:
				clearInput();
				// With saved progress present, a new game only shows message 78 instead of
				// starting.
				if (lastSoundA >= 0) {
					showMessage(78, 4);
				} else {
					levelIndex = 0;
					levelSelection = 0;
					setState(18);
				}
				break;
			case 2:
				clearInput();
				levelIndex = 1;
				setState(7);
				break;
			case 3:
				setMessage(labels[0]);
				setState(16);
				hideNew = true;
				bannerImage = null;
				break;
			case 4:
				clearInput();
				setState(14);
				break;
			case 5:
				setState(20);
				break;
			case 6:
				setState(19);
				break;
			case 7:
				showMessage(22, 3);
				break;
			}
			break;
		default:
			break;
		}
	}

	private static void handleHelpInput() {
		int action;
		switch (action = pollDirection(6)) {
		case 49184:
			switch (menuPage) {
			case 0:
    			returnToMenuState();
    			break;
    		case 1:
    			setState(10);
                break;
    		case 2:
    			showMessage(82, 0);
                break;
    		case 3:
    			setState(22);
                break;
    		case 4:
    			showMessage(81, 1);
                break;
    		case 5:
    			showMessage(22, 2);
    			break;
            }
            break;
		case 65536:
            returnToMenuState();
            break;
        default:
            break;
        }
    }

	private static void drawHelpScreen(javax.microedition.lcdui.Graphics g) {
		updateMenu();
		drawItemList(g, helpIcons, helpIcons.length, menuPage, 64, 32, 14, 80);
    }

	private static void handleOptionsInput() {
		int action;
        switch (action = pollDirection(3)) {
        case 49184:
        	switch (menuPage) {
        	case 0:
        		clearInput();
        		isStopping = !isStopping;
                if (!isStopping) {
                	stopSound(musicTrack);
                }
                else if (state == 14) {
                	stopFinishedSounds();
                	playSound(10);
                }
                else if (state == 10) {
                	// isLooping is forced true only around playSound(4) and then restored, so this
                	// toggle leaves the other option's setting unchanged.
                	boolean savedLooping = isLooping;
                	isLooping = true;
                	stopFinishedSounds();
                	playSound(4);
                	isLooping = savedLooping;
                }
                break;
        	case 1:
        		clearInput();
        		isLooping = !isLooping;
                if (!isLooping) {
                	stopSound(sfxTrack);
                }
                else if (!(musicTrack >= 0 && musicTrack == 10 && players[musicTrack].getState() == 400)){
                	stopFinishedSounds();
                	playSound(4);
                }
                break;
            case 2:
            	canPaint = !canPaint;
            	// In MIDP, vibrate(0) stops any vibration, while vibrate(1500) gives a 1.5 second
            	// pulse as feedback that vibration is on.
            	if(!canPaint)
            		Display.getDisplay(GloftGRAW2.instance).vibrate(0);
            	else
            		Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
               break;
            }
            // All three labels are rebuilt after any toggle: labels[33] follows the name when the
            // option is on and labels[34] when it is off.
            menuLabels[0] = new StringBuffer().append(labels[32]).append(isStopping ? new StringBuffer().append("  ").append(labels[33]).toString() : new StringBuffer().append("  ").append(labels[34]).toString()).toString();
            menuLabels[1] = new StringBuffer().append(labels[31]).append(isLooping ? new StringBuffer().append("  ").append(labels[33]).toString() : new StringBuffer().append("  ").append(labels[34]).toString()).toString();
            menuLabels[2] = new StringBuffer().append(labels[25]).append(canPaint ? new StringBuffer().append("  ").append(labels[33]).toString() : new StringBuffer().append("  ").append(labels[34]).toString()).toString();
           break;

        // Back returns to state 13 when opened from state 14, otherwise to state 9.
        case 65536:
        	if (state == 14) {
        		setState(13);
        	}
        	else {
               setState(9);
        	}
           break;
        }
    }

	private static void updateMenu() {
		clearScreen();
	}

	private static void resetAnimation() {
		animFrame = 0;
		animPlaying = false;
		animFinished = false;
		// Records barValue as the last seen energy, so a following drop below it restarts the
		// delay.
		cameraFrame = barValue;
	}

	// waits a delay, then refills the player's energy step by step
	private static void updateAnimation() {
		if (Actor.player != null) {
			// Only actions 0 to 4, 22 and 23 allow the refill; any other action cancels it and
			// resets the bookkeeping.
			if ((Actor.player.action < 0 || Actor.player.action > 4) && Actor.player.action !=
					22 && Actor.player.action != 23) {
				resetAnimation();
				return;
			} else {
				// Energy dropped since the last frame, so the waiting delay starts over before any
				// refill.
				if (cameraFrame > Actor.player.energy) {
					animFrame = 0;
					animPlaying = false;
					animFinished = false;
				}
				cameraFrame = Actor.player.energy;
			}
		}

		if (animPlaying) {
			animFrame++;
			// Each difficulty owns a row starting at difficulty * bonusMultiplier: entry 0 is the
			// refill divisor and entry 1 is the wait in frames. A wait of 0 or less never ends the
			// wait phase here.
			if (animFrame >= bonusTable[(difficulty * bonusMultiplier) + 1] &&
					bonusTable[(difficulty * bonusMultiplier) + 1] > 0) {
				animPlaying = false;
				animFrame = 0;
				animFinished = true;
			}
		} else if (animFinished) {
			int step;
			// Refill step per frame is barValue divided by the difficulty's divisor, raised to at
			// least 1 so refilling always progresses; for example, 30 / 40 gives 0, which becomes
			// 1.
			if ((step = barValue / bonusTable[difficulty * bonusMultiplier]) == 0) {
				step = 1;
			}
			if (Actor.player != null) {
				if (!Actor.player.hasEnergy(barValue)) {
					Actor.player.restoreEnergy(barValue, step);
				}
				else {
					animFinished = false;
				}
			}
		} else if (Actor.player != null && !Actor.player.hasEnergy(barValue)) {
    		animPlaying = true;
    		animFrame = 0;
    		animFinished = false;
        }
    }

	private static void returnToMenuState() {
		menuPage = 0;
		clearInput();
		// Goes back to the screen stored in frameCounter2.
		creditsScroll = 1;
		setState(frameCounter2);
	}

}
