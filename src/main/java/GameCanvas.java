/*
 * Runs the whole game on one canvas: the constructor starts a thread whose run() loop advances
 * frameCounter, turns key events into per-frame bits, updates the current screen through the
 * switch in updateFrame, repaints synchronously and holds each frame to at least 71 ms. The
 * integer state selects both the update branch and the drawing branch in drawCurrentState, and
 * setState performs each screen's entry work and records the state being left. A level loads one
 * step per frame in loadLevelStep, reading packed resource libraries through openLibrary,
 * getLibraryData and closeLibrary, which must always be called in that order. Map tiles are drawn
 * into wrapping off-screen buffers that updateView refreshes strip by strip, and per-level script
 * tasks are interpreted by executeScript. Almost every field is static and shared between the game
 * thread, the paint callback reached through serviceRepaints, and the key and visibility
 * callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores this object in instance and starts the game thread. Every other member is
 * static, so all screens, loaders and helpers share one set of fields and can be called from other
 * classes without a reference.
 */
public class GameCanvas extends Canvas implements Runnable {
    /** Default resolution */
    private static final int GENERIC_SCREEN_WIDTH = 128;
    private static final int GENERIC_SCREEN_HEIGHT = 149;
    /**
     * Height of the black bands that the credits and about screens paint at the top and bottom.
     * Their titles are drawn at GAME_BAR_HEIGHT - 2, which is 15.
     */
    private static final int GAME_BAR_HEIGHT = 17;
    /** Splash screen time on screen */
    private static final int GAME_SPLASH_SCREEN_DELAY = 40;
    /**
     * Each inner array is one dialog script, read by loadFrame. The byte at scriptStep indexes
     * texts, and the byte at scriptStep + 1 is the animation that resetTabs gives actors[0].
     * updateDialog advances scriptStep by 3, so a 3-byte row is a one-line dialog. The third byte
     * is not read in this class.
     */
    public static final byte[][] level0Dialogs = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}, new byte[]{4, 16, 1}, new byte[]{5, 16, 1}, new byte[]{6, 16, 1}, new byte[]{7, 16, 1}};
    public static final byte[][] level1Dialogs = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}, new byte[]{4, 16, 1}, new byte[]{5, 16, 1}};
    public static final byte[][] level2Dialogs = new byte[0][];
    public static final byte[][] level3Dialogs = {new byte[]{0, 16, 1}};
    public static final byte[][] level4Dialogs = new byte[0][];
    public static final byte[][] level5Dialogs = new byte[0][];
    public static final byte[][] level6Dialogs = {new byte[]{0, 16, 1}, new byte[]{1, 16, 1}, new byte[]{2, 16, 1}, new byte[]{3, 16, 1}};
    public static final byte[][] level7Dialogs = new byte[0][];
    /**
     * The position in dialogScripts fixes each level's index; the empty tables keep the later ones in
     * place.
     */
    public static final byte[][][] dialogScripts = {level0Dialogs, level1Dialogs, level2Dialogs, level3Dialogs, level4Dialogs, level5Dialogs, level6Dialogs, level7Dialogs};
    /**
     * One bit mask per level, built by buildSpriteMasks. Bit n is set when sprite sheet n is
     * needed by that level, and loadSprite skips any sheet whose bit is clear.
     */
    public static int[] spriteMasks;
    /**
     * Sprite sheet ids needed by each level, in any order. buildSpriteMasks consumes the lists
     * once at startup and then sets this field to null, so nothing may read it after run() has
     * started.
     */
    public static byte[][] levelSpriteLists = {{5, 0, 1, 2, 12, 14, 6, 7, 4, 16, 8, 3, 9, 11, 20},
            {0, 1, 2, 12, 14, 6, 7, 4, 3, 17, 16, 8, 5, 9, 20}, {0, 1, 2, 12, 14, 6, 7, 4, 3, 19, 8, 13, 9},
            {0, 1, 2, 12, 14, 6, 7, 16, 4, 10, 3, 5, 8, 17, 9, 20},
            {0, 17, 8, 16, 1, 2, 12, 14, 13, 6, 18, 7, 4, 3, 5, 9, 20}, {0, 1, 2, 12, 14, 6, 7, 4, 3, 13, 9, 19},
            {5, 0, 1, 2, 12, 14, 6, 7, 4, 8, 18, 3, 13, 17, 9, 20}, {5, 0, 1, 2, 12, 14, 6, 7, 17, 4, 3, 9}};
    /**
     * Camera paths for the scrolling levels, stored as flat (x, y) pixel pairs with y decreasing
     * along each path. updateCameraTarget picks a path through levelPathIndex and interpolates the
     * camera's x from the player's height.
     */
    static final int[][] cameraPaths = {{420, 5114, 420, 3345, 393, 3256, 393, 3045, 420, 2924, 420, 2759, 466, 2635, 466, 2541,
            428, 2307, 428, 179},
            {167, 4800, 167, 4650, 125, 4617, 172, 4412, 170, 4315, 102, 4201, 125, 4099, 140, 3866, 140, 2645, 187,
            2448, 170, 2337, 184, 2219, 134, 2115, 75, 2008, 107, 1699, 107, 181}};
    /**
     * Set whenever something needs drawing. Screens that draw only on request (level select,
     * pause, options, main menu, difficulty) check it before painting.
     */
    private static boolean needsRedraw = true;
    /**
     * paint copies this into needsRedraw after drawing. The request-only screens clear it, so they
     * paint once and then stop until a key press or visibility change sets both flags again.
     */
    static boolean keepRedrawing = true;
    /**
     * Font sprites cached by getFontSprite, one per slot, each loaded from /font_spr on first use.
     */
    static Sprite[] loadedSprites = new Sprite[2];
    /**
     * Font sprite 0, set near the end of the startup loading in state 0. Most text drawing and
     * text wrapping goes through it, and drawSoftKeys draws nothing while it is still null.
     */
    static Sprite textRenderer = null;
    public static boolean enabledFlag;
    /**
     * Strings of the current level, loaded at load step 99. Dialog scripts index into this array.
     */
    public static String[] texts;
    /**
     * Index of the dialog script being shown within dialogScripts[currentMap], or -1 when none has
     * been started.
     */
    public static int scriptIndex = -1;
    /**
     * Offset of the current line inside the active dialog script. It advances by 3, one triple per
     * line.
     */
    public static int scriptStep = -1;
    /**
     * The three actors that animate the dialog box. They are created in createActors and switched
     * between modes by setTabMode.
     */
    public static Actor[] actors = new Actor[3];
    /**
     * Interface strings 0 to 87, loaded on entering state 21. Menus, soft keys and result screens
     * index into it, and some entries are set to null once their screen has been left.
     */
    public static String[] labels;
    /**
     * Set by requestRestart and cleared by applyFullScreen. No other method in this class reads
     * it.
     */
    static boolean restartRequested;
    // volatile: run() spins on it while hidden, and hideNotify/showNotify set it from another thread.
    static volatile boolean canvasHidden;
    /**
     * Counts update frames and wraps to 0 after 10000. Blinking effects use it modulo small
     * numbers, for example animTick % 10 in the main menu.
     */
    static int animTick;
    /**
     * The visible 128x120 play area in world coordinates, shifted left by 8 into the same 24.8
     * fixed point as actor positions. updateCamera writes it each frame.
     */
    static int[] cameraBoundsPx = new int[4];
    static GameCanvas instance = null;
    /**
     * Set to 2 by showNotify and counted down once per frame by run(). Screens that draw only on
     * request test for a positive value to repaint fully after the canvas comes back, and state 2
     * restarts loading.
     */
    static int resumeFrames = -1;
    /**
     * Debug switch for the console printouts around painting. It is set on entering state 4 and
     * cleared after each draw of states 3 and 9.
     */
    public static boolean armed = false;
    /**
     * Sum of the real milliseconds of every frame, measured after the 71 ms wait in run().
     */
    public static int elapsedMillis;
    public static long lastTime;
    public static int frameCounter;
    /**
     * True only while paint holds screenGraphics. A paint call that arrives while it is set
     * returns without drawing.
     */
    private static boolean hasGraphics = false;
    public static Graphics screenGraphics;
    /**
     * Eight (dx, dy) steps walked by drawHealthRing to trace half of the ring. The second half
     * walks the same steps with the signs flipped.
     */
    static final byte[] directionOffsets = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
    /**
     * Current screen. Both updateFrame and drawCurrentState switch on it, and -1 ends the loop in
     * run().
     */
    public static int state = 0;
    /**
     * Screen to return to from the pause menu. openPauseMenu stores it and returnToMenuState
     * restores it.
     */
    public static int prevState;
    /**
     * The state that was left by the last setState call. The confirm box returns to it, and run()
     * counts play time only while it and state are both 3.
     */
    public static int lastState = state;
    /**
     * Set on entering states 2 and 16, so the sound played on entering the main menu (state 13)
     * only plays when coming back from a level load or the promotion screen.
     */
    public static boolean menuSoundPending = false;
    /**
     * Set to 0 when play starts from the main menu's first two items and to 1 for level select.
     * savedLevel and savedDifficulty are only recorded in mode 0.
     */
    public static int gameMode = -1;
    /**
     * Highest level index reached. Level select lists levels 0 to this value, and each load or
     * exit raises it, never lowers it.
     */
    public static int maxLevelReached = 0;
    /**
     * Set while a level fades in and by script events 9 and 10. No method in this class reads it.
     */
    public static boolean fading;
    /**
     * Bits of keys currently held, in the layout of keyCodeToMask. updateKeys adds the frame's
     * presses and removes its releases.
     */
    public static int keyHeld;
    public static int lastKeyCode;
    /**
     * Bits of keys pressed since the previous frame, valid for exactly one frame. isKeyPressed
     * tests against it.
     */
    public static int keyPressedNow;
    /**
     * Press bits gathered by keyPressed between frames. updateKeys moves them into keyPressedNow
     * and clears them.
     */
    public static int keyPressedPending;
    /**
     * Release bits gathered by keyReleased between frames. clearKeys sets it to -1 so the next
     * updateKeys drops every held bit.
     */
    public static int keyReleasedPending;
    /**
     * While positive, keyPressed and keyReleased ignore input. updateKeys counts it down once per
     * frame.
     */
    public static int keyBlockFrames;
    /**
     * ANDed into every isKeyPressed and isKeyHeld test. The default -1 lets every bit through, and
     * setKeyMask can narrow the keys that count.
     */
    private static int keyMask = -1;
    private static int lastTapKey;
    private static int tapCount;
    private static long lastTapTime;
    /**
     * Mask of the key that started the current repeat. Its release clears it through stopRepeat.
     */
    public static int repeatKey;
    public static long repeatStartTime;
    /**
     * Default delay in milliseconds used as the repeat threshold. This class only declares it.
     */
    public static long timerDelay = 300L;
    /**
     * Path of the open resource library, or null after closeLibrary.
     */
    static String libName;
    static int libCount;
    /**
     * Next entry a streamed library can return. Streams only read forward, so lower indexes are
     * refused.
     */
    static int libNextIndex;
    /**
     * Byte offset of each entry, read from the library header. Entry i spans offsets[i] to
     * offsets[i + 1].
     */
    static int[] libOffsets;
    /**
     * Entry data when the library was opened with preload, or null for a streamed library.
     */
    static byte[][] libData;
    static InputStream libStream;
    /**
     * Number of extra parameters an actor record may carry after its four fixed values.
     */
    public static int maxExtraParams = 20;
    /**
     * Size of Actor.actors and levelActorIds. Actor ids in the level data must be below it.
     */
    public static int maxActors = 400;
    /**
     * Number of sprite sheet slots allocated for a level. loadSprite fills indexes 0 to 20.
     */
    public static int spriteSlots = 22;
    /**
     * 0 follows the player, 1 follows the script camera, 2 pans, and 3 eases to the player and
     * then returns to 0.
     */
    public static int cameraMode;
    /**
     * Top-left corner of the view in world pixels. moveCamera and updatePanCamera keep it inside
     * the map.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Last per-frame camera steps computed by moveCamera.
     */
    public static int camStepX;
    public static int camStepY;
    /**
     * Where the camera is heading in world pixels. updateCameraTarget and centerOnTarget write it,
     * and moveCamera eases cameraX and cameraY toward it.
     */
    public static int camTargetX;
    public static int camTargetY;
    /**
     * Index of the loaded level, 0 to 7. All per-level tables are indexed by it.
     */
    public static int currentMap;
    /**
     * Saved setting. When false, startShake shakes the view without vibrating the phone.
     */
    public static boolean vibrationEnabled = true;
    /**
     * Frames elapsed in the current shake. updateShake ends the shake once it passes
     * shakeDuration.
     */
    private static int shakeTick;
    private static int shakeDuration;
    private static boolean shaking;
    /**
     * Camera position the shake oscillates around. endShake restores the camera to it.
     */
    private static int shakeBaseX;
    private static int shakeBaseY;
    /**
     * Distance in pixels the camera stays above the player while moveMode is 2. updateCameraTarget
     * sets it back to 96 every frame.
     */
    public static int camOffsetY = 96;
    /**
     * Area 38 pixels wider than the view on each side, in 24.8 fixed point. The bottom edge is
     * measured from the full screen height 149 instead of 120.
     */
    static int[] activeBounds = new int[4];
    /**
     * The view shrunk by 10 pixels on each side, in plain pixels.
     */
    static int[] innerBounds = new int[4];
    /**
     * Pan position in 16.16 fixed point, advanced by panStepX and panStepY each frame while
     * panFrames is positive.
     */
    static int panPosX;
    static int panPosY;
    private static int panDeltaX;
    private static int panDeltaY;
    private static int panStepX;
    private static int panStepY;
    /**
     * Frames left in the current pan. The pan stops moving when it reaches 0.
     */
    public static int panFrames;
    /**
     * Raw actor records of the level from /b. createActors parses them and then drops the array.
     */
    public static byte[] actorData;
    /**
     * During state 2 it counts load steps from 0 to 104. After a level starts, initLevel sets it
     * to 70 and updateScene lowers it by 5 each frame, and while it is positive drawCurrentState
     * covers the top and bottom of the play area with that many black rows.
     */
    public static int loadProgress;
    /**
     * Sub-step counter used by the sprite loading and pacing phases of loadLevelStep.
     */
    public static int loadSubStep;
    /**
     * 1 after level select and 0 otherwise. It changes which soft keys and actions the level
     * complete screen offers.
     */
    public static int practiceMode;
    /**
     * isPathLevel, levelPathIndex and tilePalettes each hold eight entries.
     */
    public static boolean[] isPathLevel = {false, false, true, false, false, true, false, false};
    /**
     * For path levels, the index into cameraPaths and into the entries of /bm.bin. Other levels
     * hold -1.
     */
    public static byte[] levelPathIndex = {-1, -1, 0, -1, -1, 1, -1, -1};
    /**
     * Each has 24 entries. Every tileAttrIds value is the matching tileSpriteIds value plus one,
     * with -1 in the same places, so both tables must be edited together.
     */
    static final int[] tileSpriteIds = {0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1};
    static final int[] tileAttrIds = {1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1};
    /**
     * Palette applied to tile layers 0 and 1 and to palette-using sprite sheets of each level.
     */
    static final int[] tilePalettes = {0, 0, 0, 1, 0, 0, 0, 0};
    /**
     * Number of category 0, 1, 5, 205 and unskipped other records created for the level.
     */
    public static int levelActorCount;
    public static int[] levelActorIds;
    /**
     * Number of tile layers, set to 3 when a level loads. Layer 2 only feeds the light buffer and
     * the alternate collision map.
     */
    public static int layerCount;
    private static Sprite[] tileSprites;
    /**
     * Collision flag byte per tile. It is indexed by module until createTileImages rewrites it to
     * be indexed by tile number.
     */
    public static byte[][] tileAttributes;
    /**
     * Per layer, the sprite module used for each tile number. A negative module marks a tile that
     * is never drawn and adds no collision flags.
     */
    public static short[][] tileModules;
    /**
     * Per layer, one tile number per map cell. 255 marks an empty cell.
     */
    public static byte[][] layerTiles;
    /**
     * Per layer, one image per tile number, cut from the layer's tile sprite by createTileImages.
     */
    public static Image[][] tileImages;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    /**
     * Two flip bits per layer for every cell, at bit position layer * 2.
     */
    public static byte[] tileFlipFlags;
    /**
     * The collision map in use. selectCollisionMap points it at baseCollision or altCollision.
     */
    public static byte[] collisionMap;
    /**
     * Collision flags from layers 0 and 1 combined, one byte per cell.
     */
    public static byte[] baseCollision;
    /**
     * Collision flags from layer 2. Cells with no drawable tile get flags 4 and 8.
     */
    public static byte[] altCollision;
    /**
     * Map size in 8-pixel cells. The view is 128x120 pixels, so the camera stays within mapWidth *
     * 8 - 128 and mapHeight * 8 - 120.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Last pixel position each wrapping buffer was drawn for. Index 0 is the map, 1 the minimap
     * and 2 the light layer.
     */
    static int[] bufferX = new int[3];
    static int[] bufferY = new int[3];
    /**
     * Last cell position each wrapping buffer was drawn for, or -1 to force a full redraw. Indexes
     * match bufferX.
     */
    static int[] tileCacheX = new int[3];
    static int[] tileCacheY = new int[3];
    /**
     * Buffer window origin kept by updateView on path levels, moved in 8-pixel steps so the view
     * stays inside a 144x128 window.
     */
    static int bufferViewX;
    static int bufferViewY;
    /**
     * Screen rectangle the map back buffer may be drawn into, set by initBackBuffer to the play
     * area below the top bar.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /**
     * 144x128 image that wraps in both directions. World cell (x, y) is always drawn at (x * 8 %
     * 144, y * 8 % 128), so scrolling only needs new strips.
     */
    static Image backBuffer;
    static Graphics backBufferGraphics;
    /**
     * Sprite sheets of the level, loaded by loadSprite. getSprite maps public ids onto this array.
     */
    public static Sprite[] sprites;
    /**
     * Script data of the level. Byte 0 is skipped, and then each task is a 2-byte big-endian
     * length followed by that many opcode bytes.
     */
    static byte[] levelEventData;
    /**
     * True from startTask until the task runs out or stopTask is called. While it is set,
     * updateScene runs one script frame per game frame.
     */
    static boolean taskActive;
    /**
     * Set by script event 14. While a skippable task runs, the busy indicator shows, and the fire
     * key fast-forwards the script with runUntilWait.
     */
    static boolean taskSkippable;
    /**
     * Index of the running task, or -1 after startTask was called with a negative index.
     */
    static int currentTask;
    /**
     * Offset of the running task's first opcode in levelEventData.
     */
    static int taskStart;
    /**
     * Exclusive end offset of the running task's opcodes.
     */
    static int taskEnd;
    /**
     * Read position of the interpreter in levelEventData.
     */
    static int taskPos;
    /**
     * Opcodes executed since the task started. startTask resets it, which is how runUntilWait
     * notices a task switch.
     */
    static int instructionCount;
    /**
     * Frames left on the current Wait opcode.
     */
    static int waitFrames;
    /**
     * Script camera position in 8.8 fixed point, moved toward scriptCamTargetX and
     * scriptCamTargetY over scriptCamFrames frames.
     */
    static int scriptCamX;
    static int scriptCamY;
    static int scriptCamTargetX;
    static int scriptCamTargetY;
    static int scriptCamFrames;
    /**
     * Actors created by opcode 21, indexed by the slot byte of the script. 150 slots are allocated
     * per task.
     */
    static Actor[] spawnedActors;
    /**
     * Animation offsets set by opcode 46 and added by opcode 27.
     */
    static int[] animBases;
    /**
     * Unit vectors scaled by 256 for the 8 directions, 0 pointing up and counted clockwise. 181 is
     * 256 / sqrt(2) rounded down.
     */
    public static final int[][] dirVectors8 = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0},
            {-181, -181}};
    /**
     * Unit vectors scaled by 256 for 16 directions. Even indexes match dirVectors8 at half the
     * index.
     */
    public static final int[][] dirVectors16 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181},
            {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181}, {-98, -237}};
    /**
     * Origin point used by directionOf.
     */
    public static final int[] zeroPoint = {0, 0};
    /**
     * sin of 0, 9, 18 ... 90 degrees scaled by 256. sinTableLookup interpolates linearly between
     * neighbours.
     */
    public static final int[] sinTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Step counter of the staged loading in state 0. It starts at -1 and drives both the loading
     * work and the stripe animation.
     */
    static int animPhase = -1;
    /**
     * Line colour of each of the eight stripe bands drawn by drawStripes.
     */
    static int[] colorPalette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Left and right insets of every stripe line, 8 bands of 20 rows with two values each. It
     * exists only during the stripe animation.
     */
    static int[] stripeEnds;
    /**
     * Logo image shown by state 0. It is dropped when the startup loading ends.
     */
    public static Image splashImage;
    /**
     * While set, addLine ignores additions to list 3.
     */
    static Actor focusActor;
    /**
     * Shared actor used to play every hit effect animation in turn.
     */
    static Actor hitEffectActor;
    /**
     * Hit effects as a count in slot 0 followed by ten triples of x, y and packed animation. A
     * value of -1 marks a free triple.
     */
    static int[] hitEffects = new int[31];
    /**
     * Tracer lines in the same triple layout as hitEffects. drawLines draws and frees them in the
     * same frame.
     */
    static int[] tracers = new int[31];
    /**
     * Third effect list in the triple layout, filled by addLine with list id 3.
     */
    static int[] effectType = new int[31];
    /**
     * Tracer colour per level, indexed by currentMap.
     */
    public static final int[] lineColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
            16777215};
    /**
     * Tracer segment length per level, indexed by currentMap.
     */
    public static final int[] lineSpeeds = {10, 10, 30, 10, 10, 30, 10, 10, 10};
    /**
     * Random value from 0 to 3 chosen each frame by drawLines to offset tracer segments along
     * their direction.
     */
    static byte lineJitter;
    /**
     * Checkpoint written by saveState and restored by restartLevel. It is laid out as described in
     * saveState.
     */
    private static int[] savedState;
    /**
     * True while the saved message blinks after saveState.
     */
    private static boolean savedFlag = false;
    /**
     * Frames the saved message has been shown, up to 30.
     */
    private static int overlayPhase = 0;
    public static int savedTextX = 122;
    public static int savedTextY = 49;
    /**
     * Border colours as (front, shadow) pairs: row 0 normal, row 1 alert.
     */
    static final int[][] frameColors = {{7525837, 5480088}, {16719904, 14684176}};
    /**
     * While positive, drawFrameBorder uses the alert colours and blinks. tickTimers counts it down
     * during play.
     */
    static int barCounter = 0;
    /**
     * Player hit points at level start after difficulty scaling. The health bar is drawn as a
     * fraction of it, so it must not be 0.
     */
    public static int fullHp = 0;
    /**
     * Health bar colours as (edge, middle) pairs for high, medium and low health.
     */
    public static final int[][] barColors = {{1543424, 2817792}, {8928512, 16740864}, {6750208, 16711680}};
    /**
     * True while a dialog line is shown. In state 3 the world only updates while it is false or
     * autoLine is set.
     */
    public static boolean dialogActive = false;
    /**
     * Mode given to the dialog box actors by setTabMode: 0 opening, 1 text revealing, 2 text
     * complete, 3 closing.
     */
    public static int phaseMode = -1;
    /**
     * Frame the dialog box opened. Text waits 10 frames after it.
     */
    public static int textStartFrame = 0;
    /**
     * The active dialog script row, read by resetTabs.
     */
    public static byte[] dialogScript;
    /**
     * Page of the current line being revealed.
     */
    public static String dialogText;
    /**
     * The current dialog line after wrapping to 75 pixels.
     */
    public static String message;
    /**
     * Number of 2-line pages in message.
     */
    public static int messagePageCount;
    public static int dialogPage;
    /**
     * Font used for the current message. getMessagePage returns null while it is null.
     */
    public static Sprite messageFont = null;
    /**
     * Saved. Once it is 1 the first level's hint bubble no longer appears.
     */
    public static byte hintDone = 0;
    /**
     * Bubble drawn next to the player on the first level.
     */
    public static Actor textBubble = null;
    /**
     * Two corners of the hint area in 24.8 fixed point, tested inclusively by inRect.
     */
    public static int[][] hintRects = {{103167, 290921}, {133887, 334441}};
    /**
     * Bubble drawn while bubbleActive is set.
     */
    public static Actor keyBubble = null;
    public static boolean bubbleShown = false;
    public static boolean bubbleActive = false;
    public static boolean bubblesEnabled = true;
    public static boolean dialogOpen = false;
    /**
     * Index of the first character drawn by the typewriter text. drawWrapped moves it forward to
     * scroll.
     */
    static int revealStart = 0;
    /**
     * Index of the last character revealed so far.
     */
    static int revealEnd = 0;
    /**
     * Frames to wait before revealing more text.
     */
    static int revealDelay = 0;
    /**
     * Frame of the last reveal step.
     */
    static int lastRevealFrame = 0;
    /**
     * Frame the whole text finished revealing. Auto-advancing lines move on 10 frames after it.
     */
    static int revealDoneFrame = 0;
    /**
     * When true, a dialog line advances by itself 10 frames after it is fully shown, and the world
     * keeps updating meanwhile.
     */
    static boolean autoLine = false;
    /**
     * Text being revealed by drawLine or drawWrapped, or null when none is shown.
     */
    static String missionText = null;
    /**
     * Newlines revealed by drawWrapped since the last scroll.
     */
    static int lineCount;
    /**
     * Set around the drawWrapped call of the level intro so it reveals up to eight characters per
     * step instead of one.
     */
    static boolean drawingMenu = false;
    /**
     * While set, the minimap area shows hoverUnit instead of the map.
     */
    public static boolean cutsceneActive = false;
    public static Actor cutsceneActor = null;
    /**
     * Counts down from 40 to 0 each time updateMiniMap runs and then starts again.
     */
    public static int blink;
    public static Actor hoverUnit = null;
    /**
     * Colour sets for minimap dots. Only entry 1 of each is drawn.
     */
    public static final int[] buttonColorsA = {12918045, 16752672, 16752672, 10491928};
    public static final int[] buttonColorsB = {12918045, 3340850, 3340850, 10491928};
    public static final int[] buttonColorsC = {12918045, 16720932, 16720932, 10491928};
    public static final int[] buttonColorsD = {3435320, 16777215, 16777215, 2311205};
    public static final int[] buttonColorsE = {16592360, 16711680, 16711680, 16253919};
    /**
     * Top-left of the minimap window in minimap pixels, 2 per map cell.
     */
    public static int miniX;
    public static int miniY;
    /**
     * Largest allowed miniX and miniY, so the 30-pixel window stays inside the minimap.
     */
    public static int maxMiniX;
    public static int maxMiniY;
    /**
     * 32x32 wrapping image holding 16x16 minimap cells of 2 pixels.
     */
    public static Image miniMapImage;
    public static Graphics miniGraphics;
    /**
     * Screen x of the minimap's left edge.
     */
    static int miniMapX = 95;
    /**
     * Screen rectangle the minimap image may be drawn into.
     */
    static int miniClipX;
    static int miniClipY;
    static int miniClipWidth;
    static int miniClipHeight;
    /**
     * Digits of the last entered key code, built by flushCode.
     */
    public static String codeString;
    /**
     * Ring of the last 32 released key digits, written by keyReleased.
     */
    public static int[] keyHistory;
    /**
     * Set when 0 or # is released, asking flushCode to build codeString.
     */
    public static boolean codePending;
    public static boolean inputDone;
    public static int keyHistoryPos;
    public static boolean inputShift;
    /**
     * Label indexes of the right and left soft key texts, or -1 for none.
     */
    static int rightSoftIdx;
    static int leftSoftIdx;
    /**
     * Cursor index of the menu being shown. The about and intro screens page through
     * Sprite.currentPage instead.
     */
    public static int menuPage;
    /**
     * Level picked in the menus. It also chooses the intro text, the preview scene and the level
     * loaded in state 2.
     */
    public static int levelSelection;
    /**
     * Label ids of the eight level names.
     */
    public static int[] levelNameIds;
    /**
     * Set when a level 7 completion raises cursorLimit to 4. The result screen then shows an extra
     * blinking line.
     */
    public static boolean hasNew;
    /**
     * Number of difficulty entries listed, 3 until level 7 is completed and 4 after. The score
     * helpers also use it to pick point values.
     */
    public static int cursorLimit;
    /**
     * Difficulty from 0 to 3. It indexes highScores and refillTable and scales the player's hit
     * points in createActors.
     */
    public static int difficulty;
    public static int[] difficultyNameIds;
    /**
     * Best score per difficulty and level, saved with the game.
     */
    public static int[][] highScores;
    /**
     * Backdrop sprite from /mm entry 1, loaded on first use and dropped when a level loads.
     */
    private static Sprite menuSprite;
    private static int blinkTick;
    private static String credits;
    private static int creditLines;
    /**
     * Pixels the credits have scrolled.
     */
    private static int creditScroll;
    /**
     * Pixels the credits scroll per frame, from 0 to 4.
     */
    public static int creditSpeed;
    private static String aboutText;
    private static String helpText;
    private static int introTick;
    private static Image iconImage;
    public static Image bannerImage;
    /**
     * Which main menu items are selectable. setState(13) updates items 0 and 3 before handing the
     * array to optionEnabled.
     */
    public static boolean[] mainMenuEnabled;
    /**
     * Label ids of the main menu items in order. The item whose label id is 7 gets the blinking
     * banner and becomes focusItem.
     */
    public static final int[] menuDefaults;
    /**
     * Texts of the three option rows, rebuilt whenever one of the settings changes.
     */
    public static String[] menuLabels;
    /**
     * Main menu item drawn with the focus frame instead of a button. findNewItem sets it.
     */
    public static int focusItem;
    /**
     * Saved with the game. Entering state 16 sets it to 1.
     */
    public static byte controlScheme;
    /**
     * Per-item enabled flags of the menu being shown, or null when every item is enabled. Every
     * setState clears it.
     */
    static boolean[] optionEnabled;
    /**
     * When true, unselected frames are drawn hollow and the selected one without a fill. When
     * false, both are filled.
     */
    private static boolean menuVisible;
    /**
     * Allows drawPlayer's extra frame on the first level until the camera scrolls above y 1450.
     */
    private static boolean menuLocked;
    /**
     * Set by script event 0 param 0, which also freezes the hero.
     */
    private static boolean heroFrozen;
    /**
     * Intro animation actor of the game over and level complete screens. It is dropped once its
     * animation finishes.
     */
    public static Actor menuPrimary;
    public static Sprite menuSecondary;
    public static Actor menuTertiary;
    /**
     * Transition animation shown before the game over menu or the results. The screen's soft keys
     * are set when it finishes.
     */
    public static Actor dialogTransition;
    public static Sprite dialogSprite;
    /**
     * Becomes true once menuPrimary has finished, after which the backdrop and menu or results are
     * drawn.
     */
    private static boolean hasSplash;
    /**
     * Frames since the game over or level complete screen opened. The growing black bands are
     * timed by it.
     */
    private static int idleTick;
    /**
     * Label ids of the three game over items.
     */
    private static final int[] MENU_ITEM_IDS;
    /**
     * Layout of the game over menu. menuTop is 70 + (84 - 14 * 3 >> 1) = 91.
     */
    private static int menuCenterX;
    private static int menuItemHeight;
    private static int menuWidth;
    private static int menuTop;
    /**
     * Preview backdrop from /mm entry 0, shared by the level intro and loading screens.
     */
    public static Sprite backgroundScreen;
    /**
     * Drawing stage of the level intro, the loading preview and the ending screens. Each screen
     * uses its own set of values, described at the screens.
     */
    public static int drawStage;
    /**
     * Level whose caption was last prepared for the loading screen.
     */
    private static int captionLevel;
    private static String caption;
    private static String footer;
    public static final int[] CLIP_RECTS;
    /**
     * Set after drawWrapped scrolls the intro text, so the next frame repaints the text box first.
     */
    private static boolean textScrolled;
    /**
     * Label ids of the six pause menu items.
     */
    static final int[] helpIcons;
    /**
     * Level to resume from the main menu, or -1 when there is none. It is saved with the game.
     */
    private static int savedLevel;
    private static int savedDifficulty;
    /**
     * Reset to 0 at the start of every frame and set to 1 by returnToMenuState.
     */
    public static int creditsScroll;
    /**
     * Entries per difficulty row in refillTable.
     */
    public static short refillRowSize;
    /**
     * Per difficulty, the pair (refill divisor, wait in frames) used by updateEnergyRefill.
     */
    public static short[] refillTable;
    /**
     * Frames waited so far before refilling starts.
     */
    public static int refillTimer;
    public static boolean refillWaiting;
    public static boolean refilling;
    /**
     * Player hit points seen on the previous frame. A drop below it restarts the refill wait.
     */
    public static int lastHp;
    /**
     * 32x32 wrapping image holding the light layer's tiles around the player.
     */
    static Image lightImage;
    static Graphics lightGraphics;
    /**
     * Screen rectangle the light image may be drawn into, relative to the play area.
     */
    static int lightSrcX;
    static int lightSrcY;
    static int lightWidth;
    static int lightHeight;
    /**
     * World position of the light area's top-left corner, centred on the player.
     */
    public static int lightX;
    public static int lightY;
    /**
     * Path level segments, each (block index, world x, world y) as read from /bm.bin.
     */
    static int[][] bgSegments;
    /**
     * Blocks of a path level, each four ints. tileIndex reads entries 0 and 1 as a block's
     * position in the tile layers, and entry 3 of block 0 as the segment height.
     */
    static int[][] bgBlocks;
    /**
     * Size of a path level in cells, which replaces the size of layer 0.
     */
    static int[] bgOrigin;
    static int bgSegmentHeight;
    /**
     * Number of zero-terminated strings in the loaded text block.
     */
    static short textCount;
    /**
     * Raw bytes of the loaded text block.
     */
    static byte[] textData;
    /**
     * Offset of each string's zero terminator, with slot 0 holding 0 and the last slot the data
     * length.
     */
    static short[] textOffsets;
    private static String[] textCache;
    /**
     * Music tracks 10 to 12 are created from these resource files rather than from the /sound
     * library.
     */
    public static final String[] MUSIC_FILES;
    /**
     * 13 tracks: ten from the /sound library and three MIDI files.
     */
    public static final int SOUND_COUNT;
    static boolean soundEnabled;
    static boolean musicEnabled;
    /**
     * One player per track, created on demand by createPlayer and closed by stopSound.
     */
    static Player[] players;
    /**
     * Bytes of tracks 0 to 9 from the /sound library.
     */
    static byte[][] soundData;
    /**
     * Track on the music channel (tracks above 5), or -1.
     */
    static int musicTrack;
    /**
     * Track on the effects channel (tracks 0 to 5), or -1.
     */
    static int effectTrack;
    /**
     * Track to resume when the canvas is shown again, or -1.
     */
    static int resumeSound;
    /**
     * Repeat mode of the music channel. updateSoundLoops restarts mode 1 and releases mode 2 once
     * it stops.
     */
    static int musicRepeat;
    static int effectRepeat;
    static int soundCount;
    /**
     * Saved. Once set, the banner no longer blinks on the main menu.
     */
    public static boolean hideNew;
    /**
     * Written into the save record. saveGame sets it before saving.
     */
    public static boolean saveExists;
    /**
     * Milliseconds of play in the current run, added by run() while the game stays in state 3.
     */
    public static long playTime;
    public static int enemiesDefeated;
    public static int itemsCollected;
    public static int statShots;
    public static int deaths;
    public static int rank;
    /**
     * Label ids of the three rank words.
     */
    public static final int[] RANK_TEXT_IDS;
    /**
     * Pairs of (colour, half width) for drawColorBars. Pair 0 is skipped, so five bars are drawn.
     */
    public static final int[] DIVIDER;
    /**
     * What the confirm box does on select, as listed in handleConfirmInput.
     */
    private static int confirmAction;
    private static String confirmText;
    /**
     * Rank picture from /mm entry 4, used by the ending screen.
     */
    public static Sprite rankSprite;
    /**
     * Read cursor shared by readUnsignedShort and readImage. loadResource resets it to 0 for each
     * step.
     */
    static int readPos;
    /**
     * Text line height used to size the rows of the promotion group list.
     */
    private static int lineHeight;
    static int inputTimerA;
    static int inputTimerB;
    /**
     * Promotion label strings stored back to back, each followed by one separator byte.
     */
    static byte[] labelData;
    /**
     * End offset of each promotion label in labelData.
     */
    static short[] labelEnds;
    /**
     * Frames a side arrow has shown its pressed image.
     */
    static int blinkCounter;
    static boolean movingLeft;
    static boolean movingRight;
    /**
     * Link handed to platformRequest by run() after the next frame's paint.
     */
    static String pendingUrl;
    /**
     * True when the promotion menu has at least one item to show.
     */
    static boolean hasLinks;
    /**
     * Promotion menu state: 0 loading, 1 browsing, 3 closing.
     */
    static int menuState;
    /**
     * Item id of the shown promotion entry.
     */
    static int selectedIndex;
    /**
     * Position of the shown entry in linkIds.
     */
    static int linkPos;
    /**
     * Last promotion load step run. openPromoMenu sets it to -1.
     */
    static int loadStep;
    /**
     * Number of promotion load steps before browsing starts.
     */
    static int loadSteps;
    /**
     * Number of promotion items listed in linkIds.
     */
    static int linkCount;
    /**
     * Item ids that have something to show, in display order.
     */
    static int[] linkIds;
    /**
     * Eight shared images of the promotion menu: arrows, soft keys and default icons.
     */
    static Image[] iconFrames;
    /**
     * Icon of each promotion item, defaulting to iconFrames[6].
     */
    static Image[] iconFramesAlt;
    /**
     * Images of the entries of the two promotion groups.
     */
    static Image[][] subItemImages;
    /**
     * Link of each listed group entry, packed in key order.
     */
    static String[][] subItemUrls;
    /**
     * Key position of each listed group entry, used to pick its image and label.
     */
    static int[][] subItemIndexes;
    /**
     * Listed entries in each promotion group.
     */
    static int group0Count;
    static int group1Count;
    /**
     * Group being shown, 0 or 1.
     */
    static int groupIndex;
    /**
     * Entries in the group being shown.
     */
    static int groupSize;
    /**
     * First label id of the group's entry labels.
     */
    static int groupBaseId;
    /**
     * Group rows visible at once, at most 4.
     */
    static int visibleRows;
    /**
     * First group row visible.
     */
    static int scrollTop;
    /**
     * Focused group row.
     */
    static int focusIndex;
    /**
     * Link of each promotion item, or null when it has none.
     */
    static String[] itemUrls;
    static boolean hasUrl;
    static boolean canSelect;
    /**
     * True when the shown item is one of the two groups.
     */
    static boolean isGroup;
    /**
     * Label drawn under the blinking highlight.
     */
    static int hintLabelId;
    static int highlightWidth;
    static int highlightHeight;
    static int highlightX;
    static int highlightY;
    static String statusText;
    static {
        String[] numberCodes = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "9426496649464", "5498269426", "21"};
        inputDone = false;
        rightSoftIdx = -1;
        leftSoftIdx = -1;
        levelNameIds = new int[]{37, 38, 39, 40, 41, 42, 43, 44};
        hasNew = false;
        cursorLimit = 3;
        difficulty = 0;
        difficultyNameIds = new int[]{55, 56, 57, 58};
        highScores = new int[4][8];
        menuSprite = null;
        blinkTick = 0;
        creditLines = 0;
        creditScroll = 0;
        creditSpeed = 1;
        helpText = null;
        introTick = 0;
        iconImage = null;
        bannerImage = null;
        mainMenuEnabled = new boolean[]{false, true, true, true, true, true, true, true};
        menuDefaults = new int[]{5, 4, 6, 7, 8, 9, 10, 11};
        menuLabels = new String[3];
        controlScheme = 0;
        optionEnabled = null;
        menuVisible = true;
        menuLocked = true;
        heroFrozen = false;
        menuPrimary = null;
        menuSecondary = null;
        menuTertiary = null;
        dialogTransition = null;
        dialogSprite = null;
        hasSplash = false;
        idleTick = 0;
        MENU_ITEM_IDS = new int[]{16, 13, 14};
        menuCenterX = 64;
        menuItemHeight = 14;
        menuWidth = 80;
        // 70 + (84 - 42 >> 1) = 91, which centres the three 14-pixel items in an 84-pixel band
        // starting at row 70.
        menuTop = 70 + (84 - menuItemHeight * 3 >> 1);
        drawStage = 2;
        captionLevel = 0;
        CLIP_RECTS = new int[]{15, 21, 90, 45, 15, 21, 97, 11, 87, 21, 69, 10, 87, 21, 56, 38, 87, 21, 47, 29, 87, 21, 53, 14,
                87, 21, 26, 9, 87, 21, 16, 17};
        textScrolled = false;
        helpIcons = new int[]{12, 8, 13, 9, 14, 15};
        savedLevel = -1;
        savedDifficulty = -1;
        creditsScroll = 0;
        refillRowSize = 2;
        // Rows of (divisor, wait): difficulties 0 to 2 wait 50 frames and refill fullHp / 50, /
        // 100 or / 150 per frame. Difficulty 3 has a wait of -1, so its wait never ends and energy
        // is never refilled.
        refillTable = new short[]{50, 50, 100, 50, 150, 50, 1, -1};
        refillTimer = 0;
        refillWaiting = false;
        refilling = false;
        MUSIC_FILES = new String[]{"/m_title.mid", "/m_win.mid", "/m_lose.mid"};
        // 10 library tracks plus the three MIDI files gives 13.
        SOUND_COUNT = 10 + MUSIC_FILES.length;
        musicTrack = -1;
        effectTrack = -1;
        resumeSound = -1;
        musicRepeat = -1;
        effectRepeat = -1;
        playTime = 0L;
        enemiesDefeated = 0;
        itemsCollected = 0;
        statShots = 0;
        deaths = 0;
        rank = 0;
        RANK_TEXT_IDS = new int[]{67, 68, 69};
        // drawColorBars draws from the last pair down to pair 1, widest first, so the narrower
        // bars overdraw the middle.
        DIVIDER = new int[]{3211008, 8, 2475264, 16, 1940480, 28, 1538560, 40, 1070080, 48, 668672, 66};
        rankSprite = null;
        pendingUrl = null;
    }
    /**
     * instance is set before the thread starts so that static code reached from run() can find the
     * canvas.
     */
    GameCanvas() {
        keyHistory = new int[32];
        codePending = false;
        codeString = "";
        instance = this;
        new Thread(this).start();
    }
    /**
     * Called from outside this class to put the canvas into full screen. restartRequested is
     * cleared here without any other effect.
     */
    public final void applyFullScreen() {
        setFullScreenMode(true);
        if (restartRequested) {
            restartRequested = false;
        }
    }
    public static void requestRestart() {
        restartRequested = true;
    }
    /**
     * Called by the platform when the canvas leaves the screen. canvasHidden makes run() idle,
     * sound stops, and all key state is dropped so no key stays held while the canvas is away.
     */
    protected final void hideNotify() {
        canvasHidden = true;
        // remember the looping track (slot 10) if it was playing, so it can resume on show
        if (musicTrack >= 0 && musicTrack == 10 && players[musicTrack].getState() == Player.STARTED) {
            // The check runs before stopAllSounds() below, while the player still reflects what
            // was playing when the canvas was hidden.
            resumeSound = musicTrack;
        } else {
            resumeSound = -1;
        }
        stopAllSounds();
        clearKeys();
        needsRedraw = true;
        keepRedrawing = true;
    }
    /**
     * Called by the platform when the canvas returns. resumeFrames = 2 tells the drawing code to
     * repaint fully, and play never continues by itself: state 3 is sent straight to the pause
     * menu.
     */
    protected final void showNotify() {
        resumeFrames = 2;
        if (state == 3) {
            // openPauseMenu(true) records state 3 as prevState, so resuming from the pause menu
            // goes back to play.
            openPauseMenu(true);
        } else if (state == 9) {
            menuPage = 0;
        }
        canvasHidden = false;
        if (resumeSound >= 0) {
            playSound(resumeSound);
            resumeSound = -1;
        }
        // vibrate(0) stops any vibration that was running when the canvas was hidden.
        Display.getDisplay(GloftGRAW2.instance).vibrate(0);
        needsRedraw = true;
        keepRedrawing = true;
    }
    /**
     * Saves and frees everything before the MIDlet exits.
     */
    private static void quitGame() {
        unloadAll();
        GloftGRAW2.quit();
    }
    /**
     * Frame-based timer. The difference frameCounter - startTime stays correct as long as
     * startTime came from frameCounter.
     */
    public static boolean hasElapsed(int startTime, int minElapsed) {
        return frameCounter - startTime >= minElapsed;
    }
    public static int elapsedSince(int startTime) {
        return frameCounter - startTime;
    }
    /**
     * The game thread. buildSpriteMasks runs first because loadSprite needs spriteMasks, and it
     * consumes levelSpriteLists, so this setup runs once per canvas.
     */
    public final void run() {
        frameCounter = 0;
        lastTime = System.currentTimeMillis();
        buildSpriteMasks();
        while (state != -1) {
            // While canvasHidden is set (set by hideNotify, cleared by showNotify) the loop spins without
            // advancing frameCounter, input or game state.
            if (canvasHidden) {
                continue;
            } else {
                try {
                    // frameCounter only advances on frames that run, so hasElapsed timers pause
                    // while the canvas is hidden.
                    frameCounter++;
                    creditsScroll = 0;
                    // Key events collected since the previous frame become this frame's presses
                    // before any state reads them.
                    updateKeys();
                    updateFrame();
                    if (armed) {
                        System.out.println("before paint");
                    }
                    repaint();
                    // serviceRepaints waits for paint to finish, so drawing and updating never
                    // overlap on the shared static fields.
                    serviceRepaints();
                    if (armed) {
                        System.out.println("after paint");
                    }
                    if (resumeFrames > 0) {
                        resumeFrames--;
                    }
                    // The link is opened after painting, outside the update code. A failure is
                    // ignored and the link is dropped either way.
                    if (pendingUrl != null) {
                        try {
                            GloftGRAW2.instance.platformRequest(pendingUrl);
                        } catch (Exception e) {
                        }
                        pendingUrl = null;
                    }
                    // hold each frame to at least 71 ms
                    while (lastTime + 71 > System.currentTimeMillis()) {
                        Thread.yield();
                    }
                    // Measured after the wait, so delta is at least 71 ms, and elapsedMillis sums real
                    // milliseconds.
                    long currentTime = System.currentTimeMillis();
                    int delta = (int) (currentTime - lastTime);
                    elapsedMillis += delta;
                    lastTime = currentTime;
                    // Play time only grows while both state and lastState are 3.
                    if (lastState == state && lastState == 3) {
                        playTime += delta;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when state becomes -1. Progress is saved and resources freed before the thread
        // ends.
        unloadAll();
    }
    /**
     * Called by the platform on the event thread while run() waits in serviceRepaints.
     */
    public final void paint(Graphics g) {
        // While hasGraphics is true, nothing is drawn at all.
        if (hasGraphics) {
            return;
        }
        attachGraphics(g);
        drawCurrentState();
        // Key codes finished by 0 or # are joined after each draw.
        flushCode();
        // The one-shot screens (7, 9, 10, 13, 14, 18) clear keepRedrawing after drawing, so this turns
        // needsRedraw off until something asks for another draw. hideNotify and showNotify set
        // both flags to force one.
        needsRedraw = keepRedrawing;
        // screenGraphics is only valid during paint, so it is cleared again here.
        detachGraphics();
    }
    /**
     * Small animated marker drawn while a skippable script task runs.
     */
    private static void drawBusyIndicator(Graphics g) {
        drawSprite(g, 14, 57, animTick % 2, 10, 20, 0, 0);
    }
    /**
     * Draws the screen for the current state and then the soft key labels over it.
     */
    private static void drawCurrentState() {
        switch (state) {
            case 0:
                // drawStripeIntro returns false once the stripe animation is over, and then the
                // logo is shown centred on a black screen.
                if (!drawStripeIntro(screenGraphics)) {
                    clearScreen();
                    if (splashImage != null) {
                        screenGraphics.drawImage(splashImage, 29, 65, 20);
                        break;
                    }
                }
                break;
            case 1:
                drawSelectionText(screenGraphics);
                break;
            case 2:
                // Just after showNotify, loading is restarted and the method returns before
                // drawSoftKeys.
                if (resumeFrames > 0) {
                    // Loading cannot survive a hide, so the partly loaded level is freed and
                    // setState(2) sets loadProgress back to 0.
                    unloadLevel();
                    setState(2);
                    return;
                } else {
                    drawLevelPreview(screenGraphics, loadProgress);
                    break;
                }
            case 3:
                // The map is drawn first, then the actors, effects and HUD over it.
                redrawScreen();
                // The clip keeps the map to rows 8 to 127, the play area between the bars.
                screenGraphics.setClip(0, 8, 128, 120);
                paintLevel();
                if (loadProgress > 0) {
                    screenGraphics.setClip(0, 8, 128, 120);
                    screenGraphics.setColor(0);
                    // With loadProgress above 0, two black bands loadProgress rows tall cover the top
                    // and bottom of the play area, and the minimap is skipped.
                    screenGraphics.fillRect(0, 8, 128, loadProgress);
                    screenGraphics.fillRect(0, 128 - loadProgress, 128, loadProgress);
                } else if (!isPathLevel[currentMap] && state != 6 && !dialogActive) {
                    paintMiniMap(screenGraphics);
                }
                paintBubble(screenGraphics);
                Actor.player.paint(screenGraphics);
                // Scene mode 3 adds black bands over the top 20 rows and the rows from 129 down.
                if (Actor.sceneMode == 3) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 20);
                    screenGraphics.fillRect(0, 129, 128, 20);
                }
                // drawPlayer is also reached here during the first level's start, while no focus
                // target is set and the hero is frozen.
                if (menuLocked && currentMap == 0 && Actor.focusTarget == -1 && heroFrozen) {
                    drawPlayer(screenGraphics);
                }
                if (savedFlag) {
                    drawSavedMessage(screenGraphics);
                }
                drawLines(screenGraphics);
                paintHint(screenGraphics);
                paintTabs(screenGraphics);
                if (bubblesEnabled) {
                    paintBubbles(screenGraphics);
                }
                drawBottomBar(screenGraphics);
                // The busy indicator tells the player that fire will skip the running script.
                if (taskActive && taskSkippable) {
                    drawBusyIndicator(screenGraphics);
                }
                armed = false;
                break;
            case 4:
                drawGameOver(screenGraphics);
                break;
            case 5:
                drawLevelComplete(screenGraphics);
                break;
            case 6:
                clearScreen();
                redrawScreen();
                screenGraphics.setClip(0, 8, 128, 120);
                paintLevel();
                drawDialogOverlay(screenGraphics);
                drawLines(screenGraphics);
                drawBottomBar(screenGraphics);
                break;
            case 7:
                if (needsRedraw) {
                    drawLevelSelect(screenGraphics);
                    keepRedrawing = false;
                    break;
                }
                break;
            case 9:
                if (needsRedraw) {
                    drawPauseMenu(screenGraphics);
                    keepRedrawing = false;
                }
                armed = false;
                break;
            case 10:
            case 14:
                if (needsRedraw) {
                    drawSettingsScreen(screenGraphics);
                    keepRedrawing = false;
                    break;
                }
                break;
            case 11:
                drawSoundQuestion(screenGraphics);
                break;
            case 12:
                drawTitle(screenGraphics);
                break;
            case 13:
                if (needsRedraw) {
                    drawItemMenu(screenGraphics);
                    keepRedrawing = false;
                    break;
                }
                // request a redraw twice every ten ticks for blinking
                if (!hideNew && animTick % 10 == 4) {
                    needsRedraw = true;
                    keepRedrawing = true;
                    break;
                }
                if (!hideNew && animTick % 10 == 0) {
                    needsRedraw = true;
                    keepRedrawing = true;
                }
                break;
            case 16:
                paintMenuState(screenGraphics);
                break;
            case 17:
                drawPlayer(screenGraphics);
                break;
            case 18:
                if (needsRedraw) {
                    drawDifficultyMenu(screenGraphics);
                    keepRedrawing = false;
                    break;
                }
                break;
            case 19:
                drawCredits(screenGraphics);
                break;
            case 20:
                drawAbout(screenGraphics, true);
                break;
            case 21:
                drawIntro(screenGraphics);
                break;
            case 22:
                drawAbout(screenGraphics, false);
                break;
            case 23:
                drawConfirmBox(screenGraphics);
                break;
            case 24:
                drawEnding(screenGraphics);
                break;
            default:
                clearScreen();
                break;
        }
        drawSoftKeys(screenGraphics);
    }
    /**
     * Draws a 16-segment health ring of 2x2 pixels around the player. It is skipped when there is
     * no player, when bit 23 (8388608) of the player's flags is set, or when isPathLevel[currentMap]
     * is true.
     */
    private static void drawHealthRing(Graphics g) {
        // The centre of the ring is the player's screen position, 3 pixels above its feet in world
        // terms (-10 + 7).
        if (Actor.player != null && !hasFlagBits(Actor.player.flags, 8388608) && !isPathLevel[currentMap]) {
            screenGraphics.setClip(0, 8, 128, 120);
            int x = (Actor.player.pos[0] >> 8) - cameraX;
            int y = (Actor.player.pos[1] >> 8) - cameraY - 10 + 7;
            int dir = 1;
            int maxHP = Actor.getStat(Actor.player.stats[0], 2);
            int hp = Actor.player.stats[1];
            if (maxHP == 0) {
                throw new NullPointerException();
            }
            // number of the 16 segments still lit
            int hpBarLen = (hp << 4) / maxHP;
            // Two passes of 8 steps each trace the 16 segments. The first walks forward with
            // directionOffsets, and the second walks back with the signs flipped. For example,
            // maxHP 100 and hp 40 give (40 << 4) / 100 = 6, so the first six segments are lit and
            // the other ten are black.
            for (int run = 0; run < 2; run++) {
                for (int i = 0; i < 8; i++) {
                    x += dir * directionOffsets[i * 2];
                    y += dir * directionOffsets[i * 2 + 1];
                    int color0;
                    int color1;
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
                // Moves back 4 pixels and down 1 before the second pass, so the return path forms
                // the other half of the ring.
                x -= 4;
                y++;
                dir = -1;
            }
        }
    }
    /**
     * Drawing order of a play frame: light layer, health ring, actors, overlay, link lines,
     * player, and HUD last.
     */
    private static void paintLevel() {
        if (Engine.hasLightLayer) {
            drawLightBuffer();
        }
        drawHealthRing(screenGraphics);
        // The play area sits below an 8-pixel strip, so world y cameraY draws at screen y 8.
        screenGraphics.setClip(0, 8, 128, 120);
        Actor.drawAll(screenGraphics, cameraX - 0, cameraY - 8);
        if (Actor.overlay != null) {
            Actor.overlay.paint(screenGraphics);
        }
        // A link line is drawn between the player and its linked actor only while that actor's
        // status is 12 and no grab is active. A grab line needs the grab target in status 11.
        if (Engine.linkActive) {
            Engine.player.linked.refresh();
            if (Engine.player.linked.status == 12 && !Engine.grabActive) {
                Actor.drawLink(screenGraphics, Engine.player.pos[0], Engine.player.pos[1], Engine.player.linked.pos[0], Engine.player.linked.pos[1], Engine.player.direction);
            }
        }
        if (Engine.grabActive) {
            Engine.grabTarget.refresh();
            if (Engine.grabTarget.status == 11) {
                Actor.drawLink(screenGraphics, Engine.player.pos[0], Engine.player.pos[1], Engine.grabTarget.pos[0], Engine.grabTarget.pos[1], Engine.player.direction);
            }
        }
        // The player is painted after the other actors, so it appears above them.
        Engine.player.paint(screenGraphics, cameraX - 0, cameraY - 8);
        paintHud(screenGraphics);
    }
    /**
     * The order matters: setState(4) first, then the sounds stop, and then track 12 starts with
     * repeat mode 2, which releases it once it has played.
     */
    public static void showGameOver() {
        setState(4);
        stopAllSounds();
        startSound(12, 2);
    }
    /**
     * Same order as showGameOver, with the state 5 screen and track 11.
     */
    public static void showLevelComplete() {
        setState(5);
        stopAllSounds();
        startSound(11, 2);
    }
    /**
     * Shows dialog script script of the current level. step is passed to loadFrame as flags, whose
     * bits 8 to 15 select auto-advance.
     */
    public static void tryStartDialog(int script, int step) {
        if (!loadFrame(script, step)) {
            return;
        }
        dialogActive = true;
    }
    private static void clearScreen() {
        screenGraphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
    }
    /**
     * Marks the start of a paint. needsRedraw is set so that draws made during this paint count as
     * requested.
     */
    private static void attachGraphics(Graphics graphics) {
        hasGraphics = true;
        screenGraphics = graphics;
        needsRedraw = true;
    }
    private static void detachGraphics() {
        hasGraphics = false;
        screenGraphics = null;
    }
    /**
     * Advances the screen selected by state by one frame. Sound repeat handling runs first on
     * every frame, whatever the state.
     */
    private static void updateFrame() throws Exception {
        animTick++;
        // animTick wraps after 10000.
        if (animTick > 10000) {
            animTick = 0;
        }
        updateSoundLoops();
        switch (state) {
            case -1:
                updateExit();
                return;
            case 0:
                // staged loading, one step per frame
                if (animPhase == -1) {
                    loadLogoImages();
                    initSounds();
                } else if (animPhase == 21) {
                    int i = 0;
                    // i is raised before use, so this marks indexes 3, 6 ... 30, the value slot of
                    // all ten triples in each effect list, as free.
                    while (i < 30) {
                        i += 3;
                        hitEffects[i] = -1;
                        tracers[i] = -1;
                        effectType[i] = -1;
                    }
                    startLoad();
                } else if (animPhase > 21) {
                    Sprite.init();
                    textRenderer = getFontSprite(0);
                    splashImage = null;
                    // The thread sleeps for 3 seconds here, so the splash stays on screen before
                    // the intro starts.
                    Thread.sleep(3000L);
                    setState(21);
                    System.gc();
                }
                animPhase++;
                return;
            case 1:
                // Stages 0 and 3 are still revealing the intro text, and only the key that maps to
                // bit 1024 may skip ahead. After that, fire starts loading, and the paging keys
                // turn the text pages and ask for a redraw through drawStage = 1.
                if (drawStage != 0 && drawStage != 3) {
                    // Engine.FIRE (16416) is the '5' bit plus the bit of code -20. 15700 is the union
                    // of 5140 (keys 2, 4, codes -1, -2) and 10560 (keys 6, 8, codes -6, -5).

                    if (isKeyPressed(Engine.FIRE)) {
                        setState(2);
                        resetStats();
                    }
                    if (isKeyPressed(15700)) {
                        if (isKeyPressed(5140) && Sprite.currentPage > 0) {
                            Sprite.currentPage--;
                        }
                        if (isKeyPressed(10560) && Sprite.currentPage < Sprite.pageCount - 1) {
                            Sprite.currentPage++;
                        }
                        drawStage = 1;
                    }
                } else if (isKeyPressed(-1)) {
                    drawStage = 1;
                }
                // Intro input is consumed every frame, so a held key is not seen twice.
                clearKeys();
                return;
            case 2:
                // loadLevelStep itself stops at 100. The next frame raises loadProgress to 104,
                // and the frame after starts play. startPlay reaches initLevel, which sets
                // loadProgress to 70, so the += 4 that follows leaves 74 as the first fade height
                // in state 3.
                if (loadProgress < 100) {
                    loadLevelStep(levelSelection);
                    return;
                }
                if (loadProgress == 104) {
                    dialogSprite = null;
                    startPlay();
                    setState(3);
                }
                loadProgress += 4;
                return;
            case 3:
                // The pause key is checked before anything else, so pausing skips the rest of this
                // frame's update.
                if (openPauseMenu(false)) {
                    stopAllSounds();
                    return;
                }
                if (bubblesEnabled) {
                    updateBubble();
                }
                // Fire skips a skippable script: the rest of the task runs with waits dropped, and
                // the camera snaps to the player and goes back to following.
                if (taskActive && taskSkippable && isKeyPressed(Engine.FIRE)) {
                    runUntilWait();
                    snapCamera();
                    setCameraMode(0);
                    clearKeys();
                }
                updateDialog();
                tickTimers();
                // While a dialog line waits for a key, the world is frozen: camera, actors and
                // triggers skip this frame.
                if (dialogActive && !autoLine) {
                    return;
                }
                updateCamera();
                updateEnergyRefill();
                updateScene();
                if (Engine.hasLightLayer) {
                    updateLightBuffer();
                }
                updateMiniMap();
                updateTriggers();
                return;
            case 4:
                handleGameOverKeys();
                return;
            case 5:
                handleLevelCompleteKeys();
                return;
            case 6:
                updateDialog();
                return;
            case 7:
                handleLevelSelectKeys();
                return;
            case 9:
                handlePauseMenuKeys();
                return;
            case 10:
            case 14:
                handleOptionsInput();
                return;
            case 11:
                handleSoundQuestionKeys();
                return;
            case 12:
                handleTitleKeys();
                return;
            case 13:
                handleMainMenuKeys();
                return;
            case 16:
                handlePromoKeys();
                return;
            case 17:
                return;
            case 18:
                handleDifficultyKeys();
                return;
            case 19:
                handleCreditKeys();
                return;
            case 20:
            case 22:
                handleAboutKeys();
                return;
            case 21:
                updateIntro();
                return;
            case 23:
                handleConfirmInput();
                return;
            case 24:
                handleEndingKeys();
                break;
            default:
                break;
        }
    }
    /**
     * Starts the loaded level from its beginning. Engine.prepare runs before the actors are
     * created, and key input is unblocked last.
     */
    private static void newGame() {
        Engine.prepare();
        startLevel(3);
        unblockKeys();
    }
    /**
     * initLevel already switches to state 3, so newState is applied on top of it. The flags below
     * reset the first level's hint and bubble tutorial.
     */
    private static void startLevel(int newState) {
        initLevel(null);
        setState(newState);
        resetLevelState();
        menuLocked = true;
        heroFrozen = false;
        bubblesEnabled = false;
        dialogOpen = false;
    }
    /**
     * Rebuilds the level from the last checkpoint in savedState, or from the start when there is
     * none. initLevel sets state 3 itself.
     */
    private static void restartLevel() {
        initLevel(savedState);
        resetLevelState();
        menuLocked = true;
        heroFrozen = false;
        bubblesEnabled = false;
        dialogOpen = false;
    }
    /**
     * Rebuilds a level's run-time state from data already loaded. The script stops first, the
     * collision maps are rebuilt from the tile layers so changes made during play are dropped,
     * actors are recreated, and loadProgress = 70 starts the fade-in.
     */
    private static void initLevel(int[] savedData) {
        stopTask();
        // A fresh start forgets the checkpoint. A restart keeps it so the player can restart again
        // from the same point.
        if (savedData == null) {
            savedState = null;
        }
        overlayPhase = 0;
        savedFlag = false;
        buildCollisionMaps();
        Actor.clearAll();
        camTargetX = 0;
        camTargetX = 0;
        loadActorData();
        restoreState(savedData);
        blockKeys(0);
        loadProgress = 70;
        setState(3);
        Effects.clearStatics();
        shakeTick = 0;
        Engine.clearStatics();
        Actor.resetAll();
        fading = false;
        cutsceneActive = false;
        cutsceneActor = null;
        dialogActive = false;
        clearKeys();
        endShake();
    }
    /**
     * Brings the map buffer in line with the camera first. While the fade runs (70 / 5 = 14
     * frames), keys stay blocked and the script is held. Actors update on every frame either way.
     */
    private static void updateScene() {
        scrollView(cameraX, cameraY);
        if (loadProgress > 0) {
            loadProgress -= 5;
            blockKeys(0);
            fading = true;
        } else {
            if (taskActive) {
                runTaskFrame();
            }
            fading = false;
        }
        Actor.updateAll();
    }
    private static void updateDialog() {
        if (!dialogActive) {
            return;
        }
        if (!isTextEmpty()) {
            // advanceText returns 1 once the page is fully shown and confirmed. A following page
            // of the same line is shown first, then the next line of the script, and when neither
            // is left the dialog closes.
            switch (advanceText()) {
                case 1:
                    if (!isLastPage(dialogPage)) {
                        dialogText = getMessagePage(++dialogPage);
                        resetText(dialogText);
                        return;
                    }
                    // next line of the current script
                    scriptStep += 3;
                    if (scriptStep < dialogScripts[currentMap][scriptIndex].length) {
                        setMessage(texts[dialogScripts[currentMap][scriptIndex][scriptStep]], textRenderer);
                        dialogPage = 0;
                        dialogText = getMessagePage(dialogPage);
                        resetText(dialogText);
                        break;
                    }
                    if (!autoLine) {
                        // With a manual dialog the confirming key is consumed so it does not also
                        // act in play.
                        clearKeys();
                    }
                    resetText(null);
                    dialogActive = false;
                    break;
                default:
                    break;
            }
        }
        // Runs even without a key press, so the dialog box animations keep moving.
        updateTabs();
    }
    // counts quick repeated taps of the same key
    private static void registerTap(int mask) {
        // A tap counts as a repeat when it is the same key within 300 ms of the previous one.
        if (lastTapKey == mask && System.currentTimeMillis() <= 300L + lastTapTime) {
            tapCount++;
        } else {
            lastTapKey = mask;
            tapCount = 1;
        }
        lastTapTime = System.currentTimeMillis();
    }
    /**
     * True while a key in mask has been held since the repeat started for at least delay
     * milliseconds.
     */
    public static boolean isKeyRepeating(int mask, long delay) {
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
        if ((repeatKey & mask) != 0) {
            repeatKey = 0;
        }
    }
    public static void setKeyMask(int mask) {
        keyMask = mask;
    }
    /**
     * Runs once per frame before any state reads input. Presses are added before releases are
     * removed, so a key pressed and released within one frame counts as pressed this frame but not
     * as held.
     */
    private static void updateKeys() {
        if (keyBlockFrames > 0) {
            keyBlockFrames--;
        }
        keyPressedNow = keyPressedPending;
        keyHeld |= keyPressedPending;
        keyHeld &= ~keyReleasedPending;
        keyPressedPending = 0;
        keyReleasedPending = 0;
    }
    public static boolean isKeyPressed(int mask) {
        // Every test is also filtered by keyMask.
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
    /**
     * Blocks input for the given number of frames and drops all current key state. 0 only clears
     * keys.
     */
    static void blockKeys(int frames) {
        keyBlockFrames = frames;
        clearKeys();
    }
    /**
     * keyReleasedPending = -1 makes the next updateKeys clear every held bit, including keys
     * pressed after this call but before that frame.
     */
    public static void clearKeys() {
        keyHeld = 0;
        keyPressedNow = 0;
        keyPressedPending = 0;
        lastKeyCode = 0;
        repeatKey = 0;
        keyReleasedPending = -1;
    }
    /**
     * 0x3fde covers bits 1 to 4 and 6 to 13: the digit keys other than 0 and 5, and codes -1, -6,
     * -2 and -5. Key 0, key 5 and the higher bits are kept.
     */
    public static void clearGameKeys() {
        keyHeld &= ~0x3fde;
        keyPressedNow &= ~0x3fde;
        keyPressedPending &= ~0x3fde;
        lastKeyCode &= ~0x3fde;
        keyReleasedPending = 0;
    }
    private static void unblockKeys() {
        blockKeys(0);
    }
    /**
     * 268435455 frames is never counted down in practice, so input stays blocked until
     * blockKeys(0) is called, which newGame does through unblockKeys.
     */
    private static void blockKeysLong() {
        blockKeys(268435455);
    }
    /**
     * Platform callback on the event thread. Any key asks for a redraw, even when input is
     * blocked.
     */
    protected final void keyPressed(int keyCode) {
        needsRedraw = true;
        keepRedrawing = true;
        if (keyBlockFrames > 0) {
            return;
        }
        lastKeyCode = keyCode;
        int mask = keyCodeToMask(keyCode);
        keyPressedPending |= mask;
        registerTap(mask);
        startRepeat(mask);
    }
    /**
     * Records the digit of every release into the keyHistory ring. Releasing 0 or # marks the
     * digits so far as a finished code for flushCode.
     */
    protected final void keyReleased(int keyCode) {
        if (keyBlockFrames > 0) {
            return;
        }
        int mask = keyCodeToMask(keyCode);
        lastKeyCode = 0;
        keyReleasedPending |= mask;
        stopRepeat(mask);
        // digitValue gives keyCode - 48, so keys other than 0 to 9 leave values outside 0 to 9 in
        // the history.
        keyHistory[keyHistoryPos] = digitValue(keyCode);
        if (keyCode == 48 || keyCode == 35) {
            codePending = true;
        }
        keyHistoryPos++;
        if (keyHistoryPos >= keyHistory.length) {
            keyHistoryPos = 0;
        }
    }
    /**
     * Digit keys 0 to 9 (Canvas key codes 48 to 57) get bits 0 to 9, * (42) and # (35) get bits 18
     * and 19, and the listed other codes get the remaining bits. Any other code maps to 0 and is
     * ignored.
     */
    private static int keyCodeToMask(int keyCode) {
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
        // Only one library can be open at a time, so any open one is closed first.
        closeLibrary();
        libName = path;
        try {
            // String's class is used only to reach getResourceAsStream, and paths starting with /
            // are resolved from the root of the application's resources.
            libStream = "".getClass().getResourceAsStream(path);
            libCount = libStream.read() & 0xff;
            libCount += (libStream.read() & 0xff) << 8;
            libOffsets = new int[libCount];
            for (int i = 0; i < libCount; i++) {
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }
            // Preloading reads entries 0 to libCount - 2 one after another, so the entry data must
            // follow the header in offset order. Empty entries stay null. A streamed library keeps
            // the stream open and starts at entry 0.
            if (preload) {
                libData = new byte[libCount][];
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
        }
        System.gc();
    }
    /**
     * Drops the open library. Any library data returned earlier stays valid because it is a
     * separate array.
     */
    private static void closeLibrary() {
        if (libStream != null) {
            try {
                libStream.close();
                libStream = null;
            } catch (Exception e) {}
        }
        libName = null;
        libOffsets = null;
        libData = null;
        libCount = 0;
        System.gc();
    }
    /**
     * Entry index spans libOffsets[index] to libOffsets[index + 1], so only indexes below libCount
     * - 1 exist, and an empty entry returns null. For example, offsets 0, 10, 10, 30 make entry 1
     * empty and entry 2 twenty bytes long.
     */
    private static byte[] getLibraryData(int index, boolean flag) {
        byte[] data = null;
        long offset = 0L;
        if (index >= 0 && index < libCount - 1) {
            int size;
            if ((size = libOffsets[index + 1] - libOffsets[index]) == 0) {
                return null;
            }
            if (libData == null) {
                // streamed library: entries can only be read forward
                try {
                    // A stream cannot go back, so an entry before one already read returns null.
                    // Callers of a streamed library must ask for entries in increasing order.
                    if (index < libNextIndex) {
                        return null;
                    }
                    // skip may move fewer bytes than asked, so the loop continues until the gap to
                    // the entry's start is consumed.
                    for (long remaining = libOffsets[index] - libOffsets[libNextIndex]; remaining > 0L; remaining -= libStream.skip(remaining)) {}
                    data = new byte[size];
                    libStream.read(data);
                    libNextIndex = index + 1;
                } catch (Exception e) {
                }
                System.gc();
                return data;
            }
            data = libData[index];
            return data;
        }
        return null;
    }
    /**
     * Points the camera straight at its target. setCamera clears the map tile cache, so the next
     * scrollView redraws the whole buffer.
     */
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
    /**
     * Sets position, target and shake base together. tileCacheX[0] = -1 forces a full redraw of
     * the map buffer on the next scrollView.
     */
    private static void setCamera(int x, int y) {
        cameraX = x;
        shakeBaseX = x;
        cameraY = y;
        shakeBaseY = y;
        camTargetX = x;
        camTargetY = y;
        tileCacheX[0] = -1;
        tileCacheY[0] = -1;
        Log.print("SetCamera called");
    }
    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }
    /**
     * A duration of -1 ends any shake at once. Otherwise the shake runs for duration frames around
     * the current camera position.
     */
    public static void startShake(int duration) {
        if (duration == -1) {
            endShake();
        } else {
            shaking = true;
            shakeTick = 0;
            shakeDuration = duration;
            if (vibrationEnabled) {
                Display.getDisplay(GloftGRAW2.instance).vibrate(6000);
            }
            shakeBaseX = cameraX;
            shakeBaseY = cameraY;
        }
        Log.print("StartShockCamera");
    }
    private static void endShake() {
        shakeTick = 0;
        shakeDuration = 0;
        shaking = false;
        cameraX = shakeBaseX;
        cameraY = shakeBaseY;
        Display.getDisplay(GloftGRAW2.instance).vibrate(0);
        Log.print("EndShockCamera");
    }
    /**
     * The vertical offset follows a sine at 90 degrees per frame, giving 0, peak, 0 and -peak,
     * shrinking linearly to 0. For a duration of 10 at tick 1 it is (5 * 9 * 256 >> 8) / 10 = 4
     * pixels. Horizontal jitter is random from -2 to 2, and randomRange(0, 0) always adds 0.
     */
    private static void updateShake() {
        if (!shaking) {
            return;
        }
        int wave = sinDeg(90 * shakeTick);
        int amplitude = (5 * (shakeDuration - shakeTick) * wave >> 8) / shakeDuration;
        cameraX = shakeBaseX + randomRange(-2, 2);
        cameraY = amplitude + shakeBaseY + randomRange(0, 0);
        shakeTick++;
        if (shakeTick > shakeDuration) {
            endShake();
        }
    }
    /**
     * Turns the script camera position from 8.8 fixed point into the camera target.
     */
    private static void centerOnTarget() {
        camTargetX = fromFixed(scriptCamX);
        camTargetY = fromFixed(scriptCamY);
    }
    /**
     * Chooses where the camera should go for this frame. Actors within 108 pixels pull the view
     * toward them, otherwise moveMode picks the rule. snap centres on the player, and the result
     * is always clamped to the map.
     */
    private static void updateCameraTarget(boolean snap) {
        int sumX = 0;
        int sumY = 0;
        int nearCount = 0;
        for (int n = 0; n < Actor.actorCount; n++) {
            Actor actor = Actor.allActors[n];
            // vectorLength works on the 24.8 fixed-point difference, so >> 8 turns the distance
            // into pixels.
            if (actor.hp > 0 && actor.isActive() && vectorLength(diffVectors(Actor.player.pos, actor.pos)) >> 8 < 108) {
                sumX += actor.pos[0] >> 8;
                sumY += (actor.pos[1] >> 8) - 24;
                if (actor.kind == 107) {
                    sumY -= 75;
                }
                nearCount++;
            }
        }
        // Fraction of the remaining gap, in eighths, that the camera target moves per frame while
        // the player moves. It is the player's speed + 1, at most 7.
        int smoothing = Engine.player.speed;
        if (++smoothing >= 8) {
            smoothing = 7;
        }
        if (Engine.player.moveMode != 2 && nearCount > 0) {
            // frame the hero together with nearby actors
            int heroX = Actor.player.pos[0] >> 8;
            int heroY = Actor.player.pos[1] >> 8;
            // The goal weighs the player at 60% and the average of the nearby actors at 40%, minus
            // half the view. For a player at x 300 and actors averaging 400 this gives 180 + 160 -
            // 64 = 276. The target jumps when more than a screen away and otherwise closes a
            // quarter of the gap per frame.
            int goalX = heroX * 60 / 100 + sumX / nearCount * 40 / 100 - 64;
            int goalY = heroY * 60 / 100 + sumY / nearCount * 40 / 100 - 60;
            if (abs(camTargetX - (Actor.player.pos[0] >> 8)) > 128) {
                camTargetX = goalX;
            } else {
                camTargetX += (goalX - camTargetX) * 2 / 8;
            }
            if (abs(camTargetY - (Actor.player.pos[1] >> 8)) > 120) {
                camTargetY = goalY;
            } else {
                camTargetY += (goalY - camTargetY) * 2 / 8;
            }
            moveCamera(true, true, false);
        } else if (Engine.player.moveMode == 0) {
            int dir = Actor.player.direction;
            if (Engine.player.halfDirs) {
                dir /= 2;
            }
            int offX = Engine.cameraOffsets[dir / 2 * 2];
            int offY = Engine.cameraOffsets[dir / 2 * 2 + 1];
            // While aiming, the aim direction overrides. Aiming straight up or down uses the
            // vertical offset of that direction with the first horizontal offset, and any other
            // aim uses entry 3 vertically with the aim direction's horizontal offset.
            if (Engine.player.aiming) {
                if (Engine.player.aimDirection != 4 && Engine.player.aimDirection != 0) {
                    offY = Engine.cameraOffsets[3];
                    offX = Engine.cameraOffsets[Engine.player.aimDirection / 2 * 2];
                } else {
                    offY = Engine.cameraOffsets[Engine.player.aimDirection / 2 * 2 + 1];
                    offX = Engine.cameraOffsets[0];
                }
            }
            if (abs(camTargetX - (Actor.player.pos[0] >> 8)) > 128) {
                camTargetX = offX + (Actor.player.pos[0] >> 8);
            } else if (Engine.player.isMoving()) {
                int goal = offX + (Actor.player.pos[0] >> 8);
                camTargetX += (goal - camTargetX) * smoothing / 8;
            }
            if (abs(camTargetY - (Actor.player.pos[1] >> 8)) > 120) {
                camTargetY = offY + (Actor.player.pos[1] >> 8);
            } else if (Engine.player.isMoving()) {
                int goal = offY + (Actor.player.pos[1] >> 8);
                camTargetY += (goal - camTargetY) * smoothing / 8;
            }
        } else if (Engine.player.moveMode == 2) {
            camTargetY = (Engine.player.pos[1] >> 8) - camOffsetY;
            if (isPathLevel[currentMap]) {
                // follow the level's camera path, interpolated by the player's height
                for (int k = 0; k < cameraPaths[levelPathIndex[currentMap]].length; k += 2) {
                    if (Engine.player.pos[1] >> 8 > cameraPaths[levelPathIndex[currentMap]][k + 1]) {
                        k -= 2;
                        camTargetX = cameraPaths[levelPathIndex[currentMap]][k] + (cameraPaths[levelPathIndex[currentMap]][k + 2] - cameraPaths[levelPathIndex[currentMap]][k])
                                * ((Engine.player.pos[1] >> 8) - cameraPaths[levelPathIndex[currentMap]][k + 1]) / (cameraPaths[levelPathIndex[currentMap]][k + 3] - cameraPaths[levelPathIndex[currentMap]][k + 1]);
                        break;
                    }
                }
            } else {
                camTargetX = (Engine.player.pos[0] >> 8) - 64;
                camTargetY = (Engine.player.pos[1] >> 8) - 60;
            }
            camOffsetY = 96;
        }
        // moveMode 1 and snapping both centre the 128x120 view on the player.
        if (Engine.player.moveMode == 1 || snap) {
            camTargetX = (Engine.player.pos[0] >> 8) - 64;
            camTargetY = (Engine.player.pos[1] >> 8) - 60;
        }
        // Keeps the 128x120 view inside a map of mapWidth * 8 by mapHeight * 8 pixels.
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
    /**
     * Per-frame step toward the target. With instant the step is 0, so that axis holds still for
     * the frame.
     */
    private static int cameraStep(int distance, boolean instant) {
        if (instant) {
            return 0;
        }
        return easeStep(distance);
    }
    /**
     * Distances of 20 or more move 9 pixels, 5 to 19 move 30% plus 1 (10 moves 4), 2 to 4 move 1,
     * and 0 or 1 move exactly that far. The sign follows the distance.
     */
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
        if ((step = distance * sign) >= 20) {
            step = 9;
        } else if (step >= 5) {
            step = step * 30 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }
    /**
     * With neither axis following, the camera jumps to the target. Otherwise each following axis
     * takes an eased step, and an axis that does not follow jumps.
     */
    private static void moveCamera(boolean followX, boolean followY, boolean instant) {
        if (!followX && !followY) {
            cameraX = camTargetX;
            cameraY = camTargetY;
        } else {
            int dx = camTargetX - cameraX;
            int dy = camTargetY - cameraY;
            camStepX = cameraStep(dx, instant);
            camStepY = cameraStep(dy, instant);
            // keep the movement along a straight line
            if (abs(dx) > abs(dy)) {
                camStepY = camStepY * abs(dy) / abs(dx);
            } else if (dy != 0) {
                camStepX = camStepX * abs(dx) / abs(dy);
            }
            if (followX) {
                cameraX += camStepX;
            } else {
                cameraX = camTargetX;
            }
            if (followY) {
                cameraY += camStepY;
            } else {
                cameraY = camTargetY;
            }
        }
        // The same clamp as for the target, applied to the actual camera position.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth * 8 - 128) {
            cameraX = mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > mapHeight * 8 - 120) {
            cameraY = mapHeight * 8 - 120;
        }
    }
    /**
     * Moves the camera for one frame according to cameraMode and then recomputes the three bound
     * rectangles. While the player's cameraState is 1 nothing changes, not even the bounds.
     */
    private static void updateCamera() {
        if (Engine.player.cameraState == 1) {
            return;
        }
        updateShake();
        switch (cameraMode) {
            case 0:
                updateCameraTarget(false);
                // The camera follows on both axes unless the player has a companion, in which case
                // it jumps to the target. It holds still while jumpState is 0, as explained at
                // cameraStep.
                moveCamera(!Engine.player.hasCompanion, !Engine.player.hasCompanion, Engine.player.jumpState == 0);
                break;
            case 1:
                centerOnTarget();
                moveCamera(false, false, false);
                break;
            case 2:
                updatePanCamera();
                break;
            case 3:
                updateCameraTarget(true);
                moveCamera(true, true, false);
                // Mode 3 eases to the snapped target and goes back to normal following once within
                // one pixel on both axes.
                if (Math.abs(camTargetX - cameraX) <= 1 && Math.abs(camTargetY - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            default:
                Log.print("Unknown camer mode in UpdateCamera");
                break;
        }
        innerBounds[0] = cameraX + 10;
        innerBounds[1] = cameraY + 10;
        innerBounds[2] = cameraX + 128 - 10;
        innerBounds[3] = cameraY + 120 - 10;
        cameraBoundsPx[0] = cameraX << 8;
        cameraBoundsPx[1] = cameraY << 8;
        cameraBoundsPx[2] = cameraX + 128 << 8;
        cameraBoundsPx[3] = cameraY + 120 << 8;
        activeBounds[0] = cameraX - 38 << 8;
        activeBounds[1] = cameraY - 38 << 8;
        activeBounds[2] = cameraX + 128 + 38 << 8;
        activeBounds[3] = cameraY + 149 + 38 << 8;
    }
    /**
     * Pans so that world point (targetX, targetY) ends up at the view centre (64, 60) after frames
     * frames. Steps are in 16.16 fixed point with the lowest bit cleared: 100 pixels over 10
     * frames gives (100 << 16) / 10 = 655360, which is 10 pixels per frame. frames of 0 or less
     * leaves the pan unchanged.
     */
    public static void startCameraPan(int targetX, int targetY, int frames) {
        if (frames > 0) {
            panDeltaX = targetX - cameraX - 64;
            panDeltaY = targetY - cameraY - 60;
            panFrames = frames;
            panStepX = (panDeltaX << 16) / panFrames / 2 << 1;
            panStepY = (panDeltaY << 16) / panFrames / 2 << 1;
            panPosX = cameraX << 16;
            panPosY = cameraY << 16;
        }
    }
    /**
     * The camera follows the pan position even after the pan has ended, clamped to the map. Camera
     * mode 2 calls this every frame.
     */
    private static void updatePanCamera() {
        if (panFrames > 0) {
            panPosX += panStepX;
            panPosY += panStepY;
            panFrames--;
        }
        cameraX = (short) (panPosX >> 16);
        cameraY = (short) (panPosY >> 16);
        cameraX = (short) Math.min(mapWidth * 8 - 128, cameraX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraY = (short) Math.min(mapHeight * 8 - 120, cameraY);
        cameraY = (short) Math.max(cameraY, 0);
    }
    // Loads a level one step per call; loadProgress goes from 0 up to 100.
    private static void loadLevelStep(int map) {
        currentMap = map;
        if (loadProgress == 0) {
            Sprite.freeCache();
            System.gc();
            // Stage and difficulty are saved only when gameMode is 0.
            if (gameMode == 0) {
                savedLevel = levelSelection;
                savedDifficulty = difficulty;
            }
            maxLevelReached = maxLevelReached >= levelSelection ? maxLevelReached : levelSelection;
            releaseMenuResources();
            openLibrary("/c", false);
            layerCount = 3;
            // Level 6 uses the alternate actor tables, and every other level uses the defaults.
            if (currentMap == 6) {
                Actor.currentTableA = Actor.alternateTableA;
                Actor.currentTableB = Actor.alternateTableB;
            } else {
                Actor.currentTableA = Actor.defaultTableA;
                Actor.currentTableB = Actor.defaultTableB;
            }
            tileSprites = new Sprite[layerCount];
            tileAttributes = new byte[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
                // /c entry tileSpriteIds[map * 3 + layer] is the layer's tile sprite and
                // tileAttrIds (one higher) its attributes. A -1 sprite id means the level has no
                // such layer.
                if (tileSpriteIds[map * 3 + layer] >= 0) {
                    tileSprites[layer] = new Sprite();
                    tileSprites[layer].load(getLibraryData(tileSpriteIds[map * 3 + layer], false), 0, 0);
                    // Only layers 0 and 1 take the level palette. Layer 2 keeps the sprite's own
                    // colours.
                    if (layer == 0 || layer == 1) {
                        tileSprites[layer].setPalette(tilePalettes[map]);
                    }
                    byte[] attributes;
                    if ((attributes = getLibraryData(tileAttrIds[map * 3 + layer], false)) != null) {
                        tileAttributes[layer] = attributes;
                    }
                }
            }
            // The streamed library is closed before the path level data opens /bm.bin, because
            // only one library can be open.
            closeLibrary();
            if (isPathLevel[currentMap]) {
                try {
                    loadBackgroundMap(levelPathIndex[currentMap]);
                } catch (Exception ex) {}
            }
            loadProgress += 4;
            return;
        }
        if (loadProgress == 4) {
            openLibrary("/b", false);
            // /b holds two entries per level: map * 2 are the actor records (loadActorData) and
            // map * 2 + 1 the script tasks.
            levelEventData = getLibraryData(map * 2 + 1, false);
            closeLibrary();
            loadProgress += 4;
            return;
        }
        if (loadProgress == 8) {
            layerTiles = new byte[layerCount][];
            tileModules = new short[layerCount][];
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            layerSizes = new int[layerCount];
            System.gc();
            // /a1 to /a8 hold three entries per layer: a header, the cell tile numbers and the
            // flip bits. The header is width and height as 16-bit little-endian values, a module
            // count byte, and then one 16-bit module per tile number.
            openLibrary("/a" + (map + 1), false);
            System.gc();
            for (int layer = 0; layer < layerCount; layer++) {
                int entry;
                byte[] header;
                // Entries are read in increasing order (layer * 3, then +1, then +2), as the
                // streamed library requires.
                if (tileSpriteIds[map * 3 + layer] >= 0 && (header = getLibraryData(entry = layer * 3, false)) != null) {
                    layerTiles[layer] = getLibraryData(entry + 1, false);
                    layerWidths[layer] = readShortLE(header, 0);
                    layerHeights[layer] = readShortLE(header, 2);
                    layerSizes[layer] = layerWidths[layer] * layerHeights[layer];
                    int moduleCount = header[4] & 0xff;
                    tileModules[layer] = new short[moduleCount];
                    int module = 0;
                    int pos = 5;
                    while (module < moduleCount) {
                        tileModules[layer][module] = readShortLE(header, pos);
                        module++;
                        pos += 2;
                    }
                    byte[] flags = getLibraryData(entry + 2, false);
                    if (layer == 0) {
                        // The flip array is created from layer 0's size and shared by all layers,
                        // so later layers must not have more cells.
                        tileFlipFlags = new byte[flags.length];
                    }
                    // Each layer keeps its two flip bits at bit position layer * 2.
                    for (int cell = 0; cell < flags.length; cell++) {
                        tileFlipFlags[cell] |= flags[cell] << layer * 2;
                    }
                    System.gc();
                }
            }
            closeLibrary();
            System.gc();
            // Segmented maps take their size from bgOrigin, which loadBackgroundMap fills in,
            // rather than from layer 0.
            if (isPathLevel[currentMap]) {
                mapWidth = bgOrigin[0];
                mapHeight = bgOrigin[1];
            } else {
                mapWidth = layerWidths[0];
                mapHeight = layerHeights[0];
            }
            // The sprite array has spriteSlots slots, and loadSprite writes indexes 0-20 into it.
            sprites = new Sprite[spriteSlots];
            openLibrary("/spr", false);
            loadProgress += 4;
            loadSubStep = 0;
            return;
        }
        // Each call loads sprite sheet loadSubStep and moves progress by the remaining distance
        // divided by the calls left. The divisor reaches 1 on the 21st call, so that call lands
        // exactly on 50 after sheet 20. Before that the step is always less than the remaining
        // distance, so exactly 21 sheets are loaded.
        if (loadProgress < 50) {
            loadSprite(loadSubStep);
            System.gc();
            loadProgress += (50 - loadProgress) / (21 - loadSubStep++);
            return;
        }
        if (loadProgress == 50) {
            System.gc();
            closeLibrary();
            loadSubStep = 0;
            loadProgress++;
            return;
        }
        // The same spreading from 51 to 95, with no work, so the bar keeps moving at an even pace.
        if (loadProgress < 95) {
            loadProgress += (95 - loadProgress) / (21 - loadSubStep++);
            return;
        }
        if (loadProgress == 95) {
            initBackBuffer();
            loadProgress++;
            return;
        }
        if (loadProgress == 96) {
            createTileImages();
            loadProgress++;
            return;
        }
        if (loadProgress == 97) {
            finishStageSetup();
            loadProgress++;
            return;
        }
        if (loadProgress == 98) {
            Actor.gridReady = false;
            // Path levels and level 7 get no actor grid, and Actor.gridReady stays false for them.
            if (!isPathLevel[currentMap] && currentMap != 7) {
                Actor.initGrid(mapWidth, mapHeight, 8, 8, collisionMap);
                Actor.gridReady = true;
            }
            loadProgress++;
            return;
        }
        if (loadProgress == 99) {
            unloadTexts();
            compactMemory();
            // Text block 2 + currentMap holds the level's strings. They are copied into texts so
            // the block itself can be dropped.
            loadTexts(2 + currentMap);
            texts = getTexts(0, textCount - 1);
            unloadTexts();
            loadProgress++;
        }
    }
    /**
     * Clears per-run state after actors exist. fullHp is read from the player after createActors
     * has scaled its hit points for the difficulty.
     */
    private static void resetLevelState() {
        scriptIndex = -1;
        Engine.eventActive = false;
        cameraX = 0;
        cameraY = 0;
        freeMemory();
        resetMiniMap();
        fullHp = Actor.player.hp;
    }
    private static void freeMemory() {
        System.gc();
    }
    /**
     * Drops everything a level holds. Loading must start again from loadProgress 0 before the
     * level can be played.
     */
    private static void unloadLevel() {
        levelEventData = null;
        stopAllSounds();
        releaseMapData();
        releaseActors();
        releaseLightBuffer();
        compactMemory();
        closeLibrary();
        sprites = null;
        Actor.releaseStatics();
        texts = null;
        savedState = null;
        Sprite.freeAll();
    }
    private static void releaseMapData() {
        tileSprites = null;
        tileAttributes = null;
        tileModules = null;
        layerTiles = null;
        tileImages = null;
        layerWidths = null;
        layerHeights = null;
        layerSizes = null;
        tileFlipFlags = null;
        collisionMap = null;
        baseCollision = null;
        altCollision = null;
        bgSegments = null;
        bgBlocks = null;
        bgOrigin = null;
        Actor.baseCollisionMap = null;
        savedState = null;
        backBuffer = null;
        backBufferGraphics = null;
        miniMapImage = null;
    }
    private static void releaseActors() {
        Engine.sharedData = null;
        Engine.player = null;
        Actor.player = null;
        Actor.actors = null;
        Actor.resetStatics();
        Engine.clearStatics();
        Effects.clearStatics();
        keyBubble = null;
        textBubble = null;
        messageFont = null;
        actors = null;
        cutsceneActor = null;
        spawnedActors = null;
        animBases = null;
        focusActor = null;
        actorData = null;
        System.gc();
    }
    /**
     * Reads the level's actor records, entry currentMap * 2 of /b.
     */
    private static void loadActorData() {
        openLibrary("/b", false);
        actorData = getLibraryData(currentMap * 2, false);
        closeLibrary();
    }
    /**
     * Builds all actors of the level from actorData and then creates the three dialog box actors.
     * Records that fail to construct are logged and skipped, so one bad record does not stop the
     * level from loading.
     */
    private static void createActors() {
        int pos = 0;
        int[] values = new int[maxExtraParams + 4];
        if (actorData == null) {
            loadActorData();
        }
        byte[] data = actorData;
        Actor.actors = new Actor[maxActors];
        if (Actor.pathPoints == null) {
            Actor.pathPoints = new int[255][];
        }
        levelActorIds = new int[maxActors];
        levelActorCount = 0;
        // Each record: a value count, then that many 16-bit little-endian values
        // (category, id, x, y, extra parameters).
        while (pos < data.length) {
            // values is cleared for every record, so a record with fewer than four values reads 0
            // for the missing ones.
            for (int v = 0; v < maxExtraParams + 4; v++) {
                values[v] = 0;
            }
            int valueCount = data[pos++] & 0xff;
            for (int v = 0; v < valueCount; v++) {
                // Values are 16-bit little-endian and cast to short, so they are signed from
                // -32768 to 32767. A record of count 5 and values 0, 12, 100, 200, 3 makes actor
                // 12 of category 0 at (100, 200) with extra parameters {3}.
                values[v] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int category = values[0];
            int actorId = values[1];
            int x = values[2];
            int y = values[3];
            int[] extra = new int[valueCount - 4];
            for (int v = 0; v < valueCount - 4; v++) {
                extra[v] = values[v + 4];
            }
            Log.print("actorID:" + actorId);
            try {
                // Category 0 records are counted in levelActorIds. A kind 1 actor is rebuilt as an
                // Engine, the player, and kind 9 is also rebuilt as an Engine.
                if (category == 0) {
                    levelActorIds[levelActorCount] = actorId;
                    levelActorCount++;
                    Actor.actors[actorId] = new Actor(category, x, y, extra);
                    if (1 == Actor.actors[actorId].kind) {
                        Engine player = new Engine(category, x, y, extra);
                        Actor.actors[actorId] = player;
                        Actor.player = Actor.actors[actorId];
                        if (Actor.actors[actorId].params[4] >= 0) {
                            player.hasCompanion = true;
                            player.companion = Actor.spawn(13, 0, x << 8, y << 8, 0, -1, player);
                            // Difficulty changes the player's starting hit points: 0 doubles them,
                            // 2 and 3 halve them, so 40 becomes 80 or 20. The companion copies the
                            // result.
                            if (difficulty == 0) {
                                player.hp <<= 1;
                            } else if (difficulty == 2 || difficulty == 3) {
                                player.hp >>= 1;
                            }
                            player.maxHp = player.hp;
                            player.companion.maxHp = player.maxHp;
                            player.companion.hp = player.hp;
                            player.moveMode = 2;
                            player.direction = player.companion.direction;
                            player.refreshState();
                            player.stat = Actor.getStat(6);
                            if (!isPathLevel[currentMap]) {
                                player.initStandardMode();
                            }
                        }
                        Engine.player.refreshState();
                        // The camera jumps to the new player so the first frame already shows it.
                        snapCamera();
                        continue;
                    }
                    if (9 == Actor.actors[actorId].kind) {
                        Actor.actors[actorId] = new Engine(category, x, y, extra);
                    }
                    continue;
                }
                // Categories 1, 5 and 205 become Effects. Category 100 fills pathPoints
                // and is not counted, and category 11 is skipped entirely.
                if (category != 1 && category != 5 && category != 205) {
                    if (category == 100) {
                        if (actorId < Actor.pathPoints.length) {
                            Actor.pathPoints[actorId] = Actor.createPathPoints(x, y, extra);
                            continue;
                        }
                        Log.print("PP out of bounds" + actorId);
                        continue;
                    }
                    if (category != 11) {
                        Actor.actors[actorId] = new Actor(category, x, y, extra);
                        levelActorIds[levelActorCount] = actorId;
                        levelActorCount++;
                    }
                    continue;
                }
                Actor.actors[actorId] = new Effects(category, x, y, extra);
                levelActorIds[levelActorCount] = actorId;
                levelActorCount++;
            } catch (Exception ex) {
                Log.print("Actor '" + actorId + "' Error");
            }
        }
        Log.print("s_levelActorNum:" + levelActorCount);
        if (Actor.actors != null) {
            for (int i = 0; i < Actor.actors.length; i++) {
                // Actors of kinds 100, 101 and 104 link to other actors by id. This runs after
                // every record exists, so the links find their targets.
                if (Actor.actors[i] != null && (Actor.actors[i].kind == 100 || Actor.actors[i].kind == 101 || Actor.actors[i].kind == 104)) {
                    Effects mechanism = (Effects) Actor.actors[i];
                    Log.print("id:" + i);
                    mechanism.linkTargets();
                }
            }
        }
        if (actors == null) {
            actors = new Actor[3];
        }
        if (actors != null) {
            // The dialog box actors use animations 33, 34 and 35 and stay inactive until
            // setTabMode turns them on.
            actors[0] = new Actor(14, 0, 0, 0, 0, 33);
            actors[1] = new Actor(14, 0, 0, 0, 0, 34);
            actors[2] = new Actor(14, 0, 0, 0, 0, 35);
            for (int i = 0; i < 3; i++) {
                actors[i].active = false;
            }
        }
        actorData = null;
        new Actor(14, 0, 0, 0, 0, 0);
    }
    // Ids 0-99 and 200 and up map to sprites[id % 100]; 100-199 give null.
    public static Sprite getSprite(int id) {
        if (id >= 0 && id % 100 < sprites.length && (id <= 99 || id >= 200)) {
            return sprites[id % 100];
        }
        return null;
    }
    /**
     * The font is loaded once per slot and kept, even across level changes.
     */
    private static Sprite getFontSprite(int index) {
        if (loadedSprites[index] == null) {
            openLibrary("/font_spr", false);
            loadedSprites[index] = new Sprite(index);
            loadedSprites[index].load(getLibraryData(index, false), 0);
            closeLibrary();
        }
        return loadedSprites[index];
    }
    // Turns each level's list of sprite ids into a bit mask.
    private static void buildSpriteMasks() {
        spriteMasks = new int[levelSpriteLists.length];
        for (int sprite = 0; sprite < 21; sprite++) {
            for (int level = 0; level < levelSpriteLists.length; level++) {
                int found = 0;
                for (int k = 0; k < levelSpriteLists[level].length; k++) {
                    if (sprite == levelSpriteLists[level][k]) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    spriteMasks[level] |= 1 << sprite;
                }
            }
        }
        levelSpriteLists = null;
    }
    private static boolean isBitSet(int mask, int bit) {
        if ((mask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Loads sheet index from the open /spr library unless it is already loaded or the level does
     * not need it.
     */
    private static void loadSprite(int index) {
        if (sprites[index] == null) {
            if (!isBitSet(spriteMasks[currentMap], index)) {
                return;
            }
            sprites[index] = new Sprite(index);
            sprites[index].load(getLibraryData(index, false), 0);
            if (usesPalette(sprites[index])) {
                sprites[index].setPalette(tilePalettes[currentMap]);
            }
        }
    }
    /**
     * Sheets 16, 3, 8 and 4 take the level palette. Comparison is by object, so an empty slot
     * equal to null also matches while those sheets are unloaded.
     */
    static boolean usesPalette(Sprite sprite) {
        if (sprite != sprites[16] && sprite != sprites[3] && sprite != sprites[8] && sprite != sprites[4]) {
            return false;
        }
        return true;
    }
    /**
     * Returns the offset after the four bytes, so calls can be chained as the save code does.
     */
    private static int writeIntLE(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        data[offset++] = (byte) (value >>> 16 & 0xff);
        data[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }
    /**
     * Readers take bytes at offset and offset + 1 (or up to + 3) without moving any shared cursor.
     * Callers advance the offset themselves.
     */
    private static short readShortLE(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }
    private static short readShortBE(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xff) << 8 | data[offset] & 0xff);
    }
    private static int readIntLE(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }
    private static int readIntBE(byte[] data, int offset) {
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }
    /**
     * Combines layers 0 and 1 into baseCollision, one byte per cell, using the per-tile
     * attributes. Tiles whose module is negative add nothing. A level with a layer 2 attribute id
     * also gets altCollision, where cells without a drawable tile are marked with flags 4 and 8.
     */
    private static void buildCollisionMaps() {
        baseCollision = new byte[layerTiles[0].length];
        for (int cell = 0; cell < layerTiles[0].length; cell++) {
            if (tileModules[0][layerTiles[0][cell] & 0xff] >= 0) {
                baseCollision[cell] = tileAttributes[0][layerTiles[0][cell] & 0xff];
            } else {
                baseCollision[cell] = 0;
            }
        }
        for (int cell = 0; cell < layerTiles[1].length; cell++) {
            if (tileModules[1][layerTiles[1][cell] & 0xff] >= 0) {
                baseCollision[cell] |= tileAttributes[1][layerTiles[1][cell] & 0xff];
            }
        }
        if (tileAttrIds[currentMap * 3 + 2] >= 0) {
            altCollision = new byte[layerTiles[0].length];
            if (tileAttributes[2] == null) {
                return;
            }
            for (int cell = 0; cell < layerTiles[2].length; cell++) {
                if (tileModules[2][layerTiles[2][cell] & 0xff] >= 0) {
                    altCollision[cell] |= tileAttributes[2][layerTiles[2][cell] & 0xff];
                } else {
                    altCollision[cell] |= 0xc;
                }
            }
        }
        collisionMap = baseCollision;
    }
    /**
     * Picks the collision map in use from the player's layer state. Actors always get the base map
     * as well.
     */
    static void selectCollisionMap() {
        if (Engine.altLayerActive) {
            collisionMap = altCollision;
        } else {
            collisionMap = baseCollision;
        }
        Actor.baseCollisionMap = baseCollision;
    }
    private static void compactMemory() {
        System.gc();
    }
    /**
     * Cuts one image per tile number from each layer's sprite and rewrites tileAttributes so it is
     * indexed by tile number instead of by module. For example, tile 5 using module 12 gets
     * attributes[12]. The tile sprites are no longer needed afterwards.
     */
    private static void createTileImages() {
        tileImages = new Image[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            if (tileSprites[layer] != null && tileSprites[layer].moduleCount > 0) {
                tileImages[layer] = new Image[tileModules[layer].length];
                byte[] attributes = tileAttributes[layer];
                tileAttributes[layer] = new byte[tileModules[layer].length];
                for (int tile = 0; tile < tileModules[layer].length; tile++) {
                    if (tileModules[layer][tile] >= 0) {
                        tileImages[layer][tile] = tileSprites[layer].getModuleImage(tileModules[layer][tile]);
                        tileAttributes[layer][tile] = attributes[tileModules[layer][tile]];
                    }
                }
            }
        }
        tileSprites = null;
        System.gc();
    }
    // Each layer has two flag bits per cell: bit 0 mirrors, bit 1 flips vertically.
    private static void drawTile(Graphics graphics, int cell, int x, int y, int layer) {
        if (cell < 0) {
            return;
        }
        int column = cell % mapWidth;
        int row = cell / mapWidth;
        int index;
        if ((index = tileIndex(layer, column, row)) < 0) {
            return;
        }
        int tile;
        // Tile number 255 marks an empty cell.
        if ((tile = layerTiles[layer][index] & 0xff) >= 0 && tile != 255 && tileImages[layer][tile] != null) {
            if ((tileFlipFlags[index] >> layer * 2 & 3) == 0) {
                graphics.drawImage(tileImages[layer][tile], x, y, 20);
                return;
            }
            if ((tileFlipFlags[index] >> layer * 2 & 1) != 0) {
                if ((tileFlipFlags[index] >> layer * 2 & 2) != 0) {
                    graphics.drawRegion(tileImages[layer][tile], 0, 0, 8, 8, 3, x, y, 20);
                    return;
                }
                graphics.drawRegion(tileImages[layer][tile], 0, 0, 8, 8, 2, x, y, 20);
                return;
            }
            if ((tileFlipFlags[index] >> layer * 2 & 2) != 0) {
                graphics.drawRegion(tileImages[layer][tile], 0, 0, 8, 8, 1, x, y, 20);
            }
        }
    }
    /**
     * Draws layers 0 and 1 of one cell. Layer 2 is only drawn into the light buffer.
     */
    private static void drawTileLayers(Graphics graphics, int cell, int x, int y) {
        if (cell < 0) {
            return;
        }
        for (int layer = 0; layer < layerCount; layer++) {
            if (layer != 2) {
                drawTile(graphics, cell, x, y, layer);
            }
        }
    }
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask) {
        return hasLineOfSight(x1, y1, x2, y2, mask, null);
    }
    // Walks the line in steps of at most 8 pixels; hitPoint receives the blocked point.
    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask, int[] hitPoint) {
        if (hitPoint != null) {
            hitPoint[0] = x1;
            hitPoint[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int max = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8);
        max++;
        int stepX = (dx << 12) / max;
        int stepY = (dy << 12) / max;
        int posX = x1 << 12;
        int posY = y1 << 12;
        for (int step = 0; step < max; step++) {
            posX += stepX;
            posY += stepY;
            if (cellHasFlagsAtPixel(posX >> 12, posY >> 12, mask)) {
                if (hitPoint != null) {
                    hitPoint[0] = posX >> 12;
                    hitPoint[1] = posY >> 12;
                }
                return false;
            }
        }
        return true;
    }
    /**
     * Cells outside the map are ignored.
     */
    public static void setCollisionFlags(int column, int row, int flags) {
        if (column >= 0 && row >= 0 && column < mapWidth && row < mapHeight) {
            int cell = column + row * mapWidth;
            collisionMap[cell] |= flags;
            return;
        }
    }
    public static void clearCollisionFlags(int column, int row, int flags) {
        if (column >= 0 && row >= 0 && column < mapWidth && row < mapHeight) {
            int cell = column + row * mapWidth;
            collisionMap[cell] &= ~flags;
            return;
        }
    }
    /**
     * Layer 0 replaces the cell's flag byte and layer 1 ORs into it. A tile whose tileModules entry
     * is not positive adds nothing. Coordinates off the map are ignored.
     */
    public static void updateCell(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int index;
            if (tileModules[0][layerTiles[0][index = x + y * mapWidth]] > 0) {
                collisionMap[index] = tileAttributes[0][layerTiles[0][index]];
            } else {
                collisionMap[index] = 0;
            }

            if (tileModules[1][layerTiles[1][index]] > 0) {
                collisionMap[index] |= tileAttributes[1][layerTiles[1][index]];
            }

        }
    }
    /**
     * Negative coordinates or a negative tileIndex answer as if flags 4 and 8 were set, so
     * isWalkable treats them as blocked. An index past collisionMap reports no flags.
     */
    public static boolean cellHasFlags(int x, int y, int mask) {
        int index;
        if (x >= 0 && y >= 0) {
            if ((index = tileIndex(0, x, y)) < 0) {
                return (12 & mask) != 0;
            } else if (index > collisionMap.length - 1) {
                return false;
            } else {
                return (collisionMap[index] & mask) != 0;
            }
        } else {
            return (12 & mask) != 0;
        }
    }
    /**
     * Pixels are turned into 8-pixel cells.
     */
    public static boolean cellHasFlagsAtPixel(int px, int py, int mask) {
        return cellHasFlags(px >> 3, py >> 3, mask);
    }
    /**
     * A cell is walkable unless flag 8 is set. Off-map cells count as blocked.
     */
    public static boolean isWalkable(int x, int y) {
        return !cellHasFlags(x, y, 8);
    }
    /**
     * -1 in the cell slots marks the layer as never drawn, so the next updateView of that layer
     * redraws the whole area.
     */
    private static void resetCursor(int layer) {
        tileCacheX[layer] = -1;
        tileCacheY[layer] = -1;
        bufferX[layer] = -1;
        bufferY[layer] = -1;
    }
    /**
     * The buffer index doubles as the drawing mode: 0 draws map tiles, 1 minimap cells and 2 light
     * tiles.
     */
    private static void drawRegionByMode(int mode, int left, int top, int right, int bottom) {
        if (mode == 0) {
            drawTiles(left, top, right, bottom);
        } else if (mode == 1) {
            drawMiniMapCells(left, top, right, bottom);
        } else if (mode == 2) {
            renderLightTiles(left, top, right, bottom);
        }

    }
    /**
     * The 144x128 buffer holds 18x16 cells, 16 pixels wider and 8 taller than the play area, so
     * there is always a spare column and row for new strips. resetCursor(0) makes the first scroll
     * draw everything.
     */
    private static void initBackBuffer() {
        backBuffer = Image.createImage(144, 128);
        backBufferGraphics = backBuffer.getGraphics();
        resetCursor(0);
        clipX = 0;
        clipY = 8;
        clipWidth = 128;
        clipHeight = 120;
    }
    // Redraws only the newly exposed tile strips when the view moved by less than a full area.
    private static void updateView(int posX, int posY, int layer, int cellWidth, int cellHeight, int cols, int rows) {
        // tileCacheX and tileCacheY hold the last drawn cell X and Y. bufferX and
        // bufferY hold the last pixel position.
        int cellX = posX / cellWidth;
        int cellY = posY / cellHeight;
        // On path levels the buffer window moves in 8-pixel steps so the view always lies inside a
        // 144x128 area.
        if (layer == 0 && isPathLevel[currentMap]) {
            while (posX + 128 > bufferViewX + 144) {
                bufferViewX += 8;
            }

            while (posX < bufferViewX && bufferViewX > 0) {
                bufferViewX -= 8;
            }

            while (posY + 120 > bufferViewY + 128) {
                bufferViewY += 8;
            }

            while (posY < bufferViewY && bufferViewY > 0) {
                bufferViewY -= 8;
            }
        }

        int oldCellX = bufferX[layer] / cellWidth;
        int oldCellY = bufferY[layer] / cellHeight;
        // Within the same cell only the pixel position is recorded. The buffer already holds the
        // right tiles.
        if (cellX == tileCacheX[layer] && cellY == tileCacheY[layer]) {
            bufferX[layer] = posX;
            bufferY[layer] = posY;
            return;
        }

        // The first draw, or a move of a whole buffer or more, redraws the full area.
        if (tileCacheX[layer] == -1 && tileCacheY[layer] == -1 || abs(cellX - oldCellX) >= cols || abs(cellY - oldCellY) >= rows) {
            drawRegionByMode(layer, cellX, cellY, cellX + cols, cellY + rows);
        } else {
            int minX = posX >= bufferX[layer] ? oldCellX : cellX;
            int minY = posY >= bufferY[layer] ? oldCellY : cellY;
            int maxX = cellX + oldCellX - minX;
            int maxY = cellY + oldCellY - minY;
            int stripLeft = bufferX[layer] < posX ? minX + cols : minX;
            int stripRight = stripLeft - minX + maxX;
            if (stripLeft == stripRight) {
                if (posX > bufferX[layer]) {
                    --stripLeft;
                } else if (posX < bufferX[layer]) {
                    ++stripRight;
                }
            }

            int stripTop = bufferY[layer] <= posY ? maxY : minY;
            drawRegionByMode(layer, stripLeft, stripTop, stripRight, stripTop + rows);
            int rowLeft = maxX;
            int rowRight = minX + cols;
            int rowTop = bufferY[layer] < posY ? minY + rows : minY;
            int rowBottom = bufferY[layer] < posY ? maxY + rows : maxY;
            if (rowTop == rowBottom) {
                if (posY > bufferY[layer]) {
                    --rowTop;
                } else if (posY < bufferY[layer]) {
                    ++rowBottom;
                }
            }

            drawRegionByMode(layer, rowLeft, rowTop, rowRight, rowBottom);
        }

        // The cell and pixel positions are recorded only after drawing, so the next call compares
        // against what the buffer really holds.
        tileCacheX[layer] = cellX;
        tileCacheY[layer] = cellY;
        bufferX[layer] = posX;
        bufferY[layer] = posY;
    }
    /**
     * The map buffer uses 8-pixel cells, 18 columns and 16 rows.
     */
    private static void scrollView(int posX, int posY) {
        updateView(posX, posY, 0, 8, 8, 18, 16);
    }
    /**
     * Draws the map cells in the given column and row ranges into the back buffer. A cell always
     * lands at (x * 8 % 144, y * 8 % 128), so cell (20, 3) goes to (16, 24).
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        if (right > mapWidth) {
            right = mapWidth;
        }

        if (bottom > mapHeight) {
            bottom = mapHeight;
        }

        if (left == right || top == bottom) {
            return;
        }

        backBufferGraphics.setClip(0, 0, 144, 128);

        for (int cellX = left; cellX < right; ++cellX) {
            for (int cellY = top; cellY < bottom; ++cellY) {
                int index = cellX + cellY * mapWidth;
                int drawX = cellX * 8 % 144;
                int drawY = cellY * 8 % 128;
                drawTileLayers(backBufferGraphics, index, drawX, drawY);
            }
        }
    }
    // Draws the wrapped back buffer to the screen in four pieces.
    private static void redrawScreen() {
        int offsetX = cameraX % 144;
        int offsetY = cameraY % 128;
        int leftWidth = 144 - offsetX;
        int rightWidth = offsetX;
        int topHeight = 128 - offsetY;
        int bottomHeight = offsetY;
        drawBackBufferPiece(0, 8, leftWidth, topHeight, 0 - offsetX, 8 - offsetY);
        drawBackBufferPiece(0 + leftWidth, 8, rightWidth, topHeight, 0 + leftWidth, 8 - offsetY);
        drawBackBufferPiece(0, 8 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 8 + topHeight);
        drawBackBufferPiece(0 + leftWidth, 8 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 8 + topHeight);
    }
    private static void drawBackBufferPiece(int x, int y, int width, int height, int imageX, int imageY) {
        drawClippedImage(screenGraphics, backBuffer, clipX, clipY, clipWidth, clipHeight, x, y, width, height, imageX, imageY);
    }
    /**
     * Clips the target rectangle to the area and draws the whole image at (imageX, imageY) through
     * that clip, so clipping never shifts the image. An empty intersection draws nothing.
     */
    private static void drawClippedImage(Graphics graphics, Image image, int areaX, int areaY, int areaWidth, int areaHeight, int x, int y, int width, int height, int imageX, int imageY) {
        if (x < areaX) {
            width = width - areaX + x;
            x = areaX;
        }

        if (y < areaY) {
            height = height - areaY + y;
            y = areaY;
        }

        if (x + width > areaX + areaWidth) {
            width = areaX + areaWidth - x;
        }

        if (y + height > areaY + areaHeight) {
            height = areaY + areaHeight - y;
        }

        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, imageX, imageY, 20);
        }
    }
    private static int abs(int value) {
        if (value > 0) {
            return value;
        } else {
            return -value;
        }
    }
    private static void logMessage(String message) {
        Log.print(message);
    }
    /**
     * Points the interpreter at task taskIndex. The read pointer is taskPos, the end offset is
     * taskEnd, and the camera tween and actor slots are reset.
     */
    static boolean startTask(int taskIndex) {
        logMessage("StartTask(" + taskIndex + ")");
        if (!taskActive) {
            taskActive = true;
        }

        // A negative index only clears the script camera tween, and the interpreter fields keep
        // their old values.
        if (taskIndex < 0) {
            currentTask = -1;
            scriptCamTargetX = 0;
            scriptCamTargetY = 0;
            scriptCamFrames = 0;
            return false;
        } else {
            currentTask = 0;
            taskStart = 1;
            taskEnd = readShortBE(levelEventData, taskStart);

            // Each task is stored as a 2-byte length followed by its opcodes.
            for (currentTask = 0; currentTask < taskIndex; ++currentTask) {
                taskStart = taskStart + 2 + taskEnd;
                taskEnd = readShortBE(levelEventData, taskStart);
            }

            taskStart += 2;
            logMessage("TaskLength: " + taskEnd + " bytes");
            // taskEnd becomes an exclusive end offset.
            taskEnd += taskStart;
            taskPos = taskStart;
            instructionCount = 0;
            waitFrames = 0;
            scriptCamFrames = 0;
            scriptCamTargetY = 0;
            scriptCamTargetX = 0;
            spawnedActors = new Actor[150];
            animBases = new int[32];
            // The script camera starts from the current camera, so a Camera.MoveTo glides from
            // there.
            scriptCamX = toFixed(cameraX);
            scriptCamY = toFixed(cameraY);
            taskSkippable = false;
            return true;
        }
    }
    /**
     * Fast-forwards with waits skipped until the task ends or a task switch resets
     * instructionCount to 0.
     */
    private static void runUntilWait() {
        do {
            executeScript(true);
            if (taskPos >= taskEnd) {
                break;
            }
        } while (instructionCount != 0);

    }
    /**
     * Ends the running task and drops its actors. Calling it with no task running does nothing.
     */
    static void stopTask() {
        if (!taskActive) {
            return;
        }

        logMessage("StopTask()");
        taskActive = false;
        spawnedActors = null;
        animBases = null;
    }
    private static void runTaskFrame() {
        executeScript(false);
    }
    // Runs script opcodes until a wait, the end of the task or a task switch.
    private static void executeScript(boolean skipWaits) {
        // Requiring waitFrames == 0 lets a trailing Wait still delay the stop.
        if (taskPos == taskEnd && waitFrames == 0) {
            stopTask();
            return;
        }

        // Moves 1/n of the remaining gap each frame, so the camera lands on the target as n
        // reaches 1. From 0 toward 100 over 4 frames it goes to 25, 50, 75 and then 100.
        if (scriptCamFrames > 0) {
            scriptCamX = ((scriptCamFrames - 1) * scriptCamX + scriptCamTargetX) / scriptCamFrames;
            scriptCamY = ((scriptCamFrames - 1) * scriptCamY + scriptCamTargetY) / scriptCamFrames;
            --scriptCamFrames;
        }

        // Script actors update every frame unless flag bit 29 (536870912) is set.
        for (int slot = 0; slot < 150; ++slot) {
            Actor actor;
            if ((actor = spawnedActors[slot]) != null && (actor.flags & 536870912) == 0) {
                actor.update();
            }
        }

        do {
            if (waitFrames > 0) {
                --waitFrames;
                // A wait costs one frame either way. When skipping, the rest of the wait is
                // dropped, and runUntilWait calls again.
                if (skipWaits) {
                    waitFrames = 0;
                    return;
                }
                return;
            }

            if (taskPos >= taskEnd) {
                return;
            }

            int opcodePos = taskPos;
            byte opcode = levelEventData[taskPos++];
            ++instructionCount;
            switch (opcode) {
                // Operands: target x and y as 16-bit big-endian pixels, then a duration byte.
                // Duration 0 moves the camera at once.
                case 11: {
                    short targetX = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    short targetY = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    int duration = levelEventData[taskPos++] & 255;
                    logMessage("Camera.MoveTo(" + targetX + ", " + targetY + ", " + duration + ");");
                    scriptCamTargetX = toFixed(targetX);
                    scriptCamTargetY = toFixed(targetY);
                    if (duration == 0) {
                        scriptCamX = scriptCamTargetX;
                        scriptCamY = scriptCamTargetY;
                    }

                    scriptCamFrames = duration;
                    if (duration == 0) {
                        setCamera(fromFixed(scriptCamX), fromFixed(scriptCamY));
                    }
                    break;
                }
                // Operands: slot, param and type bytes, x and y as 16-bit values, and an extra
                // byte. Only type, x and y reach the new actor.
                case 21: {
                    int slot = levelEventData[taskPos++] & 255;
                    int param = levelEventData[taskPos++] & 255;
                    int type = levelEventData[taskPos++] & 255;
                    short x = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    short y = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    int extra = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].New(" + param + ", " + type + ", " + x + ", " + y + ", " + extra + ");");
                    spawnedActors[slot] = new Actor(type, x, y);
                    break;
                }
                case 22: {
                    int slot = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].Delete();");
                    spawnedActors[slot] = null;
                    break;
                }
                // The mask is a 32-bit big-endian operand. The actor in the slot must exist.
                case 23: {
                    int slot = levelEventData[taskPos++] & 255;
                    int mask = readIntBE(levelEventData, taskPos);
                    taskPos += 4;
                    logMessage("Sprite[" + slot + "].AddFlags(0x" + Integer.toHexString(mask) + ");");
                    spawnedActors[slot].flags |= mask;
                    break;
                }
                case 24: {
                    int slot = levelEventData[taskPos++] & 255;
                    int mask = readIntBE(levelEventData, taskPos);
                    taskPos += 4;
                    logMessage("Sprite[" + slot + "].RemoveFlags(0x" + Integer.toHexString(mask) + ");");
                    spawnedActors[slot].flags &= ~mask;
                    break;
                }
                case 26: {
                    int slot = levelEventData[taskPos++] & 255;
                    int anim = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].SetAnim(" + anim + ");");
                    spawnedActors[slot].setAnimation(anim);
                    break;
                }
                case 27: {
                    int slot = levelEventData[taskPos++] & 255;
                    int anim = levelEventData[taskPos++] & 255;
                    int baseIndex = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].SetAnimEx(" + anim + ", " + baseIndex + ");");
                    spawnedActors[slot].setAnimation(anim + animBases[baseIndex]);
                    break;
                }
                // Reads its slot operand and has no other effect.
                case 29: {
                    int slot = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].ApplyAnimOff();");
                    break;
                }
                // Pixel coordinates are stored as 24.8 fixed point.
                case 30: {
                    int slot = levelEventData[taskPos++] & 255;
                    short x = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    short y = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    logMessage("Sprite[" + slot + "].SetPos(" + x + ", " + y + ");");
                    spawnedActors[slot].pos[0] = x << 8;
                    spawnedActors[slot].pos[1] = y << 8;
                    break;
                }
                case 31: {
                    int slot = levelEventData[taskPos++] & 255;
                    short speedX = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    short speedY = readShortBE(levelEventData, taskPos);
                    taskPos += 2;
                    spawnedActors[slot].speedX = speedX << 8;
                    spawnedActors[slot].speedY = speedY << 8;
                    logMessage("Sprite[" + slot + "].SetSpeed(" + speedX + ", " + speedY + ");");
                    break;
                }
                case 33: {
                    int slot = levelEventData[taskPos++] & 255;
                    int palette = levelEventData[taskPos++] & 255;
                    logMessage("Sprite[" + slot + "].SetPalette(" + palette + ");");
                    spawnedActors[slot].palette = palette;
                    break;
                }
                // Repeats this opcode every frame until the actor's animation has finished. While
                // skipping it passes at once.
                case 41: {
                    int slot = levelEventData[taskPos++] & 255;
                    logMessage("WaitEndAnim(" + slot + ");");
                    if (!skipWaits && !spawnedActors[slot].finished) {
                        // Re-run this opcode next frame.
                        taskPos = opcodePos;
                        --instructionCount;
                        return;
                    }
                    break;
                }
                // Sets the wait. The next loop pass returns after counting down the first frame.
                case 42: {
                    int frames = levelEventData[taskPos++] & 255;
                    logMessage("Wait(" + frames + ");");
                    waitFrames = frames;
                    break;
                }
                case 43: {
                    int event = levelEventData[taskPos++] & 255;
                    int param = levelEventData[taskPos++] & 255;
                    logMessage("Event(" + event + ", " + param + ");");
                    triggerEvent(event, param);
                    break;
                }
                // Switches to another task. startTask resets instructionCount to 0, which also
                // stops runUntilWait.
                case 44: {
                    int task = levelEventData[taskPos++] & 255;
                    startTask(task);
                    return;
                }
                case 46: {
                    int baseIndex = levelEventData[taskPos++] & 255;
                    int value = levelEventData[taskPos++] & 255;
                    logMessage("SetAnimBase(" + baseIndex + ", " + value + ");");
                    animBases[baseIndex] = value;
                    break;
                }
                // An unknown opcode consumes only its own byte.
                default:
                    logMessage("ERROR !!! (Instr: " + instructionCount + ",  OpCodePos: " + taskPos + "/" + taskEnd + ")");
                    break;
            }
        } while (taskPos != taskEnd);

        logMessage("--- END ---");
    }
    private static void logInfo(String message) {
        Log.print(message);
    }
    /**
     * Dispatches a script event. Event 0 drives the hero, 2 the camera mode, 5 starts another
     * task, and the rest control actor groups, sound, dialog and scenes. Events 6 and 24 do
     * nothing.
     */
    private static void triggerEvent(int event, int param) {
        logInfo("TriggerEvent(" + event + ", " + param + ")...");
        if (event == -1) {
            return;
        } else if (event == 5) {
            startTask(param);
        } else if (event == 0) {
            switch (param) {
                case 0:
                    Engine.freezeHero();
                    heroFrozen = true;
                    return;
                case 1:
                    Engine.releaseHero();
                    return;
                case 2:
                    Actor.player.flags = clearBits(Actor.player.flags, 8388608);
                    return;
                case 3:
                    Actor.player.flags = orBits(Actor.player.flags, 8388608);
                    return;
                default:
                    logInfo("Unknown param in EVENT_HERO" + param);
            }
        } else if (event == 2) {
            switch (param) {
                // Camera parameters map to modes: 0 eases to the player (mode 3), 1 follows the
                // script camera (mode 1), and 2 follows the player (mode 0).
                case 0:
                    setCameraMode(3);
                    return;
                case 1:
                    setCameraMode(1);
                    return;
                case 2:
                    setCameraMode(0);
                    return;
                default:
                    logInfo("Unknown param in EVENT_CAMERA_MODE" + param);
            }
        } else {
            if (event == 3) {
                Actor.spawnGroup(param);
            } else if (event == 15) {
                Actor.setGroupActive(param, true);
            } else if (event == 7) {
                Actor.removeGroup(param);
            } else if (event == 8) {
                Actor.resetGroup(param);
            } else if (event == 6) {
            } else if (event == 9) {
                fading = true;
            } else if (event == 10) {
                fading = false;
            } else if (event == 11) {
                playSound(param);
            } else if (event == 12) {
                stopSound(param);
            } else if (event == 13) {
                startSound(param, 1);
            } else if (event == 14) {
                taskSkippable = true;
            } else if (event == 20) {
                Engine.startDialog(param);
            } else if (event == 21) {
                Engine.endDialog();
            } else if (event == 23) {
                Engine.showDialogPage(param);
            } else if (event == 24) {
            } else if (event == 25) {
                Engine.setDialogSpeaker(param);
            } else if (event == 22) {
                Engine.panel.open();
            } else if (event == 30) {
                if (Engine.activeScene != null) {
                    Engine.activeScene.begin();
                }
            } else if (event == 31) {
                if (Engine.activeScene != null) {
                    Engine.finishScene();
                }
            } else if (event == 32) {
                if (Engine.activeScene != null) {
                    Engine.advanceScene(param);
                }
            } else if (event == 33) {
                Actor.showGroup(param);
            } else if (event == 34) {
                Actor.hideGroup(param);
            } else if (event == 35) {
                Engine.panel.close();
            }

        }
    }
    /**
     * 8.8 fixed-point multiply. fixedMul(384, 512) is 768, so 1.5 times 2 is 3.0.
     */
    private static int fixedMul(int a, int b) {
        return a * b >> 8;
    }
    /**
     * 8.8 fixed-point divide. b must not be 0.
     */
    private static int fixedDiv(int a, int b) {
        return (a << 8) / b;
    }
    public static final int toFixed(int value) {
        return value << 8;
    }
    public static final int fromFixed(int value) {
        return value >> 8;
    }
    private static int toFixed16(int value) {
        return value << 16;
    }
    public static final int[] newVector() {
        return new int[2];
    }
    public static final int[] vectorOf(int x, int y) {
        int[] vector = newVector();
        setVector(vector, x, y);
        return vector;
    }
    private static void setVector(int[] vector, int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }
    public static final void copyVector(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }
    public static int[] cloneVector(int[] source) {
        int[] copy = newVector();
        copyVector(copy, source);
        return copy;
    }
    public static final void addVectors(int[] a, int[] b, int[] result) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
    }
    public static final void subtractVectors(int[] a, int[] b, int[] result) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
    }
    public static final int[] diffVectors(int[] a, int[] b) {
        int[] result = newVector();
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        return result;
    }
    public static final void scaleVector(int factor, int[] vector) {
        vector[0] = fixedMul(factor, vector[0]);
        vector[1] = fixedMul(factor, vector[1]);
    }
    private static int dotVector(int[] a, int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
    }
    public static final int vectorLength(int[] vector) {
        return approxLength(vector[0], vector[1]);
    }
    // Normalizes the vector in 8.8 fixed point unless it is too short.
    public static final void reduceVector(int[] vector) {
        int length;
        if ((length = approxLength(vector[0], vector[1])) < 4) {
            return;
        }
        vector[0] = fixedDiv(vector[0], length);
        vector[1] = fixedDiv(vector[1], length);
    }
    // Approximates sqrt(x*x + y*y) without multiplication.
    public static int approxLength(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }
    public static boolean isNearZero(int value) {
        return Math.abs(value) < 4;
    }
    // Returns the time of impact of box b1 moving by b1speed against box b2, or -1 if they never meet.
    public static int sweepCollision(final int[] b1, final int[] b2, final int[] b1speed) {
        final int RESOLUTION_BITS = 16;
        long hitStart = toFixed16(0);
        long hitEnd = toFixed16(1);
        if (b1speed[0] == 0) {
            if (b1[0] >= b2[2] || b1[2] <= b2[0]) {
                return -1;
            }
        } else {
            long a = ((long) (b1[0] - (b1speed[0] > 0 ? 1 : -1) * (1 << 8) - b2[2]) << RESOLUTION_BITS) / b1speed[0];
            long b = ((long) (b1[2] - (b1speed[0] > 0 ? 1 : -1) * (1 << 8) - b2[0]) << RESOLUTION_BITS) / b1speed[0];
            if (a > b) {
                long t;
                t = a;
                a = b;
                b = t;
            }
            if (a > hitStart) {
                hitStart = a;
            }
            if (b < hitEnd) {
                hitEnd = b;
            }
            if (hitStart > hitEnd) {
                return -1;
            }
        }
        if (b1speed[1] == 0) {
            if (b1[1] >= b2[3] || b1[3] <= b2[1]) {
                return -1;
            }
        } else {
            long a = ((long) (b1[1] - (b1speed[1] > 0 ? 1 : -1) * (1 << 8) - b2[3]) << RESOLUTION_BITS) / b1speed[1];
            long b = ((long) (b1[3] - (b1speed[1] > 0 ? 1 : -1) * (1 << 8) - b2[1]) << RESOLUTION_BITS) / b1speed[1];
            if (a > b) {
                long t;
                t = a;
                a = b;
                b = t;
            }
            if (a > hitStart) {
                hitStart = a;
            }
            if (b < hitEnd) {
                hitEnd = b;
            }
            if (hitStart > hitEnd) {
                return -1;
            }
        }
        return (int) (hitStart >> (RESOLUTION_BITS - 8));
    }
    // Returns the direction from k towards a in 32 steps.
    public static int chooseDirection(final int[] a, final int[] k) {
        int DIR,
                DIR_R,
                DIR_L,
                dot,
                dot_R,
                dot_L;

        DIR = directionBetween(a, k);

        final int[] wishDir = diffVectors(a, k);
        reduceVector(wishDir);

        final int DIR16 = DIR << 1;

        if ((dot = dotVector(dirVectors16[DIR16], wishDir)) < 254) {

            DIR_R = (DIR16 + 1) % 16;
            DIR_L = (DIR16 + 16 - 1) % 16;
            dot_R = dotVector(dirVectors16[DIR_R], wishDir);
            dot_L = dotVector(dirVectors16[DIR_L], wishDir);

            if (dot_R > dot_L) {
                dot = dot_R;
                DIR = DIR_R;
            } else if (dot_R < dot_L) {
                dot = dot_L;
                DIR = DIR_L;
            } else {
                return DIR16 << 1;
            }

            if (dot >= 254) {
                return DIR << 1;
            }

            if (DIR == DIR_L) {
                return ((DIR << 1) + 1) % 32;
            } else {
                return ((DIR << 1) + 32 - 1) % 32;
            }
        }

        return DIR16 << 1;
    }
    // Returns the direction from k towards a in 16 steps.
    public static int chooseSmoothDirection(final int[] a, final int[] k) {
        int DIR,
                DIR_R,
                DIR_L,
                dot,
                dot_R,
                dot_L;

        DIR = directionBetween(a, k);

        final int[] wishDir = diffVectors(a, k);
        reduceVector(wishDir);

        int DIR16 = DIR << 1;

        if ((dot = dotVector(dirVectors16[DIR16], wishDir)) < 251) {

            DIR_R = (DIR16 + 1) % 16;
            DIR_L = (DIR16 + 16 - 1) % 16;
            dot_R = dotVector(dirVectors16[DIR_R], wishDir);
            dot_L = dotVector(dirVectors16[DIR_L], wishDir);

            if (dot_R > dot_L) {
                DIR16 = DIR_R;
            } else if (dot_R < dot_L) {
                DIR16 = DIR_L;
            }
        }

        return DIR16;
    }
    public static final int directionOf(final int[] v) {
        return directionBetween(v, zeroPoint);
    }
    // Returns one of the 8 directions from k towards a (0 is up, counted clockwise).
    public static int directionBetween(final int[] a, final int[] k) {

        final int dx = a[0] - k[0];
        final int dy = a[1] - k[1];

        if (dx == 0 && dy == 0) {
            return 2;
        }

        final int slope = dx == 0 ? 0 : (dy << 7) / dx;
        final int inverseSlope = dy == 0 ? 0 : (dx << 7) / dy;

        final int LEVEL_MAX = 309;

        if (dx == 0 || slope > LEVEL_MAX || slope < -LEVEL_MAX) {
            return dy > 0 ? 4 : 0;
        } else if (dy == 0 || inverseSlope > LEVEL_MAX || inverseSlope < -LEVEL_MAX) {
            return dx > 0 ? 2 : 6;
        } else if (dx > 0) {
            return dy > 0 ? 3 : 1;
        } else {
            return dy > 0 ? 5 : 7;
        }
    }
    /**
     * Returns the axis direction within 45 degrees of the vector (181 is 256 times cos 45
     * degrees). Exact diagonals and zero vectors fall back to 2.
     */
    public static int getOrientation4Way(final int[] a, final int[] k) {

        int dot_R, dot_B, dot_L, dot_T;
        final int[] wishDir;

        wishDir = diffVectors(a, k);
        reduceVector(wishDir);

        dot_R = dotVector(dirVectors8[2], wishDir);
        dot_B = dotVector(dirVectors8[4], wishDir);
        dot_L = dotVector(dirVectors8[6], wishDir);
        dot_T = dotVector(dirVectors8[0], wishDir);

        if (dot_R > 181) {
            return 2;
        } else if (dot_B > 181) {
            return 4;
        } else if (dot_L > 181) {
            return 6;
        } else if (dot_T > 181) {
            return 0;
        } else {
            Log.debug("error in getOrientation4Way");
        }
        return 2;
    }
    public static boolean isNear(final int[] a, final int[] b, final int dist) {
        return isNearXY(a[0], a[1], b[0], b[1], dist);
    }
    public static boolean isNearXY(final int ax, final int ay, final int bx, final int by, final int dist) {
        if (approxLength(ax - bx, ay - by) < dist) {
            return true;
        } else {
            return false;
        }
    }
    // Sine of an angle in degrees, scaled by 256.
    public static int sinDeg(int x) {
        x = x % 360;

        if (x < 0) {
            x = 360 + x;
        }

        if (x <= 90) {
            return sinTableLookup(x);
        } else if (x <= 180) {
            x = 180 - x;
            return sinTableLookup(x);
        } else if (x <= 270) {
            x = x - 180;
            return -sinTableLookup(x);
        }
        x = 360 - x;
        return -sinTableLookup(x);
    }
    private static int sinTableLookup(final int x) {
        if (x == 90) {
            return sinTable[10];
        }
        final int fraction = x % 9;
        final int j = x / 9;
        final int i = fraction * (sinTable[j + 1] - sinTable[j]) / 9;
        return sinTable[j] + i;
    }
    public static int cosDeg(final int x) {
        return sinDeg(90 - x);
    }
    public static final boolean hasFlagBits(final int a, final int k)
    {
        if ((a & k) != 0) {
            return true;
        } else {
            return false;
        }
    }
    public static final int orBits(final int a, final int k)
    {
        return a | k;
    }
    public static final int clearBits(final int a, final int k) {
        return a & (~k);
    }
    /**
     * Returns a value from min to max inclusive.
     */
    public static final int randomRange(final int min, final int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
    /**
     * Loads the startup images. A failure leaves the missing images null.
     */
    private static void loadLogoImages() {
        try {
            splashImage = Image.createImage("/logo.png");
            iconImage = Image.createImage("/ubi.png");
            if (!hideNew) {
                bannerImage = Image.createImage("/new.png");
            }
        } catch (Exception e) {
            Log.debug("load brightwave logo fail");
        }
    }
    /**
     * Every band c has 20 rows with random insets of 0 to 49 plus c * 20, plus a curve (t - 10)^2
     * that pushes rows near the band's top and bottom inward. Later bands sit further in.
     */
    private static void initStripes() {
        stripeEnds = new int[2 * 8 * 20];
        int curve = 0;
        for (int c = 0; c < 8; c++) {
            for (int t = 0; t < 20; t++) {
                int dhalf = t - 20 / 2;
                if (dhalf < 0) {
                    dhalf = -dhalf;
                }
                curve = dhalf * dhalf;
                stripeEnds[c * 20 * 2 + t * 2 + 0] = Math.abs(randomRange(0, 49)) + c * 20 + curve;
                stripeEnds[c * 20 * 2 + t * 2 + 1] = Math.abs(randomRange(0, 49)) + c * 20 + curve;
            }
        }
    }
    /**
     * Draws the first countMax bands over rows 64 to 83, each line from its left inset to its
     * right inset. Every unit of linesOff widens each side by 10 pixels, and a line is skipped
     * when its ends cross.
     */
    private static void drawStripes(Graphics g, int countMax, int linesOff) {
        int k = 0;
        for (int i = 0; i < countMax; i++) {
            g.setColor(colorPalette[i]);
            for (int t = 0; t < 20; t++) {
                final int x1 = stripeEnds[k++] - linesOff * (640 / 64);
                final int x2 = GENERIC_SCREEN_WIDTH - stripeEnds[k++] + linesOff * (640 / 64);

                if (x1 < x2) {
                    g.drawLine(x1, 64 + t, x2, 64 + t);
                }
            }
        }
    }
    /**
     * Phases 10 to 19 play the stripes. Phases 11 to 14 draw 2, 4, 6 and 8 bands with offsets 14,
     * 10, 6 and 2, so the lines shrink in. Phases 15 to 18 draw 2 to 8 bands with offsets 2 to 8.
     * After phase 19 the stripe data is dropped and false is returned.
     */
    private static boolean drawStripeIntro(Graphics g) {
        if (animPhase == 10) {
            clearScreen();
        }
        if (animPhase == 10) {
            initStripes();
        }

        if (animPhase >= 10 + 1 && animPhase <= 10 + 9) {
            clearScreen();
        }
        if (animPhase >= 10 + 1 && animPhase <= 10 + 4) {
            final int bandCount = (animPhase - 10) * 2;
            drawStripes(g, bandCount, 2 * (9 - bandCount));
        }
        if (animPhase >= 10 + 5 && animPhase <= 10 + 8) {
            final int bandCount = (animPhase - 9 - 5) * 2;
            drawStripes(g, bandCount, bandCount);
        }

        if (animPhase > 10 + 9) {
            stripeEnds = null;
            clearScreen();
            return false;
        }

        return true;
    }
    // Stores x, y and line in the first free slot of the chosen triple list.
    public static void addLine(final int listId, final int x, final int y, final int line) {
        int[] lines;
        if (listId == 0) {
            lines = hitEffects;
        } else if (listId == 3) {
            if (focusActor != null) {
                return;
            }
            lines = effectType;
        } else {
            lines = tracers;
        }
        for (int t = 0; t < lines.length - 1; t += 3) {
            if (lines[t + 3] == -1) {
                lines[t + 1] = x;
                lines[t + 2] = y;
                lines[t + 3] = line;
                lines[0]++;
                return;
            }
        }
    }
    /**
     * The value packs the animation in bits 8 to 15 and the frames already played in the low byte.
     * One actor plays every effect: it is set to the effect's animation, brought to that frame,
     * stepped once and drawn. A finished effect frees its triple.
     */
    private static void stepLines(int[] lines, Actor dummyLabel, int maxSize) {
        if (lines[0] <= 0) {
            return;
        }
        int t = 0;
        // t advances by 3 per pass, so with maxSize 10 the loop visits all ten triples (indices
        // 1..30).
        while (t < maxSize * 3) {
            int x, y, line;

            x = lines[++t];
            y = lines[++t];
            line = lines[++t];

            if (line != -1) {
                final int anim = (line & 0x0000FF00) >> 8;
                dummyLabel.setAnimation(anim);
                // The low byte counts the frames already played, so the shared actor catches up.
                for (int f = line & 0x000000FF; f > 0; f--) {
                    dummyLabel.updateAnim();
                }
                dummyLabel.pos[0] = x;
                dummyLabel.pos[1] = y;
                dummyLabel.updateAnim();
                dummyLabel.drawAnim();
                lines[t]++;
                if (dummyLabel.finished) {
                    lines[t] = -1;
                    lines[0]--;
                }
            }
        }
    }
    /**
     * Hit effects play through stepLines. Tracer triples hold a direction vector in x and y and
     * pack the origin x in bits 16 to 30 and the origin y in the low 16 bits. Each tracer is drawn
     * once and freed in the same frame.
     */
    private static void drawLines(Graphics g) {
        int x1, y1, x2, y2;
        if (hitEffectActor == null) {
            hitEffectActor = new Actor(12, 0, 0, 0, 0, 0);
        }
        stepLines(hitEffects, hitEffectActor, 10);

        lineJitter = (byte) (Math.abs(random.nextInt()) & 0x00000003);
        {
            if (tracers[0] > 0) {
                for (int t = 0; t < tracers.length - 1; t += 3) {
                    if (tracers[t + 3] != -1) {
                        int x, y, acc_x, acc_y, speed, delta, lineLen;
                        x = tracers[t + 1];
                        y = tracers[t + 2];

                        acc_x = Math.abs(x);
                        acc_y = Math.abs(y);
                        speed = Math.min(acc_x, acc_y);
                        // approximate length of (x, y)
                        lineLen = acc_x + acc_y - (speed >> 1) - (speed >> 2) + (speed >> 3);
                        if (lineLen != 0) {
                            // A tracer with bit 31 set is drawn as its full vector on frames where
                            // lineJitter is 2.
                            if ((tracers[t + 3] & 0x80000000) != 0 && (lineJitter == 2)) {
                                delta = ((tracers[t + 3] & 0x7FFF0000) >> 16) - cameraX;
                                x1 = x + delta;
                                delta = (tracers[t + 3] & 0x0000FFFF) - cameraY;
                                y1 = y + delta;
                                x2 = x1 + x;
                                y2 = y1 + y;
                            } else {
                                int lineSpeed;
                                // Out-of-range map indices fall back to speed 10 and, below, to
                                // colour 0xEEEEEE.
                                if (currentMap < lineSpeeds.length && currentMap >= 0) {
                                    lineSpeed = lineSpeeds[currentMap];
                                } else {
                                    lineSpeed = 10;
                                }
                                // Otherwise a short segment of about lineSpeed pixels is drawn
                                // along the direction, shifted by lineJitter segments. For the
                                // vector (30, 40) the length is about 51, so a speed of 10 gives a
                                // segment of 300 / 51 = 5 by 400 / 51 = 7 pixels.
                                acc_x = x * lineSpeed;
                                acc_y = y * lineSpeed;
                                x1 = ((tracers[t + 3] & 0x7FFF0000) >> 16) + acc_x * (lineJitter) / lineLen - cameraX;
                                x2 = x1 + acc_x / lineLen;
                                y1 = (tracers[t + 3] & 0x0000FFFF) + acc_y * (lineJitter) / lineLen - cameraY;
                                y2 = y1 + acc_y / lineLen;
                            }

                            if (currentMap < lineColors.length && currentMap >= 0) {
                                g.setColor(lineColors[currentMap]);
                            } else {
                                g.setColor(0xEEEEEE);
                            }

                            g.drawLine(x1, y1, x2, y2);
                        }
                        // Each entry in tracers lives for one frame only. It is freed even when
                        // its length is 0 and nothing was drawn.
                        tracers[0]--;
                        tracers[t + 3] = -1;
                    }
                }
            }
        }
    }
    /**
     * Edges count as inside. The box is (left, top, right, bottom).
     */
    public static boolean containsPoint(final int[] box, final int px, final int py) {
        if (px < box[0]) {
            return false;
        }
        if (px > box[2]) {
            return false;
        }
        if (py < box[1]) {
            return false;
        }
        if (py > box[3]) {
            return false;
        }
        return true;
    }
    // Each actor takes two bits in the state words from index 13 on: 1 = state set, 2 = active.
    public static void saveState() {
        savedState = null;
        savedState = new int[13 + Actor.actors.length / 16 + 1];
        savedState[0] = Engine.player.pos[0];
        savedState[1] = Engine.player.pos[1];
        savedState[2] = -1;
        savedState[3] = -1;
        savedState[4] = Engine.player.hp;
        savedState[8] = Actor.sharedFlag ? 1 : 0;
        savedState[9] = Engine.player.hasCompanion ? 1 : 0;
        savedState[12] = Engine.stageFlag ? 1 : 0;

        if (Engine.marker != null && Engine.marker.active) {
            savedState[5] = 1;
            savedState[6] = Engine.marker.pos[0];
            savedState[7] = Engine.marker.pos[1];
        } else {
            savedState[5] = -1;
            savedState[6] = -1;
            savedState[7] = -1;
        }

        if (Engine.player.heldItem != null) {
            savedState[2] = Engine.player.heldItem[0];
            savedState[3] = Engine.player.heldItem[1];
        }

        savedState[10] = enemiesDefeated;
        savedState[11] = itemsCollected;

        // Actor f uses word 13 + f / 16 at bit f * 2 % 32. Actor 17 uses word 14 with the state
        // bit at 1 << 2 and the active bit at 2 << 2.
        for (int f = 0; f < Actor.actors.length; f++) {
            final int t = 13 + f / 16;
            final int q = f * 2 % 32;
            Actor unit = Actor.actors[f];
            if (unit != null) {
                if (unit.status != 0) {
                    savedState[t] |= 1 << q;
                }
                if (unit.active) {
                    savedState[t] |= 2 << q;
                }
            }
        }

        savedFlag = true;
    }
    /**
     * The message shows for 5 of every 10 frames and disappears after 30.
     */
    private static void drawSavedMessage(Graphics g) {
        if (!savedFlag) {
            return;
        }

        overlayPhase++;

        if ((overlayPhase % 10) < 10 / 2) {
            textRenderer.setPalette(2);
            textRenderer.drawString(g, labels[64], savedTextX, savedTextY, 24);
        }

        if (overlayPhase >= 10 * 3) {
            overlayPhase = 0;
            savedFlag = false;
        }
    }
    /**
     * MASK 1 tests the state bit and MASK 2 the active bit of an actor in data that saveState
     * wrote.
     */
    private static boolean isStateFlag(int[] data, int idx, final int MASK) {
        int t = 13 + idx / 16;
        int q = idx * 2 % 32;
        if ((data[t] >> q & MASK) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Creates the level's actors and, when a checkpoint is given, moves the player and counters
     * back to it and removes or deactivates actors by their saved bits. Active actors are
     * refreshed either way.
     */
    private static void restoreState(int[] savedData) {
        createActors();
        if (savedData != null) {
            Engine.player.pos[0] = (savedData[0]);
            Engine.player.pos[1] = (savedData[1]);
            Engine.player.setPosition(Engine.player.pos[0], Engine.player.pos[1]);

            Engine.stageFlag = savedData[12] != 0;
            enemiesDefeated = savedData[10];
            itemsCollected = savedData[11];

            Actor.sharedFlag = savedData[8] != 0;
            Engine.player.hasCompanion = savedData[9] != 0;

            if (Engine.player.hasCompanion) {
                // The companion receives the player's position array itself, so both share one
                // position afterwards.
                Engine.player.companion.pos = Engine.player.pos;
            } else {
                Engine.player.companion = null;
                Engine.companionFollowing = false;
                Engine.player.mode = Actor.defaultMode(0);
            }

            if (savedData[5] > 0 && Engine.marker != null) {
                Engine.marker.active = true;
                Engine.marker.pos[0] = savedData[6];
                Engine.marker.pos[1] = savedData[7];
            }

            Engine.player.hp = savedData[4];
            if (savedData[2] >= 0) {

                Actor.restoreItem(Engine.player.heldItem, savedData[3], 2);
            }

            // The camera jumps to the restored player so the first frame shows it.
            snapCameraKeepCache();
            Engine.player.reset();
            // These loops index Actor.actors up to maxActors, so the array must hold at
            // least that many entries.
            for (int f = 0; f < maxActors; f++) {
                // Types 101, 28, and 55 on map 7 are never removed. Only their active bit is
                // restored. A type 101 actor without the state bit is put into phase 5 with state
                // -1.
                if (Actor.actors[f] != null && (Actor.actors[f].kind == 101 || (Actor.actors[f].kind == 55 && currentMap == 7) || Actor.actors[f].kind == Actor.CHECKPOINT)) {
                    if (Actor.actors[f].kind == 101 && !isStateFlag(savedData, f, 1)) {
                        Actor.actors[f].status = -1;
                        ((Effects) Actor.actors[f]).setPhase(5);
                    }
                    Actor.actors[f].active = isStateFlag(savedData, f, 2);
                } else
                if (!isStateFlag(savedData, f, 1)) {
                    Actor.actors[f] = null;
                } else {
                    Actor.actors[f].active = isStateFlag(savedData, f, 2);
                }
            }
        }
        for (int f = 0; f < maxActors; f++) {
            if (Actor.actors[f] != null && Actor.actors[f].active) {
                Actor.actors[f].refresh();
            }
        }
    }
    /**
     * Draws the frame around the menu screens in the front and shadow colours. While barCounter is
     * positive it uses the alert colours and is skipped on even frames, so it blinks.
     */
    private static void drawFrameBorder(Graphics g) {

        g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);

        int shadow, front;
        if (barCounter > 0) {
            front = frameColors[1][0];
            // blink while the alert colours are shown
            if (frameCounter % 2 == 0) {
                return;
            }
        } else {
            front = frameColors[0][0];
        }
        g.setColor(front);
        g.fillRect(2, 4, 34, 1);
        g.fillRect(36, 1, 56, 1);
        g.fillRect(91 + 1, 4, 35 - 1, 1);

        g.fillRect(2, 143, 34, 1);
        g.fillRect(36, 146, 56, 1);
        g.fillRect(91 + 1, 143, 35 - 1, 1);

        g.fillRect(2, 4, 1, 56);

        g.fillRect(6, 59, 1, 28);
        g.fillRect(2, 88, 1, 56);


        g.fillRect(125, 5, 1, 55);

        g.fillRect(121, 59, 1, 28);
        g.fillRect(125, 88, 1, 57);


        g.fillRect(2, 59, 3 + 1, 1);
        g.fillRect(2, 87, 3 + 2, 1);

        g.fillRect(121, 59, 3 + 1, 1);
        g.fillRect(121, 87, 3 + 2, 1);


        g.fillRect(35, 1, 1, 3);
        g.fillRect(92, 1, 1, 3);
        g.fillRect(36, 146 - 3, 1, 3);
        g.fillRect(91, 146 - 3, 1, 3);


        if (barCounter > 0) {
            shadow = frameColors[1][1];
        } else {
            shadow = frameColors[0][1];
        }
        g.setColor(shadow);
        g.fillRect(2 + 1, 4 + 1, 34, 1);
        g.fillRect(36 + 1, 1 + 1, 56 - 2, 1);
        g.fillRect(91 + 0, 4 + 1, 35 - 1, 1);


        g.fillRect(2 + 0, 143 + 1, 35 - 1, 1);
        g.fillRect(36, 146 + 1, 56, 1);
        g.fillRect(91 + 1, 143 + 1, 35 - 1, 1);


        g.fillRect(3, 4 + 1, 1, 53 + 1);

        g.fillRect(6 + 1, 59, 1, 28 + 1);
        g.fillRect(2 + 1, 88 + 1, 1, 56 - 2);

        g.fillRect(0 + 124, 4 + 1, 1, 53 + 1);

        g.fillRect(121 - 1, 59, 1, 28 + 1);
        g.fillRect(124 + 0, 88, 1, 55);


        g.fillRect(0 + 2, 59 + 1, 3 + 1, 1);
        g.fillRect(0 + 3, 88 + 0, 3 + 2, 1);

        g.fillRect(120 + 2, 59 + 1, 3 + 1, 1);
        g.fillRect(120 + 0, 88 + 0, 3 + 1, 1);


        g.fillRect(36, 2, 1, 2 + 1);
        g.fillRect(91 + 0, 2, 1, 2 + 1);
        g.fillRect(35, 145, 1, 2 + 1);
        g.fillRect(92, 145, 1, 2 + 1);

    }
    private static void drawBottomBar(Graphics g) {

        g.setClip(0, 128, 128, 21);
        sprites[14].drawAnimFrame(g, 61, 0, 2, 218 - 36 - 36 - 0, 0, 0, 0);

    }
    /**
     * Covers the top 8 rows and the bottom bar with black, draws the health bar and, on path
     * levels, a progress marker. Other levels show the two counters in the bottom bar.
     */
    private static void paintHud(final Graphics graphics) {
        if (currentMap == 7 && Effects.banner.active) {
            textRenderer.setPalette(0);
            textRenderer.drawString(graphics, labels[87], 30, 23, 8);
            Effects.draw(graphics);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 8);
        graphics.fillRect(0, 0, 128, 8);
        graphics.setClip(0, 128, 128, 21);
        graphics.fillRect(0, 128, 128, 21);
        int barLength;
        // Bar length is clamped to fullHp, which must be nonzero for the divisions below. With
        // fullHp 100 and health 50 the bar is 34 pixels wide at level 50.
        if (Actor.player == null) {
            barLength = 0;
        } else if (!Engine.player.hasCompanion) {
            barLength =  Actor.player.hp > fullHp ? fullHp
                 : Actor.player.hp;
            drawSprite(graphics, 14, 69, 0, 5, 129, 0, 0);
        } else {
            barLength =  Engine.player.companion.hp > fullHp ? fullHp
                 : Engine.player.companion.hp;
            drawSprite(graphics, 14, 69, 0, 5, 129, 0, 0);
        }
        // The width is scaled to 69 pixels, and the second value is the health percentage that
        // picks the colour.
        drawFlashBar(graphics, 42, 143, 69 * barLength / fullHp,
             100 * barLength / fullHp);
        // isPathLevel is indexed by currentMap like dialogScripts, so both must keep eight entries.
        if (isPathLevel[currentMap]) {
            if (Actor.hudHidden) {
                return;
            }
            if (bgOrigin != null) {
                final int playerPos =  Engine.player.companion.pos[1] >> 8;
                final int mapSize = (currentMap == 2 ? 630 : 600 ) * 8;
                final int levelSizePx = bgOrigin[1] * 8;
                final int markerX;
                if (levelSelection == 2) {
                    // The marker position is the distance left scaled to 67 pixels. For menu 2, bgOrigin[1]
                    // = 600 and playerPos 2400: 2400 * 67 / 5040 = 31. A negative result makes drawGauge
                    // fill nothing.
                    markerX = (levelSizePx - playerPos) * 67 / mapSize - 17;
                } else {
                    markerX = (levelSizePx - playerPos) * 67 / mapSize;
                }
                graphics.setClip(0, 8, 128, 120);
                drawGauge(graphics, 28, 12, markerX);
                drawSprite(graphics, 14, 47, 0, 23, 10, 0, 0);
                drawSprite(graphics, 14, 60, 0, 28 + markerX, 9, 0, 0);
            }
            return;
        }
        // Only the player Engine keeps these counters. The bottom bar shows scores[1] at the right
        // and counts[1] left of it.
        final int[] stats =  ((Engine)  Actor.player).counts;
        textRenderer.setPalette(0);
        textRenderer.drawString(graphics, "" + ( ((Engine)  Actor.player).scores[1]),
             120, 138, 1);
        textRenderer.drawString(graphics, "" + stats[1], 82, 138, 1);
    }
    /**
     * Above 60 percent the first colours are used, above 40 the second, and otherwise the third,
     * shown only on frames where frameCounter % 6 is 4 or 5.
     */
    private static void drawFlashBar(final Graphics graphics,
                                                                     final int x,
                                                                     final int y,
                                                                     final int width,
                                                                     final int level) {
        int visible = 1;
        final int[] colors;
        if (level > 60) {
            colors = barColors[0];
        } else if (level > 40) {
            colors = barColors[1];
        } else {
            colors = barColors[2];
            visible = frameCounter % 6 > 3 ? 1 : 0;
        }
        if (visible != 0) {
            graphics.setColor(colors[0]);
            graphics.fillRect(x, y, width, 1);
            graphics.fillRect(x, y + 3, width, 1);
            graphics.setColor(colors[1]);
            graphics.fillRect(x, y + 1, width, 2);
        }
    }
    /**
     * Three rows, the middle two high: a dark edge, a bright fill and a dark edge.
     */
    private static void drawGauge(final Graphics graphics,
                                                                final int x,
                                                                final int y,
                                                                final int width) {
        graphics.setColor(10526720);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(16776960);
        graphics.fillRect(x, y + 1, width, 2);
        graphics.setColor(10526720);
        graphics.fillRect(x, y + 3, width, 1);
    }
    /**
     * Shows the hint frame for stages 0 and 1 (sprite frames 49 and 50) while the hint is active.
     */
    private static void paintHint(final Graphics graphics) {
        if (Engine.hint == null) {
            return;
        }
        if (!Engine.hint.active || Engine.hint.stage >= 2) {
            return;
        }
        drawSprite(graphics, 14, 49 + Engine.hint.stage, 0, 64, 10,
             0, 0);
    }
    /**
     * Moves the dialog box between modes: opening ends when actors[1] finishes animation 12, then
     * text reveals in mode 1, then mode 2 once all is shown, or mode 3 after the text has been
     * cleared.
     */
    private static void updateTabs() {
        if (phaseMode == 0) {
            if (isTabDone()) {
                setTabMode(1);
            }
        } else if (isTextEnd()) {
            if (isTextEmpty()) {
                setTabMode(3);
            } else {
                setTabMode(2);
            }
        } else {
            setTabMode(1);
        }
        if (actors == null) {
            return;
        }
        for (int index = 0; index <3; index++) {
            if (actors[index] == null) {
                continue;
            }
            if (!actors[index].active) {
                continue;
            }
            actors[index].update();
        }
    }
    /**
     * Starts the opening animation: actors[1] plays 12, actors[0] the speaker animation from the
     * script, and actors[2] plays 9.
     */
    private static void resetTabs() {
        setTabMode(0);
        actors[1].setAnimation(12);
        actors[0].setAnimation(dialogScript[1 + scriptStep]);
        actors[2].setAnimation(9);
    }
    /**
     * Changes all three dialog box actors to the mode. Modes 0 to 2 show them, and any other mode
     * hides them.
     */
    private static void setTabMode(final int tabMode) {
        phaseMode = tabMode;
        for (int index = 0; index <3; index++) {
            actors[index].setMode(tabMode);
            switch (tabMode) {
                // Mode 0 falls through on purpose. It stamps textStartFrame and then activates the actor like
                // modes 1 and 2, and any other mode deactivates it.
                case 0:
                    textStartFrame = frameCounter;
                case 1:
                case 2:
                    actors[index].active = true;
                    break;
                default:
                    actors[index].active = false;
                    break;
            }
        }
    }
    /**
     * Starts dialog script frame of the current level at its first line. Bits 8 to 15 of flags
     * choose auto-advance, so 0x100 makes the line move on by itself.
     */
    private static boolean loadFrame(final int frame, final int flags) {
        if (dialogScripts[currentMap][frame] == null) {
            return false;
        }
        scriptIndex = frame;
        scriptStep = 0;
        boolean autoAdvance = false;
        if ((flags >> 8 & 0xff) > 0) {
            autoAdvance = true;
        }
        // setMessage must run before getMessagePage, which slices message using Sprite.pageBounds
        // filled by the split.
        setMessage(texts[dialogScripts[currentMap][scriptIndex][scriptStep]], textRenderer);
        dialogPage = 0;
        dialogText = getMessagePage(dialogPage);
        setText(dialogText, autoAdvance);
        // dialogScript must be set before resetTabs, which reads dialogScript[1 + scriptStep] for the
        // animation of actors[0].
        dialogScript = dialogScripts[currentMap][scriptIndex];
        resetTabs();
        return true;
    }
    /**
     * Wraps the text to 75 pixels and splits it into pages of 2 lines.
     */
    private static void setMessage(final String text, final Sprite sprite) {
        messageFont = sprite;
        message = sprite.wrapText(text, 75);
        Sprite.splitPages(message, 2);
        messagePageCount =  Sprite.pageCount;
    }
    private static String getMessagePage(final int index) {
        // Returns null when no font is set or index is past the last page. setText(null) then
        // makes isTextEmpty true, and updateTabs moves to mode 3.
        if (messageFont != null && messagePageCount >= index + 1) {
            return message.substring(Sprite.pageBounds[index * 2],
                 Sprite.pageBounds[index * 2 + 1]);
        }
        Log.print("Mstring is over");
        return null;
    }
    private static boolean isLastPage(final int index) {
        if (messagePageCount == index + 1) {
            return true;
        }
        return false;
    }
    private static boolean isTabDone() {
        if (actors[1].animationId == 12) {
            if (actors[1].finished) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Draws the dialog box. During the opening only the animations are drawn. Afterwards the frame
     * shows, and the text appears 10 frames after the opening began.
     */
    private static void paintTabs(final Graphics graphics) {
        if (!dialogActive) {
            return;
        }
        graphics.setClip(0, 8, 128, 120);
        drawSprite(graphics, 14, 11, 0, 6, 10, 0, 0);
        drawSprite(graphics, actors[0], 6, 10);
        drawSprite(graphics, actors[2], 6, 10);
        if (phaseMode == 0) {
            drawSprite(graphics, actors[1], 38, 10);
            return;
        }
        drawSprite(graphics, 14, 13, 0, 38, 10, 0, 0);
        if (hasElapsed(textStartFrame, 10)) {
            textRenderer.setLineSpacing(4);
            textRenderer.setPalette(0);
            drawLine(textRenderer, graphics, 41, 20, 0);
        }
        drawSprite(graphics, actors[1], 150, 41);
    }
    private static void createBubble() {
        textBubble = new Actor();
        textBubble.setSprite(sprites[2], 50);
    }
    /**
     * Shows the hint bubble above and right of the player while the player stands in the hint area
     * of the first level.
     */
    private static void paintBubble(final Graphics graphics) {
        if (!canShowBubble()) {
            return;
        }
        if (textBubble == null) {
            createBubble();
        }
        final int focusX =  Actor.player.pos[0];
        final int focusY =  Actor.player.pos[1];
        final int screenX = (focusX >> 8) - cameraX - 0 + 20;
        final int screenY = (focusY >> 8) - cameraY - 8 - 5;
        textBubble.draw(graphics, screenX, screenY);
    }
    private static boolean canShowBubble() {
        if (currentMap != 0) {
            return false;
        }
        if (hintDone == 1) {
            return false;
        }
        if (!inRect(hintRects)) {
            return false;
        }
        return true;
    }
    /**
     * Compares the player's fixed-point position with the two corners, edges included.
     */
    private static boolean inRect(final int[][] rect) {
        final int x =  Actor.player.pos[0];
        final int y =  Actor.player.pos[1];
        final int x1 = rect[0][0];
        final int y1 = rect[0][1];
        final int x2 = rect[1][0];
        final int y2 = rect[1][1];
        if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
            return true;
        }
        return false;
    }
    /**
     * True on the first level when item is the one in the slot given by the player's parameter 6.
     */
    public static boolean isSelected(final Effects item) {
        if (currentMap != 0) {
            return false;
        }
        final int index =  Actor.player.params[6];
        final int length = Actor.items.length;
        for (int slot = 0; slot <length; slot++) {
            if (item == Actor.items[slot]) {
                if (slot == index) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void dismissHint() {
        if (currentMap != 0) {
            return;
        }
        if (hintDone == 0) {
            hintDone = 1;
        }
    }
    private static int getScoreValue() {
        return ((Engine) Actor.player).scores[1];
    }
    /**
     * The first level's key tutorial. Once the score is above 0 a key bubble shows. Pressing *
     * replaces it with the text bubble, and pressing key 5 (mask 32, the value of ' ') ends the
     * tutorial for the rest of the level.
     */
    private static void updateBubble() {
        if (currentMap != 0) {
            return;
        }
        if (!bubblesEnabled) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        if (bubbleActive) {
            if (isKeyPressed(262144)) {
                bubbleActive = false;
                bubbleShown = true;
                keyBubble = null;
            }
            return;
        }
        if (bubbleShown) {
            if (isKeyPressed(' ')) {
                bubbleActive = false;
                bubbleShown = false;
                bubblesEnabled = false;
                textBubble = null;
                keyBubble = null;
            }
            return;
        }
        if (getScoreValue() > 0) {
            bubbleActive = true;
        }
    }
    /**
     * Draws whichever tutorial bubble is active at the same spot as paintBubble.
     */
    private static void paintBubbles(final Graphics graphics) {
        if (currentMap != 0) {
            return;
        }
        if (!bubblesEnabled) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        if (bubbleActive) {
            if (keyBubble == null) {
                keyBubble = new Actor();
                keyBubble.setSprite(sprites[2], 52);
            }
            final int focusX =  Actor.player.pos[0];
            final int focusY =  Actor.player.pos[1];
            final int screenX = (focusX >> 8) - cameraX - 0 + 20;
            final int screenY = (focusY >> 8) - cameraY - 8 - 5;
            keyBubble.draw(graphics, screenX, screenY);
            return;
        }
        if (bubbleShown) {
            if (textBubble == null) {
                textBubble = new Actor();
                textBubble.setSprite(sprites[2], 50);
            }
            final int focusX =  Actor.player.pos[0];
            final int focusY =  Actor.player.pos[1];
            final int screenX = (focusX >> 8) - cameraX - 0 + 20;
            final int screenY = (focusY >> 8) - cameraY - 8 - 5;
            textBubble.draw(graphics, screenX, screenY);
            return;
        }
    }
    /**
     * The sheet's palette stays set to palette after the call.
     */
    public static final void drawSprite(final Graphics graphics,
                                                                            final int sheet,
                                                                            final int frame,
                                                                            final int variant,
                                                                            final int x,
                                                                            final int y,
                                                                            final int palette,
                                                                            final int transform) {
        sprites[sheet].setPalette(palette);
        sprites[sheet].drawAnimFrame(graphics, frame, variant, x, y, transform, 0, 0);
    }
    /**
     * Counts down the border alert, the effect timer and the actor flash once per play frame.
     */
    private static void tickTimers() {
        if (state == 3) {
            barCounter = barCounter > 0 ? --barCounter : 0;
            Effects.timer = Effects.timer > 0 ?
                 --Effects.timer : 0;
            if (Effects.flashing && Effects.timer < 50) {
                Effects.flashing = false;
            }
            if (--Actor.flashTimer <= 0) {
                Actor.flashTimer = 0; Actor.flashTarget = null;
                Actor.flashSource = null;
            }
        }
    }
    // Walks the segment in 12-bit fixed point; on the first change of containment
    // the hit point is snapped to the nearest edge of the box.
    public static boolean segmentBlocked(int x1,
                                                                             int y1,
                                                                             final int x2,
                                                                             final int y2,
                                                                             final int[] box,
                                                                             final int[] hit) {
        int steps;
        if (hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // The sample count is twice the longer axis in 8-pixel units plus one, so it is never zero and
        // the segment is probed about every 4 pixels. For dx = 40, dy = 16 this gives 5, doubled to
        // 10, and 11 steps.
        steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) /
             8);
        steps <<= 1;
        steps++;
        final int stepX = (dx << 12) / steps;
        final int stepY = (dy << 12) / steps;
        x1 <<= 12;
        y1 <<= 12;
        final boolean startBlocked = containsPoint(box, x1 >> 12,
             y1 >> 12);
        for (int step = 0; step < steps; step++) {
            x1 = x1 + stepX;
            y1 = y1 + stepY;
            if (containsPoint(box, x1 >> 12, y1 >> 12) != startBlocked) {
                if (hit != null) {
                    hit[0] = x1 >> 12;
                    hit[1] = y1 >> 12;
                    final int distLeft = Math.abs(hit[0] - box[0]);
                    final int distRight = Math.abs(hit[0] - box[2]);
                    final int distTop = Math.abs(hit[1] - box[1]);
                    final int distBottom = Math.abs(hit[1] - box[3]);
                    if (Math.min(distLeft, distRight) < Math.min(distTop, distBottom)) {
                        hit[0] = distLeft < distRight ? box[0] : box[2];
                    } else {
                        hit[1] = distTop < distBottom ? box[1] : box[3];
                    }
                }
                return true;
            }
        }
        return false;
    }
    // Reveals the text up to two visible characters per tick.
    private static void drawLine(
        final Sprite sprite,
        final Graphics graphics,
        final int x,
        final int y,
        final int width) {
        if (missionText == null) {
            return;
        }
        final String text = missionText;
        // revealDelay is the wait passed to hasElapsed before the next reveal. It is 2 after a space or
        // newline and 1 otherwise, so the text pauses briefly at word gaps.
        if (hasElapsed(lastRevealFrame, revealDelay)) {
            lastRevealFrame = frameCounter;
            int charCount = 0;
            // This advances revealEnd until two characters other than a space or newline have been
            // counted. Gaps cost no count, so each tick reveals up to two visible characters.
            while (true) {
                if (charCount < 2) {
                    revealEnd++;
                    if (revealEnd < text.length() - 1) {
                        char charAt;
                        if ((charAt = text.charAt(revealEnd)) != ' ' &&
                             charAt != '\n') {
                            charCount++;
                            continue;
                        }
                    } else {
                        // Reaching the last index stamps revealDoneFrame. advanceText measures its auto-advance
                        // delay from that moment.
                        if (revealEnd == text.length() - 1) {
                            revealDoneFrame = frameCounter;
                            charCount++;
                            continue;
                        }
                        // This clamps past the end, so revealEnd never exceeds text.length() - 1. The text
                        // must hold at least one character, or the charAt below reads outside it.
                        revealEnd = text.length() - 1;
                    }
                }
                break;
            }
            char charAt;
            if ((charAt = text.charAt(revealEnd)) == ' ') {
                revealDelay = 2;
            } else if (charAt == '\n') {
                revealDelay = 2;
            } else {
                revealDelay = 1;
            }
        }
        // The end index is exclusive, so the +1 keeps the character at revealEnd on screen.
        sprite.drawString(graphics, text, revealStart, revealEnd + 1,
             x, y, width, false);
    }
    /**
     * Reveals one character per call (up to eight in menu mode) and keeps at most maxLines lines
     * on screen by scrolling. Returns false on the call where a scroll happened.
     */
    private static boolean drawWrapped(
        final Sprite sprite,
        final Graphics graphics,
        final int x,
        final int y,
        final int maxLines,
        final int width) {
        if (missionText == null) {
            return true;
        }
        final String text = missionText;
        if (hasElapsed(lastRevealFrame, 0)) {
            lastRevealFrame = frameCounter;
            if (revealEnd < text.length() - 1) {
                revealEnd++;
                // In menu mode up to 7 extra characters are revealed per tick. Scanning stops at a newline
                // or two characters before the end, so the end check above still stamps revealDoneFrame.
                if (drawingMenu) {
                    int scan = 0;
                    while (text.charAt(revealEnd) != '\n' && revealEnd < text.length() - 2 && scan < 7) {
                        revealEnd++;
                        scan++;
                    }
                }
            } else {
                revealEnd = text.length() - 1;
                revealDoneFrame = frameCounter;
            }
            char charAt;
            if ((charAt = text.charAt(revealEnd)) == ' ') {
                revealDelay = 2;
            } else if (charAt == '\n') {
                revealDelay = 2;
                lineCount++;
                // Once maxLines newlines are showing, revealStart moves just past the first newline after
                // it. This scrolls the text by one line, and false tells the caller a scroll happened. A
                // newline is assumed to exist after revealStart.
                if (lineCount >= maxLines) {
                    int newStart = revealStart;
                    while (text.charAt(newStart) != '\n') {
                        newStart++;
                    }
                    revealStart = newStart + 1;
                    lineCount--;
                    return false;
                }
            } else {
                revealDelay = 1;
            }
        }
        sprite.drawString(graphics, text, revealStart, revealEnd + 1,
             x, y, width, false);
        return true;
    }
    /**
     * Starts revealing text from its beginning, recording whether it auto-advances.
     */
    private static void setText(final String text, final boolean autoAdvance) {
        autoLine = autoAdvance;
        resetText(text);
    }
    /**
     * null clears the text, which makes isTextEmpty and isTextEnd true.
     */
    private static void resetText(final String text) {
        missionText = text;
        revealStart = 0;
        revealEnd = 0;
        revealDelay = 0;
        lastRevealFrame = 0;
        lineCount = 0;
    }
    /**
     * Reveals the whole text at once.
     */
    private static void seekLineEnd() {
        if (missionText == null) {
            return;
        }
        revealEnd = missionText.length() - 1;
    }
    /**
     * A missing text counts as fully shown.
     */
    private static boolean isTextEnd() {
        if (missionText == null) {
            return true;
        }
        if (revealEnd + 1 >= missionText.length()) {
            return true;
        }
        return false;
    }
    private static boolean isTextEmpty() {
        if (missionText == null) {
            return true;
        }
        return false;
    }
    /**
     * Returns 1 when the text is fully shown and confirmed (fire, or 10 frames after it finished
     * when auto-advancing), 2 when fire revealed the rest at once, and 0 otherwise.
     */
    private static int advanceText() {
        if (isTextEnd()) {
            if (!autoLine && isKeyPressed(Engine.FIRE) ||
                 autoLine && hasElapsed(revealDoneFrame, 10)) {
                return 1;
            }
        } else if (!autoLine && isKeyPressed(Engine.FIRE)) {
            seekLineEnd();
            return 2;
        }
        return 0;
    }
    /**
     * Recreates the minimap buffer. A map 100 cells wide is 200 minimap pixels, so miniX may go up
     * to 170.
     */
    public static void resetMiniMap() {
        initMiniMap();
        maxMiniX = mapWidth * 2 - 30;
        maxMiniY = mapHeight * 2 - 30;
        System.gc();
    }
    /**
     * Draws the minimap or, during a cutscene, the hover unit in its place, and then the two frame
     * outlines.
     */
    private static void paintMiniMap(final Graphics graphics) {
        if (cutsceneActive) {
            if (hoverUnit != null) {
                graphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
                graphics.setColor(frameColors[0][1]);
                graphics.fillRect(miniMapX, 10, 30, 30);
                drawSprite(graphics, hoverUnit, miniMapX + 1,
                     25);
            }
        } else {
            drawMiniMapView(graphics);
            paintMiniDots(graphics);
        }
        screenGraphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
        graphics.setColor(frameColors[0][0]);
        graphics.drawRect(miniMapX - 1, 9, 32, 32);
        graphics.setColor(frameColors[0][1]);
        graphics.drawRect(miniMapX, 10, 30, 30);
    }
    /**
     * Centres the 30-pixel minimap window on the player, at 2 minimap pixels per 8-pixel cell,
     * clamped to the map, and brings the buffer up to date.
     */
    private static void updateMiniMap() {
        miniX = ( Engine.player.pos[0] >> 8) * 2 / 8 - 15;
        miniY = ( Engine.player.pos[1] >> 8) * 2 / 8 - 15;
        // When the pre-decrement makes blink negative it becomes 40, so it counts 40, 39 ... 0 and
        // then 40 again.
        blink = --blink + 10 < 10 ? 40 : blink;
        if (miniX < 0) {
            miniX = 0;
        } else if (miniX > maxMiniX) {
            miniX = maxMiniX;
        }
        if (miniY < 0) {
            miniY = 0;
        } else if (miniY > maxMiniY) {
            miniY = maxMiniY;
        }
        if (cutsceneActive) {
            if (hoverUnit == null) {
                hoverUnit = new Actor(14, 0, 0, 0, 0, 53);
            }
            hoverUnit.update();
        }
        setMiniView(miniX, miniY);
    }
    /**
     * Plots each active actor as a 2x2 dot. Positions are scaled to the minimap and then by 3/4
     * around the window. Side 0 always shows, side 1 mechanisms show only in the listed statuses,
     * and enemies are hidden on frames where frameCounter % 5 is 4.
     */
    private static void paintMiniDots(final Graphics graphics) {
        graphics.setClip(miniMapX - 1, 10, 32, 30);
        int index = 0;
        for (index = 0; index <  Actor.actorCount; index++) {
            if ( Actor.allActors[index] == null) {
                continue;
            }
            if (! Actor.allActors[index].active) {
                continue;
            }
            if ( Actor.allActors[index].pos == null) {
                continue;
            }
            final int dotX = miniMapX + 3 + (( Actor.allActors[index].pos[0] >>
                 8) * 2 / 8 - miniX) * 3 / 4;
            final int dotY = 10 + (( Actor.allActors[index].pos[1] >>
                 8) * 2 / 8 - (miniY - 5)) * 3 / 4;
            int[] colors = null;
            if ( Actor.allActors[index].side == 0) {
                colors = buttonColorsD;
            } else if ( Actor.allActors[index].side == 1) {
                if ( Actor.allActors[index].kind == 100 &&  Actor.allActors[index].status != 7 ||
                    Actor.allActors[index].kind == 101 && Actor.allActors[index].status != 5 ||
                    Actor.allActors[index].kind == 103 && Actor.allActors[index].status != 3 ||
                    Actor.allActors[index].kind == 104 && Actor.allActors[index].params[1] != 0 && Actor.allActors[index].status != 0) {
                    colors = pickPalette(Actor.allActors[index]);
                }
            } else if ( Actor.allActors[index].kind == Actor.ENEMY) {
                if (frameCounter % 5 > 3) {
                    continue;
                }
                colors = buttonColorsE;
            } else if ( Actor.allActors[index].kind == 107) {
                colors = buttonColorsE;
            }
            if (colors != null) {
                graphics.setColor(colors[1]);
                graphics.fillRect(dotX, dotY, 2, 2);
            }
        }
    }
    /**
     * Chooses the dot colours of a mechanism from its kind and status.
     */
    private static int[] pickPalette(final Actor actor) {
        final int[] palette;
        final int status = actor.status;
        switch (actor.kind) {
            case 100:
                if (status == 1 || status == 3) {
                    palette = buttonColorsA;
                } else if (status == 6) {
                    palette = buttonColorsB;
                } else {
                    palette = buttonColorsC;
                }
                return palette;
            case 101:
                if (status == 3) {
                    palette = buttonColorsA;
                } else if (status == 4) {
                    palette = buttonColorsB;
                } else {
                    palette = buttonColorsC;
                }
                return palette;
            case 104:
                if (status == 10) {
                    palette = buttonColorsC;
                } else {
                    palette = buttonColorsA;
                }
                return palette;
        }
        palette = buttonColorsA;
        return palette;
    }
    /**
     * The minimap buffer is 32x32 pixels, 16x16 cells of 2 pixels, shown through a 30x30 window.
     */
    private static void initMiniMap() {
        miniMapImage = Image.createImage(32, 32);
        miniGraphics = miniMapImage.getGraphics();
        resetCursor(1);
        miniClipX = miniMapX;
        miniClipY = 10;
        miniClipWidth = 30;
        miniClipHeight = 30;
    }
    /**
     * The minimap buffer uses 2-pixel cells, 16 columns and 16 rows.
     */
    private static void setMiniView(final int x, final int y) {
        updateView(x, y, 1, 2, 2, 16, 16);
    }
    private static void drawMiniMapCells(final int minX, final int minY, int maxX, int maxY) {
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
                drawMiniMapCell(x, y);
            }
        }
    }
    /**
     * Each cell is a 3x3 square that overlaps its neighbours by one pixel. Blocked cells (flag 8)
     * keep the first colour, and walkable cells are painted over with the second.
     */
    private static void drawMiniMapCell(final int x, final int y) {
        final int px = 2 * x % 32;
        final int py = 2 * y % 32;

        miniGraphics.setColor(0x2DA5AC);
        miniGraphics.fillRect(px, py, 3, 3);

        if (!cellHasFlags(x, y, 8)) {
            miniGraphics.setColor(0x2C5B5E);
            miniGraphics.fillRect(px, py, 3, 3);
        }
    }
    /**
     * The minimap buffer is a 32x32 tile that wraps around, so the view at (miniX, miniY) is
     * stitched from four blits, one per quadrant. For example, miniX = 40 gives offX = 8, leftW =
     * 24 and rightW = 8. A zero-width quadrant is dropped by drawMiniMapPiece.
     */
    private static void drawMiniMapView(final Graphics g) {
        final int offX = miniX % 32;
        final int offY = miniY % 32;
        final int leftW = 32 - offX;
        final int rightW = 32 - leftW;
        final int topH = 32 - offY;
        final int bottomH = 32 - topH;

        drawMiniMapPiece(g, miniMapX, 10, leftW, topH, miniMapX - offX, 10 - offY);
        drawMiniMapPiece(g, miniMapX + leftW, 10, rightW, topH, miniMapX + leftW, 10 - offY);
        drawMiniMapPiece(g, miniMapX, 10 + topH, leftW, bottomH, miniMapX - offX, 10 + topH);
        drawMiniMapPiece(g, miniMapX + leftW, 10 + topH, rightW, bottomH, miniMapX + leftW, 10 + topH);
    }
    /**
     * Intersects the target rectangle with the clip window (miniClipX, miniClipY, miniClipWidth, miniClipHeight). srcX
     * and srcY are where the image's top-left goes, and clipping does not move them, so the image
     * stays registered. Nothing is drawn when the intersection is empty.
     */
    private static void drawMiniMapPiece(final Graphics g, int x, int y, int width, int height, final int srcX, final int srcY) {
        if (x < miniClipX) {
            width = width - miniClipX + x;
            x = miniClipX;
        }
        if (y < miniClipY) {
            height = height - miniClipY + y;
            y = miniClipY;
        }
        if (x + width > miniClipX + miniClipWidth) {
            width = miniClipX + miniClipWidth - x;
        }
        if (y + height > miniClipY + miniClipHeight) {
            height = miniClipY + miniClipHeight - y;
        }
        if (width > 0 && height > 0) {
            g.setClip(x, y, width, height);
            g.drawImage(miniMapImage, srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Does nothing unless a code is pending. Only the first keyHistoryPos - 1 digits are joined: with
     * keyHistoryPos 4 and digits 1, 2, 3, x the result is "123".
     */
    private static void flushCode() {
        if (codePending) {
            codeString = "";
            for (int i = 0; i < keyHistoryPos - 1; ++i) {
                codeString = codeString + Integer.toString(keyHistory[i]);
            }
            keyHistoryPos = 0;
            codePending = false;
        }
    }
    /**
     * '0' (48) gives 0. # (35) gives -13.
     */
    private static int digitValue(final int i) {
        return i - 48;
    }
    /**
     * The actor paints with a negated offset, so the offsets move it right and down.
     */
    private static void drawSprite(final Graphics g, Actor actor, final int offsetX, final int offsetY) {
        actor.paint(g, 0 - offsetX, 0 - offsetY);
    }
    private static void setSoftKeys(final int itemRight, final int itemLeft) {
        rightSoftIdx = itemRight;
        leftSoftIdx = itemLeft;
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
        if (rightSoftIdx != -1) {
            // Right soft key text is anchored bottom-right and left soft key text bottom-left,
            // both on row 147.
            textRenderer.drawString(g, labels[rightSoftIdx], 123, 147, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (leftSoftIdx != -1) {
            textRenderer.drawString(g, labels[leftSoftIdx], 5, 147, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
    /** Moves the menu cursor on the navigation keys, skipping a disabled item, and returns the key handled */
    private static int pollDirection(int itemCount) {
        // Up (key 2 or code -1) and down (key 8 or code -6) wrap around the items and skip at most
        // one disabled item. The other groups are left (key 4 or -2), right (key 6 or -5), select
        // (key 5, -20 or -22) and back (-21).
        if (isKeyPressed(1028)) {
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
        if (isKeyPressed(2304)) {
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
        if (isKeyPressed(4112)) {
            return 4112;
        }
        if (isKeyPressed(8256)) {
            return 8256;
        }
        if (isKeyPressed(49184)) {
            return 49184;
        }
        if (isKeyPressed(65536)) {
            return 65536;
        }
        return 0;
    }
    /**
     * Select keeps the level and moves on to the difficulty menu, and back returns to the main
     * menu on its second item.
     */
    private static void handleLevelSelectKeys() {
        // Only levels 0..maxLevelReached are listed, so the count is maxLevelReached + 1.
        switch (pollDirection(maxLevelReached + 1)) {
            case 49184: {
                levelSelection = menuPage;
                setState(18);
                return;
            }
            case 65536: {
                menuPage = 1;
                clearKeys();
                setState(13);
                break;
            }
            default:
                break;
        }
    }
    /**
     * Frees the finished level and shows the intro of the next one. After level 7 it wraps to
     * level 0.
     */
    private static void startNextLevel() {
        unloadLevel();
        levelSelection++;
        if (levelSelection >= 8) {
            levelSelection = 0;
        }
        setState(1);
    }
    /**
     * Leaves the current screen and enters newState, doing its entry work. Every call clears
     * optionEnabled and hasNew, asks for a redraw and stops vibration.
     */
    private static void setState(final int newState) {
        optionEnabled = null;
        hasNew = false;
        needsRedraw = true;
        menuVisible = true;

        Display.getDisplay(GloftGRAW2.instance).vibrate(0);

        switch (newState) {
            case -1:
                setSoftKeys(-1, -1);
                break;
            case 0:
                setSoftKeys(-1, -1);
                break;
            case 1:
                textScrolled = false;
                textStartFrame = frameCounter;
                drawStage = 3;
                setSoftKeys(-1, -1);
                break;
            // Entering loading blocks input until play starts and frees menu data so the level has
            // room.
            case 2:
                dialogSprite = null;
                credits = null;
                stopAllSounds();
                freeMemory();
                loadProgress = 0;
                drawStage = 3;
                setSoftKeys(-1, -1);
                menuSoundPending = true;
                blockKeysLong();
                System.gc();
                break;
            case 3:
                setSoftKeys(-1, -1);
                break;
            case 4:
                // Clears the global actor list before the game over screen loads its sprites.
                armed = true;
                Actor.allActors = null;
                Actor.actorCount = 0;
                System.gc();
                initGameOverScreen();
                menuPage = 0;
                idleTick = 0;
                setSoftKeys(-1, -1);
                break;
            case 5:
                if (gameMode == 0) {
                    // Completing a level saves the next one to resume. After level 7 there is
                    // none, so savedLevel becomes -1.
                    savedLevel = (levelSelection < 7) ? levelSelection + 1 : -1;
                    savedDifficulty = difficulty;
                }
                maxLevelReached = maxLevelReached < levelSelection ? levelSelection : maxLevelReached;

                // Finishing level 7 unlocks the fourth difficulty. hasNew is true only the first
                // time.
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

                // Only a higher totalScore replaces the stored value. The save happens before the
                // actor pool is released.
                if (highScores[difficulty][levelSelection] < totalScore()) {
                    highScores[difficulty][levelSelection] = (int) totalScore();
                }

                saveGame();
                Actor.allActors = null;
                Actor.actorCount = 0;
                System.gc();
                initLevelCompleteScreen();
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
                // The option rows show each setting's label with on or off (labels 33 and 34).
                menuLabels[0] = labels[32] + (musicEnabled ? "  " + labels[33] : "  " + labels[34]);
                menuLabels[1] = labels[31] + (soundEnabled ? "  " + labels[33] : "  " + labels[34]);
                menuLabels[2] = labels[25] + (vibrationEnabled ? "  " + labels[33] : "  " + labels[34]);
                setSoftKeys(48, 49);
                break;
            case 11:
                setSoftKeys(18, 19);
                break;
            case 12:
                setSoftKeys(-1, -1);
                break;
            case 13:
                // Builds the font's palette 2 cache if it is still missing before the main menu
                // draws.
                if (textRenderer != null && textRenderer.hasPendingCache(2)) {
                    textRenderer.buildCache(2, 0, -1, -1);
                }
                Scene.step = 0;
                barCounter = 0;
                setSoftKeys(48, -1);
                menuPage = 1;
                // Menu item 0 is enabled only when savedLevel is set, and the cursor starts on it.
                // Otherwise the cursor starts on item 1.
                if (savedLevel >= 0) {
                    mainMenuEnabled[0] = true;
                    menuPage = 0;
                }
                else {
                    mainMenuEnabled[0] = false;
                    menuPage = 1;
                }
                if (hasLinks) {
                    mainMenuEnabled[3] = true;
                }
                else {
                    mainMenuEnabled[3] = false;
                }
                optionEnabled = mainMenuEnabled;
                saveGame();
                // menuSoundPending is set by states 2 and 16, so this sound plays only when arriving
                // from them. The flag is cleared right after.
                if (menuSoundPending) {
                    playSound(10);
                }
                menuSoundPending = false;
                // The item whose label id is 7 gets the focus frame.
                focusItem = findNewItem();
                break;
            case 14:
                menuLabels[0] = labels[32] + (musicEnabled ? "  " + labels[33] : "  " + labels[34]);
                menuLabels[1] = labels[31] + (soundEnabled ? "  " + labels[33] : "  " + labels[34]);
                menuLabels[2] = labels[25] + (vibrationEnabled ? "  " + labels[33] : "  " + labels[34]);
                setSoftKeys(48, 49);
                menuPage = 0;
                break;
            case 16:
                menuSoundPending = true;
                stopAllSounds();
                setSoftKeys(-1, -1);
                controlScheme = 1;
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
                // The about text is wrapped to 120 pixels and split into pages of 9 lines.
                aboutText = labels[61];
                aboutText = textRenderer.wrapText(aboutText, 120);
                Sprite.splitPages(aboutText, 9);
                break;
            case 21:
                // Loads the interface strings. labels[60] is dropped because loadCredits reads the
                // credits text again when needed.
                loadTexts(0);
                labels = getTexts(0, 87);
                unloadTexts();
                helpText = labels[62];
                labels[60] = null;
                textRenderer.setFont(5);
                break;
            case 23:
                if (state == 9) {
                    menuVisible = false;
                }
                setSoftKeys(18, 19);
                break;
            case 24:
                drawStage = 3;
                // The ending text is wrapped once, to 118 pixels, on entering state 24.
                labels[85] = textRenderer.wrapText(labels[85], 118);
                setSoftKeys(50, -1);
                break;
            default:
                setSoftKeys(-1, -1);
                break;
        }
        // Recorded after the switch, so lastState is always the state just left.
        lastState = state;
        state = newState;
    }
    /**
     * Lists only the levels reached so far.
     */
    private static void drawLevelSelect(final Graphics g) {
        drawBackdrop(g, 1);
        drawFrameBorder(g);
        drawItemList(g, levelNameIds, maxLevelReached + 1, menuPage, GENERIC_SCREEN_WIDTH / 2, 18, 14, 90);
    }
    /**
     * The difficulty heading sits above the list, which starts at row 53.
     */
    private static void drawDifficultyMenu(final Graphics g) {
        drawBackdrop(g, 1);
        drawFrameBorder(g);
        drawLabelButton(g, labels[79], 5, 18, 118, false);
        drawItemList(g, difficultyNameIds, cursorLimit, menuPage, GENERIC_SCREEN_WIDTH / 2, 53, 14, 90);
    }
    /**
     * Select starts the chosen difficulty at the level intro. Back goes to level select in mode 1
     * or to the main menu.
     */
    private static void handleDifficultyKeys() {
        switch (pollDirection(cursorLimit)) {
            case 49184: {
                difficulty = menuPage;
                setState(1);
                return;
            }
            case 65536: {
                if (gameMode == 1) {
                    setState(7);
                }
                else {
                    setState(13);
                    menuPage = 1;
                }
                clearKeys();
                break;
            }
            default:
                break;
        }
    }
    /**
     * Loads the backdrop from /mm entry 1 the first time and draws it centred with palette index.
     */
    private static void drawBackdrop(final Graphics g, final int index) {
        if (menuSprite == null) {
            openLibrary("/mm", false);
            menuSprite = new Sprite();
            menuSprite.load(getLibraryData(1, false), 0, 0);
            closeLibrary();
        }
        menuSprite.setPalette(index);
        menuSprite.drawFrame(g, 0, GENERIC_SCREEN_WIDTH / 2, GENERIC_SCREEN_HEIGHT / 2, 0, 0, 0);
    }
    /**
     * Title screen: backdrop and a blinking prompt on a black box sized to the text. The prompt
     * shows for 5 of every 10 draws.
     */
    private static void drawTitle(final Graphics g) {
        if (menuSprite == null) {
            try {
                menuSprite = new Sprite();
                openLibrary("/mm", false);
                menuSprite.load(getLibraryData(1, false), 0);
                menuSprite.setPalette(0);
                closeLibrary();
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
    /**
     * Builds the backdrop's palette 1 cache if missing. Fire goes to the main menu.
     */
    private static void handleTitleKeys() {
        if (menuSprite != null && menuSprite.hasPendingCache(1)) {
            menuSprite.buildCache(1, 0, -1, -1);
        }

        if (isKeyPressed(Engine.FIRE)) {
            setState(13);
        }
    }
    /**
     * Scrolls the credits up by creditSpeed pixels per frame and starts them again once they have
     * passed. For 40 lines that happens when creditScroll reaches 149 + 480 - 100 = 529.
     */
    private static void drawCredits(final Graphics g) {
        drawBackdrop(g, 1);

        g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
        textRenderer.setFont(4);
        textRenderer.setPalette(2);
        textRenderer.drawString(g, credits, 0, credits.length(), 64, GENERIC_SCREEN_HEIGHT - creditScroll, Graphics.HCENTER, true);
        creditScroll += creditSpeed;
        if (creditScroll - GENERIC_SCREEN_HEIGHT >= creditLines * 12 - 100) {
            creditScroll = 0;
        }

        g.setColor(0);
        g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GAME_BAR_HEIGHT);
        g.fillRect(0, GENERIC_SCREEN_HEIGHT - GAME_BAR_HEIGHT, GENERIC_SCREEN_WIDTH, GAME_BAR_HEIGHT);
        textRenderer.setPalette(2);
        textRenderer.drawString(g, labels[10], GENERIC_SCREEN_WIDTH / 2, GAME_BAR_HEIGHT - 2, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Counts lines as newlines plus one, so text without a newline is one line.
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
    /**
     * Down cycles the speed 1, 2, 3, 4, 1. Up gives (speed + 3) % 4, so 4, 3, 2, 1 and then 0,
     * which stops the scroll.
     */
    private static void handleCreditKeys() {
        if (isKeyPressed(65536)) {
            setState(13);
            credits = null;
            return;
        }
        if (isKeyPressed(2304)) {
            creditSpeed = creditSpeed % 4 + 1;
            return;
        }
        if (isKeyPressed(1028)) {
            creditSpeed = (creditSpeed + 3) % 4;
        }
    }
    /**
     * Reads the credits and puts the MIDlet-Version property in place of the 7-character marker.
     * The credits text must contain the marker.
     */
    private static void loadCredits() {
        loadTexts(0);
        credits = getText(60);
        unloadTexts();
        final String version = GloftGRAW2.instance.getAppProperty("MIDlet-Version");
        final int placeholderPos;
        // replace the version placeholder with the MIDlet version
        credits = credits.substring(0, (placeholderPos = credits.indexOf("%VVVVVV"))) + version + credits.substring(placeholderPos + 7);
        credits = textRenderer.wrapText(credits, 124);
    }
    /**
     * The about screen from the main menu draws the backdrop. From the pause menu it clears the
     * screen instead. Triangles mark more pages above or below.
     */
    private static void drawAbout(final Graphics g, final boolean withBackdrop) {
        if (withBackdrop) {
            drawBackdrop(g, 1);
        }
        else {
            clearMenuScreen();
        }
        textRenderer.setFont(4);
        textRenderer.setPalette(2);
        textRenderer.drawString(g, labels[9], 64, GAME_BAR_HEIGHT - 2, Graphics.TOP | Graphics.HCENTER);
        textRenderer.setPalette(2);
        textRenderer.drawPage(g, aboutText, Sprite.currentPage, 64, GENERIC_SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0x01A3F4);
        if (Sprite.currentPage > 0) {
            g.fillTriangle(60, 25, 68, 25, 64, 21);
        }
        if (Sprite.currentPage < Sprite.pageCount - 1) {
            g.fillTriangle(60, 130, 68, 130, 64, 134);
        }
    }
    /**
     * Back returns to the main menu from state 20 or to the pause menu from state 22. Up and down
     * turn pages.
     */
    private static void handleAboutKeys() {
        if (isKeyPressed(65536)) {
            if (state == 20) {
                setState(13);
                return;
            }
            setState(9);
            return;
        }
        if (isKeyPressed(2304) && Sprite.currentPage < Sprite.pageCount - 1) {
            Sprite.currentPage++;
            return;
        }
        if (isKeyPressed(1028) && Sprite.currentPage > 0) {
            Sprite.currentPage--;
        }
    }
    /**
     * Until tick 40 the splash text and icon show. At tick 40 the help text is wrapped into pages
     * of 25 lines, and from then on a page is drawn.
     */
    private static void drawIntro(final Graphics g) {
        int offsetY = 5;
        clearScreen();
        g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
        if (introTick == GAME_SPLASH_SCREEN_DELAY) {
            textRenderer.setFont(2);
            helpText = textRenderer.wrapText(helpText, 124);
            Sprite.splitPages(helpText, 25);
            iconImage = null;
        }
        else if (introTick == 0) {
            textRenderer.setFont(5);
            offsetY = 20;
        }

        if (introTick < GAME_SPLASH_SCREEN_DELAY) {
            textRenderer.drawString(screenGraphics, labels[63], 0, labels[63].length(), 64, 79, Graphics.TOP | Graphics.HCENTER, false);
            screenGraphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            screenGraphics.drawImage(iconImage, 64, 29, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        textRenderer.drawPage(screenGraphics, helpText, Sprite.currentPage, 64, 74 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * After the splash the page turns every 40 ticks, and the screen ends once all pages have
     * shown. With 3 pages that happens after tick 160.
     */
    private static void updateIntro() {
        introTick++;

        // after the splash, turn one page every delay period
        if (introTick > GAME_SPLASH_SCREEN_DELAY && introTick % GAME_SPLASH_SCREEN_DELAY == 0) {
            Sprite.currentPage++;
        }
        if (introTick > (Sprite.pageCount + 1) * GAME_SPLASH_SCREEN_DELAY) {
            setState(11);
            iconImage = null;
            helpText = null;
            labels[63] = null;
            labels[62] = null;
            System.gc();
        }
    }
    private static void drawSoundQuestion(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
        g.setColor(0xffffff);
        textRenderer.drawString(g, labels[2], GENERIC_SCREEN_WIDTH / 2, GENERIC_SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Select keeps sound on, loads the save and plays track 10. Back turns sound and music off
     * before loading. Either way the title screen follows, because loadGame does not restore these
     * two settings.
     */
    private static void handleSoundQuestionKeys() throws Exception {
        if (textRenderer != null && textRenderer.hasPendingCache(2)) {
            textRenderer.buildCache(2, 0, -1, -1);
        }

        if (isKeyPressed(49184)) {
            loadGame();
            playSound(10);
            setState(12);
            labels[2] = null;
            return;
        }

        if (isKeyPressed(65536)) {
            setState(12);
            soundEnabled = false;
            musicEnabled = false;
            stopAllSounds();
            loadGame();
            labels[2] = null;
        }
    }
    /**
     * Returns the first menu item whose label id is 7, or -1.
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
        drawItemList(g, menuDefaults, menuDefaults.length, selected, GENERIC_SCREEN_WIDTH / 2, 18, 14, 90);
    }
    /**
     * Draws a vertical list of buttons from label ids. Disabled items are skipped without taking
     * space, and the selected item is shifted 4 pixels right.
     */
    private static void drawItemList(final Graphics g, final int[] indexes, final int amount, final int selected,
            int x, int y, final int offset, final int width) {
        boolean highlight;
        for (int i = 0; i < amount; i++) {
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

            // In the main menu the focus item is drawn with its text and a frame instead of a
            // normal button.
            if (i == focusItem && state == 13) {
                textRenderer.setPalette(1);
                textRenderer.drawString(g, label, x2, y + 9, Graphics.TOP | Graphics.HCENTER);
                drawFrameBox(g, x2 - (width >> 1), y, width, highlight);
            }
            else {
                drawLabelButton(g, label, x2 - (width >> 1), y, width, highlight);
            }
            // The banner blinks, showing when animTick % 10 is 4..9. needsRedraw is set so the menu
            // keeps repainting while it blinks. The image is loaded once. If loading fails it
            // stays null.
            if (!hideNew && indexes[i] == 7 && (animTick % 10) > 3) {
                if (bannerImage == null)
                    try {
                        bannerImage = Image.createImage("/new.png");
                    }
                    catch (Exception ex) {}
                g.drawImage(bannerImage, x2 + 38, y + 3, Graphics.TOP | Graphics.HCENTER);
                needsRedraw = true;
            }

            y = y + offset;
        }
    }
    /**
     * Like drawItemList, but with ready-made texts and no disabled items.
     */
    private static void drawTextList(final Graphics g, final String[] textList, final int amount, final int selected,
            int x, int y, final int offset, final int width) {
        boolean highlight;
        for (int i = 0; i < amount; i++) {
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
    private static void drawLabelButton(final Graphics g, final String label, final int x, final int y, final int width, final boolean highlight) {
        drawFrameBox(g, x, y, width, highlight);

        if (highlight) {
            textRenderer.setPalette(1);
            g.setColor(0xff0000);
        }
        else {
            textRenderer.setPalette(2);
            g.setColor(0x88CC);
        }

        textRenderer.drawString(g, label, x + (width >> 1), y + 9, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Draws a 13-pixel high frame with its corners left open. With menuVisible false the inside is
     * filled as well.
     */
    private static void drawFrameBox(final Graphics g, final int x, final int y, final int width,
            final boolean highlight) {
        final int color = highlight ? 0xff0000 : 0x88CC;
        g.setColor(color);
        g.drawLine(x, y + 1, x, y + 13 - 2);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + 13 - 1, x + width - 2, y + 13 - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + 13 - 2);
        if (menuVisible) {
            if (highlight) return;
        }
        else {
            if (highlight) {
                g.setColor(0x2F0101);
            } else {
                g.setColor(0x07161E);
            }

            g.fillRect(x + 1, y + 1, width - 2, 11);
        }
    }
    /**
     * Draws frame 56 of sheet 2 above the player. Once the camera is above y 1450, menuLocked is
     * cleared instead and nothing is drawn.
     */
    private static void drawPlayer(final Graphics g) {
        final int x = Actor.player.pos[0];
        final int y = Actor.player.pos[1];

        final int x2 = (x >> 8) - cameraX - 0;
        final int y2 = (y >> 8) - cameraY - 8 - 15;

        if (cameraY < 1450) {
            menuLocked = false;
            return;
        }

        sprites[2].drawAnimFrame(g, 56, 0, x2, y2, 0, 0, 0);
    }
    /**
     * Only objects that are still null are created, so re-entering reuses them. Every getLibraryData
     * call must stay between openLibrary and closeLibrary.
     */
    private static void initGameOverScreen() {
        openLibrary("/mm", false);
        if (menuSprite == null) {
            menuSprite = new Sprite();
            menuSprite.load(getLibraryData(1, false), 0, 0);
            menuSprite.setPalette(1);
        }

        if (menuPrimary == null) {
            menuPrimary = new Actor();
            menuPrimary.setSprite(menuSprite, 1);
        }
        if (menuSecondary == null) {
            menuSecondary = new Sprite();
            menuSecondary.load(getLibraryData(2, false), 0, 0);
        }

        if (menuTertiary == null) {
            menuTertiary = new Actor();
            menuTertiary.setSprite(menuSecondary, 0);
        }

        if (dialogSprite == null) {
            dialogSprite = new Sprite();
            dialogSprite.load(getLibraryData(3, false), 0, 0);
        }

        if (dialogTransition == null) {
            dialogTransition = new Actor();
            dialogTransition.setSprite(dialogSprite, 0);
            dialogTransition.setAnimation(1);
        }

        closeLibrary();
        hasSplash = false;
        idleTick = 0;
    }
    /**
     * Game over screen: black bands close over the intro animation, and once it finishes the
     * backdrop and transition play, then the menu appears.
     */
    private static void drawGameOver(Graphics g) {
        idleTick++;
        if (menuPrimary != null) {
            clearMenuScreen();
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
                g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            }
            menuPrimary.draw(g, 64, 74);
            if (menuPrimary.finished) {
                menuPrimary = null;
                hasSplash = true;
            }
        }
        if (hasSplash) {
            g.setColor(0);
            g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            menuSprite.drawAnimFrame(g, 1, 7, 64, 74, 0, 0, 0);
            if (dialogTransition != null) {
                if (dialogTransition.draw(g, 70, 74)) {
                    dialogTransition = null;
                    dialogSprite = null;
                    setSoftKeys(48, -1);
                }
            } else {
                menuTertiary.draw(g, 64, 66);
                drawGameOverMenu(g);
            }
        }
    }
    private static void drawGameOverMenu(Graphics g) {
        drawItemList(g, MENU_ITEM_IDS, MENU_ITEM_IDS.length, menuPage, menuCenterX, menuTop, menuItemHeight, menuWidth);
    }
    private static void handleGameOverKeys() {
        if (dialogTransition != null) {
            return;
        }
        // 49184 is the same mask handlePromoKeys maps to action 5 (select), and the argument is the
        // number of menu items.
        switch (pollDirection(MENU_ITEM_IDS.length)) {
        // Item 0 restarts the level from the start, item 1 from the last checkpoint (counted as a
        // death and clearing the level counters), and item 2 returns to the main menu. The menu
        // sprites are dropped in each case.
        case 49184:
            freeMemory();
            switch (menuPage) {
            case 0:
                menuPrimary = null;
                menuTertiary = null;
                menuSprite = null;
                menuSecondary = null;
                clearKeys();
                newGame();
                deaths++;
                break;
            case 1:
                menuPrimary = null;
                menuTertiary = null;
                menuSprite = null;
                menuSecondary = null;
                clearKeys();
                restartLevel();
                deaths++;
                resetLevelCounters();
                break;
            case 2:
                menuPrimary = null;
                menuTertiary = null;
                menuSprite = null;
                menuSecondary = null;
                clearKeys();
                unloadLevel();
                practiceMode = 0;
                menuPage = 0;
                // The resume level and difficulty are stored only when gameMode is 0.
                if (gameMode == 0) {
                    savedLevel = levelSelection;
                    savedDifficulty = difficulty;
                }
                maxLevelReached = (maxLevelReached >= levelSelection ? maxLevelReached : levelSelection);
                setState(13);
                break;
            default:
                break;
            }
        default:
            break;
        }
    }
    /**
     * Same sequence as drawGameOver, ending in the results instead of a menu.
     */
    private static void drawLevelComplete(Graphics g) {
        idleTick++;
        if (menuPrimary != null) {
            clearMenuScreen();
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
                g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            }
            menuPrimary.draw(g, 64, 74);
            if (menuPrimary.finished) {
                menuPrimary = null;
                hasSplash = true;
            }
        }
        if (hasSplash) {
            g.setColor(0);
            g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            menuSprite.drawAnimFrame(g, 1, 7, 64, 74, 0, 0, 0);
            if (dialogTransition != null) {
                if (dialogTransition.draw(g, 70, 74)) {
                    dialogTransition = null;
                    if (practiceMode == 1) {
                        // Soft keys depend on the run: practice offers only back, the last level
                        // only the label 50 key, and other levels both next and back.
                        setSoftKeys(-1, 52);
                    } else if (levelSelection == 7) {
                        setSoftKeys(50, -1);
                    } else {
                        setSoftKeys(17, 52);
                    }
                }
            } else {
                dialogSprite.drawFrame(g, 69, 64, 10, 0, 0, 0);
                drawResults(g);
            }
        }
    }
    /**
     * Only objects that are still null are created. The transition plays animation 0 here, where
     * the game over screen uses 1.
     */
    private static void initLevelCompleteScreen() {
        openLibrary("/mm", false);
        if (menuSprite == null) {
            menuSprite = new Sprite();
            menuSprite.load(getLibraryData(1, false), 0, 0);
            menuSprite.setPalette(1);
        }
        if (menuPrimary == null) {
            menuPrimary = new Actor();
            menuPrimary.setSprite(menuSprite, 1);
        }
        if (dialogSprite == null) {
            dialogSprite = new Sprite();
            dialogSprite.load(getLibraryData(3, false), 0, 0);
        }
        if (dialogTransition == null) {
            dialogTransition = new Actor();
            dialogTransition.setSprite(dialogSprite, 0);
            dialogTransition.setAnimation(0);
        }
        closeLibrary();
        menuPage = 0;
        idleTick = 0;
        hasSplash = false;
    }
    /**
     * Select goes to the next level, or to the ending after level 7.
     */
    private static void handleLevelCompleteKeys() {
        if (dialogTransition != null) {
            return;
        }
        // Select is ignored when practiceMode is 1. Level 7 exits to state 24 instead of the normal
        // return.
        if (isKeyPressed(49184) && practiceMode != 1) {
            if (levelSelection == 7) {
                menuPrimary = null;
                menuSprite = null;
                backgroundScreen = null;
                clearKeys();
                unloadLevel();
                practiceMode = 0;
                menuPage = 0;
                setState(24);
                return;
            }
            menuPrimary = null;
            menuSprite = null;
            backgroundScreen = null;
            dialogSprite = null;
            clearKeys();
            startNextLevel();
            return;
        }
        if (isKeyPressed(65536)) {
            // Back is ignored on level 7 while practiceMode is 0.
            if (levelSelection == 7 && practiceMode == 0) {
                return;
            }
            menuPrimary = null;
            menuSprite = null;
            backgroundScreen = null;
            dialogSprite = null;
            clearKeys();
            unloadLevel();
            practiceMode = 0;
            menuPage = 0;
            setState(13);
        }
    }
    /**
     * Options from the main menu (state 14) have the backdrop and wider buttons. From the pause
     * menu (state 10) the screen is cleared.
     */
    private static void drawSettingsScreen(Graphics g) {
        if (state == 14) {
            drawBackdrop(g, 1);
            drawFrameBorder(g);
            drawTextList(g, menuLabels, menuLabels.length, menuPage, 64, 60, 14, 90);
        } else {
            clearMenuScreen();
            drawTextList(g, menuLabels, menuLabels.length, menuPage, 64, 60, 14, 80);
        }
        textRenderer.setPalette(2);
        textRenderer.drawString(g, labels[8], 64, 15, 17);
    }
    /**
     * Turns keys into promotion menu actions: 1 up, 2 down, 3 left, 4 right, 5 select, 6 back.
     */
    private static void handlePromoKeys() {
        int action = 0;
        if (isKeyPressed(49184)) {
            action = 5;
        } else if (isKeyPressed(65536)) {
            action = 6;
        } else if (isKeyPressed(1028)) {
            action = 1;
        } else if (isKeyPressed(2304)) {
            action = 2;
        } else if (isKeyPressed(4112)) {
            action = 3;
        } else if (isKeyPressed(8256)) {
            action = 4;
        }
        // Returns to state 13 once updatePromoMenu reports the promo menu finished.
        if (updatePromoMenu(action)) {
            setState(13);
        }
    }
    // draws the preview scene of the selected level and the loading bar
    private static void drawLevelPreview(Graphics g, int progress) {
        // drawStage: 3 loads the backdrop and builds the caption, then 1 draws
        // the scene each call. Only level 1 moves on to 2 after drawing.
        if (drawStage == 3) {
            if (backgroundScreen == null) {
                openLibrary("/mm", false);
                backgroundScreen = new Sprite();
                backgroundScreen.load(getLibraryData(0, false), 0, 0);
                closeLibrary();
            }
            drawBackdrop(g, 1);
            backgroundScreen.drawFrame(g, 1, 64, 74, 0, 0, 0);
            g.setColor(4882827);
            g.drawRect(2, 5, 123, 117);
            textRenderer.setPalette(1);
            textRenderer.drawString(g, labels[0], 64, 139, 33);
            captionLevel = levelSelection;
            caption = textRenderer.wrapText(getText(captionLevel + 9), 121);
            Sprite.splitPages(caption, 3);
            textRenderer.setPalette(2);
            drawStage = 1;
            backgroundScreen = null;
            menuSprite = null;
        } else if (drawStage == 1 && sprites != null) {
            // Each level draws its preview only once all sheets it uses have loaded, so the
            // picture appears partway through loading.
            if (levelSelection == 0) {
                if (sprites[0] != null && sprites[2] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[2].drawAnimFrame(g, 47, 0, 54, 55, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 3, 1, 55, 67, 0, 0, 0);
                }
            } else if (levelSelection == 1) {
                if (sprites[1] != null && sprites[6] != null && sprites[0] != null && sprites[3] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[1].drawAnimFrame(g, 78, 4, 56, 55, 0, 0, 0);
                    sprites[1].drawAnimFrame(g, 76, 4, 46, 60, 0, 0, 0);
                    sprites[6].drawAnimFrame(g, 1, 4, 56, 45, 0, 0, 0);
                    sprites[3].drawAnimFrame(g, 0, 0, 71, 72, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 5, 2, 71, 75, 0, 0, 0);
                    drawStage = 2;
                }
            } else if (levelSelection == 2 || levelSelection == 5) {
                if (sprites[1] != null && sprites[13] != null && sprites[0] != null && sprites[9] != null
                        && sprites[2] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[13].drawAnimFrame(g, 0, 0, 56, 65, 0, 0, 0);
                    sprites[9].drawAnimFrame(g, 56, 0, 56, 65, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 87, 0, 56, 63, 0, 0, 0);
                    sprites[2].drawAnimFrame(g, 5, 0, 84, 60, 0, 0, 0);
                    sprites[2].drawAnimFrame(g, 9, 0, 31, 60, 0, 0, 0);
                }
            } else if (levelSelection == 3) {
                if (sprites[0] != null && sprites[3] != null && sprites[2] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[2].drawAnimFrame(g, 3, 0, 52, 68, 0, 0, 0);
                    sprites[3].drawAnimFrame(g, 20, 0, 52, 55, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 36, 2, 52, 50, 0, 0, 0);
                }
            } else if (levelSelection == 4) {
                if (sprites[1] != null && sprites[0] != null && sprites[3] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[1].drawAnimFrame(g, 18, 2, 32, 44, 0, 0, 0);
                    sprites[1].drawAnimFrame(g, 18, 2, 88, 44, 1, 0, 0);
                    sprites[3].drawAnimFrame(g, 21, 2, 55, 70, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 23, 0, 55, 85, 0, 0, 0);
                }
            } else if (levelSelection == 6) {
                if (sprites[1] != null && sprites[3] != null && sprites[0] != null && sprites[9] != null
                        && sprites[2] != null) {
                    textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                    sprites[1].drawAnimFrame(g, 117, 0, 55, 22, 0, 0, 0);
                    sprites[3].drawAnimFrame(g, 59, 0, 57, 27, 0, 0, 0);
                    sprites[9].drawAnimFrame(g, 33, 1, 55, 22, 0, 0, 0);
                    sprites[3].drawAnimFrame(g, 20, 0, 32, 69, 0, 0, 0);
                    sprites[3].drawAnimFrame(g, 20, 0, 82, 69, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 23, 0, 37, 79, 0, 0, 0);
                    sprites[0].drawAnimFrame(g, 97, 2, 77, 79, 0, 0, 0);
                    sprites[2].drawAnimFrame(g, 5, 0, 57, 69, 0, 0, 0);
                }
            } else if (levelSelection == 7 && sprites[3] != null && sprites[0] != null && sprites[9] != null
                    && sprites[2] != null) {
                textRenderer.drawPage(g, caption, 0, 64, 121, 33);
                sprites[2].drawAnimFrame(g, 51, 0, 65, 45, 0, 0, 0);
                sprites[0].drawAnimFrame(g, 2, 1, 42, 57, 0, 0, 0);
                sprites[3].drawAnimFrame(g, 59, 0, 65, 71, 0, 0, 0);
                sprites[9].drawAnimFrame(g, 16, 0, 63, 61, 0, 0, 0);
            }
        }
        drawProgressBar(g, progress);
    }
    /**
     * Draws the loading bar with the fill scaled to 108, the last loading value. Progress 54 ends
     * the fill at x 21 + 43 = 64.
     */
    private static void drawProgressBar(Graphics g, int progress) {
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
        g.drawLine(21, 143, 21 + 86 * progress / 108, 143);
        g.setColor(color);
    }
    /**
     * Level intro screen in state 1: it sets up the text, types it out, and then shows its pages
     * with arrows.
     */
    private static void drawSelectionText(Graphics g) {
        if (resumeFrames > 0) {
            g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            drawPreviewFrame(g);
        }
        // Stages here: 3 sets up the text, 0 types it out until isTextEnd, and 1 draws the current
        // page once and moves to 2. A positive resumeFrames forces a full redraw and is always cleared
        // at the end.
        if (drawStage == 3) {
            g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            drawPreviewFrame(g);
            loadTexts(1);
            footer = textRenderer.wrapText(getText(levelSelection), 114);
            setText(footer, true);
            Sprite.splitPages(footer, 8);
            textRenderer.setPalette(2);
            textRenderer.drawString(g, labels[54], 64, 147, 33);
            drawStage = 0;
        } else if (drawStage == 0) {
            if (hasElapsed(textStartFrame, 10)) {
                textRenderer.setLineSpacing(4);
                drawingMenu = true;
                // After a pass where drawWrapped returned false, the text box is repainted,
                // clipped to the same 4,30,118,75 rectangle drawPreviewFrame outlines.
                if (textScrolled) {
                    g.setClip(4, 30, 118, 75);
                    drawPreviewFrame(g);
                    textScrolled = false;
                }
                if (!drawWrapped(textRenderer, g, 6, 39, 6, 0)) {
                    textScrolled = true;
                }
                drawingMenu = false;
            }
            if (isTextEnd()) {
                drawStage = 1;
                textScrolled = false;
            }
            textRenderer.setPalette(2);
            textRenderer.drawString(g, labels[54], 64, 147, 33);
        } else if (drawStage == 1 || resumeFrames > 0) {
            g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
            drawPreviewFrame(g);
            // scroll arrows
            g.setColor(107508);
            if (Sprite.currentPage > 0) {
                g.fillTriangle(60, 26, 68, 26, 64, 22);
            }
            if (Sprite.currentPage < Sprite.pageCount - 1) {
                g.fillTriangle(60, 108, 68, 108, 64, 112);
            }
            textRenderer.setLineSpacing(4);
            textRenderer.drawPage(g, footer, Sprite.currentPage, 6, 39, 0);
            textRenderer.drawString(g, labels[84], 64, 147, 33);
            drawStage = 2;
            resumeFrames = 0;
        }
        if (resumeFrames > 0) {
            resumeFrames = 0;
        }
    }
    /**
     * The title frame 59 and the level number frame 60 + levelSelection are centred together at
     * the top.
     */
    private static void drawPreviewFrame(Graphics g) {
        if (backgroundScreen == null || dialogSprite == null) {
            openLibrary("/mm", false);
            if (backgroundScreen == null) {
                backgroundScreen = new Sprite();
                backgroundScreen.load(getLibraryData(0, false), 0, 0);
            }
            if (dialogSprite == null) {
                dialogSprite = new Sprite();
                dialogSprite.load(getLibraryData(3, false), 0, 0);
            }
            closeLibrary();
        }
        drawBackdrop(g, 1);
        backgroundScreen.drawFrame(g, 1, 64, 54, 0, 0, 0);
        int titleWidth;
        titleWidth = dialogSprite.getFrameWidth(59);
        dialogSprite.drawFrame(g, 59, (128 - titleWidth) / 2 - 4, 10, 0, 0, 0);
        dialogSprite.drawFrame(g, 60 + levelSelection, 64 + titleWidth / 2 - 3, 10, 0, 0, 0);
        g.setColor(4882827);
        g.drawRect(4, 30, 118, 75);
    }
    /**
     * Main menu items: 0 continue, 1 new game, 2 level select, 3 promotion links, 4 options, 5
     * about, 6 credits, 7 quit. New game asks first when a saved level exists.
     */
    private static void handleMainMenuKeys() {
        // Any palette cache still missing is built before the menu handles input.
        if (menuSprite != null && menuSprite.hasPendingCache(1)) {
            menuSprite.buildCache(1, 0, -1, -1);
        }
        if (textRenderer != null && textRenderer.hasPendingCache(2)) {
            textRenderer.buildCache(2, 0, -1, -1);
        }
        if (backgroundScreen != null && backgroundScreen.hasPendingCache(0)) {
            backgroundScreen.buildCache(0, 0, -1, -1);
        }
        switch (pollDirection(8)) {
        case 49184:
            switch (menuPage) {
            case 0:
                // A non-negative savedLevel means saved progress exists: resume with the saved
                // level, using difficulty 0 if the saved one is negative.
                if (savedLevel >= 0) {
                    levelSelection = savedLevel;
                    difficulty = savedDifficulty >= 0 ? savedDifficulty : 0;
                    setState(1);
                } else {
                    setState(7);
                }
                practiceMode = gameMode = 0;
                clearKeys();
                break;
            case 1:
                clearKeys();
                if (savedLevel >= 0) {
                    showConfirm(78, 4);
                } else {
                    practiceMode = gameMode = 0;
                    levelSelection = 0;
                    setState(18);
                }
                break;
            case 2:
                clearKeys();
                practiceMode = gameMode = 1;
                setState(7);
                break;
            case 3:
                openPromoMenu(labels[0]);
                setState(16);
                hideNew = true;
                bannerImage = null;
                break;
            case 4:
                clearKeys();
                setState(14);
                break;
            case 5:
                setState(20);
                break;
            case 6:
                setState(19);
                break;
            case 7:
                showConfirm(22, 3);
                break;
            }
            break;
        default:
            break;
        }
    }
    /**
     * Pause items: 0 resume, 1 options, 2 restart (confirm 0), 3 about, 4 quit to menu (confirm
     * 1), 5 quit game (confirm 2). Back resumes.
     */
    private static void handlePauseMenuKeys() {
        switch (pollDirection(6)) {
        case 49184:
            switch (menuPage) {
            case 0:
    			returnToMenuState();
    			break;
    		case 1:
    			setState(10);
                break;
    		case 2:
    			showConfirm(82, 0);
                break;
    		case 3:
    			setState(22);
                break;
    		case 4:
    			showConfirm(81, 1);
                break;
    		case 5:
    			showConfirm(22, 2);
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
    /**
     * Pause menu buttons are 80 pixels wide on a cleared screen, starting at row 32.
     */
    private static void drawPauseMenu(Graphics g) {
        clearMenuScreen();
        drawItemList(g, helpIcons, helpIcons.length, menuPage, 64, 32, 14, 80);
    }
    /**
     * Toggles music, sound or vibration and rebuilds the option texts. Back returns to the screen
     * the options came from.
     */
    private static void handleOptionsInput() {
        switch (pollDirection(3)) {
        case 49184:
        	switch (menuPage) {
        	case 0:
        		clearKeys();
        		musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                	stopSound(musicTrack);
                }
                else if (state == 14) {
                	stopAllSounds();
                	playSound(10);
                }
                else if (state == 10) {
                	// soundEnabled is forced true only around playSound(4) and then restored, so this
                	// toggle leaves the other option's setting unchanged.
                	boolean savedSoundEnabled = soundEnabled;
                	soundEnabled = true;
                	stopAllSounds();
                	playSound(4);
                	soundEnabled = savedSoundEnabled;
                }
                break;
        	case 1:
        		clearKeys();
        		soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                	stopSound(effectTrack);
                }
                else if (!(musicTrack >= 0 && musicTrack == 10 && players[musicTrack].getState() == Player.STARTED)){
                	stopAllSounds();
                	playSound(4);
                }
                break;
            case 2:
            	// Turning vibration on gives a 1.5 second buzz. Turning it off stops any
            	// vibration.
            	vibrationEnabled = !vibrationEnabled;
            	if(!vibrationEnabled)
            		Display.getDisplay(GloftGRAW2.instance).vibrate(0);
            	else
            		Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
               break;
            }
            menuLabels[0] = labels[32] + (musicEnabled ? "  " + labels[33] : "  " + labels[34]);
            menuLabels[1] = labels[31] + (soundEnabled ? "  " + labels[33] : "  " + labels[34]);
            menuLabels[2] = labels[25] + (vibrationEnabled ? "  " + labels[33] : "  " + labels[34]);
           break;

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
    private static void clearMenuScreen() {
        clearScreen();
    }
    /**
     * Stops any refill in progress.
     */
    private static void resetEnergyRefill() {
        refillTimer = 0;
        refillWaiting = false;
        refilling = false;
        // Records fullHp as the last seen energy, so a following drop below it restarts the
        // delay.
        lastHp = fullHp;
    }
    // waits a delay, then refills the player's energy step by step
    private static void updateEnergyRefill() {
        // Only actions 0 to 4, 22 and 23 allow a refill. Any other action cancels it.
        if (Actor.player != null) {
            if ((Actor.player.action < 0 || Actor.player.action > 4) && Actor.player.action !=
                    22 && Actor.player.action != 23) {
                resetEnergyRefill();
                return;
            } else {
                if (lastHp > Actor.player.hp) {
                    refillTimer = 0;
                    refillWaiting = false;
                    refilling = false;
                }
                lastHp = Actor.player.hp;
            }
        }

        if (refillWaiting) {
            refillTimer++;
            // Each difficulty owns a row starting at difficulty * refillRowSize: entry 0 is the
            // refill divisor and entry 1 is the wait in frames. A wait of 0 or less never ends the
            // wait phase here.
            if (refillTimer >= refillTable[(difficulty * refillRowSize) + 1] &&
                    refillTable[(difficulty * refillRowSize) + 1] > 0) {
                refillWaiting = false;
                refillTimer = 0;
                refilling = true;
            }
        } else if (refilling) {
            int step;
            // Refill step per frame is fullHp divided by the difficulty's divisor, raised to at
            // least 1 so refilling always progresses; for example, 30 / 40 gives 0, which becomes
            // 1.
            if ((step = fullHp / refillTable[difficulty * refillRowSize]) == 0) {
                step = 1;
            }
            if (Actor.player != null) {
                if (!Actor.player.hasEnergy(fullHp)) {
                    Actor.player.restoreEnergy(fullHp, step);
                }
                else {
                    refilling = false;
                }
            }
        } else if (Actor.player != null && !Actor.player.hasEnergy(fullHp)) {
    		refillWaiting = true;
    		refillTimer = 0;
    		refilling = false;
        }
    }
    /**
     * Leaves the pause menu for the screen that was paused.
     */
    private static void returnToMenuState() {
        menuPage = 0;
        clearKeys();
        // Goes back to the screen stored in prevState.
        creditsScroll = 1;
        setState(prevState);
    }
    /**
     * Opens the pause menu on the back key or when forced, recording the current state to return
     * to.
     */
    private static boolean openPauseMenu(boolean force) {
        if (!isKeyPressed(65536) && !force) {
            return false;
        }
        menuPage = 0;
        prevState = state;
        setState(9);
        clearKeys();
        return true;
    }
    /**
     * The light buffer is 32x32 pixels, 4x4 cells of 8 pixels, shown through a 24x24 window.
     */
    static void initLightBuffer() {
        if (lightImage == null) {
            lightImage = Image.createImage(32, 32);
        }
        if (lightGraphics == null) {
            lightGraphics = lightImage.getGraphics();
        }
        resetCursor(2);
        lightSrcX = 0;
        lightSrcY = 8;
        lightWidth = 24;
        lightHeight = 24;
    }
    private static void releaseLightBuffer() {
        lightImage = null;
        lightGraphics = null;
    }
    /**
     * Centres the 24x24 light area on the player and redraws any light tiles that came into view.
     */
    private static void updateLightBuffer() {
        if (lightImage == null) {
            initLightBuffer();
        }
        // centre the light area on the player (positions are 24.8 fixed point)
        lightX = (Engine.player.pos[0] >> 8) - lightWidth / 2;
        lightY = (Engine.player.pos[1] >> 8) - lightHeight / 2;
        lightSrcX = lightX - cameraX;
        lightSrcY = lightY - cameraY;
        drawLightTiles(lightX, lightY);
    }
    private static void drawLightTiles(int x, int y) {
        updateView(x, y, 2, 8, 8, 4, 4);
    }
    /**
     * Draws layer 2 tiles into the light buffer, wrapping at 32 pixels.
     */
    private static void renderLightTiles(int startX, int startY, int endX, int endY) {
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        if (startX != endX && startY != endY) {
            lightGraphics.setClip(0, 0, 32, 32);
            for (int tileX = startX; tileX < endX; tileX++) {
                for (int tileY = startY; tileY < endY; tileY++) {
                    int tile = tileX + tileY * mapWidth;
                    int drawX = tileX * 8 % 32;
                    int drawY = tileY * 8 % 32;
                    drawTile(lightGraphics, tile, drawX, drawY, 2);
                }
            }
            return;
        }
    }
    /**
     * Draws the wrapped light buffer in four quadrants at the light area's screen position,
     * clipped to the light window in the play area.
     */
    private static void drawLightBuffer() {
        int wrapX = lightX % 32;
        int wrapY = lightY % 32;
        int leftWidth = 32 - wrapX;
        int rightWidth = 32 - leftWidth;
        int topHeight = 32 - wrapY;
        int bottomHeight = 32 - topHeight;
        int screenX = lightX - cameraX;
        int screenY = lightY - cameraY;
        if (lightImage == null) {
            return;
        }
        // the 32x32 buffer wraps around, so it is drawn in four quadrants
        drawClippedImage(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX, 8 + screenY, leftWidth, topHeight, 0 + screenX - wrapX, 8 + screenY - wrapY);
        drawClippedImage(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX + leftWidth, 8 + screenY, rightWidth, topHeight, 0 + screenX + leftWidth, 8 + screenY - wrapY);
        drawClippedImage(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX, 8 + screenY + topHeight, leftWidth, bottomHeight, 0 + screenX - wrapX, 8 + screenY + topHeight);
        drawClippedImage(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX + leftWidth, 8 + screenY + topHeight, rightWidth, bottomHeight, 0 + screenX + leftWidth, 8 + screenY + topHeight);
        screenGraphics.setClip(0, 8, 128, 120);
    }
    /**
     * Format: segment count, then three big-endian ints per segment, a 16-bit block count, four
     * ints per block, and the map width and height in cells.
     */
    private static void loadBackgroundMap(int index) throws Exception {
        openLibrary("/bm.bin", false);
        byte[] data = getLibraryData(index, false);
        int offset = 0;
        int segmentCount = readIntBE(data, 0);
        offset += 4;
        bgSegments = new int[segmentCount][3];
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < 3; j++) {
                bgSegments[i][j] = readIntBE(data, offset);
                offset += 4;
            }
        }
        short blockCount = readShortBE(data, offset);
        offset += 2;
        bgBlocks = new int[blockCount][4];
        for (int i = 0; i < blockCount; i++) {
            for (int j = 0; j < 4; j++) {
                bgBlocks[i][j] = readIntBE(data, offset);
                offset += 4;
            }
        }
        bgOrigin = new int[2];
        bgOrigin[0] = readIntBE(data, offset);
        offset += 4;
        bgOrigin[1] = readIntBE(data, offset);
        closeLibrary();
        bgSegmentHeight = bgBlocks[0][3];
    }
    /**
     * On path levels the map is a stack of segments counted from the bottom: with 3 segments of
     * height 100, row 250 uses segment 0 and row 50 segment 2. The cell is moved from the
     * segment's world position to its block's position in the tile layers.
     */
    public static int tileIndex(int layer, int x, int y) {
        if (isPathLevel[currentMap]) {
            int segment;
            if ((segment = bgSegments.length - y / bgSegmentHeight - 1) < 0) {
                segment = 0;
            }
            x = x - bgSegments[segment][1] + bgBlocks[bgSegments[segment][0]][0];
            y = y - bgSegments[segment][2] + bgBlocks[bgSegments[segment][0]][1];
        }
        return y * layerWidths[layer] + x;
    }
    /**
     * Draws a line into the wrapping back buffer. Positions are 24.8 fixed point and are measured
     * from the camera rounded down to a cell. Parts that go past the wrap edge are drawn again 144
     * pixels left or 128 pixels up.
     */
    static void drawWrappedLine(int fromX, int fromY, int toX, int toY, int thickness, int color) {
        int alignedX = cameraX / 8 * 8;
        int alignedY = cameraY / 8 * 8;
        int relX = (fromX >> 8) - alignedX;
        int relY = (fromY >> 8) - alignedY;
        int wrapX = alignedX % 144;
        int wrapY = alignedY % 128;
        int startX = relX + wrapX;
        int startY = relY + wrapY;
        int endX = startX + (toX - fromX >> 8);
        int endY = startY + (toY - fromY >> 8);
        backBufferGraphics.setColor(color);
        backBufferGraphics.setClip(wrapX, wrapY, 144 - wrapX, 128 - wrapY);
        for (int i = 0; i < thickness; i++) {
            backBufferGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
        }
        // the back buffer wraps at 144x128, so repeat the line in the wrapped areas
        if (startX > 144 - wrapX || endX > 144 - wrapX) {
            backBufferGraphics.setClip(0, wrapY, wrapX, 128 - wrapY);
            for (int i = 0; i < thickness; i++) {
                backBufferGraphics.drawLine(startX + i - 144, startY + i / 2, endX + i - 144, endY + i / 2);
            }
            if (startY > 128 - wrapY || endY > 128 - wrapY) {
                backBufferGraphics.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < thickness; i++) {
                    backBufferGraphics.drawLine(startX + i - 144, startY + i / 2 - 128, endX + i - 144, endY + i / 2 - 128);
                }
            }
        }
        if (startY > 128 - wrapY || endY > 128 - wrapY) {
            backBufferGraphics.setClip(wrapX, 0, 144 - wrapX, wrapY);
            for (int i = 0; i < thickness; i++) {
                backBufferGraphics.drawLine(startX + i, startY + i / 2 - 128, endX + i, endY + i / 2 - 128);
            }
        }
        backBufferGraphics.setClip(0, 0, 144, 128);
    }
    /**
     * Loads text block index from /Game_text and records where each zero terminator is. For the
     * data "AB\0C\0", textCount is 2 and textOffsets is 0, 2, 4, 5.
     */
    private static void loadTexts(int index) {
        textCount = 0;
        textOffsets = null;
        textData = null;
        openLibrary("/Game_text", false);
        textData = getLibraryData(index, false);
        if (textData == null) {
            closeLibrary();
            return;
        }
        // texts are zero-terminated; count them first
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                textCount++;
            }
        }
        if (textOffsets != null) {
            textOffsets = null;
        }
        textOffsets = new short[textCount + 2];
        int entry = 0;
        for (short pos = 0; pos < textData.length; pos++) {
            if (textData[pos] == 0) {
                entry++;
                textOffsets[entry] = pos;
            }
        }
        textOffsets[textCount + 1] = (short) textData.length;
        closeLibrary();
    }
    /**
     * String i runs from just after terminator i (or from 0 for the first) to terminator i + 1.
     * With the data above, string 0 is "AB" and string 1 is "C". Text is uppercased, and with no
     * block loaded an empty string is returned.
     */
    private static String getText(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            if ((start = textOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if ((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            return new String(textData, start, length).toUpperCase();
        }
        return "";
    }
    private static String[] getTexts(int first, int last) {
        String[] result = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            result[i - first] = getText(i);
        }
        return result;
    }
    private static void unloadTexts() {
        if (textCache != null) {
            for (int i = 0; i < textCount; i++) {
                textCache[i] = null;
            }
        }
        textCache = null;
        textCount = 0;
        textData = null;
        textOffsets = null;
        System.gc();
    }
    /**
     * Loads the library sounds once. Music and sound start enabled.
     */
    private static void initSounds() {
        if (players != null) {
            return;
        }
        soundCount = SOUND_COUNT;
        soundData = new byte[soundCount][];
        players = new Player[soundCount];
        openLibrary("/sound", false);
        for (int i = 0; i < soundCount; i++) {
            soundData[i] = getLibraryData(i, false);
            players[i] = null;
        }
        closeLibrary();
        musicTrack = -1;
        resumeSound = -1;
        effectTrack = -1;
        musicRepeat = -1;
        effectRepeat = -1;
        musicEnabled = true;
        soundEnabled = true;
    }
    /**
     * Creates the player of a track on first use. Tracks 10 and up come from MIDI files, 6 to 9
     * are MIDI bytes and 0 to 5 WAV bytes. A failure leaves the track without a player.
     */
    private static void createPlayer(byte[] data, int track) {
        if (track < soundCount && track >= 0) {
            if (players[track] != null) {
                return;
            }
            try {
                if (track >= 10) {
                    InputStream resourceAsStream = "".getClass().getResourceAsStream(MUSIC_FILES[track - 10]);
                    players[track] = Manager.createPlayer(resourceAsStream, "audio/midi");
                    players[track].realize();
                    resourceAsStream.close();
                    System.gc();
                } else {
                    InputStream stream = new ByteArrayInputStream(data);
                    if (track > 5) {
                        players[track] = Manager.createPlayer(stream, "audio/midi");
                    } else {
                        players[track] = Manager.createPlayer(stream, "audio/x-wav");
                    }
                    players[track].realize();
                    stream.close();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
    private static void closePlayer(int track) {
        if (track >= 0 && track < soundCount && players != null) {
            try {
                if (players[track] != null) {
                    players[track].close();
                    players[track] = null;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
    /**
     * Tracks 0, 3 and 7 are never played, and tracks 2 and 5 are silent on levels 2 and 5. Tracks
     * above 5 share the music channel. Tracks 0 to 5 share the effects channel, where a new effect
     * only replaces one that has stopped, unless it is track 2.
     */
    private static void startSound(int track, int repeat) {
        if (track != 0 && track != 3 && (levelSelection != 2 && levelSelection != 5 || track != 5 && track != 2)) {
            if (track == 7) {
                return;
            }
            try {
                if (track < 0 || track >= soundCount) {
                    return;
                }
                if (track >= 10) {
                    if (!musicEnabled) {
                        return;
                    }
                } else if (!soundEnabled) {
                    return;
                }
                if (players[track] != null && players[track].getState() == Player.STARTED) {
                    return;
                }
                if (track > 5) {
                    if (musicTrack != track) {
                        stopSound(musicTrack);
                        createPlayer(soundData[track], track);
                    }
                    players[track].start();
                    musicTrack = track;
                    musicRepeat = repeat;
                    return;
                }
                if (effectTrack < 0 || effectTrack >= soundCount || players[effectTrack] == null || track == 2 || players[effectTrack].getState() != Player.STARTED) {
                    if (effectTrack != track) {
                        stopSound(effectTrack);
                        createPlayer(soundData[track], track);
                    }
                    players[track].start();
                    effectTrack = track;
                    effectRepeat = repeat;
                    return;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
    static void playSound(int track) {
        startSound(track, 0);
    }
    /**
     * Stopping closes the player, so the next start creates it again.
     */
    private static void stopSound(int track) {
        try {
            if (track < 0 || track >= soundCount || players[track] == null) {
                return;
            }
            players[track].stop();
            closePlayer(track);
            if (track > 5) {
                musicRepeat = -1;
                musicTrack = -1;
            } else {
                effectRepeat = -1;
                effectTrack = -1;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private static void stopAllSounds() {
        for (int i = 0; i < soundCount; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                stopSound(i);
            }
        }
    }
    private static void updateSoundLoops() {
        try {
            // repeat mode 1 restarts the track, 2 releases it once it has stopped
            if (musicRepeat == 1) {
                startSound(musicTrack, 1);
            } else if (musicRepeat == 2 && players[musicTrack].getState() != Player.STARTED) {
                stopSound(musicTrack);
            }
            if (effectRepeat == 1) {
                startSound(effectTrack, 1);
            } else if (effectRepeat == 2 && players[effectTrack].getState() != Player.STARTED) {
                stopSound(effectTrack);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    /**
     * -9999 makes any real score a new best.
     */
    private static void resetProgress() {
        savedLevel = -1;
        savedDifficulty = -1;
        maxLevelReached = 0;
        for (int i = 0; i < highScores.length; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                highScores[i][j] = -9999;
            }
        }
    }
    /**
     * Stores one 139-byte record in store "m": eleven setting and progress bytes followed by 32
     * scores as little-endian ints. Loading sets the defaults first, so a missing record leaves a
     * fresh state. Errors are ignored.
     */
    private static void accessRecordStore(boolean save) {
        if (!save) {
            vibrationEnabled = true;
            resetProgress();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("m", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[139];
                int pos = 0;
                record[pos++] = saveExists ? (byte) 1 : (byte) 0;
                record[pos++] = soundEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = musicEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = vibrationEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = (byte) maxLevelReached;
                record[pos++] = (byte) savedLevel;
                record[pos++] = (byte) savedDifficulty;
                record[pos++] = hideNew ? (byte) 1 : (byte) 0;
                record[pos++] = (byte) cursorLimit;
                record[pos++] = controlScheme;
                record[pos++] = hintDone;
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        pos = writeIntLE(record, pos, highScores[i][j]);
                    }
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, 139);
                } else {
                    store.addRecord(record, 0, 139);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                saveExists = record[pos++] != 0;
                // the sound and music settings are not restored
                pos++;
                pos++;
                vibrationEnabled = record[pos++] != 0;
                maxLevelReached = record[pos++];
                savedLevel = record[pos++];
                savedDifficulty = record[pos++];
                hideNew = record[pos++] != 0;
                cursorLimit = record[pos++];
                controlScheme = record[pos++];
                hintDone = record[pos++];
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        highScores[i][j] = readIntLE(record, pos);
                        // readIntLE does not advance the position, unlike writeIntLE, which
                        // returns the new position.
                        pos += 4;
                    }
                }
            }
            enumeration.destroy();
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
    private static void saveGame() {
        saveExists = true;
        accessRecordStore(true);
    }
    private static void loadGame() throws Exception {
        accessRecordStore(false);
    }
    /**
     * Resets the statistics of a new run.
     */
    private static void resetStats() {
        playTime = 0L;
        enemiesDefeated = 0;
        itemsCollected = 0;
        statShots = 0;
        deaths = 0;
        rank = 0;
    }
    private static void resetLevelCounters() {
        enemiesDefeated = 0;
        itemsCollected = 0;
    }
    /**
     * Total of the four parts, never below 0. For 120 seconds, 10 enemies, 2 items and 1 death
     * with cursorLimit 3 this gives 3800 + 2000 + 800 + 450 = 7050.
     */
    private static long totalScore() {
        rank = computeRank();
        return Math.max(timeBonus() + enemyScore() + itemScore() + deathBonus(), 0L);
    }
    /**
     * 5000 minus 10 per second played, never below 0.
     */
    private static long timeBonus() {
        return Math.max(5000L - 10L * (playTime / 1000L), 0L);
    }
    /**
     * Points per enemy depend on cursorLimit, not on difficulty: 50, 100, 150 or 200.
     */
    private static int enemyScore() {
        int points = 100;
        if (cursorLimit == 0) {
            points = 50;
        } else if (cursorLimit == 1) {
            points = 100;
        } else if (cursorLimit == 2) {
            points = 150;
        } else if (cursorLimit == 3) {
            points = 200;
        }
        return points * enemiesDefeated;
    }
    private static int itemScore() {
        int points = 200;
        if (cursorLimit == 0) {
            points = 100;
        } else if (cursorLimit == 1) {
            points = 200;
        } else if (cursorLimit == 2) {
            points = 300;
        } else if (cursorLimit == 3) {
            points = 400;
        }
        return points * itemsCollected;
    }
    private static int deathBonus() {
        return Math.max(500 - 50 * deaths, 0);
    }
    /**
     * Rank 5 needs under 200 seconds, no deaths and more than 3 items. The thresholds loosen down
     * to rank 1.
     */
    private static int computeRank() {
        long seconds;
        if ((seconds = playTime / 1000L) < 200L && deaths == 0 && itemsCollected > 3) {
            return 5;
        }
        if (seconds < 250L && deaths < 3 && itemsCollected > 1) {
            return 4;
        }
        if (seconds < 250L && deaths < 5) {
            return 3;
        }
        if (seconds < 300L && deaths < 10) {
            return 2;
        }
        return 1;
    }
    /**
     * Ranks up to 2 use rank word 0, 3 and 4 use word 1, and 5 or more use word 2.
     */
    private static int rankTextIndex() {
        if (rank > 1 && rank != 2) {
            if (rank != 3 && rank != 4) {
                if (rank >= 5) {
                    return 2;
                }
                return 0;
            }
            return 1;
        }
        return 0;
    }
    /**
     * Draws the score table with the rank word and one star per rank point from the right.
     */
    private static void drawResults(Graphics graphics) {
        rank = computeRank();
        textRenderer.setFont(2);
        int rankText = rankTextIndex();
        textRenderer.drawString(graphics, labels[66], 10, 28, 20);
        textRenderer.setFont(1);
        textRenderer.drawString(graphics, labels[RANK_TEXT_IDS[rankText]], 120, 28, 24);
        drawColorBars(graphics, DIVIDER, 64, 34);
        textRenderer.setFont(2);
        textRenderer.drawString(graphics, labels[70], 10, 44, 20);
        textRenderer.drawString(graphics, labels[71], 120, 44, 24);
        textRenderer.setFont(2);
        textRenderer.drawString(graphics, labels[72], 10, 54, 20);
        textRenderer.drawString(graphics, labels[73], 10, 64, 20);
        textRenderer.drawString(graphics, labels[74], 10, 74, 20);
        textRenderer.drawString(graphics, labels[83], 10, 84, 20);
        textRenderer.drawString(graphics, "" + timeBonus(), 120, 54, 24);
        textRenderer.drawString(graphics, "" + enemyScore(), 120, 64, 24);
        textRenderer.drawString(graphics, "" + itemScore(), 120, 74, 24);
        textRenderer.drawString(graphics, "" + deathBonus(), 120, 84, 24);
        drawColorBars(graphics, DIVIDER, 64, 92);
        textRenderer.drawString(graphics, labels[76], 10, 102, 20);
        textRenderer.drawString(graphics, "" + totalScore(), 120, 102, 24);
        textRenderer.drawString(graphics, labels[77], 10, 114, 20);
        if (levelSelection == 7 && hasNew) {
            textRenderer.setFont(1);
            if (frameCounter % 6 > 2) {
                textRenderer.drawString(graphics, labels[80], 64, 126, 17);
            }
        }
        // one star per rank point
        for (int i = 0; i < rank; i++) {
            sprites[2].drawAnimFrame(graphics, 64, 0, 118 - i * 12, 112, 0, 0, 0);
        }
    }
    /**
     * Opens the confirm box with the given text and the action run on select.
     */
    private static void showConfirm(int textId, int action) {
        setState(23);
        confirmText = textRenderer.wrapText(labels[textId], 120);
        confirmAction = action;
        if (confirmAction == 5) {
            drawStage = 3;
        }
    }
    /**
     * Back returns to the screen behind the box and restores its cursor. Select runs the action: 0
     * restart, 1 quit to menu, 2 and 3 quit the game, 4 new game, 5 promotion links.
     */
    private static void handleConfirmInput() {
        if (isKeyPressed(65536)) {
            confirmText = null;
            // The screen behind the box comes back first, so the cursor set below stays on it.
            setState(lastState);
            switch (confirmAction) {
                case 3:
                    menuPage = 7;
                    break;
                case 4:
                    menuPage = 1;
                    break;
                case 5:
                    menuSprite = null;
                    dialogSprite = null;
                    rankSprite = null;
                    clearKeys();
                    unloadLevel();
                    practiceMode = 0;
                    menuPage = 0;
                    setState(13);
                    return;
                default:
                    break;
            }
        } else if (isKeyPressed(49184)) {
            switch (confirmAction) {
                case 0:
                    clearKeys();
                    restartLevel();
                    deaths++;
                    break;
                case 1:
                    unloadLevel();
                    practiceMode = 0;
                    menuPage = 0;
                    if (gameMode == 0) {
                        savedLevel = levelSelection;
                        savedDifficulty = difficulty;
                    }
                    // maxLevelReached only ever grows. The saved level and difficulty are only
                    // recorded in game mode 0.
                    maxLevelReached = maxLevelReached >= levelSelection ? maxLevelReached : levelSelection;
                    setState(13);
                    break;
                case 2:
                    if (gameMode == 0) {
                        savedLevel = levelSelection;
                        savedDifficulty = difficulty;
                    }
                    maxLevelReached = maxLevelReached >= levelSelection ? maxLevelReached : levelSelection;
                    quitGame();
                    break;
                case 3:
                    quitGame();
                    break;
                case 4:
                    gameMode = 0;
                    levelSelection = 0;
                    setState(18);
                    break;
                case 5:
                    menuSprite = null;
                    dialogSprite = null;
                    rankSprite = null;
                    openPromoMenu(labels[0]);
                    setState(16);
                    break;
                default:
                    break;
            }
            confirmText = null;
        }
        clearKeys();
    }
  /**
   * Draws the screen behind the box, then covers it with black and centres the question text
   * (anchor 3).
   */
  private static void drawConfirmBox(Graphics g) {
    switch (confirmAction) {
      case 0:
      case 1:
      case 2:
        drawPauseMenu(screenGraphics);
        break;
      case 3:
      case 4:
        drawItemMenu(screenGraphics);
        break;
      case 5:
        drawEnding(screenGraphics);
        break;
    }

    g.setColor(0);
    g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);
    g.drawRect(-2, -2, 131, 152);

    textRenderer.setLineSpacing(4);
    textRenderer.setPalette(2);
    textRenderer.drawString(g, confirmText, 0, confirmText.length(), 64, 74, 3, false);
  }
  /**
   * Draws the ending once. It draws again only after resumeFrames turns positive.
   */
  private static void drawEnding(Graphics g) {
    // Draws only on request. After a draw, drawStage is 2 and resumeFrames is at most 0, so later
    // calls return until resumeFrames turns positive.
    if (drawStage == 2 && resumeFrames <= 0) {
      return;
    }
    if (rankSprite == null || menuSprite == null || backgroundScreen == null) {
      openLibrary("/mm", false);
      if (rankSprite == null) {
        rankSprite = new Sprite();
        rankSprite.load(getLibraryData(4, false), 0, 0);
      }
      closeLibrary();
    }

    g.setColor(0);
    g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);

    textRenderer.drawString(screenGraphics, labels[85], 0, labels[85].length(), 64, 45, 3, false);

    screenGraphics.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);


    rankSprite.drawFrame(g, 0, 64, 105, 0, 0, 0);

    int centerX = 64;
    int centerY = 70;
    drawColorBars(g, DIVIDER, centerX, centerY);
    centerY = 128;
    drawColorBars(g, DIVIDER, centerX, centerY);

    if (dialogSprite != null) {
      dialogSprite.drawFrame(g, 70, 64, 5, 0, 0, 0);
      dialogSprite.drawFrame(g, 71, 64, 133, 0, 0, 0);
    }

    if (drawStage != 2) drawStage = 2;
    if (resumeFrames > 0) resumeFrames = 0;
  }
  /**
   * Select asks whether to open the promotion links.
   */
  private static void handleEndingKeys() {
    if (isKeyPressed(49184)) {
      showConfirm(86, 5);
    }
  }
  // colors holds (color, half width) pairs; pair 0 is skipped
  private static void drawColorBars(Graphics g, int[] colors, int centerX, int currentY) {
    int barCount = (colors.length >> 1) - 1; int i;
    for (i = barCount; i > 0; i--) {
      g.setColor(colors[i * 2]);
      g.drawLine(centerX - colors[i * 2 + 1], currentY, centerX + colors[i * 2 + 1], currentY);
    }
  }
  /**
   * Frees the sprite cache and waits 100 ms so the collector can run.
   */
  private static void releaseMemory() {
    Sprite.freeCache();
    System.gc();
    try {
      Thread.sleep(100L);
    } catch (Exception e) {}
  }
  /**
   * Retries until the image can be created, freeing memory between attempts.
   */
  public static Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
    while (true) {
      try {
        return Image.createRGBImage(rgb, width, height, processAlpha);
      } catch (Error e) {
        releaseMemory();
      }
    }
  }
  // vertical gradient towards the screen middle, then mirrored back
  private static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd) {
    int r;
    int gr;
    int b;
    int startR = colorStart >> 16;
    int startG = colorStart >> 8 & 0xFF;
    int startB = colorStart & 0xFF;

    int endR = colorEnd >> 16;
    int endG = colorEnd >> 8 & 0xFF;
    int endB = colorEnd & 0xFF;

    // Row 74 is the middle of the 149-row screen. Above it the colour moves from colorStart toward
    // colorEnd; at row 74 the base switches to colorEnd; below it rowOffset is negative, so the colour
    // runs back toward colorStart. With blue going 0 to 250, row 37 gives 125, row 74 gives 250
    // and row 111 gives 125. Rows are counted from the screen top, not from y.
    int midRow = GENERIC_SCREEN_HEIGHT / 2;
    if (y + h > GENERIC_SCREEN_HEIGHT) h = GENERIC_SCREEN_HEIGHT - y;
    if (x + w > GENERIC_SCREEN_WIDTH) w = GENERIC_SCREEN_WIDTH - x;

    int baseR = startR, baseG = startG, baseB = startB;

    int rowOffset = 0;

    int rDelta = endR - startR;
    int gDelta = endG - startG;
    int bDelta = endB - startB;
    int i;
    for (i = y; i < y + h; i++) {
      if (i < midRow) {
        rowOffset = i;
      }
      else if (i == midRow) {
        baseR = endR;
        baseG = endG;
        baseB = endB;
        rowOffset = 0;
      } else {
        rowOffset = midRow - i;
      }

      r = baseR + rDelta * rowOffset / midRow;
      gr = baseG + gDelta * rowOffset / midRow;
      b = baseB + bDelta * rowOffset / midRow;

      g.setColor(r, gr, b);

      g.drawLine(x, i, x + w, i);
    }
  }
  /**
   * Centres a bar of totalWidth. For width 96, value 5 of 11, it starts at x 16 and fills 92 * 5 /
   * 11 + 1 = 42 pixels.
   */
  private static void drawProgressBar(Graphics g, int y, int totalWidth, int value, int totalValue) {
    if (value > totalValue) {
      value = totalValue;
    }
    int offsetY = 0;
    int x = (128 - totalWidth) / 2;
    totalWidth -= 2;
    totalWidth -= 2;
    offsetY += 2;
    offsetY += 2;

    g.setColor(16777215);
    g.drawRect(x, y, totalWidth + offsetY, 3 + 3);

    int width = totalWidth * value / totalValue + 3 - 2;

    g.setColor(16711680);
    g.fillRect(x + 1 + 1, y + 1 + 1, width, 3);
  }
  /**
   * Reads a little-endian 16-bit value at readPos and moves past it.
   */
  private static int readUnsignedShort(byte[] data) {
    return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
  }
  /**
   * Reads a 16-bit length and then that many bytes as an image.
   */
  private static Image readImage(byte[] data) {
    int size = readUnsignedShort(data);
    Image image = Image.createImage(data, readPos, size);
    readPos += size;

    return image;
  }
  private static void drawItemLabel(int index, Graphics g, int x, int y, int anchor) {
    // labelEnds holds the end offset of each string in labelData, and one separator byte
    // follows each string. With ends 5 and 12, string 1 starts at 5 and is 12 - 5 - 1 = 6 bytes
    // long.
    int start = (index == 0) ? 0 : (labelEnds[index - 1] & 0xFFFF);
    int len = (labelEnds[index] & 0xFFFF) - start - 1;

    if (len == 0) return;

    g.setColor(16711680);

    if (index == 9) {
      g.fillRect(x - 45, y - 10, 90, 25);
      textRenderer.setPalette(3);
    } else if (index == 8) {
      g.fillRect(x - 60, y - 10, 120, 12);
      textRenderer.setPalette(3);
    } else {
      textRenderer.setPalette(2);
    }

    String str = textRenderer.wrapText((new String(labelData, start, len)).toUpperCase(), 118);
    textRenderer.drawString(g, str, 0, str.length(), x, y, anchor, true);
  }
  private static void drawItemLabelBox(int index, Graphics g, int x, int y, int anchor, int width) {
    int start = (index == 0) ? 0 : (labelEnds[index - 1] & 0xFFFF);
    int len = (labelEnds[index] & 0xFFFF) - start - 1;

    if (len == 0) return;

    g.setColor(0);

    if (index == 9) {
      g.fillRect(x - 45, y - 10, 90, 25);
    } else if (index == 8) {
      g.fillRect(x - 60, y - 10, 120, 12);
    }

    String str = textRenderer.wrapText((new String(labelData, start, len)).toUpperCase(), width);
    Sprite.splitPages(str, 5);
    textRenderer.drawPage(g, str, 0, x, y, anchor);
  }
  /**
   * Opens the promotion data and reads which links are available. The promotion menu has 11 load
   * steps.
   */
  private static void startLoad() {
    openLibrary("/dataIGP", false);

    hasLinks = true;

    if (hasLinks) {
      readUrlProperties();
    }
    loadSteps = 11;
  }
  private static void readUrlProperties() {
    // Items 0, 1, 2, 5 and 6 take itemKeys in that order. Items 3 and 4 are groups built from
    // groupKeys[0] and groupKeys[1].
    String[] itemKeys = { "URL-GANG", "URL-AMAR", "URL-BRAR", "URL-ACTION", "URL-OPERATOR" };

    String[][] groupKeys = new String[][] { { "URL-WH-AS44", "URL-WH-RSVE", "URL-WH-ASP3", "URL-WH" }, { "URL-BS-KIKO", "URL-BS-BBRK", "URL-BS-RF07", "URL-BS" } };

    linkCount = 0;
    linkIds = new int[7];
    itemUrls = new String[7];

    subItemUrls = new String[2][];
    subItemIndexes = new int[2][];
    subItemUrls[0] = new String[4];
    subItemIndexes[0] = new int[4];
    subItemUrls[1] = new String[4];
    subItemIndexes[1] = new int[4];

    int j = 0;
    for (int i = 0; i < 7; i++) {
      int k = 0;

      // Plain items: a missing or empty value keeps the item listed without a link, except item 5.
      // "DEL" leaves the item out, and "NO" keeps it listed without a link, except item 5, which
      // "NO" leaves out.
      if (i != -1 && i != 3 && i != 4) {
        itemUrls[i] = GloftGRAW2.instance.getAppProperty(itemKeys[j++]);
        if (itemUrls[i] != null && itemUrls[i].length() != 0) {
          itemUrls[i] = itemUrls[i].trim();
          if (itemUrls[i].toUpperCase().compareTo("DEL") != 0) {
            if (i == 6) {
              linkIds[linkCount++] = i;
            } else {
              if (i == 5) {
                if (itemUrls[i].toUpperCase().compareTo("NO") != 0) {
                  linkIds[linkCount++] = i;
                  continue;
                }
                itemUrls[i] = null;
                continue;
              }
              linkIds[linkCount++] = i;
            }
            if (itemUrls[i].toUpperCase().compareTo("NO") == 0) itemUrls[i] = null;
          }
        } else {
          itemUrls[i] = null;
          if (i != 5) {
            linkIds[linkCount++] = i;
          }
        }
        continue;
      }

      if (i == 4) k = 1;

      int found = 0;
      // A group entry counts only when its value is non-empty and is neither "DEL" nor "NO".
      // subItemUrls keeps the URL and subItemIndexes keeps the key position, which later picks
      // the entry's image and label.
      for (int m = 0; m < groupKeys[k].length; m++) {
        String s; if ((s = GloftGRAW2.instance.getAppProperty(groupKeys[k][m])) != null && (
          s = s.trim()).length() != 0 &&
          s.toUpperCase().compareTo("DEL") != 0 && s.toUpperCase().compareTo("NO") != 0) {
          subItemUrls[k][found] = s;
          subItemIndexes[k][found++] = m;
        }
      }

      if (found > 0) {
        linkIds[linkCount++] = i;
        if (i == 3) group0Count = found;
        if (i == 4) group1Count = found;
      }
    }

    // With nothing listed, updatePromoMenu reports the menu finished at once.
    hasLinks = (linkCount > 0);
  }
  /**
   * Starts the promotion menu at its first listed item.
   */
  private static void openPromoMenu(String msg) {
    statusText = msg;
    loadStep = -1;

    menuState = 0;
    linkPos = 0;
    // Needs readUrlProperties to have run. A loadStep of -1 makes the first updatePromoMenu call run
    // step 0.
    selectedIndex = linkIds[0];
    scrollTop = 0;
    focusIndex = 0;
  }
  /**
   * True when id is among the listed items.
   */
  private static boolean containsItem(int id) {
    boolean b = false; int i;
    for (i = 0; i < linkCount; i++) {
      if (linkIds[i] == id) {
        b = true;
      }
    }
    return b;
  }
  /**
   * One promotion load step. A listed item from 1 to 6 first gets the default icon iconFrames[6].
   * Step 0 makes the arrays, 1 preloads /dataIGP, 2 reads the labels, 3 the eight shared images, 4
   * to 6 the icons of items 0 to 2, 7 and 8 the group images and 9 the icon of item 5.
   */
  private static void loadResource(int step) {
    byte[] data;
    int i, len, k;
    int resourceId = 0, cnt = 0;
    readPos = 0;

    int itemId = step - 4;

    if (itemId > 0 && itemId < 7) {
      if (!containsItem(itemId)) {
        return;
      }

      iconFramesAlt[itemId] = iconFrames[6];
    }

    switch (step) {
      case 0:
        iconFrames = new Image[8];
        iconFramesAlt = new Image[7];
        subItemImages = new Image[2][];
        subItemImages[0] = new Image[4];
        subItemImages[1] = new Image[4];
        return;

      case 1:
        openLibrary("/dataIGP", true);
        return;

      case 2:
        data = getLibraryData(0, false);

        // unused 16-bit field
        readUnsignedShort(data);

        // Layout of entry 0: an unused value, the label byte count, the label bytes, another
        // unused value, the label count, and then the end of every label except the last, which
        // ends at the data length.
        labelData = new byte[len = readUnsignedShort(data)];
        System.arraycopy(data, readPos, labelData, 0, len);
        readPos += len;

        // unused 16-bit field
        readUnsignedShort(data);

        labelEnds = new short[i = (data[readPos++] & 0xFF) | (data[readPos++] & 0xFF) << 8];
        for (k = 0; k < i - 1; k++) {
          labelEnds[k] = (short)((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
        }
        labelEnds[i - 1] = (short)len;
        return;

      case 3:
        data = getLibraryData(1, false);
        for (i = 0; i < 8; i++) {
          iconFrames[i] = readImage(data);
        }
        break;
      case 4:
      case 5:
      case 6:
        data = getLibraryData(2 + itemId, false);
        iconFramesAlt[itemId] = readImage(data);
        return;

      case 7:
        // Step 7 falls through into step 8 with group 0 and entry 5. Each group reads three images
        // and uses the shared image iconFrames[7] as its fourth.
        resourceId = 5;
        cnt = 3;

      case 8:
        if (step == 8) {
          i = 1;
          resourceId = 6;
          cnt = 3;
        } else {
          i = 0;
        }

        data = getLibraryData(resourceId, false);

        for (k = 0; k < cnt; k++) {
          subItemImages[i][k] = readImage(data);
        }
        subItemImages[i][k] = iconFrames[7];
        return;

      case 9:
        data = getLibraryData(7, false);
        iconFramesAlt[5] = readImage(data);
        return;

      case 12:
        closeLibrary();
        return;
    }
  }
  /**
   * Drops the promotion images. With isLast the library, arrays and labels are dropped as well.
   */
  private static void releasePromoResources(boolean isLast) {
    int i;
    if (isLast) {
      closeLibrary();
      for (i = 0; i < 8; i++) {
        iconFrames[i] = null;
      }
      iconFrames = null;
    }
    for (i = 0; i < 7; i++) {
      iconFramesAlt[i] = null;
    }
    if (isLast) {
      iconFramesAlt = null;
    }
    for (i = 0; i < subItemImages.length; i++) {
      if (subItemImages[i] != null) {
        for (int j = 0; j < subItemImages[i].length; j++) {
          subItemImages[i][j] = null;
        }
      }
    }

    if (isLast) {
      subItemImages = null;
    }
    if (isLast) {
      labelEnds = null;
      labelData = null;
      statusText = null;
    }
    System.gc();
  }
  /**
   * Advances the promotion menu by one call. Returns true when the menu has finished and should be
   * left.
   */
  private static boolean updatePromoMenu(int action) {
    if (!hasLinks) {
      return true;
    }
    switch (menuState) {
      case 0:
        // Runs steps 0 through loadSteps, one per call, then selects the first listed item.
        if (loadStep++ >= loadSteps) {
          selectItem();
          menuState = 1;
        } else {
          loadResource(loadStep);
        }
        break;
      case 3:
        releasePromoResources(true);
        return true;
      case 1:
        switch (action) {
          case 1:
            if (focusIndex > 0) {
              focusIndex--;
              // Scrolls one row at a time so the focus stays inside the visibleRows rows.
              if (focusIndex - scrollTop < 0) scrollTop--;
            }
            break;
          // Focus moves within the group, scrolling so it stays among the visible rows.
          case 2: if (focusIndex < groupSize - 1) {
              focusIndex++;
              if (focusIndex - scrollTop >= visibleRows) scrollTop++;
            }
            break;
          // Left and right move through the listed items, wrapping around, and flash the pressed
          // arrow.
          case 4:
            if (linkCount > 1) {
              linkPos++; if (linkPos == linkCount) linkPos = 0;

              movingRight = true;
              scrollTop = 0;
              focusIndex = 0;
              selectItem();
            }
            break;
          case 3:
            if (linkCount > 1) {
              linkPos--; if (linkPos == -1) linkPos = linkCount - 1;

              movingLeft = true;
              scrollTop = 0;
              focusIndex = 0;
              selectItem();
            }
            break;
          case 6:
            menuState = 3;
            break;
          case 5:
            String url = itemUrls[selectedIndex];
            // focusIndex indexes subItemUrls directly, because group entries were packed in key
            // order.
            if (isGroup) url = subItemUrls[groupIndex][focusIndex];
            pendingUrl = url;
            break;
        }
    }
    return false;
  }
  /**
   * Shows item linkPos. Items 3 and 4 are groups whose entry labels start at ids 10 and 14.
   */
  private static void selectItem() {
    selectedIndex = linkIds[linkPos];
    isGroup = (selectedIndex == 3 || selectedIndex == 4);
    hasUrl = (itemUrls[selectedIndex] != null);
    if (selectedIndex == 3) {
      groupIndex = 0;
      groupSize = group0Count;
      groupBaseId = 10;
      isGroup = true;
    }
    if (selectedIndex == 4) {
      groupIndex = 1;
      groupSize = group1Count;
      groupBaseId = 14;
      isGroup = true;
    }
    canSelect = hasUrl || isGroup;

    hintLabelId = 8;

    if (selectedIndex < 3) hintLabelId = 9;

    highlightWidth = 4 + inputTimerB;
    highlightHeight = 2 + inputTimerA;

    highlightHeight -= 2;

    highlightX = 64 - highlightWidth / 2;
    highlightY = 74 - highlightHeight / 2;
    if (selectedIndex >= 3) highlightY = 149 - highlightHeight - 10 - 5;
  }
  /**
   * Draws the promotion menu: a progress bar while loading, or the item with its icon, label,
   * group list, blinking highlight and side arrows.
   */
  private static void paintMenuState(Graphics g) {
    g.setClip(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);

    if (!hasLinks)
      return;
    switch (menuState) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT);

        drawProgressBar(g, 74, 96, loadStep, loadSteps);

        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(statusText, 64, 69, 33);
        break;
      case 1:
        int colorStart = 0, colorEnd = 250;

        if (selectedIndex == 5) {
          colorStart = 2031616;
          colorEnd = 9044224;
        }

        fillGradientRect(g, 0, 0, GENERIC_SCREEN_WIDTH, GENERIC_SCREEN_HEIGHT, colorStart, colorEnd);

        g.drawImage(iconFrames[4], 2, 147, 36);

        if (canSelect) g.drawImage(iconFrames[5], 126, 147, 40);

        boolean hasIcon = iconFramesAlt[selectedIndex] != null;

        int c3 = 0, labelY = 0, c5 = 17;

        if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2) {
          c3 = 5;
          // Places the label below the icon drawn at y 5. A 40-pixel icon gives labelY = 74 + 22 = 96,
          // with the label centred on row 106.
          labelY = 74 + (5 + iconFramesAlt[selectedIndex].getHeight()) / 2;
          c5 = 3;
        }

        if (selectedIndex == 5) {
          c3 = 0;
          labelY = 74;
          c5 = 3;
        } else if (selectedIndex == 6) {
          c3 = 2; labelY = 27;

          drawItemLabel(7, g, 64, 74, 3);
        } else if (isGroup) {
          c3 = 2;
          labelY = 27;
        }

        if (hasIcon) g.drawImage(iconFramesAlt[selectedIndex], 64, c3, 17);

        drawItemLabel(selectedIndex, g, 64, labelY + 10, c5);

        if (isGroup) {
          // A row is at least two text lines or the tallest image, plus 10 pixels.
          int rowHeight = Math.max(2 * lineHeight, subItemImages[groupIndex][subItemIndexes[groupIndex][0]].getHeight()) + 2;
          rowHeight += 8;

          visibleRows = Math.min(groupSize, 4);
          int startY = (149 - visibleRows * rowHeight) / 2;

          if (visibleRows > 3) startY += (labelY + lineHeight) / 2;

          if (visibleRows < groupSize) {
            if (focusIndex > 0)
            {
              drawArrow(g, 64, startY - 8, 16, 65535, true, false);
            }

            if (focusIndex < groupSize - 1)
            {
              drawArrow(g, 64, startY + visibleRows * rowHeight + 8, 16, 65535, true, true);
            }
          }

          int y = startY;

          for (c5 = scrollTop; c5 < scrollTop + visibleRows; c5++) {
            int keyIndex = subItemIndexes[groupIndex][c5];

            c3 = y + rowHeight / 2;

            g.drawImage(subItemImages[groupIndex][keyIndex], 20, c3, 6);

            drawItemLabelBox(groupBaseId + keyIndex, g, 20 + subItemImages[groupIndex][keyIndex].getWidth() + 1, c3 - 1 + 6, 6, 75);

            y = c3 + rowHeight / 2;
          }

          int itemIndex = focusIndex - scrollTop;
          g.setColor(16711680);

          int height = rowHeight - 2;

          // Rows overlap by one pixel, so row i starts at startY + i * (rowHeight - 1) + 1.
          c3 = startY + rowHeight * itemIndex + itemIndex * -1 + 1;
          g.drawRect(19, c3, 45 + 45, height);
        }

        if (hasUrl && System.currentTimeMillis() % 1000L > 500L) {
          g.setColor(16711680);

          g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
          drawItemLabel(hintLabelId, g, 64, highlightY - 1, 17);
        }

        if (linkCount <= 1)
          return;
        int millis = Math.abs((int)System.currentTimeMillis());
        // This is a triangle wave over 700 ms. millis / 50 % 14 of 0 gives 4 and of 7 gives -3, so the
        // side arrows move between -3 and 4 pixels.
        int arrowOffset = Math.abs(millis / 50 % 14 - 7) - 3;

        int leftImgIndex = 1, rightImgIndex = 3;
        if (movingLeft) {
          leftImgIndex = 0;
          blinkCounter++;
        }

        g.drawImage(iconFrames[leftImgIndex], 2 + arrowOffset, 74, 6);

        if (movingRight) {
          rightImgIndex = 2;
          blinkCounter++;
        }
        g.drawImage(iconFrames[rightImgIndex], 126 - arrowOffset, 74, 10);
        if (blinkCounter > 4) {
          movingLeft = movingRight = false;
          blinkCounter = 0;
        }
        break;
      default:
        break;
    }
  }
  private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean isVertical, boolean isFacingDownOrRight) {
    int sign = isFacingDownOrRight ? -1 : 1;

    if (size % 2 == 0) {
      // An even size becomes odd so the triangle has a centre pixel.
      size--;
    }

    g.setColor(16777215);
    if (isVertical) {
      g.fillTriangle(x, y, x - (size >> 1), y + sign * (size >> 1), x + (size >> 1), y + sign * (size >> 1));
    } else {
      g.fillTriangle(x, y, x - sign * (size >> 1), y - (size >> 1), x - sign * (size >> 1), y + (size >> 1));
    }

    // color is the fill colour. The inner triangle is inset by one pixel at the tip and two at
    // the sides, which leaves a white border.
    g.setColor(color);

    if (isVertical) {
      g.fillTriangle(x, y + sign, x - (size >> 1) + 2, y + sign * (size >> 1) - sign, x + (size >> 1) - 2, y + sign * (size >> 1) - sign);
    }
    else {
      g.fillTriangle(x - sign, y, x - sign * (size >> 1) + sign, y - (size >> 1) + 2, x - sign * (size >> 1) + sign, y + (size >> 1) - 2);
    }
  }
    /** Load progress 104: the loading screen's sprites are freed and play starts with the level's script task 0. */
    private static void startPlay() {
        backgroundScreen = null;
        caption = null;
        footer = null;
        // newGame creates the actors before task 0 starts, so the opening script can use them.
        newGame();
        startTask(0);
    }
    /** Load step 97: the collision maps that step 98 hands to the actors. */
    private static void finishStageSetup() {
        // Runs after createTileImages, because it reads the per-tile attributes.
        buildCollisionMaps();
        selectCollisionMap();
    }
    /** Load step 0: the menu sprites and images are dropped before a level loads. */
    private static void releaseMenuResources() {
        menuSprite = null;
        menuPrimary = null;
        menuSecondary = null;
        menuTertiary = null;
        dialogSprite = null;
        dialogTransition = null;
        backgroundScreen = null;
        rankSprite = null;
        bannerImage = null;
        credits = null;
        System.gc();
    }
    /** Before the game ends: progress is saved, sounds stop, the level and the texts are unloaded. */
    private static void unloadAll() {
        saveGame();
        stopAllSounds();
        unloadLevel();
        unloadTexts();
        System.gc();
    }
    /** State 6 is a scene in which only the dialog runs: its box is drawn over the map. */
    private static void drawDialogOverlay(Graphics g) {
        paintTabs(g);
    }
    /** The exit state: the loop ends there, and the MIDlet quits. */
    private static void updateExit() {
        GloftGRAW2.quit();
    }
    /** The level's end rules: the player dead is game over, the goal reached completes the level. */
    private static void updateTriggers() {
        // Death is checked first, so dying on the frame the goal is reached ends in game over.
        if (Actor.player.hp <= 0) {
            showGameOver();
        } else if (Effects.goalReached) {
            showLevelComplete();
        }
    }
}
