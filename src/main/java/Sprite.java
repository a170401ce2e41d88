import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles), frames (modules placed at offsets) and animations (frames
 * with durations), drawn in one of the sheet's palettes. The art is a placeholder: a module is a flat
 * rectangle of its palette colour. A font sheet holds only palettes and a line height; its text is
 * drawn with the platform font in colour 0 of the current palette.
 *
 * Data (little-endian): u8 palette count, per palette u8 colour count and that many u32 ARGB;
 * u16 module count, per module u8 width, u8 height, u8 colour; u16 frame count, per frame u8 part
 * count and per part u16 module, s16 dx, s16 dy; u16 animation count, per animation u8 length and
 * per step u16 frame, u8 duration; u8 line height.
 */
public class Sprite {
    /** Page shown by drawPage, and the pages of the last splitPages: [2i, 2i + 1] = start, end. */
    static int currentPage;
    static int pageCount;
    static int[] pageBounds;
    /** Width in pixels of the last measureString. */
    static int stringWidth;
    /** Sheets whose module images are cached, so that freeCache can drop them. */
    private static Vector cachedSheets = new Vector();

    int id;
    int moduleCount;
    int[][] palettes;
    int palette;
    byte[] moduleWidths;
    byte[] moduleHeights;
    byte[] moduleColours;
    short[][] frames;
    short[][] animations;
    int lineHeight;
    int lineSpacing = 4;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Image[][] cache;

    Sprite() {
    }

    Sprite(int id) {
        this.id = id;
    }

    static void init() {
        pageBounds = new int[256];
        currentPage = 0;
        pageCount = 0;
    }

    void load(byte[] data, int offset) {
        load(data, offset, 0);
    }

