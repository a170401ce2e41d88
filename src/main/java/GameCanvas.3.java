import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] ANIM_DEF = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
            {6, 16, 1}, {7, 16, 1}};
    public static final byte[][] EMPTY_ANIM = new byte[0][];
    public static int[] ABILITY_SPR_BIT;
    static Sprite[] g_pFontSpr = new Sprite[2];
    static Sprite g_pbottom1 = null;
    public static boolean gameResumed;
    public static String[] g_levelSelHelpText;
    public static int s_curLevelID = -1;
    public static Actor[] g_actorItem = new Actor[3];
    static boolean g_bContinue2State;
    static boolean g_bRetryState;
    static int g_nAniFrame;
    static int[] g_boundary = new int[4];
    public static long g_nLastTime;
    public static Graphics s_g;
    static final byte[] g_cHelpData = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
    public static int s_nState = 0;
    public static int s_nStateCount;
    public static int s_nStatePrevious = s_nState;
    public static boolean g_bSkipInput = false;
    public static int s_nKeyType = -1;
    public static int s_nPreMSStage = 0;
    public static boolean s_bIsOpenURL;
    public static int s_bBGState;
    public static int s_nMenuState;
    public static int s_MenuStringArray_length;
    public static int g_nMaxPage;
    public static int g_nCurPage;
    public static int g_nLifeCount;
    public static int g_nGoldCount;
    public static int g_curMapID = 20;
    public static int menu_MenuID = 400;
    public static int g_curMenuID = 22;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int currentMap;
    static int[] activeBounds = new int[4];
    static int[] innerBounds = new int[4];
    static int panPosX;
    static int panPosY;
    private static int panDeltaX;
    private static int panDeltaY;
    private static int panStepX;
    private static int panStepY;
    public static int panFrames;
    public static byte[] actorData;
    public static int loadProgress;
    public static int loadSubStep;
    public static boolean[] mapIsSegmented = {false, false, true, false, false, true, false, false};
    public static byte[] segmentedMapIds = {-1, -1, 0, -1, -1, 1, -1, -1};
    static final int[] tileSpriteIds = {0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1};
    static final int[] tileAttrIds = {1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1};
    static final int[] tilePalettes = {0, 0, 0, 1, 0, 0, 0, 0};
    public static int levelActorCount;
    public static int[] levelActorIds;
    public static int layerCount;
    private static Sprite[] tileSprites;
    public static byte[][] tileAttributes;
    public static short[][] tileModules;
    public static byte[][] layerTiles;
    public static Image[][] tileImages;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    public static byte[] tileFlipFlags;
    public static byte[] collisionMap;
    public static byte[] baseCollision;
    public static byte[] altCollision;
    public static int mapWidth;
    public static int mapHeight;
    static int[] levelCounters = new int[3];
    static int tickCount;
    static Image bufferImage;
    static Graphics bufferGraphics;
    public static Sprite[] sprites;
    static byte[] levelEventData;
    static Actor[] spawnedActors;
    static int[] spawnedIds;
    static Actor focusActor;
    static byte stageFlag;
    private static int[] scratchBuffer;
    public static int playerStartHp = 0;
    public static Sprite effectSprite = null;
    public static byte effectType = 0;
    public static Actor targetActor = null;
    public static int[][] rangeTable = {{103167, 290921}, {133887, 334441}};
    public static Actor bossActor = null;
    public static boolean stageCleared = false;
    public static boolean stageFailed = false;
    public static Actor followActor = null;
    public static Image backgroundImage;
    public static int currentStage;
    public static int difficulty;
    private static int savedStage;
    private static int savedDifficulty;
    static int[][] segmentGrid;
    static int[][] segmentOffsets;
    static int[] segmentMapSize;
    static short textCount;

    private static void updateCamera() {
        // Camera state 1 freezes the camera and also leaves every bounds array from the previous
        // frame untouched.
        if (Player.instance.cameraState == 1) {
            return;
        }
        prepareCameraUpdate();
        switch (cameraMode) {
            case 0:
                computeCameraTarget(false);
                followCameraTarget(!Player.instance.hasCompanion, !Player.instance.hasCompanion, Player.instance.jumpState == 0);
                break;
            case 1:
                updateCameraFixed();
                followCameraTarget(false, false, false);
                break;
            case 2:
                updatePanCamera();
                break;
            case 3:
                computeCameraTarget(true);
                followCameraTarget(true, true, false);
                // Mode 3 goes back to normal following once the camera is within 1 pixel of its
                // target on both axes.
                if (Math.abs(cameraTargetX - cameraX) <= 1 && Math.abs(cameraTargetY - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            default:
                Debug.log("Unknown camer mode in UpdateCamera");
                break;
        }
        // Inner bounds are in plain pixels, inset 10 px from each edge of the 128x120 view.
        innerBounds[0] = cameraX + 10;
        innerBounds[1] = cameraY + 10;
        innerBounds[2] = cameraX + 128 - 10;
        innerBounds[3] = cameraY + 120 - 10;
        // Additive operators bind tighter than shifts, so this is (cameraX + 128) << 8. The bounds
        // are in 8-bit fixed point: cameraX 16 gives 4096 on the left and 36864 on the right.
        g_boundary[0] = cameraX << 8;
        g_boundary[1] = cameraY << 8;
        g_boundary[2] = cameraX + 128 << 8;
        g_boundary[3] = cameraY + 120 << 8;
        // Active area extends 38 px beyond the view on each side, and 149 + 38 px below cameraY.
        // All values are in the same 8-bit fixed point.
        activeBounds[0] = cameraX - 38 << 8;
        activeBounds[1] = cameraY - 38 << 8;
        activeBounds[2] = cameraX + 128 + 38 << 8;
        activeBounds[3] = cameraY + 149 + 38 << 8;
    }

    /**
     * A frame count of zero or less is ignored, leaving the previous pan values in place.
     */
    public static void startCameraPan(int targetX, int targetY, int frames) {
        if (frames > 0) {
            // Subtracting half the 128x120 view (64, 60) makes the pan end with the target point
            // in the view's centre. For targetX 200 from cameraX 0, panDeltaX is 136.
            panDeltaX = targetX - cameraX - 64;
            panDeltaY = targetY - cameraY - 60;
            panFrames = frames;
            // Step is in 16.16 fixed point, halved and shifted back so its lowest bit is cleared.
            // For a 64 px pan over 10 frames: (64 << 16) / 10 = 419430, / 2 = 209715, << 1 =
            // 419430.
            panStepX = (panDeltaX << 16) / panFrames / 2 << 1;
            panStepY = (panDeltaY << 16) / panFrames / 2 << 1;
            panPosX = cameraX << 16;
            panPosY = cameraY << 16;
        }
    }

    private static void updatePanCamera() {
        if (panFrames > 0) {
            panPosX += panStepX;
            panPosY += panStepY;
            panFrames--;
        }
        cameraX = (short) (panPosX >> 16);
        cameraY = (short) (panPosY >> 16);
        // Clamps to the map, which is measured in 8-pixel cells. A 40-cell-wide map gives a
        // largest cameraX of 320 - 128 = 192. The max runs after the min, so a map narrower than
        // the view pins the camera at 0.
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
            // Stage and difficulty are saved only when s_nKeyType is 0.
            if (s_nKeyType == 0) {
                savedStage = currentStage;
                savedDifficulty = difficulty;
            }
            // Keeps the highest stage reached.
            s_nPreMSStage = s_nPreMSStage >= currentStage ? s_nPreMSStage : currentStage;
            releaseMenuResources();
            openPack("/c", false);
            layerCount = 3;
            // Map 6 uses the alternate actor tables, and every other map uses the defaults.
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
                // The tables hold three entries per map, indexed map * 3 + layer. An id of -1
                // means the map has no such layer, and that layer stays null.
                if (tileSpriteIds[map * 3 + layer] >= 0) {
                    tileSprites[layer] = new Sprite();
                    int offset = 0;
                    tileSprites[layer].load(readPackEntry(tileSpriteIds[map * 3 + layer], false), 0, 0);
                    // Only layers 0 and 1 take the map's palette.
                    if (layer == 0 || layer == 1) {
                        tileSprites[layer].setPalette(tilePalettes[map]);
                    }
                    byte[] attributes;
                    if ((attributes = readPackEntry(tileAttrIds[map * 3 + layer], false)) != null) {
                        tileAttributes[layer] = attributes;
                    }
                }
            }
            closePack();
            // Any exception from loading a segmented map is swallowed, so loading continues.
            if (mapIsSegmented[currentMap]) {
                try {
                    loadSegmentedMap(segmentedMapIds[currentMap]);
                } catch (Exception ex) {}
            }
            loadProgress += 4;
            return;
        }
        if (loadProgress == 4) {
            openPack("/b", false);
            levelEventData = readPackEntry(map * 2 + 1, false);
            closePack();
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
            openPack("/a" + (map + 1), false);
            System.gc();
            for (int layer = 0; layer < layerCount; layer++) {
                int entry;
                byte[] header;
                // Each layer uses three pack entries: a header at layer * 3, the tile bytes at +1
                // and the flip flags at +2. The header holds a little-endian width at 0 and height
                // at 2, a module count byte at 4, then that many little-endian module ids from
                // offset 5. A count of 3 fills bytes 5-10.
                if (tileSpriteIds[map * 3 + layer] >= 0 && (header = readPackEntry(entry = layer * 3, false)) != null) {
                    layerTiles[layer] = readPackEntry(entry + 1, false);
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
                    byte[] flags = readPackEntry(entry + 2, false);
                    // The combined flag array is allocated only on layer 0, and the other layers
                    // OR into it. Every map has a layer 0 entry in tileSpriteIds.
                    if (layer == 0) {
                        tileFlipFlags = new byte[flags.length];
                    }
                    // Each layer keeps its two flip bits at bit position layer * 2.
                    for (int cell = 0; cell < flags.length; cell++) {
                        // For layer 1, flag value 3 becomes 0b1100.
                        tileFlipFlags[cell] |= flags[cell] << layer * 2;
                    }
                    System.gc();
                }
            }
            closePack();
            Object released = null;
            System.gc();
            // Segmented maps take their size from segmentMapSize, which loadSegmentedMap fills in,
            // rather than from layer 0.
            if (mapIsSegmented[currentMap]) {
                mapWidth = segmentMapSize[0];
                mapHeight = segmentMapSize[1];
            } else {
                mapWidth = layerWidths[0];
                mapHeight = layerHeights[0];
            }
            // The sprite array has g_curMenuID slots, and loadSprite writes indexes 0-20 into it.
            sprites = new Sprite[g_curMenuID];
            openPack("/spr", false);
            loadProgress += 4;
            loadSubStep = 0;
            return;
        }
        // Loads one sprite per call while loadProgress climbs from 12 to 50. The divisor counts
        // down from 21, so the call with loadSubStep 20 divides by 1 and lands exactly on 50. That
        // is 21 calls, one per sprite index 0-20. From 12 with loadSubStep 0 the first increase is
        // 38 / 21 = 1.
        if (loadProgress < 50) {
            loadSprite(loadSubStep);
            System.gc();
            loadProgress += (50 - loadProgress) / (21 - loadSubStep++);
            return;
        }
        if (loadProgress == 50) {
            System.gc();
            closePack();
            loadSubStep = 0;
            loadProgress++;
            return;
        }
        // Uses the same count-down scheme from 51 to exactly 95 over 21 calls, with no loading
        // work. From 51 the first increase is 44 / 21 = 2.
        if (loadProgress < 95) {
            loadProgress += (95 - loadProgress) / (21 - loadSubStep++);
            return;
        }
        if (loadProgress == 95) {
            setupStage();
            loadProgress++;
            return;
        }
        if (loadProgress == 96) {
            // After this step tileAttributes is indexed by tile number rather than module id,
            // which is how buildCollisionMaps reads it.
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
            // The actor grid is built only for unsegmented maps other than map 7. Otherwise
            // gridReady stays false.
            if (!mapIsSegmented[currentMap] && currentMap != 7) {
                Actor.initGrid(mapWidth, mapHeight, 8, 8, collisionMap);
                Actor.gridReady = true;
            }
            loadProgress++;
            return;
        }
        if (loadProgress == 99) {
            releaseTextPack();
            compactMemory();
            // Each map's texts come from text pack 2 + currentMap.
            loadTextPack(2 + currentMap);
            g_levelSelHelpText = getTexts(0, textCount - 1);
            releaseTextPack();
            loadProgress++;
        }
    }

    private static void resetLevelState() {
        s_curLevelID = -1;
        Player.eventActive = false;
        cameraX = 0;
        cameraY = 0;
        freeMemory();
        resetHud();
        playerStartHp = Actor.player.hp;
    }

    private static void freeMemory() {
        System.gc();
    }

    private static void unloadLevel() {
        levelEventData = null;
        releaseSounds();
        releaseMapData();
        releaseActors();
        releaseImages();
        compactMemory();
        closePack();
        sprites = null;
        Actor.releaseStatics();
        g_levelSelHelpText = null;
        scratchBuffer = null;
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
        segmentGrid = null;
        segmentOffsets = null;
        segmentMapSize = null;
        Actor.baseCollisionMap = null;
        scratchBuffer = null;
        bufferImage = null;
        bufferGraphics = null;
        backgroundImage = null;
    }

    private static void releaseActors() {
        Player.sharedData = null;
        Player.instance = null;
        Actor.player = null;
        Actor.actors = null;
        Actor.resetStatics();
        Player.clearStatics();
        MechanismActor.clearStatics();
        bossActor = null;
        targetActor = null;
        effectSprite = null;
        g_actorItem = null;
        followActor = null;
        spawnedActors = null;
        spawnedIds = null;
        focusActor = null;
        actorData = null;
        System.gc();
    }

    private static void loadActorData() {
        openPack("/b", false);
        actorData = readPackEntry(currentMap * 2, false);
        closePack();
    }

    private static void createActors() {
        int count = 0;
        int pos = 0;
        int[] values = new int[g_curMapID + 4];
        if (actorData == null) {
            loadActorData();
        }
        byte[] data = actorData;
        Actor.actors = new Actor[menu_MenuID];
        if (Actor.pathPoints == null) {
            Actor.pathPoints = new int[255][];
        }
        levelActorIds = new int[menu_MenuID];
        levelActorCount = 0;
        // Each record: a value count, then that many 16-bit little-endian values
        // (category, id, x, y, extra parameters).
        while (pos < data.length) {
            // Cleared so that values left over from a longer previous record read as 0.
            for (int v = 0; v < g_curMapID + 4; v++) {
                values[v] = 0;
            }
            int valueCount = data[pos++] & 0xff;
            for (int v = 0; v < valueCount; v++) {
                // Values are sign-extended 16-bit numbers: bytes 0x10, 0xFF give -240.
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
            new StringBuffer().append("actorID:").append(actorId).toString();
            Debug.log("actorID:" + actorId);
            try {
                // Category 0 records are counted in levelActorIds. A kind 1 actor is rebuilt as a
                // Player, and kind 9 is also rebuilt as a Player.
                if (category == 0) {
                    levelActorIds[levelActorCount] = actorId;
                    levelActorCount++;
                    Actor.actors[actorId] = new Actor(category, x, y, extra);
                    if (1 == Actor.actors[actorId].kind) {
                        Player player = new Player(category, x, y, extra);
                        Actor.actors[actorId] = player;
                        Actor.player = Actor.actors[actorId];
                        // A non-negative fifth parameter gives the player a companion that shares
                        // its hp and max hp.
                        if (Actor.actors[actorId].params[4] >= 0) {
                            player.hasCompanion = true;
                            player.companion = Actor.spawn(13, 0, x << 8, y << 8, 0, -1, player);
                            // With hp 10, difficulty 0 gives 20, and difficulty 2 or 3 gives 5.
                            if (difficulty == 0) {
                                player.hp <<= 1;
                            } else if (difficulty == 2 || difficulty == 3) {
                                player.hp >>= 1;
                            }
                            player.maxHp = player.hp;
                            player.companion.maxHp = player.maxHp;
                            player.companion.hp = player.hp;
                            player.controlMode = 2;
                            player.direction = player.companion.direction;
                            player.refreshState();
                            player.stat = Actor.getStat(6);
                            if (!mapIsSegmented[currentMap]) {
                                player.initStandardMode();
                            }
                        }
                        Player.instance.refreshState();
                        focusCameraOnPlayer();
                        continue;
                    }
                    if (9 == Actor.actors[actorId].kind) {
                        Actor.actors[actorId] = new Player(category, x, y, extra);
                    }
                    continue;
                }
                // Categories 1, 5 and 205 become MechanismActors. Category 100 fills pathPoints
                // and is not counted, and category 11 is skipped entirely.
                if (category != 1 && category != 5 && category != 205) {
                    if (category == 100) {
                        if (actorId < Actor.pathPoints.length) {
                            Actor.pathPoints[actorId] = Actor.createPathPoints(x, y, extra);
                            continue;
                        }
                        Debug.log("PP out of bounds" + actorId);
                        continue;
                    }
                    if (category != 11) {
                        Actor.actors[actorId] = new Actor(category, x, y, extra);
                        levelActorIds[levelActorCount] = actorId;
                        levelActorCount++;
                    }
                    continue;
                }
                Actor.actors[actorId] = new MechanismActor(category, x, y, extra);
                levelActorIds[levelActorCount] = actorId;
                levelActorCount++;
            } catch (Exception ex) {
                Debug.log("Actor '" + actorId + "' Error");
            }
        }
        Debug.log("s_levelActorNum:" + levelActorCount);
        if (Actor.actors != null) {
            for (int i = 0; i < Actor.actors.length; i++) {
                // Linking runs only after every record has been created, so a mechanism can reach
                // actors listed after it.
                if (Actor.actors[i] != null && (Actor.actors[i].kind == 100 || Actor.actors[i].kind == 101 || Actor.actors[i].kind == 104)) {
                    MechanismActor mechanism = (MechanismActor) Actor.actors[i];
                    Debug.log("id:" + i);
                    mechanism.linkTargets();
                }
            }
        }
        if (g_actorItem == null) {
            g_actorItem = new Actor[3];
        }
        if (g_actorItem != null) {
            g_actorItem[0] = new Actor(14, 0, 0, 0, 0, 33);
            g_actorItem[1] = new Actor(14, 0, 0, 0, 0, 34);
            g_actorItem[2] = new Actor(14, 0, 0, 0, 0, 35);
            for (int i = 0; i < 3; i++) {
                g_actorItem[i].active = false;
            }
        }
        // Cleared so the next call reloads the data from the pack.
        actorData = null;
        new Actor(14, 0, 0, 0, 0, 0);
    }

    // Ids 0-99 and 200 and up map to sprites[id % 100]; 100-199 give null.
    public static Sprite getSprite(int id) {
        if (id >= 0 && id % 100 < sprites.length && (id <= 99 || id >= 200)) {
            int index = id % 100;
            return sprites[index];
        }
        return null;
    }

    private static Sprite getFontSprite(int index) {
        if (g_pFontSpr[index] == null) {
            openPack("/font_spr", false);
            g_pFontSpr[index] = new Sprite(index);
            g_pFontSpr[index].load(readPackEntry(index, false), 0);
            closePack();
        }
        return g_pFontSpr[index];
    }

    // Turns each level's list of sprite ids into a bit mask.
    private static void buildSpriteMasks() {
        ABILITY_SPR_BIT = new int[levelSpriteLists.length];
        // There are 21 sprite ids, which fit in one int mask. Level 0's mask with sprites 0 and 3
        // is 0b1001.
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
                    ABILITY_SPR_BIT[level] |= 1 << sprite;
                }
            }
        }
        // The source lists are dropped, so the masks can be built only once.
        levelSpriteLists = null;
    }

    private static boolean isBitSet(int mask, int bit) {
        if ((mask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    private static void loadSprite(int index) {
        if (sprites[index] == null) {
            // Sprites missing from the current map's mask stay null.
            if (!isBitSet(ABILITY_SPR_BIT[currentMap], index)) {
                return;
            }
            sprites[index] = new Sprite(index);
            sprites[index].load(readPackEntry(index, false), 0);
            if (usesPalette(sprites[index])) {
                sprites[index].setPalette(tilePalettes[currentMap]);
            }
        }
    }

    static boolean usesPalette(Sprite sprite) {
        if (sprite != sprites[16] && sprite != sprites[3] && sprite != sprites[8] && sprite != sprites[4]) {
            return false;
        }
        return true;
    }

    private static int writeIntLE(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        data[offset++] = (byte) (value >>> 16 & 0xff);
        data[offset++] = (byte) (value >>> 24 & 0xff);
        // Returns the offset just past the four bytes written.
        return offset;
    }

    private static short readShortLE(byte[] data, int offset) {
        // The result is sign-extended: bytes 0xFF, 0xFF give -1. A negative module id marks an
        // empty tile wherever it is checked.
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

    private static void buildCollisionMaps() {
        baseCollision = new byte[layerTiles[0].length];
        for (int cell = 0; cell < layerTiles[0].length; cell++) {
            // Cells whose module is negative get no collision bits.
            if (tileModules[0][layerTiles[0][cell] & 0xff] >= 0) {
                baseCollision[cell] = tileAttributes[0][layerTiles[0][cell] & 0xff];
            } else {
                baseCollision[cell] = 0;
            }
        }
        // Layer 1 bits are ORed onto layer 0's cells, so layer 1 needs no more cells than layer 0.
        for (int cell = 0; cell < layerTiles[1].length; cell++) {
            if (tileModules[1][layerTiles[1][cell] & 0xff] >= 0) {
                baseCollision[cell] |= tileAttributes[1][layerTiles[1][cell] & 0xff];
            }
        }
        // The alternate map exists only where the map has a layer 2 attribute id. It starts from
        // zero rather than from the base bits, and empty layer 2 cells get 0xC.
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

    static void selectCollisionMap() {
        if (Player.altLayerActive) {
            collisionMap = altCollision;
        } else {
            collisionMap = baseCollision;
        }
        // Actors always see the base map here, whichever map is active.
        Actor.baseCollisionMap = baseCollision;
    }

    private static void compactMemory() {
        System.gc();
    }

    private static void createTileImages() {
        tileImages = new Image[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            if (tileSprites[layer] != null && tileSprites[layer].moduleCount > 0) {
                tileImages[layer] = new Image[tileModules[layer].length];
                byte[] attributes = tileAttributes[layer];
                // Remaps attributes from module id to tile index. With tileModules {5, -1, 2},
                // tile 0 takes old[5], tile 2 takes old[2], and tile 1 stays 0.
                tileAttributes[layer] = new byte[tileModules[layer].length];
                for (int tile = 0; tile < tileModules[layer].length; tile++) {
                    if (tileModules[layer][tile] >= 0) {
                        tileImages[layer][tile] = tileSprites[layer].getModuleImage(tileModules[layer][tile]);
                        tileAttributes[layer][tile] = attributes[tileModules[layer][tile]];
                    }
                }
            }
        }
        // Tile sprites are dropped here, so this must run only once per load.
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
        int layerIndex = layer;
        int index;
        if ((index = getCellIndex(layer, column, row)) < 0) {
            return;
        }
        int tile;
        // The masked value cannot be negative, so 255 is the only empty-tile value tested.
        if ((tile = layerTiles[layerIndex][index] & 0xff) >= 0 && tile != 255 && tileImages[layerIndex][tile] != null) {
            // Tiles are 8x8 and anchor 20 is TOP | LEFT. Transform 2 mirrors, 3 rotates 180
            // (mirror plus vertical flip), and 1 mirrors and rotates 180 (vertical flip).
            if ((tileFlipFlags[index] >> layerIndex * 2 & 3) == 0) {
                graphics.drawImage(tileImages[layerIndex][tile], x, y, 20);
                return;
            }
            if ((tileFlipFlags[index] >> layerIndex * 2 & 1) != 0) {
                if ((tileFlipFlags[index] >> layerIndex * 2 & 2) != 0) {
                    graphics.drawRegion(tileImages[layerIndex][tile], 0, 0, 8, 8, 3, x, y, 20);
                    return;
                }
                graphics.drawRegion(tileImages[layerIndex][tile], 0, 0, 8, 8, 2, x, y, 20);
                return;
            }
            if ((tileFlipFlags[index] >> layerIndex * 2 & 2) != 0) {
                graphics.drawRegion(tileImages[layerIndex][tile], 0, 0, 8, 8, 1, x, y, 20);
            }
        }
    }

    private static void drawTileLayers(Graphics graphics, int cell, int x, int y) {
        if (cell < 0) {
            return;
        }
        for (int layer = 0; layer < layerCount; layer++) {
            // Layer 2 is never drawn by this method.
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
        // Uses 12-bit fixed point with at least one sample. The start point is not tested. For dx
        // 24, dy 0 there are 4 samples 6 px apart, the last at x1 + 24.
        int max = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8);
        max++;
        int stepX = (dx << 12) / max;
        int stepY = (dy << 12) / max;
        int posX = x1 << 12;
        int posY = y1 << 12;
        for (int step = 0; step < max; step++) {
            posX += stepX;
            posY += stepY;
            if (isBlockedAt(posX >> 12, posY >> 12, mask)) {
                if (hitPoint != null) {
                    hitPoint[0] = posX >> 12;
                    hitPoint[1] = posY >> 12;
                }
                return false;
            }
        }
        return true;
    }

    public static void setCollisionFlags(int column, int row, int flags) {
        // Cells outside the map are ignored. This writes to whichever map selectCollisionMap made
        // active.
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
}
