import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the tile map, a wrapping back buffer renderer, a byte-coded script interpreter and 8.8
 * fixed-point vector helpers. All of its state is static.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static final byte[][] animFrames = {
        {0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1},
        {4, 16, 1}, {5, 16, 1}, {6, 16, 1}, {7, 16, 1}
    };
    public static final byte[][] cellSpecsSmall = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}};
    public static final byte[][] emptyFrames = new byte[0][];
    /**
     * Sets are picked by position, so reordering this array changes what each index selects.
     */
    public static final byte[][][] frameSets = {
        GameCanvas.animFrames, GameCanvas.frameSetSmall, GameCanvas.frameSetEmptyA, GameCanvas.frameSetOne,
        GameCanvas.frameSetEmptyB, GameCanvas.frameSetEmptyC, GameCanvas.cellSpecsSmall, GameCanvas.emptyFrames
    };
    public static int[] flagMasks;
    static boolean running = true;
    static Sprite[] effects = new Sprite[2];
    static Sprite cachedSprite = null;
    public static boolean paused;
    static int animTick;
    static int[] cameraBoundsPx = new int[4];
    static GameCanvas instance = null;
    static int fadeStep = -1;
    public static Graphics screenGraphics;
    public static int state = 0;
    public static int bestLevel = 0;
    public static boolean busy;
    public static int frameCount;
    public static long lastFrameTime;
    public static long frameDelay = 300L;
    static String statusText;
    public static int cameraX;
    public static int cameraY;
    public static int currentMenu;
    /**
     * Indexed by currentMenu. A true entry lets updateView shift the buffer window on layer 0.
     */
    public static boolean[] isSolid = {false, false, true, false, false, true, false, false};
    public static byte[][] layerBytes;
    public static short[][] mapTiles;
    public static byte[][] collisionMap;
    public static byte[] cellAttributes;
    public static byte[] cellFlags;
    public static int mapWidth;
    public static int mapHeight;
    static int[] channelVolumes = new int[3];
    static int[] channelPitches = new int[3];
    static int[] channelPans = new int[3];
    static int[] channelFlags = new int[3];
    static int bufferViewX;
    static int bufferViewY;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static Image backBuffer;
    static Graphics backGraphics;
    static byte[] buffer;
    static boolean isFading;
    static boolean demo;
    static int loadCount;
    static int attrs;
    static int queueSize;
    static int queueLimit;
    static int focusTile;
    static int queueStep;
    static int focusTileX;
    static int focusTileY;
    static int retryCount;
    static int exitCode;
    static int menuDepth;
    static Actor[] sprites;
    static int[] actorOrder;
    private static boolean heroFrozen;

    /**
     * Layer 0 replaces the cell's flag byte and layer 1 ORs into it. A tile whose mapTiles entry
     * is not positive adds nothing. Coordinates off the map are ignored.
     */
    public static void updateCell(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int index;
            if (mapTiles[0][collisionMap[0][index = x + y * mapWidth]] > 0) {
                cellFlags[index] = layerBytes[0][collisionMap[0][index]];
            } else {
                cellFlags[index] = 0;
            }

            if (mapTiles[1][collisionMap[1][index]] > 0) {
                cellFlags[index] |= layerBytes[1][collisionMap[1][index]];
            }

        }
    }

    /**
     * Negative coordinates or a negative tileIndex answer as if flags 4 and 8 were set, so
     * isWalkable treats them as blocked. An index past cellFlags reports no flags.
     */
    public static boolean cellHasFlags(int x, int y, int mask) {
        int index;
        if (x >= 0 && y >= 0) {
            if ((index = tileIndex(0, x, y)) < 0) {
                return (12 & mask) != 0;
            } else if (index > cellFlags.length - 1) {
                return false;
            } else {
                return (cellFlags[index] & mask) != 0;
            }
        } else {
            return (12 & mask) != 0;
        }
    }

    public static boolean cellHasFlagsAtPixel(int px, int py, int mask) {
        return cellHasFlags(px / 8, py / 8, mask);
    }

    public static boolean isWalkable(int x, int y) {
        return !cellHasFlags(x, y, 8);
    }

    /**
     * -1 in the cell slots marks the layer as never drawn, so the next updateView redraws the
     * whole area.
     */
    private static void resetCursor(int layer) {
        channelPans[layer] = -1;
        channelFlags[layer] = -1;
        channelVolumes[layer] = -1;
        channelPitches[layer] = -1;
    }

    private static void drawRegionByMode(int mode, int left, int top, int right, int bottom) {
        if (mode == 0) {
            drawTiles(left, top, right, bottom);
        } else if (mode == 1) {
            drawTileRect(left, top, right, bottom);
        } else if (mode == 2) {
            fillTiles(left, top, right, bottom);
        }

    }

    /**
     * The 144x128 buffer holds 18x16 tiles of 8 px. That is two columns wider and one row taller
     * than the 128x120 view, which sits at screen y 8. Resetting layer 0 forces a full redraw.
     */
    private static void initBackBuffer() {
        backBuffer = Image.createImage(144, 128);
        backGraphics = backBuffer.getGraphics();
        resetCursor(0);
        clipX = 0;
        clipY = 8;
        clipWidth = 128;
        clipHeight = 120;
    }

    // Redraws only the newly exposed tile strips when the view moved by less than a full area.
    private static void updateView(int posX, int posY, int layer, int cellWidth, int cellHeight, int cols, int rows) {
        // channelPans and channelFlags hold the last drawn cell X and Y. channelVolumes and
        // channelPitches hold the last pixel position.
        int cellX = posX / cellWidth;
        int cellY = posY / cellHeight;
        // Keeps the view inside the buffer window in 8 px steps. For example, posX 30 with
        // bufferViewX 0 gives 158 > 144, so the window moves to 16.
        if (layer == 0 && isSolid[currentMenu]) {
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

        int oldCellX = channelVolumes[layer] / cellWidth;
        int oldCellY = channelPitches[layer] / cellHeight;
        // The pixel position is still stored because the direction tests below compare against it.
        if (cellX == channelPans[layer] && cellY == channelFlags[layer]) {
            channelVolumes[layer] = posX;
            channelPitches[layer] = posY;
            return;
        }

        // Everything is redrawn if the layer was never drawn or moved a whole area or more.
        if (channelPans[layer] == -1 && channelFlags[layer] == -1 || abs(cellX - oldCellX) >= cols || abs(cellY - oldCellY) >= rows) {
            drawRegionByMode(layer, cellX, cellY, cellX + cols, cellY + rows);
        } else {
            // minX and maxX are the smaller and larger of the old and new cells. Moving right from
            // cell 10 to 12 with 18 columns gives the column strip 28..30.
            int minX = posX >= channelVolumes[layer] ? oldCellX : cellX;
            int minY = posY >= channelPitches[layer] ? oldCellY : cellY;
            int maxX = cellX + oldCellX - minX;
            int maxY = cellY + oldCellY - minY;
            int stripLeft = channelVolumes[layer] < posX ? minX + cols : minX;
            int stripRight = stripLeft - minX + maxX;
            // If the cell column is unchanged but the pixel moved, one column on the leading side
            // is redrawn.
            if (stripLeft == stripRight) {
                if (posX > channelVolumes[layer]) {
                    --stripLeft;
                } else if (posX < channelVolumes[layer]) {
                    ++stripRight;
                }
            }

            // This always equals the new cellY, so the column strip spans the new visible rows.
            int stripTop = channelPitches[layer] <= posY ? maxY : minY;
            drawRegionByMode(layer, stripLeft, stripTop, stripRight, stripTop + rows);
            // The row strip covers only the columns shared by the old and new areas. For example,
            // (10,5) to (12,6) with 16 rows redraws rows 21..22 across columns 12..28.
            int rowLeft = maxX;
            int rowRight = minX + cols;
            int rowTop = channelPitches[layer] < posY ? minY + rows : minY;
            int rowBottom = channelPitches[layer] < posY ? maxY + rows : maxY;
            if (rowTop == rowBottom) {
                if (posY > channelPitches[layer]) {
                    --rowTop;
                } else if (posY < channelPitches[layer]) {
                    ++rowBottom;
                }
            }

            drawRegionByMode(layer, rowLeft, rowTop, rowRight, rowBottom);
        }

        channelPans[layer] = cellX;
        channelFlags[layer] = cellY;
        channelVolumes[layer] = posX;
        channelPitches[layer] = posY;
    }

    /**
     * 18x16 tiles of 8 px fill the back buffer exactly.
     */
    private static void scrollView(int posX, int posY) {
        updateView(posX, posY, 0, 8, 8, 18, 16);
    }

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

        backGraphics.setClip(0, 0, 144, 128);

        for (int cellX = left; cellX < right; ++cellX) {
            for (int cellY = top; cellY < bottom; ++cellY) {
                int index = cellX + cellY * mapWidth;
                // Tiles wrap modulo the buffer size. For example, cell 20 lands at x 160 % 144 =
                // 16.
                int drawX = cellX * 8 % 144;
                int drawY = cellY * 8 % 128;
                drawTile(backGraphics, index, drawX, drawY);
            }
        }
    }

    // Draws the wrapped back buffer to the screen in four pieces.
    private static void redrawScreen() {
        // Buffer column cameraX % 144 must appear at screen x 0. For example, cameraX 200 gives
        // offset 56: the first piece shows buffer columns 56..143 at screen 0..87, and the second
        // shows 0..55 from screen 88.
        int offsetX = cameraX % 144;
        int offsetY = cameraY % 128;
        int leftWidth = 144 - offsetX;
        int rightWidth = offsetX;
        int topHeight = 128 - offsetY;
        int bottomHeight = offsetY;
        // The view starts 8 px down the screen.
        drawClipped(0, 8, leftWidth, topHeight, 0 - offsetX, 8 - offsetY);
        drawClipped(0 + leftWidth, 8, rightWidth, topHeight, 0 + leftWidth, 8 - offsetY);
        drawClipped(0, 8 + topHeight, leftWidth, bottomHeight, 0 - offsetX, 8 + topHeight);
        drawClipped(0 + leftWidth, 8 + topHeight, rightWidth, bottomHeight, 0 + leftWidth, 8 + topHeight);
    }

    private static void drawClipped(int x, int y, int width, int height, int imageX, int imageY) {
        drawClippedImage(screenGraphics, backBuffer, clipX, clipY, clipWidth, clipHeight, x, y, width, height, imageX, imageY);
    }

    private static void drawClippedImage(Graphics graphics, Image image, int areaX, int areaY, int areaWidth, int areaHeight, int x, int y, int width, int height, int imageX, int imageY) {
        // Cuts the piece to the clip area. imageX and imageY stay put because the clip does the
        // cropping.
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
            // 20 is Graphics.TOP | Graphics.LEFT.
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
     * Points the interpreter at task taskIndex. The read pointer is queueLimit, the end offset is
     * queueSize, and the camera tween and actor slots are reset.
     */
    static boolean startTask(int taskIndex) {
        logMessage("StartTask(" + taskIndex + ")");
        if (!isFading) {
            isFading = true;
        }

        // A negative index marks no task loaded and clears the camera tween target.
        if (taskIndex < 0) {
            loadCount = -1;
            retryCount = 0;
            exitCode = 0;
            menuDepth = 0;
            return false;
        } else {
            loadCount = 0;
            attrs = 1;
            // Byte 0 is skipped. Task n begins after the lengths and bodies of tasks 0..n-1, so
            // task 2 starts at 1 + (2 + len0) + (2 + len1) + 2.
            queueSize = readShort(buffer, attrs);

            // Each task is stored as a 2-byte length followed by its opcodes.
            for (loadCount = 0; loadCount < taskIndex; ++loadCount) {
                attrs = attrs + 2 + queueSize;
                queueSize = readShort(buffer, attrs);
            }

            attrs += 2;
            logMessage("TaskLength: " + queueSize + " bytes");
            // queueSize becomes an exclusive end offset.
            queueSize += attrs;
            queueLimit = attrs;
            focusTile = 0;
            queueStep = 0;
            menuDepth = 0;
            exitCode = 0;
            retryCount = 0;
            // Fresh arrays, so every actor and anim base from the previous task is dropped.
            sprites = new Actor[150];
            actorOrder = new int[32];
            // The camera tween starts from the current camera in 8.8 fixed point.
            focusTileX = toFixed(cameraX);
            focusTileY = toFixed(cameraY);
            demo = false;
            return true;
        }
    }

    /**
     * Fast-forwards with waits skipped until the task ends or a task switch resets the instruction
     * counter focusTile to 0.
     */
    private static void runUntilWait() {
        do {
            executeScript(true);
            if (queueLimit >= queueSize) {
                break;
            }
        } while (focusTile != 0);

    }

    /**
     * Does nothing unless a task is active.
     */
    static void stopTask() {
        if (!isFading) {
            return;
        }

        logMessage("StopTask()");
        isFading = false;
        sprites = null;
        actorOrder = null;
    }

    private static void runTaskFrame() {
        executeScript(false);
    }

    // Runs script opcodes until a wait, the end of the task or a task switch.
    private static void executeScript(boolean skipWaits) {
        // Requiring queueStep == 0 lets a trailing Wait still delay the stop.
        if (queueLimit == queueSize && queueStep == 0) {
            stopTask();
            return;
        }

        if (menuDepth > 0) {
            // Eases toward the target so it arrives exactly on the last step. For example, 0 to
            // 400 over 4 frames gives 100, 200, 300, 400.
            focusTileX = ((menuDepth - 1) * focusTileX + retryCount) / menuDepth;
            focusTileY = ((menuDepth - 1) * focusTileY + exitCode) / menuDepth;
            --menuDepth;
        }

        for (int slot = 0; slot < 150; ++slot) {
            Actor actor;
            // Actors with bit 0x20000000 set are not updated.
            if ((actor = sprites[slot]) != null && (actor.flags & 536870912) == 0) {
                actor.update();
            }
        }

        do {
            // A pending wait uses one call. Wait(n) resumes on the n-th call after the one that
            // read it.
            if (queueStep > 0) {
                --queueStep;
                // In skip mode the wait is dropped at once. The caller loops to continue.
                if (skipWaits) {
                    queueStep = 0;
                    return;
                }
                return;
            }

            if (queueLimit >= queueSize) {
                return;
            }

            int opcodePos = queueLimit;
            byte opcode = buffer[queueLimit++];
            ++focusTile;
            // Every case must consume exactly its operand bytes, or the next opcode is read from
            // the wrong position.
            switch (opcode) {
                case 11: {
                    short targetX = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    short targetY = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    int duration = buffer[queueLimit++] & 255;
                    logMessage("Camera.MoveTo(" + targetX + ", " + targetY + ", " + duration + ");");
                    retryCount = toFixed(targetX);
                    exitCode = toFixed(targetY);
                    // A zero duration jumps the camera at once. Otherwise it eases over the next
                    // duration calls.
                    if (duration == 0) {
                        focusTileX = retryCount;
                        focusTileY = exitCode;
                    }

                    menuDepth = duration;
                    if (duration == 0) {
                        setCamera(fromFixed(focusTileX), fromFixed(focusTileY));
                    }
                    break;
                }
                case 21: {
                    int slot = buffer[queueLimit++] & 255;
                    // param and extra are read only to keep the pointer aligned. They are only
                    // logged.
                    int param = buffer[queueLimit++] & 255;
                    int type = buffer[queueLimit++] & 255;
                    short x = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    short y = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    int extra = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].New(" + param + ", " + type + ", " + x + ", " + y + ", " + extra + ");");
                    sprites[slot] = new Actor(type, x, y);
                    break;
                }
                case 22: {
                    int slot = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].Delete();");
                    sprites[slot] = null;
                    break;
                }
                case 23: {
                    int slot = buffer[queueLimit++] & 255;
                    int mask = readInt(buffer, queueLimit);
                    queueLimit += 4;
                    logMessage("Sprite[" + slot + "].AddFlags(0x" + Integer.toHexString(mask) + ");");
                    sprites[slot].flags |= mask;
                    break;
                }
                case 24: {
                    int slot = buffer[queueLimit++] & 255;
                    int mask = readInt(buffer, queueLimit);
                    queueLimit += 4;
                    logMessage("Sprite[" + slot + "].RemoveFlags(0x" + Integer.toHexString(mask) + ");");
                    sprites[slot].flags &= ~mask;
                    break;
                }
                case 26: {
                    int slot = buffer[queueLimit++] & 255;
                    int anim = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].SetAnim(" + anim + ");");
                    sprites[slot].setAnim(anim);
                    break;
                }
                case 27: {
                    int slot = buffer[queueLimit++] & 255;
                    int anim = buffer[queueLimit++] & 255;
                    int baseIndex = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].SetAnimEx(" + anim + ", " + baseIndex + ");");
                    // The anim index is offset by the base stored with opcode 46.
                    sprites[slot].setAnim(anim + actorOrder[baseIndex]);
                    break;
                }
                case 29: {
                    int slot = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].ApplyAnimOff();");
                    break;
                }
                case 30: {
                    int slot = buffer[queueLimit++] & 255;
                    short x = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    short y = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    logMessage("Sprite[" + slot + "].SetPos(" + x + ", " + y + ");");
                    // Positions are stored as 8.8 fixed point.
                    sprites[slot].pos[0] = x << 8;
                    sprites[slot].pos[1] = y << 8;
                    break;
                }
                case 31: {
                    int slot = buffer[queueLimit++] & 255;
                    short speedX = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    short speedY = readShort(buffer, queueLimit);
                    queueLimit += 2;
                    sprites[slot].speedX = speedX << 8;
                    sprites[slot].speedY = speedY << 8;
                    logMessage("Sprite[" + slot + "].SetSpeed(" + speedX + ", " + speedY + ");");
                    break;
                }
                case 33: {
                    int slot = buffer[queueLimit++] & 255;
                    int palette = buffer[queueLimit++] & 255;
                    logMessage("Sprite[" + slot + "].SetPalette(" + palette + ");");
                    sprites[slot].palette = palette;
                    break;
                }
                case 41: {
                    int slot = buffer[queueLimit++] & 255;
                    logMessage("WaitEndAnim(" + slot + ");");
                    // Skipped when skipWaits is set, so fast-forward never blocks on an animation.
                    if (!skipWaits && !sprites[slot].animFinished) {
                        // Re-run this opcode next frame.
                        queueLimit = opcodePos;
                        --focusTile;
                        return;
                    }
                    break;
                }
                case 42: {
                    int frames = buffer[queueLimit++] & 255;
                    logMessage("Wait(" + frames + ");");
                    queueStep = frames;
                    break;
                }
                case 43: {
                    int event = buffer[queueLimit++] & 255;
                    int param = buffer[queueLimit++] & 255;
                    logMessage("Event(" + event + ", " + param + ");");
                    triggerEvent(event, param);
                    break;
                }
                case 44: {
                    int task = buffer[queueLimit++] & 255;
                    // startTask has moved the read pointer and replaced the actor slots, so
                    // execution must stop here.
                    startTask(task);
                    return;
                }
                case 46: {
                    int baseIndex = buffer[queueLimit++] & 255;
                    int value = buffer[queueLimit++] & 255;
                    logMessage("SetAnimBase(" + baseIndex + ", " + value + ");");
                    actorOrder[baseIndex] = value;
                    break;
                }
                default:
                    logMessage("ERROR !!! (Instr: " + focusTile + ",  OpCodePos: " + queueLimit + "/" + queueSize + ")");
                    break;
            }
        } while (queueLimit != queueSize);

        logMessage("--- END ---");
    }

    private static void logInfo(String message) {
        Log.print(message);
    }

    /**
     * Events -1, 6 and 24 do nothing. Event 5 switches task from inside a script, which resets all
     * actors.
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
                    Actor.hero.flags = clearBits(Actor.hero.flags, 8388608);
                    return;
                case 3:
                    Actor.hero.flags = orBits(Actor.hero.flags, 8388608);
                    return;
                default:
                    logInfo("Unknown param in EVENT_HERO" + param);
            }
        } else if (event == 2) {
            switch (param) {
                case 0:
                    setFocus(3);
                    return;
                case 1:
                    setFocus(1);
                    return;
                case 2:
                    setFocus(0);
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
                busy = true;
            } else if (event == 10) {
                busy = false;
            } else if (event == 11) {
                playSound(param);
            } else if (event == 12) {
                stopSound(param);
            } else if (event == 13) {
                startSound(param, 1);
            } else if (event == 14) {
                demo = true;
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

    private static int fixedMul(int a, int b) {
        // 8.8 multiply. For example, 384 * 512 >> 8 = 768, which is 1.5 * 2 = 3. This overflows
        // when the raw product leaves int range.
        return a * b >> 8;
    }

    private static int fixedDiv(int a, int b) {
        // a << 8 overflows once |a| reaches 2^23. A zero b throws ArithmeticException.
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
        // Short vectors are left as they are, which avoids dividing by zero and blowing up tiny
        // values. Otherwise the result is about 256 long, that is 1.0.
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
        // This equals max + min * (1 - 1/2 - 1/4 + 1/16), which is about max + 5/16 min. For
        // example, (300,400) gives 493 against a true 500.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    public static boolean isNearZero(int value) {
        // Same threshold as reduceVector.
        return Math.abs(value) < 4;
    }

}