    void load(byte[] data, int offset, int unused) {
        int p = offset;
        palettes = new int[data[p++] & 0xff][];
        for (int i = 0; i < palettes.length; i++) {
            palettes[i] = new int[data[p++] & 0xff];
            for (int c = 0; c < palettes[i].length; c++, p += 4) {
                palettes[i][c] = readInt(data, p);
            }
        }
        moduleCount = readShort(data, p);
        p += 2;
        moduleWidths = new byte[moduleCount];
        moduleHeights = new byte[moduleCount];
        moduleColours = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = data[p++];
            moduleHeights[m] = data[p++];
            moduleColours[m] = data[p++];
        }
        frames = new short[readShort(data, p)][];
        p += 2;
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new short[(data[p++] & 0xff) * 3];
            for (int k = 0; k < frames[f].length; k++, p += 2) {
                frames[f][k] = (short) readShort(data, p);
            }
        }
        animations = new short[readShort(data, p)][];
        p += 2;
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[(data[p++] & 0xff) * 2];
            for (int k = 0; k < animations[a].length; k += 2, p += 3) {
                animations[a][k] = (short) readShort(data, p);
                animations[a][k + 1] = (short) (data[p + 2] & 0xff);
            }
        }
        lineHeight = data[p] & 0xff;
        cache = new Image[palettes.length][];
    }

    private static int readShort(byte[] data, int p) {
        return (data[p] & 0xff) | (data[p + 1] << 8);
    }

    private static int readInt(byte[] data, int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    // --- frames and animations ---

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        short[] parts = frames[frame];
        for (int k = 0; k < parts.length; k += 3) {
            int m = parts[k];
            int w = moduleWidths[m] & 0xff;
            // flag 1 mirrors the frame around x
            int mx = (flags & 1) != 0 ? x - parts[k + 1] - w : x + parts[k + 1];
            Image[] images = cache[palette];
            if (images != null && images[m] != null) {
                g.drawImage(images[m], mx, y + parts[k + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                int argb = palettes[palette][moduleColours[m] & 0xff];
                if ((argb >>> 24) != 0) {
                    g.setColor(argb & 0xffffff);
                    g.fillRect(mx, y + parts[k + 2], w, moduleHeights[m] & 0xff);
                }
            }
        }
    }

    void drawAnimFrame(Graphics g, int animation, int step, int x, int y, int flags, int unusedA, int unusedB) {
        drawFrame(g, animations[animation][step * 2], x, y, flags, 0, 0);
    }

    int getFrameWidth(int frame) {
        short[] parts = frames[frame];
        int left = 0;
        int right = 0;
        for (int k = 0; k < parts.length; k += 3) {
            int x = parts[k + 1];
            int w = moduleWidths[parts[k]] & 0xff;
            if (k == 0 || x < left) {
                left = x;
            }
            if (k == 0 || x + w > right) {
                right = x + w;
            }
        }
        return right - left;
    }

    /** Number of steps of an animation, and the frame and duration of one step. */
    int animationLength(int animation) {
        return animations[animation].length / 2;
    }

    int stepDuration(int animation, int step) {
        return animations[animation][step * 2 + 1];
    }

    // --- module images ---

    Image getModuleImage(int module) {
        if (cache[palette] != null && cache[palette][module] != null) {
            return cache[palette][module];
        }
        int w = moduleWidths[module] & 0xff;
        int h = moduleHeights[module] & 0xff;
        int[] rgb = new int[w * h];
        int argb = palettes[palette][moduleColours[module] & 0xff];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        return GameCanvas.createRgbImage(rgb, w, h, true);
    }

    boolean hasPendingCache(int palette) {
        return cache[palette] == null;
    }

    /** Builds the images of modules first..last (last -1: up to the end) in a palette. */
    void buildCache(int palette, int first, int last, int unused) {
        if (last < 0) {
            last = moduleCount - 1;
        }
        int current = this.palette;
        this.palette = palette;
        Image[] images = new Image[moduleCount];
        for (int m = first; m <= last; m++) {
            images[m] = getModuleImage(m);
        }
        this.palette = current;
        cache[palette] = images;
        if (!cachedSheets.contains(this)) {
            cachedSheets.addElement(this);
        }
    }

    static void freeCache() {
        for (int i = 0; i < cachedSheets.size(); i++) {
            Sprite sheet = (Sprite) cachedSheets.elementAt(i);
            sheet.cache = new Image[sheet.palettes.length][];
        }
        cachedSheets.removeAllElements();
    }

    static void freeAll() {
        freeCache();
        pageBounds = new int[256];
        pageCount = 0;
        currentPage = 0;
    }

    // --- text ---

    void setFont(int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style == 1 || style == 5 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    void measureString(String s) {
        stringWidth = 0;
        int start = 0;
        for (int end; start <= s.length(); start = end + 1) {
            end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            stringWidth = Math.max(stringWidth, font.substringWidth(s, start, end - start));
        }
    }

    /** Inserts line breaks so that no line is wider than width pixels; existing breaks stay. */
    String wrapText(String s, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = out.length() - 1;
            }
            if (font.substringWidth(out.toString(), lineStart, out.length() - lineStart) > width && lastSpace > lineStart) {
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return out.toString();
    }

    /** Splits a wrapped text into pages of linesPerPage lines and shows the first. */
    static void splitPages(String text, int linesPerPage) {
        if (pageBounds == null) {
            init();
        }
        pageCount = 0;
        currentPage = 0;
        int start = 0;
        int lines = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines++;
                if (lines == linesPerPage || i == text.length()) {
                    pageBounds[pageCount * 2] = start;
                    pageBounds[pageCount * 2 + 1] = i;
                    pageCount++;
                    start = i + 1;
                    lines = 0;
                }
            }
        }
    }

    void drawPage(Graphics g, String s, int page, int x, int y, int anchor) {
        drawString(g, s, pageBounds[page * 2], pageBounds[page * 2 + 1], x, y, anchor, false);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, 0, s.length(), x, y, anchor, false);
    }

    /**
     * Draws characters start..end-1 of s, line by line. With a TOP (or no) vertical anchor, y is the
     * baseline of the first line; VCENTER centres the lines on y, BOTTOM ends them at y.
     */
    void drawString(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean unused) {
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int step = lineHeight + lineSpacing;
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += font.getBaselinePosition() - (lines * step - lineSpacing) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += font.getBaselinePosition() - font.getHeight() - (lines - 1) * step;
        }
        g.setFont(font);
        g.setColor(palettes[palette][0] & 0xffffff);
        for (int lineStart = start; lineStart <= end; y += step) {
            int lineEnd = lineStart;
            while (lineEnd < end && s.charAt(lineEnd) != '\n') {
                lineEnd++;
            }
            if (lineEnd > lineStart) {
                g.drawSubstring(s, lineStart, lineEnd - lineStart, x, y, Graphics.BASELINE | (horizontal == 0 ? Graphics.LEFT : horizontal));
            }
            lineStart = lineEnd + 1;
        }
    }
}
