import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static final byte[][] animFrames = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
            {6, 16, 1}, {7, 16, 1}};

    public static final byte[][] cellSpecsSmall = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}};

    public static final byte[][] emptyFrames = new byte[0][];

    public static final byte[][][] frameSets = {GameCanvas.animFrames, GameCanvas.secondFrames,
            GameCanvas.thirdFrames, GameCanvas.fourthFrames, GameCanvas.fifthFrames, GameCanvas.sixthFrames,
            GameCanvas.cellSpecsSmall, GameCanvas.emptyFrames};

    public static int[] flagMasks;

    static boolean running = true;
    static Sprite[] effects = new Sprite[2];
    static Sprite textRenderer = null;
    public static String[] defaultOptions;
    public static Actor[] actors = new Actor[3];
    public static String[] labels;
    static int animIndex = -1;
    public static boolean armed = false;
    public static int frame;
    public static boolean keyHandled = false;
    public static int currentAnimFrame;
    static int frameCounter3;
    static int loadTotal;
    public static int currentActorCount = 400;
    public static int cameraX;
    public static int cameraY;
    public static int currentMenu;
    public static int mapWidth;
    public static Sprite[] entities;
    static int focusTile;
    /**
     * Unit direction vectors scaled by 256. 181 ≈ 256 * cos 45°, and 98/237 are the 22.5°
     * components. Index 0 points up (negative y), and the count runs clockwise.
     */
    public static final int[][] dirVectors8 = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181},
            {-256, 0}, {-181, -181}};
    public static final int[][] dirVectors16 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98},
            {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98},
            {-181, -181}, {-98, -237}};
    public static final int[] zeroPoint = {0, 0};
    /**
     * sin at 0°, 9°, ..., 90°, scaled by 256. sinTableLookup interpolates between neighbours.
     */
    public static final int[] sinTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    public static Random random = new Random(System.currentTimeMillis());
    static int animPhase = -1;
    static int[] colorPalette = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] paletteCache;
    public static Image logoImage;
    static Actor focusedUnit;
    static Actor cursorActor;
    static int[] hpValues = new int[31];
    static int[] lineSlotsB = new int[31];
    static int[] expValues = new int[31];
    public static final int[] lineColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
            16777215, 16777215};
    public static final int[] buttonSizes = {10, 10, 30, 10, 10, 30, 10, 10, 10};
    static byte dirtyFlagByte;
    private static int overlayPhase = 0;
    public static int screenCenterX = 122;
    public static int screenCenterY = 49;
    private static Image iconImage;
    public static Image bannerImage;
    public static boolean hideNew;
    public static int savedCamX;
    public static int livesBonus;

    // Returns the time of impact of box b1 moving by b1speed against box b2, or -1 if they never meet.
    public static int sweepCollision(final int[] b1, final int[] b2, final int[] b1speed) {
        // Per-axis entry and exit times are scaled by 2^16 before dividing by the speed. The
        // result is shifted down by 8, so a hit halfway through the move (1 << 15) returns 128.
        final int RESOLUTION_BITS = 16;
        long λ00 = toFixed16(0);
        long λ01 = toFixed16(1);
        if (b1speed[0] == 0) {
            // With no motion on an axis, the boxes must already overlap on it. Edges that only
            // touch count as apart.
            if (b1[0] >= b2[2] || b1[2] <= b2[0]) {
                return -1;
            }
        } else {
            // Entry and exit times on x, with both edge gaps offset by 256 against the direction
            // of motion. A negative speed flips their order, so they are swapped below to keep a
            // as the lower bound.
            long a = ((long) (b1[0] - (b1speed[0] > 0 ? 1 : -1) * (1 << 8) - b2[2]) << RESOLUTION_BITS) / b1speed[0];
            long b = ((long) (b1[2] - (b1speed[0] > 0 ? 1 : -1) * (1 << 8) - b2[0]) << RESOLUTION_BITS) / b1speed[0];
            if (a > b) {
                long t;
                t = a;
                a = b;
                b = t;
            }
            if (a > λ00) {
                λ00 = a;
            }
            if (b < λ01) {
                λ01 = b;
            }
            // The hit window is the overlap of the per-axis windows. If it is empty, the boxes
            // never touch during this move.
            if (λ00 > λ01) {
                return -1;
            }
        }
        // Same interval test on y, narrowing the window left by the x axis.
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
            if (a > λ00) {
                λ00 = a;
            }
            if (b < λ01) {
                λ01 = b;
            }
            if (λ00 > λ01) {
                return -1;
            }
        }
        return (int) (λ00 >> (RESOLUTION_BITS - 8));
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

        // Dot products of unit vectors scaled by 256. 254 of 256 means the 8-way direction is
        // already close enough.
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
                // A tie between the two neighbours keeps the 8-way direction, doubled into 32
                // steps.
                return DIR16 << 1;
            }

            // A 16-step neighbour that is close enough (dot >= 254) is returned exactly, as an
            // even 32-step index.
            if (dot >= 254) {
                return DIR << 1;
            }

            // Otherwise the result is the odd 32-step index halfway between the chosen neighbour
            // and the original 8-way direction.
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
                dot = dot_R;
                DIR16 = DIR_R;
            } else if (dot_R < dot_L) {
                dot = dot_L;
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

        // Equal points have no direction and default to 2 (right).
        if (dx == 0 && dy == 0) {
            return 2;
        }

        // Slopes scaled by 128. 309 is about 128 * tan(67.5°), so anything steeper than 67.5° from
        // the x axis counts as vertical. Coordinates must fit in 24 bits, or the shift overflows.
        final int angle = dx == 0 ? 0 : (dy << 7) / dx;
        final int angle2 = dy == 0 ? 0 : (dx << 7) / dy;

        final int LEVEL_MAX = 309;

        if (dx == 0 || angle > LEVEL_MAX || angle < -LEVEL_MAX) {
            return (byte) (dy > 0 ? 4 : 0);
        } else if (dy == 0 || angle2 > LEVEL_MAX || angle2 < -LEVEL_MAX) {
            return (byte) (dx > 0 ? 2 : 6);
        } else if (dx > 0) {
            return (byte) (dy > 0 ? 3 : 1);
        } else {
            return (byte) (dy > 0 ? 5 : 7);
        }
    }

    public static int getOrientation4Way(final int[] a, final int[] k) {

        int dot_R, dot_B, dot_L, dot_T;
        final int[] wishDir;

        wishDir = diffVectors(a, k);
        reduceVector(wishDir);

        dot_R = dotVector(dirVectors8[2], wishDir);
        dot_B = dotVector(dirVectors8[4], wishDir);
        dot_L = dotVector(dirVectors8[6], wishDir);
        dot_T = dotVector(dirVectors8[0], wishDir);

        // 181 is 256 * cos 45°, so an axis wins only within 45° of the vector. An exact diagonal
        // or a zero vector matches no axis and falls back to 2.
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
        final int lenght;
        if ((lenght = approxLength(ax - bx, ay - by)) < dist) {
            return true;
        } else {
            return false;
        }
    }

    // Sine of an angle in degrees, scaled by 256.
    public static int sinDeg(int x) {
        x = x % 360;

        // Java % keeps the sign, so -30 becomes -30 here and then 330.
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
        // 90 needs its own case because j + 1 would be index 11, past the table. Input must be in
        // 0..90. For example, 50° gives 181 + 5 * (207 - 181) / 9 = 195.
        if (x == 90) {
            return sinTable[10];
        }
        final int integer = x / 9;
        final int[] piGradValues = sinTable;
        final int fraction = x % 9;
        final int j = integer;
        final int i = fraction * (piGradValues[j + 1] - piGradValues[j]) / 9;
        return piGradValues[j] + i;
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
     * Both ends are inclusive.
     */
    public static final int randomRange(final int min, final int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static void loadLogoImages() {
        try {
            logoImage = Image.createImage("/logo.png");
            iconImage = Image.createImage("/ubi.png");
            if (!hideNew) {
                bannerImage = Image.createImage("/new.png");
            }
        } catch (Exception e) {
            Log.debug("load brightwave logo fail");
        }
    }

    private static void initStripes() {
        // 8 colour bands × 20 rows × 2 values (start, end). The squared distance from the middle
        // row curves each band: 100 at row 0, 0 at row 10.
        paletteCache = new int[2 * 8 * 20];
        int rand = 0;
        for (int c = 0; c < 8; c++) {
            for (int t = 0; t < 20; t++) {
                int dhalf = t - 20 / 2;
                if (dhalf < 0) {
                    dhalf = -dhalf;
                }
                rand = dhalf * dhalf;
                paletteCache[c * 20 * 2 + t * 2 + 0] = Math.abs(randomRange(0, 49)) + c * 20 + rand;
                paletteCache[c * 20 * 2 + t * 2 + 1] = Math.abs(randomRange(0, 49)) + c * 20 + rand;
            }
        }
    }

    private static void drawStripes(Graphics g, int countMax, int linesOff) {
        int k = 0;
        for (int i = 0; i < countMax; i++) {
            g.setColor(colorPalette[i]);
            for (int t = 0; t < 20; t++) {
                // Pairs are read in the order initStripes wrote them. countMax must not exceed 8,
                // the band count and colorPalette length. linesOff * 10 trims both ends, and a row
                // is skipped once it has shrunk to nothing.
                final int x1 = paletteCache[k++] - linesOff * (640 / 64);
                final int x2 = ((256) / 2) - paletteCache[k++] + linesOff * (640 / 64);
                if (x1 < x2) {
                    g.drawLine(x1, 64 + t, x2, 64 + t);
                }
            }
        }
    }

    private static boolean updateIntro(Graphics g) {
        if (animPhase == 10) {
            clearScreen();
        }
        if (animPhase == 10) {
            initStripes();
        }

        // Phases 11-14 grow the stripes to 2, 4, 6, 8 bands with offsets 14, 10, 6, 2. Phases
        // 15-18 redraw 2, 4, 6, 8 bands with offsets equal to the band count. Past 19 the cache is
        // released and false ends the intro.
        if (animPhase >= 10 + 1 && animPhase <= 10 + 9) {
            clearScreen();
        }
        if (animPhase >= 10 + 1 && animPhase <= 10 + 4) {
            final int topMargin = (animPhase - 10) * 2;
            drawStripes(g, topMargin, 2 * (9 - topMargin));
        }
        if (animPhase >= 10 + 5 && animPhase <= 10 + 8) {
            final int topMargin = (animPhase - 9 - 5) * 2;
            drawStripes(g, topMargin, topMargin);
        }

        if (animPhase > 10 + 9) {
            paletteCache = null;
            clearScreen();
            return false;
        }

        return true;
    }

    // Stores x, y and line in the first free slot of the chosen triple list.
    public static void addLine(final int animId, final int x, final int y, final int line) {
        int[] lines;
        if (animId == 0) {
            lines = hpValues;
        } else if (animId == 3) {
            if (focusedUnit != null) {
                return;
            }
            lines = expValues;
        } else {
            lines = lineSlotsB;
        }
        // Layout is [count, x, y, line, x, y, line, ...]. A length of 31 holds 10 triples. A slot
        // is free when its third value is -1. When every slot is taken, the new entry is dropped.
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

    private static void stepLines(int[] lines, Actor dummyLabel, int maxSize) {
        if (lines[0] <= 0) {
            return;
        }
        int t = 0;
        // t advances by 3 per pass, so with maxSize 10 the loop visits t = 0, 3, 6, 9. That covers
        // the first four triples (indices 1..12).
        while (t < maxSize) {
            int x, y, line;

            x = lines[++t];
            y = lines[++t];
            line = lines[++t];

            if (line != -1) {
                // Bits 8..15 of the stored word pick the animation. The word is incremented once
                // per frame until the animation ends, and then the slot is freed.
                final int anim = (line & 0x0000FF00) >> 8;
                dummyLabel.setAnim(anim);
                dummyLabel.pos[0] = x;
                dummyLabel.pos[1] = y;
                dummyLabel.updateAnim();
                dummyLabel.drawAnim();
                lines[t]++;
                if (dummyLabel.animDone) {
                    lines[t] = -1;
                    lines[0]--;
                }
            }
        }
    }

    private static void drawLines(Graphics g) {
        int x1, y1, x2, y2;
        if (cursorActor == null) {
            cursorActor = new Actor(12, 0, 0, 0, 0, 0);
        }
        stepLines(hpValues, cursorActor, 10);

        // Random value in 0..3, chosen once per frame and shared by every line drawn below.
        dirtyFlagByte = (byte) (Math.abs(random.nextInt()) & 0x00000003);
        {
            if (lineSlotsB[0] > 0) {
                for (int t = 0; t < lineSlotsB.length - 1; t += 3) {
                    if (lineSlotsB[t + 3] != -1) {
                        int x, y, acc_x, acc_y, speed, delta, lineLen;
                        x = lineSlotsB[t + 1];
                        y = lineSlotsB[t + 2];

                        acc_x = Math.abs(x);
                        acc_y = Math.abs(y);
                        speed = Math.min(acc_x, acc_y);
                        // approximate length of (x, y)
                        lineLen = acc_x + acc_y - (speed >> 1) - (speed >> 2) + (speed >> 3);
                        if (lineLen != 0) {
                            // Bit 31 of the slot selects the raw-vector draw from the packed
                            // origin (x in bits 16-30, y in the low 16 bits). That draw happens
                            // only when the random jitter is 2, one frame in four.
                            if ((lineSlotsB[t + 3] & 0x80000000) != 0 && (dirtyFlagByte == 2)) {
                                delta = ((lineSlotsB[t + 3] & 0x7FFF0000) >> 16) - cameraX;
                                x1 = x + delta;
                                delta = (lineSlotsB[t + 3] & 0x0000FFFF) - cameraY;
                                y1 = y + delta;
                                x2 = x1 + x;
                                y2 = y1 + y;
                            } else {
                                int lineSpeed;
                                // Out-of-range menu indices fall back to speed 10 and, below, to
                                // colour 0xEEEEEE.
                                if (currentMenu < buttonSizes.length && currentMenu >= 0) {
                                    lineSpeed = buttonSizes[currentMenu];
                                } else {
                                    lineSpeed = 10;
                                }
                                acc_x = x * lineSpeed;
                                acc_y = y * lineSpeed;
                                // Draws a segment lineSpeed/lineLen of the vector long. It is
                                // pushed along the vector by the random 0..3 jitter, so the line
                                // appears to move.
                                x1 = (lineSlotsB[t + 3] >> 16) + acc_x * (dirtyFlagByte) / lineLen - cameraX;
                                x2 = x1 + acc_x / lineLen;
                                y1 = (lineSlotsB[t + 3] & 0x0000FFFF) + acc_y * (dirtyFlagByte) / lineLen - cameraY;
                                y2 = y1 + acc_y / lineLen;
                            }

                            if (currentMenu < lineColors.length && currentMenu >= 0) {
                                g.setColor(lineColors[currentMenu]);
                            } else {
                                g.setColor(0xEEEEEE);
                            }

                            g.drawLine(x1, y1, x2, y2);
                        }
                        // Each entry in lineSlotsB lives for one frame only. It is freed even when
                        // its length is 0 and nothing was drawn.
                        lineSlotsB[0]--;
                        lineSlotsB[t + 3] = -1;
                    }
                }
            }
        }
    }

    /**
     * Box is [x1, y1, x2, y2] and all four edges count as inside.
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
    private static int[] savedState;
    private static boolean savedFlag = false;

    // Each actor takes two bits in the state words from index 13 on: 1 = state set, 2 = active.
    public static void saveState() {
        savedState = null;
        savedState = new int[13 + Actor.instances.length / 16 + 1];
        savedState[0] = Engine.player.pos[0];
        savedState[1] = Engine.player.pos[1];
        savedState[2] = -1;
        savedState[3] = -1;
        savedState[4] = Engine.player.health;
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

        savedState[10] = savedCamX;
        savedState[11] = livesBonus;

        for (int f = 0; f < Actor.instances.length; f++) {
            // 16 actors share each word at 2 bits apiece. Actor 17 uses word 14, bits 2..3. The
            // array length includes one spare word when the count is a multiple of 16.
            final int t = 13 + f / 16;
            final int q = f * 2 % 32;
            Actor unit = Actor.instances[f];
            if (unit != null) {
                if (unit.state != 0) {
                    savedState[t] |= 1 << q;
                }
                if (unit.active) {
                    savedState[t] |= 2 << q;
                }
            }
        }

        savedFlag = true;
    }

    private static void drawSavedMessage(Graphics g) {
        if (!savedFlag) {
            return;
        }

        overlayPhase++;

        // Shows the text for 5 frames of every 10 and stops after 30 calls.
        if ((overlayPhase % 10) < 10 / 2) {
            textRenderer.setPalette(2);
            textRenderer.drawString(g, labels[64], screenCenterX, screenCenterY, 24);
        }

        if (overlayPhase >= 10 * 3) {
            overlayPhase = 0;
            savedFlag = false;
        }
    }

    /**
     * MASK 1 tests the state bit and MASK 2 the active bit. saveState must have run first, since
     * savedState is read here.
     */
    private static boolean isStateFlag(int idx, final int MASK) {
        int t = 13 + idx / 16;
        int q = idx * 2 % 32;
        if ((savedState[t] >> q & MASK) != 0) {
            return true;
        }
        return false;
    }

    private static void restoreState(int[] archieveData) {
        // Actors are rebuilt from the level first, and the saved bits then prune or deactivate
        // them.
        loadLevelActors();
        if (archieveData != null) {
            Engine.player.pos[0] = (archieveData[0]);
            Engine.player.pos[1] = (archieveData[1]);
            Engine.player.setPosition(Engine.player.pos[0], Engine.player.pos[1]);

            Engine.stageFlag = archieveData[12] != 0;
            savedCamX = archieveData[10];
            livesBonus = archieveData[11];

            Actor.sharedFlag = savedState[8] != 0;
            Engine.player.hasCompanion = savedState[9] != 0;

            if (Engine.player.hasCompanion) {
                // The companion shares the player's position array, so it moves with the player.
                Engine.player.companion.pos = Engine.player.pos;
            } else {
                Engine.player.companion = null;
                Engine.companionFollowing = false;
                Engine.player.mode = Actor.defaultMode(0);
            }

            if (savedState[5] > 0 && Engine.marker != null) {
                Engine.marker.active = true;
                Engine.marker.pos[0] = savedState[6];
                Engine.marker.pos[1] = savedState[7];
            }

            Engine.player.health = savedState[4];
            if (archieveData[2] >= 0) {

                Actor.restoreItem(Engine.player.heldItem, archieveData[3], 2);
            }

            resetCamera();
            Engine.player.reset();
            // These loops index Actor.instances up to currentActorCount, so the array must hold at
            // least that many entries.
            for (int f = 0; f < currentActorCount; f++) {
                // Types 101, 28, and 55 on menu 7 are never removed. Only their active bit is
                // restored. A type 101 actor without the state bit is put into phase 5 with state
                // -1.
                if (Actor.instances[f] != null && (Actor.instances[f].type == 101 || (Actor.instances[f].type == 55 && currentMenu == 7) || Actor.instances[f].type == 28)) {
                    if (Actor.instances[f].type == 101 && !isStateFlag(f, 1)) {
                        Actor.instances[f].state = -1;
                        ((Effects) Actor.instances[f]).setPhase(5);
                    }
                    Actor.instances[f].active = isStateFlag(f, 2);
                } else
                if (!isStateFlag(f, 1)) {
                    Actor.instances[f] = null;
                } else {
                    Actor.instances[f].active = isStateFlag(f, 2);
                }
            }
        }
        // Runs even with no saved data, so active actors are always refreshed after a restore.
        for (int f = 0; f < currentActorCount; f++) {
            if (Actor.instances[f] != null && Actor.instances[f].active) {
                Actor.instances[f].refresh();
            }
        }
    }
    static final int[][] frameColors = {
        {7525837, 5480088},
        {16719904, 14684176}
    };
    static int barCounter = 0;

    private static void drawFrameBorder(Graphics g) {

        g.setClip(0, 0, 128, 149);

        int shadow, front;
        // While barCounter is positive, the alert colours are used. Even frames skip drawing,
        // which makes the border blink.
        if (barCounter > 0) {
            front = frameColors[1][0];
            // blink while the alert colours are shown
            if (GameCanvas.frame % 2 == 0) {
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
        // The shadow colour traces each front stroke one pixel inward.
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
        entities[14].paintFrame(g, 61, 0, 2, 218 - 36 - 36 - 0, 0, 0, 0);

    }
}
