import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] ANIM_0 = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}, new byte[]{4, 16, 1}, new byte[]{5, 16, 1}, new byte[]{6, 16, 1}, new byte[]{7, 16, 1}};
    public static final byte[][] COMBAT = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}, new byte[]{4, 16, 1}, new byte[]{5, 16, 1}};
    public static final byte[][] compressed = new byte[0][];
    public static final byte[][] frames = {new byte[]{0, 16, 1}};
    public static final byte[][] ANIM_4 = new byte[0][];
    public static final byte[][] ANIM_5 = new byte[0][];
    public static final byte[][] ANIM_6 = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}};
    public static final byte[][] ANIM_7 = new byte[0][];
    /**
     * The position in ANIMS fixes each animation's index; the empty tables keep the later ones in
     * place.
     */
    public static final byte[][][] ANIMS = {ANIM_0, COMBAT, compressed, frames, ANIM_4, ANIM_5, ANIM_6, ANIM_7};
    public static int[] valueTable;
    public static byte[][] orderTable = {{5, 0, 1, 2, 12, 14, 6, 7, 4, 16, 8, 3, 9, 11, 20},
            {0, 1, 2, 12, 14, 6, 7, 4, 3, 17, 16, 8, 5, 9, 20}, {0, 1, 2, 12, 14, 6, 7, 4, 3, 19, 8, 13, 9},
            {0, 1, 2, 12, 14, 6, 7, 16, 4, 10, 3, 5, 8, 17, 9, 20},
            {0, 17, 8, 16, 1, 2, 12, 14, 13, 6, 18, 7, 4, 3, 5, 9, 20}, {0, 1, 2, 12, 14, 6, 7, 4, 3, 13, 9, 19},
            {5, 0, 1, 2, 12, 14, 6, 7, 4, 8, 18, 3, 13, 17, 9, 20}, {5, 0, 1, 2, 12, 14, 6, 7, 17, 4, 3, 9}};
    static final int[][] PATHS = {{420, 5114, 420, 3345, 393, 3256, 393, 3045, 420, 2924, 420, 2759, 466, 2635, 466, 2541,
            428, 2307, 428, 179},
            {167, 4800, 167, 4650, 125, 4617, 172, 4412, 170, 4315, 102, 4201, 125, 4099, 140, 3866, 140, 2645, 187,
            2448, 170, 2337, 184, 2219, 134, 2115, 75, 2008, 107, 1699, 107, 181}};
    private static boolean needsRedraw = true;
    static boolean running = true;
    static Sprite[] loadedSprites = new Sprite[2];
    static Sprite currentSprite = null;
    public static boolean enabledFlag;
    public static String[] texts;
    public static int selectedIndex = -1;
    public static int pendingIndex = -1;
    public static GameObject[] objects = new GameObject[3];
    public static String[] lines;
    static boolean busy2;
    static boolean ready;
    static int animTick;
    static int[] slots = new int[4];
    static GameCanvas instance = null;
    static int resumeFrames = -1;
    public static boolean armed = false;
    public static int counter;
    public static long lastTime;
    public static int frameCounter;
    private static boolean graphicsReady = false;
    public static Graphics screenGraphics;
    /**
     * (dx, dy) pairs for the eight steps of one half of the ring in drawHealthRing; over a pass
     * they add up to (4, 14).
     */
    static final byte[] directionOffsets = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
    public static int state = 0;
    public static int nextState;
    public static int defaultScreen = state;
    public static boolean transitionFlag = false;
    public static int pendingState = -1;
    public static int stateTimer = 0;
    public static boolean keyFlag;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStep;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    private static int lastKeyCode = -1;
    private static int keyRepeat;
    private static int keyHoldTime;
    private static long keyPressTime;
    public static int tickCount;
    public static long timerStart;
    public static long timerDelay = 300L;
    static String message;
    static int messageX;
    static int messageY;
    static int[] offsets;
    static byte[][] resourceData;
    static InputStream resourceStream;
    public static int marginLeft = 20;
    public static int maxDistance = 400;
    public static int rowHeight = 22;
    public static int cameraTargetX;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayer;
    public static int currentMenu;
    public static boolean firstRun = true;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    private static int fadeStart;
    private static int fadeEnd;
    public static int viewHeight = 96;
    static int[] boxX = new int[4];
    static int[] boxY = new int[4];
    static int boxWidth;
    static int boxHeight;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    public static int mapColumns;
    public static byte[] mapTiles;
    public static int levelIndex;
    public static int levelTimer;
    /**
     * isSolid, levelOverrides and LEVEL_FLAGS each hold eight entries.
     */
    public static boolean[] isSolid = {false, false, true, false, false, true, false, false};
    public static byte[] levelOverrides = {-1, -1, 0, -1, -1, 1, -1, -1};
    /**
     * Each has 24 entries. Every RIGHT_FRAMES value is the matching LEFT_FRAMES value plus one,
     * with -1 in the same places, so both tables must be edited together.
     */
    static final int[] LEFT_FRAMES = {0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1};
    static final int[] RIGHT_FRAMES = {1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1};
    static final int[] LEVEL_FLAGS = {0, 0, 0, 1, 0, 0, 0, 0};
    public static int tileCount;
    public static int[] tileIds;
    public static int tileIndex;
    private static Sprite[] tileSprites;
    public static byte[][] layerData;
    public static short[][] layerIndices;
    public static byte[][] layerFlags;
    public static Image[][] layerImages;
    public static int[] layerX;
    public static int[] layerY;
    public static int[] layerSpeed;
    public static byte[] collisionMap;
    public static byte[] heightMap;
    public static byte[] triggerMap;
    public static byte[] eventMap;
    public static int mapCols;
    public static int mapRows;
    static int[] bufferX = new int[3];
    static int[] bufferY = new int[3];
    static int[] bufferW = new int[3];
    static int[] bufferH = new int[3];
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int tileLeft;
    static int tileTop;
    static Image backBuffer;
    static Graphics backGraphics;
    public static Sprite[] fonts;
    static byte[] textBuffer;
    static boolean isFading;
    static boolean demo;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int hudValue;
    static int hudMax;
    static int hudFlash;
    static int hudBlink;
    static int hudIcon;
    static int hudScore;
    static int hudLives;
    static GameObject[] effects;
    static int[] effectTimers;
    /**
     * Unit vectors in 8.8 fixed point, where 256 is 1.0 and 181 is 256·cos 45°. They start
     * straight up (negative y) and turn clockwise.
     */
    public static final int[][] DIRECTIONS_8 = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0},
            {-181, -181}};
    /**
     * Same scale in 22.5° steps: 98 ≈ 256·sin 22.5° and 237 ≈ 256·cos 22.5°.
     */
    public static final int[][] DIRECTIONS_16 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181},
            {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181}, {-98, -237}};
    public static final int[] ORIGIN = {0, 0};
    /**
     * A quarter sine wave in 9° steps scaled to 256. Entry 1 is 256·sin 9° ≈ 40, and entry 10 is
     * 256.
     */
    public static final int[] SINE_TABLE = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    public static Random random = new Random(System.currentTimeMillis());
    static int fadeColorIndex = -1;
    static int[] fadeColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] palette;
    public static Image splashImage;
    static GameObject cursorObject;
    static GameObject markerObject;
    static int[] particleX = new int[31];
    static int[] particleY = new int[31];
    static int[] particleLife = new int[31];
    public static final int[] FLASH_COLORS = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
            16777215};
    public static final int[] FLASH_DURATIONS = {10, 10, 30, 10, 10, 30, 10, 10, 10};
    static byte flashIndex;
    private static int[] flashState;
    private static boolean savedFlag = false;
    private static int savedTimer = 0;
    public static int barX = 122;
    public static int barY = 49;
    static final int[][] BAR_COLORS = {{7525837, 5480088}, {16719904, 14684176}};
    static int barValue = 0;
    public static int barTarget = 0;
    public static final int[][] GAUGE_COLORS = {{1543424, 2817792}, {8928512, 16740864}, {6750208, 16711680}};
    public static boolean dirty = false;
    public static int dialogIndex = -1;
    public static int dialogLine = 0;
    public static byte[] dialogData;
    public static String dialogTitle;
    public static String dialogText;
    public static int dialogX;
    public static int dialogY;
    public static Sprite dialogSprite = null;
    public static byte dialogSide = 0;
    public static GameObject speaker = null;
    public static int[][] scoreTable = {{103167, 290921}, {133887, 334441}};
    public static GameObject target = null;
    public static boolean targetLocked = false;
    public static boolean targetVisible = false;
    public static boolean enabled = true;
    public static boolean radarVisible = false;
    static int missionTime = 0;
    static int missionKills = 0;
    static int missionShots = 0;
    static int missionHits = 0;
    static int missionScore = 0;
    static boolean missionDone = false;
    static String missionText = null;
    static int missionState;
    static boolean missionFailed = false;
    public static boolean bossActive = false;
    public static GameObject boss = null;
    public static int bossHealth;
    public static GameObject vehicle = null;
    public static final int[] ORANGE_FRAME = {12918045, 16752672, 16752672, 10491928};
    public static final int[] GREEN_FRAME = {12918045, 3340850, 3340850, 10491928};
    public static final int[] RED_FRAME = {12918045, 16720932, 16720932, 10491928};
    public static final int[] WHITE_FRAME = {3435320, 16777215, 16777215, 2311205};
    public static final int[] ALERT_FRAME = {16592360, 16711680, 16711680, 16253919};
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static Image popupImage;
    public static Graphics popupGraphics;
    static int listTop = 95;
    static int listIndex;
    static int listCount;
    static int listScroll;
    static int listVisible;
    public static String inputText;
    public static int[] inputChars;
    public static boolean inputActive;
    public static boolean inputDone;
    public static int inputLength;
    public static boolean inputShift;
    static int lastCharKey;
    static int lastCharIndex;
    public static int screenTimer;
    public static int screenPage;
    public static int[] levelNameIds;
    public static boolean levelSelected;
    public static int livesLeft;
    public static int continues;
    public static int[] difficultyNameIds;
    public static int[][] recordTable;
    private static Sprite menuSprite;
    private static int menuFrame;
    private static String menuTitle;
    private static int menuX;
    private static int menuY;
    public static int menuColumns;
    private static String hintText;
    private static String tipText;
    private static int tipTimer;
    private static Image tipImage;
    public static Image mapImage;
    public static boolean[] levelLocked;
    public static final int[] levelBriefingIds;
    public static String[] briefingLines;
    public static int briefingPage;
    public static byte briefingMode;
    static boolean[] objectivesDone;
    private static boolean firstBriefing;
    private static boolean menuLocked;
    private static boolean heroFrozen;
    public static GameObject pickup;
    public static Sprite pickupSprite;
    public static GameObject door;
    public static GameObject exitPoint;
    public static Sprite arrowSprite;
    private static boolean arrowVisible;
    private static int arrowFrame;
    private static final int[] MENU_ITEM_IDS;
    private static int menuCenterX;
    private static int menuItemHeight;
    private static int menuWidth;
    private static int menuTop;
    public static Sprite iconSprite;
    public static int volumeLevel;
    private static int optionIndex;
    private static String optionLabel;
    private static String optionValue;
    public static final int[] CLIP_RECTS;
    private static boolean creditsShown;
    static final int[] LANGUAGE_TEXT_IDS;
    private static int languageIndex;
    private static int languageSelected;
    public static int creditsScroll;
    public static short vibrationLevel;
    public static short[] vibrationPattern;
    public static int vibrationIndex;
    public static boolean vibrating;
    public static boolean vibrationEnabled;
    public static int vibrationTimer;
    static Image minimapImage;
    static Graphics minimapGraphics;
    static int minimapX;
    static int minimapY;
    static int minimapWidth;
    static int minimapHeight;
    public static int scoreTotal;
    public static int scoreBonus;
    static int[][] routePoints;
    static int[][] routeTargets;
    static int[] routeLengths;
    static int routeCount;
    static short routeIndex;
    static byte[] routeFlags;
    static short[] routeValues;
    private static String[] stringTable;
    public static final String[] MUSIC_FILES;
    public static final int SOUND_COUNT;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static Player[] players;
    static byte[][] soundData;
    static int currentSound;
    static int queuedSound;
    static int resumeSound;
    static int lastSound;
    static int soundLoops;
    static int soundVolume;
    public static boolean hideNew;
    public static boolean newItem;
    public static long playTimeMs;
    public static int statKills;
    public static int statDeaths;
    public static int statShots;
    public static int statHits;
    public static int statMissions;
    public static final int[] RANK_TEXT_IDS;
    public static final int[] RANK_THRESHOLDS;
    private static int rankIndex;
    private static String rankName;
    public static Sprite rankSprite;
    static int loadStep;
    private static int loadTotal;
    static int loadX;
    static int loadY;
    static byte[] packData;
    static short[] packOffsets;
    static int packCount;
    static boolean packOpen;
    static boolean packCached;
    static String pendingUrl;
    static boolean linkEnabled;
    static int linkX;
    static int linkY;
    static int linkWidth;
    static int linkHeight;
    static int linkIndex;
    static int linkCount;
    static int[] linkIds;
    static Image[] linkIcons;
    static Image[] linkBanners;
    static Image[][] linkFrames;
    static String[][] linkTexts;
    static int[][] linkParams;
    static int pageX;
    static int pageY;
    static int pageWidth;
    static int pageHeight;
    static int pageIndex;
    static int pageCount;
    static int pageScroll;
    static int pageTimer;
    static String[] pageLines;
    static boolean pageLoaded;
    static boolean pageChanged;
    static boolean pageEnd;
    static int scrollPos;
    static int scrollMax;
    static int scrollSpeed;
    static int scrollDir;
    static int scrollTimer;
    static String statusText;

    static {
        int[] shades = {11075328, 9627162, 8178741, 5677155};
        String[] numberCodes = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "9426496649464", "5498269426", "21"};
        inputDone = false;
        lastCharKey = -1;
        lastCharIndex = -1;
        levelNameIds = new int[]{37, 38, 39, 40, 41, 42, 43, 44};
        levelSelected = false;
        livesLeft = 3;
        continues = 0;
        difficultyNameIds = new int[]{55, 56, 57, 58};
        recordTable = new int[4][8];
        menuSprite = null;
        menuFrame = 0;
        menuX = 0;
        menuY = 0;
        menuColumns = 1;
        tipText = null;
        tipTimer = 0;
        tipImage = null;
        mapImage = null;
        levelLocked = new boolean[]{false, true, true, true, true, true, true, true};
        levelBriefingIds = new int[]{5, 4, 6, 7, 8, 9, 10, 11};
        briefingLines = new String[3];
        int[] pair = {31, 31};
        briefingMode = 0;
        objectivesDone = null;
        firstBriefing = true;
        menuLocked = true;
        heroFrozen = false;
        pickup = null;
        pickupSprite = null;
        door = null;
        exitPoint = null;
        arrowSprite = null;
        arrowVisible = false;
        arrowFrame = 0;
        MENU_ITEM_IDS = new int[]{16, 13, 14};
        menuCenterX = 64;
        menuItemHeight = 14;
        menuWidth = 80;
        // >> binds looser than -, so this is 70 + ((84 - 42) >> 1) = 91: three 14-pixel items
        // centred in an 84-pixel band that starts at row 70.
        menuTop = 70 + (84 - menuItemHeight * 3 >> 1);
        int[] altMenuItemIds = {17, 13, 14};
        volumeLevel = 2;
        optionIndex = 0;
        CLIP_RECTS = new int[]{15, 21, 90, 45, 15, 21, 97, 11, 87, 21, 69, 10, 87, 21, 56, 38, 87, 21, 47, 29, 87, 21, 53, 14,
                87, 21, 26, 9, 87, 21, 16, 17};
        creditsShown = false;
        String[] languageCodes = {"EN", "DE", "FR", "IT", "SP", "PT"};
        LANGUAGE_TEXT_IDS = new int[]{12, 8, 13, 9, 14, 15};
        languageIndex = -1;
        languageSelected = -1;
        creditsScroll = 0;
        vibrationLevel = 2;
        vibrationPattern = new short[]{50, 50, 100, 50, 150, 50, 1, -1};
        vibrationIndex = 0;
        vibrating = false;
        vibrationEnabled = false;
        MUSIC_FILES = new String[]{"/m_title.mid", "/m_win.mid", "/m_lose.mid"};
        // 10 + 3 music files gives 13 sound slots.
        SOUND_COUNT = 10 + MUSIC_FILES.length;
        currentSound = -1;
        queuedSound = -1;
        resumeSound = -1;
        lastSound = -1;
        soundLoops = -1;
        playTimeMs = 0L;
        statKills = 0;
        statDeaths = 0;
        statShots = 0;
        statHits = 0;
        statMissions = 0;
        RANK_TEXT_IDS = new int[]{67, 68, 69};
        RANK_THRESHOLDS = new int[]{3211008, 8, 2475264, 16, 1940480, 28, 1538560, 40, 1070080, 48, 668672, 66};
        rankSprite = null;
        pendingUrl = null;
    }

    /**
     * instance is set before the thread starts, so run() and everything it calls can use it. The
     * game loop begins as soon as the canvas is constructed.
     */
    GameCanvas() {
        inputChars = new int[32];
        inputActive = false;
        inputText = "";
        instance = this;
        new Thread(this).start();
    }

    /**
     * Clears the flag set by requestRestart once full-screen mode has been requested.
     */
    public final void applyFullScreen() {
        setFullScreenMode(true);
        if (busy2) {
            busy2 = false;
        }
    }

    public static void requestRestart() {
        busy2 = true;
    }

    protected final void hideNotify() {
        ready = true;
        // remember the looping track (slot 10) if it was playing, so it can resume on show
        if (currentSound >= 0 && currentSound == 10 && players[currentSound].getState() == 400) {
            // 400 is Player.STARTED. The check runs before stopSound() below, while the player
            // still reflects what was playing when the canvas was hidden.
            resumeSound = currentSound;
        } else {
            resumeSound = -1;
        }
        stopSound();
        pauseGame();
        needsRedraw = true;
        // Setting both flags makes the first paint after returning redraw the one-shot screens.
        running = true;
    }

    protected final void showNotify() {
        // run() counts this down once per frame. For those two frames, a state-2 paint restarts
        // loading instead of drawing it.
        resumeFrames = 2;
        if (state == 3) {
            // Gameplay (state 3) comes back paused instead of running straight on.
            setPaused(true);
        } else if (state == 9) {
            screenTimer = 0;
        }
        ready = false;
        // The track saved in hideNotify is replayed once and then forgotten.
        if (resumeSound >= 0) {
            playSound(resumeSound);
            resumeSound = -1;
        }
        // vibrate(0) stops any vibration still running.
        Display.getDisplay(GloftGRAW2.midlet).vibrate(0);
        needsRedraw = true;
        running = true;
    }

    private static void releaseResources() {
        unloadAll();
        GloftGRAW2.quit();
    }

    /**
     * Subtracting frame counts stays correct across int overflow, as long as the gap itself fits
     * in an int.
     */
    public static boolean hasElapsed(int startTime, int minElapsed) {
        return frameCounter - startTime >= minElapsed;
    }

    public static int elapsedSince(int startTime) {
        return frameCounter - startTime;
    }

    /**
     * Game thread: one input, update and synchronous paint per frame, with at most one frame per
     * 71 ms.
     */
    public final void run() {
        frameCounter = 0;
        lastTime = System.currentTimeMillis();
        initialize();
        while (state != -1) {
            // While ready is set (set by hideNotify, cleared by showNotify) the loop spins without
            // advancing frameCounter, input or game state.
            if (ready) {
                continue;
            } else {
                try {
                    // frameCounter counts loop iterations, not milliseconds; hasElapsed and
                    // elapsedSince measure in these frames.
                    frameCounter++;
                    creditsScroll = 0;
                    handleInput();
                    updateGame();
                    if (armed) {
                        System.out.println("before paint");
                    }
                    // serviceRepaints blocks until paint() has returned, so each frame's update
                    // and draw stay in step and never overlap.
                    repaint();
                    serviceRepaints();
                    if (armed) {
                        System.out.println("after paint");
                    }
                    if (resumeFrames > 0) {
                        resumeFrames--;
                    }
                    // The platform request runs on this thread after the frame is painted. The URL
                    // is cleared even if the request throws, so each one is tried once.
                    if (pendingUrl != null) {
                        try {
                            ((MIDlet) GloftGRAW2.midlet).platformRequest(pendingUrl);
                        } catch (Exception e) {
                        }
                        pendingUrl = null;
                    }
                    // hold each frame to at least 71 ms
                    while (lastTime + 71 > System.currentTimeMillis()) {
                        Thread.yield();
                    }
                    // Measured after the wait, so delta is at least 71 ms, and counter sums real
                    // milliseconds.
                    long currentTime = System.currentTimeMillis();
                    int delta = (int) (currentTime - lastTime);
                    counter += delta;
                    lastTime = currentTime;
                    // Play time only grows while both state and defaultScreen are 3.
                    if (defaultScreen == state && defaultScreen == 3) {
                        playTimeMs += delta;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Reached only once state has been set to -1.
        unloadAll();
    }

    public final void paint(Graphics g) {
        // While graphicsReady is true, nothing is drawn at all.
        if (graphicsReady) {
            return;
        }
        beginPaint(g);
        drawCurrentState();
        updateAfterPaint();
        // The one-shot screens (7, 9, 10, 13, 14, 18) clear running after drawing, so this turns
        // needsRedraw off until something asks for another draw. hideNotify and showNotify set
        // both flags to force one.
        needsRedraw = running;
        endPaint();
    }

    private static void drawBusyIndicator(Graphics g) {
        drawFrame(g, 14, 57, animTick % 2, 10, 20, 0, 0);
    }

    /**
     * Draws the screen for the current state, then the overlay on top of it in every case except
     * the early return for state 2.
     */
    private static void drawCurrentState() {
        switch (state) {
            case 0:
                if (!drawLogo(screenGraphics)) {
                    clearScreen();
                    if (splashImage != null) {
                        // Anchor 20 is TOP | LEFT, so (29, 65) is the image's top-left corner.
                        screenGraphics.drawImage(splashImage, 29, 65, 20);
                        break;
                    }
                }
                break;
            case 1:
                drawState1(screenGraphics);
                break;
            case 2:
                // Just after showNotify, loading is restarted and the method returns before
                // drawOverlay.
                if (resumeFrames > 0) {
                    resetLoading();
                    setState(2);
                    return;
                } else {
                    drawLoadingScreen(screenGraphics, levelIndex);
                    break;
                }
            case 3:
                updateView();
                // The clip keeps the map between row 8 and the bottom of the 128-pixel-wide
                // screen.
                screenGraphics.setClip(0, 8, 128, 120);
                drawMap();
                if (levelIndex > 0) {
                    screenGraphics.setClip(0, 8, 128, 120);
                    screenGraphics.setColor(0);
                    // With levelIndex above 0, two black bands levelIndex rows tall cover the top
                    // and bottom of the play area, and the player HUD is skipped.
                    screenGraphics.fillRect(0, 8, 128, levelIndex);
                    screenGraphics.fillRect(0, 128 - levelIndex, 128, levelIndex);
                } else if (!isSolid[currentMenu] && state != 6 && !dirty) {
                    drawPlayerHud(screenGraphics);
                }
                drawObjects(screenGraphics);
                Actor.player.draw(screenGraphics);
                if (Actor.sceneMode == 3) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 20);
                    screenGraphics.fillRect(0, 129, 128, 20);
                }
                if (menuLocked && currentMenu == 0 && Actor.focusTarget == -1 && heroFrozen) {
                    drawTutorial(screenGraphics);
                }
                if (savedFlag) {
                    drawSavedMessage(screenGraphics);
                }
                drawEffects(screenGraphics);
                drawStatusBar(screenGraphics);
                drawMessages(screenGraphics);
                if (enabled) {
                    drawRadar(screenGraphics);
                }
                drawTopBar(screenGraphics);
                if (isFading && demo) {
                    drawBusyIndicator(screenGraphics);
                }
                armed = false;
                break;
            case 4:
                drawState4(screenGraphics);
                break;
            case 5:
                drawState5(screenGraphics);
                break;
            case 6:
                clearScreen();
                updateView();
                screenGraphics.setClip(0, 8, 128, 120);
                drawMap();
                drawPauseMenu(screenGraphics);
                drawEffects(screenGraphics);
                drawTopBar(screenGraphics);
                break;
            case 7:
                if (needsRedraw) {
                    drawState7(screenGraphics);
                    running = false;
                    break;
                }
                break;
            case 9:
                if (needsRedraw) {
                    drawState9(screenGraphics);
                    running = false;
                }
                armed = false;
                break;
            case 10:
            case 14:
                if (needsRedraw) {
                    drawState10(screenGraphics);
                    running = false;
                    break;
                }
                break;
            case 11:
                drawState11(screenGraphics);
                break;
            case 12:
                drawState12(screenGraphics);
                break;
            case 13:
                if (needsRedraw) {
                    drawState13(screenGraphics);
                    running = false;
                    break;
                }
                // request a redraw twice every ten ticks for blinking
                if (!hideNew && animTick % 10 == 4) {
                    needsRedraw = true;
                    running = true;
                    break;
                }
                if (!hideNew && animTick % 10 == 0) {
                    needsRedraw = true;
                    running = true;
                }
                break;
            case 16:
                drawState16(screenGraphics);
                break;
            case 17:
                drawTutorial(screenGraphics);
                break;
            case 18:
                if (needsRedraw) {
                    drawState18(screenGraphics);
                    running = false;
                    break;
                }
                break;
            case 19:
                drawState19(screenGraphics);
                break;
            case 20:
                drawConfirmScreen(screenGraphics, true);
                break;
            case 21:
                drawState21(screenGraphics);
                break;
            case 22:
                drawConfirmScreen(screenGraphics, false);
                break;
            case 23:
                drawState23(screenGraphics);
                break;
            case 24:
                drawState24(screenGraphics);
                break;
            default:
                clearScreen();
                break;
        }
        drawOverlay(screenGraphics);
    }

    /**
     * Draws a 16-segment health ring of 2x2 pixels around the player. It is skipped when there is
     * no player, when bit 23 (8388608) of the player's flags is set, or when isSolid[currentMenu]
     * is true.
     */
    private static void drawHealthRing(Graphics g) {
        if (Actor.player != null && !hasFlag(Actor.player.flags, 8388608) && !isSolid[currentMenu]) {
            screenGraphics.setClip(0, 8, 128, 120);
            // Positions are fixed point with 8 fractional bits, so >> 8 gives whole pixels (4736
            // >> 8 = 18). Subtracting the camera then gives screen coordinates.
            int x = (Actor.player.position[0] >> 8) - cameraX;
            // -10 + 7 is a net shift of 3 pixels up.
            int y = (Actor.player.position[1] >> 8) - cameraY - 10 + 7;
            int dir = 1;
            int maxHP = GameObject.getStat(Actor.player.stats[0], 2);
            int hp = Actor.player.stats[1];
            // A zero maximum is stopped here, before it becomes the divisor below.
            if (maxHP == 0) {
                throw new NullPointerException();
            }
            // number of the 16 segments still lit
            int hpBarLen = (hp << 4) / maxHP;
            // Two passes of eight 2x2 segments trace the ring. On the first pass (dir 1) the
            // offsets add up to +4 in x and +14 in y. The shift below then puts the second pass 15
            // rows under the start. Walking the same offsets negated, it ends 4 pixels left of and
            // 1 row below the start, closing the ring.
            for (int run = 0; run < 2; run++) {
                for (int i = 0; i < 8; i++) {
                    x += dir * directionOffsets[i * 2];
                    y += dir * directionOffsets[i * 2 + 1];
                    int color0;
                    int color1;
                    // hpBarLen drops by one per segment, so the first hpBarLen segments drawn are
                    // lit and the rest are black. For example, hp 30 of maxHP 60 gives (30 << 4) /
                    // 60 = 8, which lights exactly the first pass. Any hp at or above maxHP lights
                    // all 16, and hp of 0 or less lights none.
                    if (hpBarLen <= 0) {
                        color0 = 0;
                        color1 = 0;
                    } else {
                        color0 = 65492;
                        color1 = 440988;
                    }
                    g.setColor(color0);
                    g.fillRect(x, y, 2, 1);
                    g.setColor(color1);
                    g.fillRect(x, y + 1, 2, 1);
                    hpBarLen--;
                }
                x -= 4;
                y++;
                dir = -1;
            }
        }
    }
}
