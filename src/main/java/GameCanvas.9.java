import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] ANIM_DEFS = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
            {6, 16, 1}, {7, 16, 1}};
    static Sprite font = null;
    public static boolean redrawAll;
    public static String[] menuTexts;
    public static String[] texts;
    static boolean showIntro;
    static boolean levelLoaded;
    static int keyState;
    static int[] cameraBoundsPx = new int[4];
    public static long lastTime;
    public static int frameCounter;
    public static Graphics screenGraphics;
    static final byte[] DIRECTION_OFFSETS = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
    public static int state = 0;
    public static int prevState;
    public static int returnState = state;
    public static boolean loading = false;
    public static int gameMode = -1;
    public static int maxLevelReached = 0;
    public static int cameraX;
    public static int cameraY;
    public static int worldIndex;
    public static boolean firstPlay = true;
    public static int menuSelection;
    public static boolean[] scrollingWorlds = {false, false, true, false, false, true, false, false};
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerOffsets;
    public static byte[] tileMap;
    public static byte[] collisionMap;
    public static byte[] objectMap;
    public static byte[] decorMap;
    public static int mapWidth;
    public static int mapHeight;
    static int[] spawnX = new int[3];
    static int[] spawnY = new int[3];
    static int[] spawnType = new int[3];
    static int[] spawnFlags = new int[3];
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollSpeedX;
    static int scrollSpeedY;
    static Image backBufferImage;
    static Graphics backBufferGraphics;
    public static Sprite[] sprites;
    public static byte unlockFlags = 0;
    public static int menuState;
    public static int currentLevel;
    public static boolean resultsReady;
    public static int difficulty;
    public static int currentStage;
    public static int[][] highScores;
    private static Sprite overlaySprite;
    public static byte controlScheme;
    public static Sprite dialogSprite;
    public static int dialogStyle;
    private static int savedLevel;
    private static int savedStage;
    static Image lightImage;
    static Graphics lightGraphics;
    static int lightSrcX;
    static int lightSrcY;
    static int lightWidth;
    static int lightHeight;
    public static int lightX;
    public static int lightY;
    static int[][] bgSegments;
    static int[][] bgBlocks;
    static int[] bgOrigin;
    static int bgSegmentHeight;
    static short textCount;
    static byte[] textData;
    static short[] textOffsets;
    private static String[] textCache;
    public static final String[] MUSIC_FILES;
    public static final int SOUND_COUNT;
    static boolean soundEnabled;
    static boolean musicEnabled;
    static Player[] players;
    static byte[][] soundData;
    static int musicTrack;
    static int effectTrack;
    static int queuedTrack;
    static int musicRepeat;
    static int effectRepeat;
    static int soundCount;
    public static boolean hintsEnabled;
    public static boolean saveExists;
    public static long playTime;
    public static int enemiesDefeated;
    public static int itemsCollected;
    public static int bonusEvents;
    public static int deaths;
    public static int rank;
    public static final int[] RANK_TEXT_IDS;
    public static final int[] DIVIDER;
    private static int confirmAction;
    private static String confirmText;
    public static Sprite hudSprite;

    private static boolean openPauseMenu(boolean force) {
        if (!isKeyPressed(65536) && !force) {
            return false;
        }
        menuState = 0;
        // The current state is remembered so the pause menu can return to it.
        prevState = state;
        setState(9);
        // Keys are cleared so the press that opened the menu does not also act inside it.
        clearKeys();
        return true;
    }

    static void initLightBuffer() {
        // The image and its graphics are created once and reused. Only releaseLightBuffer drops
        // them.
        if (lightImage == null) {
            lightImage = Image.createImage(32, 32);
        }
        if (lightGraphics == null) {
            lightGraphics = lightImage.getGraphics();
        }
        prepareLayer(2);
        lightSrcX = 0;
        lightSrcY = 8;
        lightWidth = 24;
        lightHeight = 24;
    }

    private static void releaseLightBuffer() {
        lightImage = null;
        lightGraphics = null;
    }

    private static void updateLightBuffer() {
        if (lightImage == null) {
            initLightBuffer();
        }
        // centre the light area on the player (positions are 24.8 fixed point)
        lightX = (Engine.player.position[0] >> 8) - lightWidth / 2;
        lightY = (Engine.player.position[1] >> 8) - lightHeight / 2;
        // The source offset is kept relative to the camera, matching the screen position used in
        // drawLightBuffer.
        lightSrcX = lightX - cameraX;
        lightSrcY = lightY - cameraY;
        drawLightTiles(lightX, lightY);
    }

    private static void drawLightTiles(int x, int y) {
        drawTileRegion(x, y, 2, 8, 8, 4, 4);
    }

    private static void renderLightTiles(int startX, int startY, int endX, int endY) {
        // The end bounds are clamped to the map so the tile index never runs past a row or past
        // the map. An empty range draws nothing.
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
                    // Tiles go into the 32x32 ring by their map position mod 32, so only a
                    // 4x4-tile window is ever held. For example, tileX = 5 draws at x = 40 % 32 =
                    // 8.
                    int drawX = tileX * 8 % 32;
                    int drawY = tileY * 8 % 32;
                    drawTile(lightGraphics, tile, drawX, drawY, 2);
                }
            }
            return;
        }
    }

    private static void drawLightBuffer() {
        // The light buffer is a 32x32 ring. A map pixel always lands at its coordinate mod 32,
        // which is why the draw below splits at wrapX and wrapY.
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
        drawImageWrapped(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX, 8 + screenY, leftWidth, topHeight, 0 + screenX - wrapX, 8 + screenY - wrapY);
        drawImageWrapped(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX + leftWidth, 8 + screenY, rightWidth, topHeight, 0 + screenX + leftWidth, 8 + screenY - wrapY);
        drawImageWrapped(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX, 8 + screenY + topHeight, leftWidth, bottomHeight, 0 + screenX - wrapX, 8 + screenY + topHeight);
        drawImageWrapped(screenGraphics, lightImage, lightSrcX, lightSrcY + 8, lightWidth, lightHeight, 0 + screenX + leftWidth, 8 + screenY + topHeight, rightWidth, bottomHeight, 0 + screenX + leftWidth, 8 + screenY + topHeight);
        // Restores the playfield clip, which starts below an 8-pixel top strip. That strip is also
        // why every destination y above has 8 added.
        screenGraphics.setClip(0, 8, 128, 120);
    }

    private static void loadBackgroundMap(int index) throws Exception {
        openPack("/bm.bin", false);
        byte[] data = readPackEntry(index, false);
        int offset = 0;
        // Layout: an int segment count, then 3 ints per segment (block index and two offsets).
        // Next comes a short block count with 4 ints per block, and finally two origin ints.
        int segmentCount = readInt(data, 0);
        offset += 4;
        bgSegments = new int[segmentCount][3];
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < 3; j++) {
                bgSegments[i][j] = readInt(data, offset);
                offset += 4;
            }
        }
        short blockCount = readShort(data, offset);
        offset += 2;
        bgBlocks = new int[blockCount][4];
        for (int i = 0; i < blockCount; i++) {
            for (int j = 0; j < 4; j++) {
                bgBlocks[i][j] = readInt(data, offset);
                offset += 4;
            }
        }
        bgOrigin = new int[2];
        bgOrigin[0] = readInt(data, offset);
        offset += 4;
        bgOrigin[1] = readInt(data, offset);
        closePack();
        // The segment height is taken from the first block, so the pack entry must hold at least
        // one block, or this line throws.
        bgSegmentHeight = bgBlocks[0][3];
    }

    public static int tileIndex(int layer, int x, int y) {
        if (scrollingWorlds[worldIndex]) {
            int segment;
            // Segments are counted from the bottom of the map. With 4 segments of height 16, y =
            // 20 gives 4 - 1 - 1 = 2. Any y past the top of the stack is clamped to segment 0.
            if ((segment = bgSegments.length - y / bgSegmentHeight - 1) < 0) {
                segment = 0;
            }
            // Moves the coordinate from segment space into the block the segment points at, so
            // that layerWidths gives the right stride.
            x = x - bgSegments[segment][1] + bgBlocks[bgSegments[segment][0]][0];
            y = y - bgSegments[segment][2] + bgBlocks[bgSegments[segment][0]][1];
        }
        return y * layerWidths[layer] + x;
    }

    static void drawWrappedLine(int fromX, int fromY, int toX, int toY, int thickness, int color) {
        // Positions are 24.8 fixed point, and the camera is snapped down to the 8-pixel tile grid.
        // With cameraX = 300, alignedX = 296 and wrapX = 296 % 144 = 8.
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
        // Thickness comes from repeating the line, stepping one pixel right and half a pixel down
        // each time.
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
        // Leaves the full back buffer clip in place for later drawing.
        backBufferGraphics.setClip(0, 0, 144, 128);
    }

    private static void loadTexts(int index) {
        textCount = 0;
        textOffsets = null;
        textData = null;
        openPack("/Game_text", false);
        textData = readPackEntry(index, false);
        if (textData == null) {
            closePack();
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
        // Layout of textOffsets: slot 0 stays 0, slot k holds the position of the k-th terminator,
        // and the final slot holds the data length. Text k therefore lies between slot k and slot
        // k + 1.
        textOffsets = new short[textCount + 2];
        int entry = 0;
        for (short pos = 0; pos < textData.length; pos++) {
            if (textData[pos] == 0) {
                entry++;
                textOffsets[entry] = pos;
            }
        }
        textOffsets[textCount + 1] = (short) textData.length;
        closePack();
    }

    private static String getText(int index) {
        if (textData == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            // Every text except the first starts one byte past the terminator stored in its slot.
            // The first text starts at 0, where there is no terminator to skip.
            if ((start = textOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            // If the data ends in a terminator, the text after the last terminator is empty, so an
            // empty string is returned.
            if ((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            // Texts are returned upper-cased, so any drawing that uses them only needs upper-case
            // glyphs.
            return new String(textData, start, length).toUpperCase();
        }
        return "";
    }

    private static String[] getTexts(int first, int last) {
        // Both bounds are inclusive: getTexts(3, 5) returns three strings.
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

    private static void initSounds() {
        // Runs only once. All sound entries are kept in memory, while players are created only
        // when a track is first started.
        if (players != null) {
            return;
        }
        soundCount = SOUND_COUNT;
        soundData = new byte[soundCount][];
        players = new Player[soundCount];
        openPack("/sound", false);
        for (int i = 0; i < soundCount; i++) {
            byte[] data = readPackEntry(i, false);
            soundData[i] = data;
            players[i] = null;
        }
        closePack();
        musicTrack = -1;
        queuedTrack = -1;
        effectTrack = -1;
        musicRepeat = -1;
        effectRepeat = -1;
        musicEnabled = true;
        soundEnabled = true;
    }

    private static void createPlayer(byte[] data, int track) {
        if (track < soundCount && track >= 0) {
            if (players[track] != null) {
                return;
            }
            try {
                // Tracks 10 and up are read from MUSIC_FILES, and the packed data is ignored.
                // Tracks 6 to 9 are MIDI held in memory, and 0 to 5 are WAV.
                if (track >= 10) {
                    // tracks from 10 on are separate midi resources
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

    private static void startSound(int track, int repeat) {
        // Tracks 0, 3 and 7 are never played, and tracks 2 and 5 are muted on levels 2 and 5.
        if (track != 0 && track != 3 && (currentLevel != 2 && currentLevel != 5 || track != 5 && track != 2)) {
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
                // 400 is Player.STARTED
                if (players[track] != null && players[track].getState() == 400) {
                    return;
                }
                // Tracks above 5 share one music channel, so starting a different one stops and
                // closes the current one first.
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
                // Only one effect plays at a time. A new effect is dropped while another is
                // playing, except track 2, which always takes over.
                if (effectTrack < 0 || effectTrack >= soundCount || players[effectTrack] == null || track == 2 || players[effectTrack].getState() != 400) {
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

    /**
     * Repeat mode 0: the sound plays once, and updateSoundLoops leaves it alone afterwards.
     */
    static void playSound(int track) {
        startSound(track, 0);
    }

    /**
     * Closing the player means the next start builds a new one. The channel's current track and
     * repeat mode are cleared together, so updateSoundLoops never sees a mode without a track.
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
            // Only playing tracks are stopped. Players that are realized but idle stay open.
            if (players[i] != null && players[i].getState() == 400) {
                stopSound(i);
            }
        }
    }

    private static void updateSoundLoops() {
        try {
            // repeat mode 1 restarts the track, 2 releases it once it has stopped
            if (musicRepeat == 1) {
                startSound(musicTrack, 1);
            } else if (musicRepeat == 2 && players[musicTrack].getState() != 400) {
                stopSound(musicTrack);
            }
            if (effectRepeat == 1) {
                startSound(effectTrack, 1);
            } else if (effectRepeat == 2 && players[effectTrack].getState() != 400) {
                stopSound(effectTrack);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void resetProgress() {
        savedLevel = -1;
        savedStage = -1;
        maxLevelReached = 0;
        for (int i = 0; i < highScores.length; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                // -9999 marks an empty score slot.
                highScores[i][j] = -9999;
            }
        }
    }

    private static void accessRecordStore(boolean save) {
        // Loading starts from defaults. This way, a missing record or a failed read leaves a fresh
        // profile.
        if (!save) {
            firstPlay = true;
            resetProgress();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("m", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Eleven header bytes plus four bytes per score make 139, which leaves room for
                // exactly 32 scores across all of highScores.
                byte[] record = new byte[139];
                int pos = 0;
                record[pos++] = saveExists ? (byte) 1 : (byte) 0;
                record[pos++] = soundEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = musicEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = firstPlay ? (byte) 1 : (byte) 0;
                record[pos++] = (byte) maxLevelReached;
                record[pos++] = (byte) savedLevel;
                record[pos++] = (byte) savedStage;
                record[pos++] = hintsEnabled ? (byte) 1 : (byte) 0;
                record[pos++] = (byte) difficulty;
                record[pos++] = controlScheme;
                record[pos++] = unlockFlags;
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        pos = writeInt(record, pos, highScores[i][j]);
                    }
                }
                // Only the first record is used. It is overwritten in place when present, so the
                // store never grows past one record.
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
                firstPlay = record[pos++] != 0;
                maxLevelReached = record[pos++];
                // Bytes are read back signed, so a saved level of -1 comes back as -1.
                savedLevel = record[pos++];
                savedStage = record[pos++];
                hintsEnabled = record[pos++] != 0;
                difficulty = record[pos++];
                controlScheme = record[pos++];
                unlockFlags = record[pos++];
                for (int i = 0; i < highScores.length; i++) {
                    for (int j = 0; j < highScores[i].length; j++) {
                        highScores[i][j] = readRecordInt(record, pos);
                        // readRecordInt does not advance the position, unlike writeInt, which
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

    private static void resetStats() {
        playTime = 0L;
        enemiesDefeated = 0;
        itemsCollected = 0;
        bonusEvents = 0;
        deaths = 0;
        rank = 0;
    }

    private static void resetLevelCounters() {
        enemiesDefeated = 0;
        itemsCollected = 0;
    }

    private static long totalScore() {
        // This also refreshes rank as a side effect. Example: 120 s gives a time bonus of 5000 -
        // 1200 = 3800. Add 3 deaths (350), plus 4 enemies and 2 items on difficulty 2 (600 + 600),
        // for a total of 5350.
        rank = computeRank();
        return Math.max(timeBonus() + enemyScore() + itemScore() + deathBonus(), 0L);
    }

    private static long timeBonus() {
        // The time bonus loses 10 points per whole second and reaches 0 at 500 s.
        return Math.max(5000L - 10L * (playTime / 1000L), 0L);
    }

    private static int enemyScore() {
        int points = 100;
        if (difficulty == 0) {
            points = 50;
        } else if (difficulty == 1) {
            points = 100;
        } else if (difficulty == 2) {
            points = 150;
        } else if (difficulty == 3) {
            points = 200;
        }
        return points * enemiesDefeated;
    }

    private static int itemScore() {
        int points = 200;
        if (difficulty == 0) {
            points = 100;
        } else if (difficulty == 1) {
            points = 200;
        } else if (difficulty == 2) {
            points = 300;
        } else if (difficulty == 3) {
            points = 400;
        }
        return points * itemsCollected;
    }

    private static int deathBonus() {
        // This bonus falls by 50 per death and is 0 from 10 deaths on.
        return Math.max(500 - 50 * deaths, 0);
    }

    private static int computeRank() {
        long seconds;
        // Ranks run from 5 down to 1. Each check is tried only if the stricter one before it
        // failed, and the times are whole seconds.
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

    private static int rankTextIndex() {
        // Ranks 1 and 2 map to text 0, ranks 3 and 4 to text 1, and rank 5 to text 2.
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

    private static void drawResults(Graphics graphics) {
        rank = computeRank();
        font.setFont(2);
        int rankText = rankTextIndex();
        font.drawString(graphics, texts[66], 10, 28, 20);
        font.setFont(1);
        font.drawString(graphics, texts[RANK_TEXT_IDS[rankText]], 120, 28, 24);
        drawDivider(graphics, DIVIDER, 64, 34);
        font.setFont(2);
        font.drawString(graphics, texts[70], 10, 44, 20);
        font.drawString(graphics, texts[71], 120, 44, 24);
        font.setFont(2);
        font.drawString(graphics, texts[72], 10, 54, 20);
        font.drawString(graphics, texts[73], 10, 64, 20);
        font.drawString(graphics, texts[74], 10, 74, 20);
        font.drawString(graphics, texts[83], 10, 84, 20);
        font.drawString(graphics, "" + timeBonus(), 120, 54, 24);
        font.drawString(graphics, "" + enemyScore(), 120, 64, 24);
        font.drawString(graphics, "" + itemScore(), 120, 74, 24);
        font.drawString(graphics, "" + deathBonus(), 120, 84, 24);
        drawDivider(graphics, DIVIDER, 64, 92);
        font.drawString(graphics, texts[76], 10, 102, 20);
        font.drawString(graphics, "" + totalScore(), 120, 102, 24);
        font.drawString(graphics, texts[77], 10, 114, 20);
        if (currentLevel == 7 && resultsReady) {
            font.setFont(1);
            // On the last level, this text blinks: it is shown in 3 of every 6 frames.
            if (frameCounter % 6 > 2) {
                font.drawString(graphics, texts[80], 64, 126, 17);
            }
        }
        // one star per rank point
        for (int i = 0; i < rank; i++) {
            // Stars grow leftwards from x = 118, 12 pixels apart, so rank 5 ends at x = 70.
            sprites[2].drawFrame(graphics, 64, 0, 118 - i * 12, 112, 0, 0, 0);
        }
    }

    private static void showConfirm(int textId, int action) {
        setState(23);
        // The text is wrapped to 120 pixels once here, not on every frame.
        confirmText = font.wrapText(texts[textId], 120);
        confirmAction = action;
        if (confirmAction == 5) {
            dialogStyle = 3;
        }
    }

    private static void handleConfirmInput() {
        if (isKeyPressed(65536)) {
            confirmText = null;
            switch (confirmAction) {
                case 3:
                    menuState = 7;
                    break;
                case 4:
                    menuState = 1;
                    break;
                case 5:
                    overlaySprite = null;
                    dialogSprite = null;
                    hudSprite = null;
                    clearKeys();
                    resetLevel();
                    menuSelection = 0;
                    menuState = 0;
                    setState(13);
                    // Returns early so the state is not overwritten by returnState below.
                    return;
                default:
                    break;
            }
            setState(returnState);
        } else if (isKeyPressed(49184)) {
            switch (confirmAction) {
                case 0:
                    clearKeys();
                    restartLevel();
                    // Restarting counts as a death for the results screen.
                    deaths++;
                    break;
                case 1:
                    resetLevel();
                    menuSelection = 0;
                    menuState = 0;
                    if (gameMode == 0) {
                        savedLevel = currentLevel;
                        savedStage = currentStage;
                    }
                    // maxLevelReached only ever grows. The saved level and stage are only recorded
                    // in game mode 0.
                    maxLevelReached = maxLevelReached >= currentLevel ? maxLevelReached : currentLevel;
                    setState(13);
                    break;
                case 2:
                    if (gameMode == 0) {
                        savedLevel = currentLevel;
                        savedStage = currentStage;
                    }
                    maxLevelReached = maxLevelReached >= currentLevel ? maxLevelReached : currentLevel;
                    advanceLevel();
                    break;
                case 3:
                    advanceLevel();
                    break;
                case 4:
                    gameMode = 0;
                    currentLevel = 0;
                    setState(18);
                    break;
                case 5:
                    overlaySprite = null;
                    dialogSprite = null;
                    hudSprite = null;
                    showMessage(texts[0]);
                    setState(16);
                    break;
                default:
                    break;
            }
            confirmText = null;
        }
        // Keys are cleared on every frame, so a press handled here does not leak into the next
        // state.
        clearKeys();
    }
}
