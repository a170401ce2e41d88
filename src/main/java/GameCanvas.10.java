import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  public static final byte[][] TABLE = new byte[][] { { 0, 16, 1 }, { 1, 16, 1 }, { 2, 16, 1 }, { 3, 16, 1 }, { 4, 16, 1 }, { 5, 16, 1 }, { 6, 16, 1 }, { 7, 16, 1 } };

  static Sprite textRenderer = null;
  public static String[] labels;
  static int scratchValue;
  static int[] scratchValues = new int[4];
  static int pendingKey = -1;
  public static long lastTime;
  public static Graphics screenGraphics;
  public static int state = 0;
  public static int frameCounter2;
  public static int defaultScreen = state;
  public static boolean paused;
  public static int loadingState;
  public static int levelState;
  public static Sprite[] entities;
  static byte[] buffer;
  static boolean isFading;
  static boolean demo;
  static int frame;
  private static Sprite currentPlayer;
  public static Sprite dialogSprite;
  public static Sprite backgroundScreen;
  public static int difficulty2;
  public static final int[] costTable;
  private static int pendingUnlock;
  private static String pendingMenu;
  public static Sprite menuSprite;
  static int readPos;
  private static int lineHeight;
  static int inputTimerA;
  static int inputTimerB;
  static byte[] inputBuffer;
  static short[] inputWeights;
  static int blinkCounter;
  static boolean movingLeft;
  static boolean movingRight;
  static String platformUrl;
  static boolean bonusUnlocked;
  static int menuState;
  static int selectedIndex;
  static int cursorIndex2;
  static int loadStep;
  static int gestureX;
  static int gestureY;
  static int[] gestureDeltas;
  static Image[] iconFrames;
  static Image[] iconFramesAlt;
  static Image[][] subItemImages;
  static String[][] subItemNames;
  static int[][] subItemIndexes;
  static int group0Count;
  static int group1Count;
  static int groupIndex;
  static int groupSize;
  static int groupBaseId;
  static int tileRowF;
  static int scrollTop;
  static int focusIndex;
  static String[] itemUrls;
  static boolean hasUrl;
  static boolean isTileCold;
  static boolean isGroup;
  static int iconId;
  static int highlightWidth;
  static int highlightHeight;
  static int highlightX2;
  static int highlightY2;
  static String message2;

  private static void paintTitle(Graphics g) {
    switch (pendingUnlock) {
      case 0:
      case 1:
      case 2:
        drawHelpScreen(screenGraphics);
        break;
      case 3:
      case 4:
        drawItemMenu(screenGraphics);
        break;
      case 5:
        paintMenu(screenGraphics);
        break;
    }

    g.setColor(0);
    g.fillRect(0, 0, 128, 149);
    g.drawRect(-2, -2, 131, 152);

    textRenderer.setSpacing(4);
    textRenderer.setPalette(2);
    textRenderer.drawString(g, pendingMenu, 0, pendingMenu.length(), 64, 74, 3, false);
  }

  private static void paintMenu(Graphics g) {
    // Draws only on request. After a draw, difficulty2 is 2 and pendingKey is at most 0, so later
    // calls return until pendingKey turns positive.
    if (difficulty2 == 2 && pendingKey <= 0) {
      return;
    }
    if (menuSprite == null || currentPlayer == null || backgroundScreen == null) {
      openResource("/mm", false);
      if (menuSprite == null) {
        menuSprite = new Sprite();
        menuSprite.load(readResource(4, false), 0, 0);
      }
      closeResource();
    }

    g.setColor(0);
    g.fillRect(0, 0, 128, 149);

    int offsetX = 0;
    int offsetY = 0;

    textRenderer.drawString(screenGraphics, labels[85], 0, labels[85].length(), 64, 45, 3, false);

    screenGraphics.setClip(offsetX, offsetY, 128, 149);

    menuSprite.drawFrame(g, 0, 64, 105, 0, 0, 0);

    int centerX = 64;
    int centerY = 70;
    drawColorBars(g, costTable, centerX, centerY);
    centerY = 128;
    drawColorBars(g, costTable, centerX, centerY);

    if (dialogSprite != null) {
      dialogSprite.drawFrame(g, 70, 64, 5, 0, 0, 0);
      dialogSprite.drawFrame(g, 71, 64, 133, 0, 0, 0);
    }

    if (difficulty2 != 2) difficulty2 = 2;
    if (pendingKey > 0) pendingKey = 0;
  }

  private static void handleStartKey() {
    if (isPressed(49184)) {
      showMessage(86, 5);
    }
  }

  // colors holds (color, half width) pairs; pair 0 is skipped
  private static void drawColorBars(Graphics g, int[] colors, int centerX, int currentY) {
    // With six entries barCount is 2, so pairs 2 then 1 are drawn on one row, and pair 1 draws
    // over pair 2. Each line is 2 * half width + 1 pixels long.
    int barCount = (colors.length >> 1) - 1; int i;
    for (i = barCount; i > 0; i--) {
      g.setColor(colors[i * 2]);
      g.drawLine(centerX - colors[i * 2 + 1], currentY, centerX + colors[i * 2 + 1], currentY);
    }
  }

  private static void releaseMemory() {
    Sprite.clearCache();
    System.gc();
    try {
      // The pause gives the collector time before the caller retries. An interrupted sleep is
      // ignored.
      Thread.sleep(100L);
    } catch (Exception e2) {}
  }

  /**
   * Retries until the image is created, clearing the sprite cache and collecting garbage after
   * each Error such as running out of memory. It never returns null, and it keeps looping for as
   * long as memory cannot be freed.
   */
  public static Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
    while (true) {
      try {
        return Image.createRGBImage(rgb, width, height, processAlpha);
      } catch (Error e2) {
        releaseMemory();
      }
    }
  }

  // vertical gradient towards the screen middle, then mirrored back
  private static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd) {
    int r;
    int gr;
    int b;
    // Colours must be 0xRRGGBB with a zero top byte, since this shift keeps any higher bits.
    int r2 = colorStart >> 16;
    int g2 = colorStart >> 8 & 0xFF;
    int b2 = colorStart & 0xFF;

    int r22 = colorEnd >> 16;
    int g22 = colorEnd >> 8 & 0xFF;
    int b22 = colorEnd & 0xFF;

    // Row 74 is the middle of the 149-row screen. Above it the colour moves from colorStart toward
    // colorEnd; at row 74 the base switches to colorEnd; below it newY1 is negative, so the colour
    // runs back toward colorStart. With blue going 0 to 250, row 37 gives 125, row 74 gives 250
    // and row 111 gives 125. Rows are counted from the screen top, not from y.
    int dH = 74;
    if (y + h > 149) h = 149 - y;
    if (x + w > 128) w = 128 - x;

    int r1 = r2, g1 = g2, b1 = b2;

    int newY1 = 0;

    int rDelta = r22 - r2;
    int gDelta = g22 - g2;
    int bDelta = b22 - b2;
    int i;
    for (i = y; i < y + h; i++) {
      if (i < dH) {
        newY1 = i;
      }
      else if (i == dH) {
        r1 = r22;
        g1 = g22;
        b1 = b22;
        newY1 = 0;
      } else {
        newY1 = dH - i;
      }

      r = r1 + rDelta * newY1 / dH;
      gr = g1 + gDelta * newY1 / dH;
      b = b1 + bDelta * newY1 / dH;

      g.setColor(r, gr, b);

      g.drawLine(x, i, x + w, i);
    }
  }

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

    // totalValue must be non-zero. With width 96, value 6 and total 11, the fill is 92 * 6 / 11 +
    // 1 = 51 pixels, inside an outline 96 wide at x 16.
    int width = totalWidth * value / totalValue + 3 - 2;

    g.setColor(16711680);
    g.fillRect(x + 1 + 1, y + 1 + 1, width, 3);
  }

  private static int readUnsignedShort(byte[] data) {
    // Low byte first: bytes 0x34 0x12 give 0x1234. readPos advances by 2.
    return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
  }

  /**
   * Each image is a 16-bit length followed by that many encoded bytes, and readPos ends after
   * them.
   */
  private static Image readImage(byte[] data) {
    int size = readUnsignedShort(data);
    Image image = Image.createImage(data, readPos, size);
    readPos += size;

    return image;
  }

  private static void drawItemLabel(int index, Graphics g, int x, int y, int anchor) {
    // inputWeights holds the end offset of each string in inputBuffer, and one separator byte
    // follows each string. With ends 5 and 12, string 1 starts at 5 and is 12 - 5 - 1 = 6 bytes
    // long.
    int start = (index == 0) ? 0 : (inputWeights[index - 1] & 0xFFFF);
    int len = (inputWeights[index] & 0xFFFF) - start - 1;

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

    String str = textRenderer.wrapText((new String(inputBuffer, start, len)).toUpperCase(), 118);
    textRenderer.drawString(g, str, 0, str.length(), x, y, anchor, true);
  }

  private static void drawItemLabelBox(int index, Graphics g, int x, int y, int anchor, int width) {
    int start = (index == 0) ? 0 : (inputWeights[index - 1] & 0xFFFF);
    int len = (inputWeights[index] & 0xFFFF) - start - 1;

    if (len == 0) return;

    g.setColor(0);

    if (index == 9) {
      g.fillRect(x - 45, y - 10, 90, 25);
    } else if (index == 8) {
      g.fillRect(x - 60, y - 10, 120, 12);
    }

    String str = textRenderer.wrapText((new String(inputBuffer, start, len)).toUpperCase(), width);
    Sprite.splitLines(str, 5);
    textRenderer.drawLines(g, str, 0, x, y, anchor);
  }

  private static void startLoad() {
    openResource("/dataIGP", false);

    bonusUnlocked = true;

    if (bonusUnlocked) {
      readUrlProperties();
    }
    gestureX = 11;
  }

  private static void readUrlProperties() {
    // Items 0, 1, 2, 5 and 6 take keys1 in that order. Items 3 and 4 are groups built from
    // keys2[0] and keys2[1].
    String[] keys1 = { "URL-GANG", "URL-AMAR", "URL-BRAR", "URL-ACTION", "URL-OPERATOR" };

    String[][] keys2 = new String[][] { { "URL-WH-AS44", "URL-WH-RSVE", "URL-WH-ASP3", "URL-WH" }, { "URL-BS-KIKO", "URL-BS-BBRK", "URL-BS-RF07", "URL-BS" } };

    gestureY = 0;
    gestureDeltas = new int[7];
    itemUrls = new String[7];

    subItemNames = new String[2][];
    subItemIndexes = new int[2][];
    subItemNames[0] = new String[4];
    subItemIndexes[0] = new int[4];
    subItemNames[1] = new String[4];
    subItemIndexes[1] = new int[4];

    int j = 0;
    for (int i = 0; i < 7; i++) {
      int k = 0;

      if (i != -1 && i != 3 && i != 4) {
        itemUrls[i] = ((MIDlet)GloftGRAW2.instance).getAppProperty(keys1[j++]);
        if (itemUrls[i] != null && itemUrls[i].length() != 0) {
          itemUrls[i] = itemUrls[i].trim();
          // "DEL" in any case leaves the item out of the list. "NO" keeps items 0, 1, 2 and 6
          // without a URL, while item 5 is listed only with a real URL.
          if (itemUrls[i].toUpperCase().compareTo("DEL") != 0) {
            if (i == 6) {
              gestureDeltas[gestureY++] = i;
            } else {
              if (i == 5) {
                if (itemUrls[i].toUpperCase().compareTo("NO") != 0) {
                  gestureDeltas[gestureY++] = i;
                  continue;
                }
                itemUrls[i] = null;
                continue;
              }
              gestureDeltas[gestureY++] = i;
            }
            if (itemUrls[i].toUpperCase().compareTo("NO") == 0) itemUrls[i] = null;
          }
        } else {
          // An absent or empty value still lists the item without a URL, except for item 5.
          itemUrls[i] = null;
          if (i != 5) {
            gestureDeltas[gestureY++] = i;
          }
        }
        continue;
      }

      if (i == 4) k = 1;

      int cont = 0;
      // A group entry counts only when its value is non-empty and is neither "DEL" nor "NO".
      // subItemNames keeps the URL and subItemIndexes keeps the key position, which later picks
      // the entry's image and label.
      for (int m = 0; m < keys2[k].length; m++) {
        String s; if ((s = ((MIDlet)GloftGRAW2.instance).getAppProperty(keys2[k][m])) != null && (
          s = s.trim()).length() != 0 &&
          s.toUpperCase().compareTo("DEL") != 0 && s.toUpperCase().compareTo("NO") != 0) {
          subItemNames[k][cont] = s;
          subItemIndexes[k][cont++] = m;
        }
      }

      if (cont > 0) {
        gestureDeltas[gestureY++] = i;
        if (i == 3) group0Count = cont;
        if (i == 4) group1Count = cont;
      }
    }

    // With nothing listed, updateMenu reports the menu finished at once.
    bonusUnlocked = (gestureY > 0);
  }

  private static void setMessage(String msg) {
    message2 = msg;
    loadStep = -1;

    menuState = 0;
    cursorIndex2 = 0;
    // Needs readUrlProperties to have run. A loadStep of -1 makes the first updateMenu call run
    // step 0.
    selectedIndex = gestureDeltas[0];
    scrollTop = 0;
    focusIndex = 0;
  }

  private static boolean containsItem(int id) {
    boolean b = false; int i;
    for (i = 0; i < gestureY; i++) {
      if (gestureDeltas[i] == id) {
        b = true;
      }
    }
    return b;
  }

  private static void loadResource(int step) {
    byte[] data;
    int i, len, k;
    int resourceId = 0, cnt = 0;
    readPos = 0;

    int rID = step - 4;

    // Steps 5 to 10 belong to item step - 4. Items not listed by readUrlProperties are skipped.
    // Listed items first get iconFrames[6] as a fallback icon, so step 3 must already have run.
    if (rID > 0 && rID < 7) {
      if (!containsItem(rID)) {
        return;
      }

      iconFramesAlt[rID] = iconFrames[6];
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
        openResource("/dataIGP", true);
        return;

      case 2:
        data = readResource(0, false);

        // unused 16-bit field
        readUnsignedShort(data);

        inputBuffer = new byte[len = readUnsignedShort(data)];
        System.arraycopy(data, readPos, inputBuffer, 0, len);
        readPos += len;

        // unused 16-bit field
        readUnsignedShort(data);

        // The count uses the same low-byte-first order as readUnsignedShort. Only count - 1 end
        // offsets are stored, and the last one is set to the buffer length. A count of zero
        // throws.
        inputWeights = new short[i = (data[readPos++] & 0xFF) | (data[readPos++] & 0xFF) << 8];
        for (k = 0; k < i - 1; k++) {
          inputWeights[k] = (short)((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
        }
        inputWeights[i - 1] = (short)len;
        return;

      case 3:
        data = readResource(1, false);
        for (i = 0; i < 8; i++) {
          iconFrames[i] = readImage(data);
        }
        break;
      case 4:
      case 5:
      case 6:
        data = readResource(2 + rID, false);
        iconFramesAlt[rID] = readImage(data);
        return;

      // Falls through into case 8, which uses group row 0 for this step.
      case 7:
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

        data = readResource(resourceId, false);

        for (k = 0; k < cnt; k++) {
          subItemImages[i][k] = readImage(data);
        }
        // Here k equals cnt, so the slot after the loaded images gets the shared image
        // iconFrames[7].
        subItemImages[i][k] = iconFrames[7];
        return;

      case 9:
        data = readResource(7, false);
        iconFramesAlt[5] = readImage(data);
        return;

      case 12:
        closeResource();
        return;
    }
  }

  /**
   * isLast false clears only the item images. true also closes the resource and drops the arrays
   * and text, so loading must restart at step 0.
   */
  private static void releaseResources(boolean isLast) {
    int i;
    if (isLast) {
      closeResource();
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
      subItemImages = (Image[][])null;
    }
    if (isLast) {
      inputWeights = null;
      inputBuffer = null;
      message2 = null;
    }
    System.gc();
  }

  private static boolean updateMenu(int keys) {
    if (!bonusUnlocked) {
      return true;
    }
    switch (menuState) {
      case 0:
        // Runs steps 0 through gestureX, one per call, then selects the first listed item.
        if (loadStep++ >= gestureX) {
          selectItem();
          menuState = 1;
        } else {
          loadResource(loadStep);
        }
        break;
      case 3:
        releaseResources(true);
        return true;
      case 1:
        switch (keys) {
          case 1:
            if (focusIndex > 0) {
              focusIndex--;
              // Scrolls one row at a time so the focus stays inside the tileRowF visible rows.
              if (focusIndex - scrollTop < 0) scrollTop--;
            }
            break;
          case 2: if (focusIndex < groupSize - 1) {
              focusIndex++;
              if (focusIndex - scrollTop >= tileRowF) scrollTop++;
            }
            break;
          case 4:
            if (gestureY > 1) {
              if (!movingLeft) {
                // Wraps around the listed items. The moving flags light the pressed side arrow for
                // a few frames.
                cursorIndex2++; if (cursorIndex2 == gestureY) cursorIndex2 = 0;

                movingRight = true;
              }
              scrollTop = 0;
              focusIndex = 0;
              selectItem();
            }
            break;
          case 3:
            if (gestureY > 1) {
              cursorIndex2--; if (cursorIndex2 == -1) cursorIndex2 = gestureY - 1;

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
            // focusIndex indexes subItemNames directly, because group entries were packed in key
            // order.
            if (isGroup) url = subItemNames[groupIndex][focusIndex];
            platformUrl = url;
            break;
        }
    }
    return false;
  }

  private static void selectItem() {
    selectedIndex = gestureDeltas[cursorIndex2];
    isGroup = (selectedIndex == 3 || selectedIndex == 4);
    hasUrl = (itemUrls[selectedIndex] != null);
    if (selectedIndex == 3) {
      groupIndex = 0;
      groupSize = group0Count;
      // Label index is groupBaseId + key position, so group 0 shows labels 10 to 13 and group 1
      // shows labels 14 to 17.
      groupBaseId = 10;
      isGroup = true;
    }
    if (selectedIndex == 4) {
      groupIndex = 1;
      groupSize = group1Count;
      groupBaseId = 14;
      isGroup = true;
    }
    isTileCold = hasUrl || isGroup;

    iconId = 8;

    // Label 9 is the blinking hint for items 0 to 2, and label 8 for the rest.
    if (selectedIndex < 3) iconId = 9;

    highlightWidth = 4 + inputTimerB;
    highlightHeight = 2 + inputTimerA;

    highlightHeight -= 2;

    highlightX2 = 64 - highlightWidth / 2;
    highlightY2 = 74 - highlightHeight / 2;
    if (selectedIndex >= 3) highlightY2 = 149 - highlightHeight - 10 - 5;
  }

  private static void paintMenuState(Graphics g) {
    g.setClip(0, 0, 128, 149);

    if (!bonusUnlocked)
      return;
    switch (menuState) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);

        drawProgressBar(g, 74, 96, loadStep, gestureX);

        g.setColor(16777215);
        g.setFont(Font.getFont(0, 1, 0));
        // Anchor 33 puts the text's bottom centre just above the bar at row 74.
        g.drawString(message2, 64, 69, 33);
        break;
      case 1:
        int c1 = 0, c2 = 250;

        if (selectedIndex == 5) {
          c1 = 2031616;
          c2 = 9044224;
        }

        fillGradientRect(g, 0, 0, 128, 149, c1, c2);

        g.drawImage(iconFrames[4], 2, 147, 36);

        if (isTileCold) g.drawImage(iconFrames[5], 126, 147, 40);

        boolean hasIcon = iconFramesAlt[selectedIndex] != null;

        int c3 = 0, c4 = 0, c5 = 17;

        if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2) {
          c3 = 5;
          // Places the label below the icon drawn at y 5. A 40-pixel icon gives c4 = 74 + 22 = 96,
          // with the label centred on row 106.
          c4 = 74 + (5 + iconFramesAlt[selectedIndex].getHeight()) / 2;
          c5 = 3;
        }

        if (selectedIndex == 5) {
          c3 = 0;
          c4 = 74;
          c5 = 3;
        } else if (selectedIndex == 6) {
          c3 = 2; c4 = 27;

          drawItemLabel(7, g, 64, 74, 3);
        } else if (isGroup) {
          c3 = 2;
          c4 = 27;
        }

        if (hasIcon) g.drawImage(iconFramesAlt[selectedIndex], 64, c3, 17);

        drawItemLabel(selectedIndex, g, 64, c4 + 10, c5);

        if (isGroup) {
          // Rows fit two text lines or the first entry's image, plus 10 pixels. At most four rows
          // show, centred, and the block moves down by half the header when four show.
          int rowHeight = Math.max(2 * lineHeight, subItemImages[groupIndex][subItemIndexes[groupIndex][0]].getHeight()) + 2;
          rowHeight += 8;

          tileRowF = Math.min(groupSize, 4);
          int startY = (149 - tileRowF * rowHeight) / 2;

          if (tileRowF > 3) startY += (c4 + lineHeight) / 2;

          if (tileRowF < groupSize) {
            if (focusIndex > 0)
            {
              drawArrow(g, 64, startY - 8, 16, 65535, true, false);
            }

            if (focusIndex < groupSize - 1)
            {
              drawArrow(g, 64, startY + tileRowF * rowHeight + 8, 16, 65535, true, true);
            }
          }

          int y = startY;

          for (c5 = scrollTop; c5 < scrollTop + tileRowF; c5++) {
            int itemIndex1 = subItemIndexes[groupIndex][c5];

            c3 = y + rowHeight / 2;

            g.drawImage(subItemImages[groupIndex][itemIndex1], 20, c3, 6);

            drawItemLabelBox(groupBaseId + itemIndex1, g, 20 + subItemImages[groupIndex][itemIndex1].getWidth() + 1, c3 - 1 + 6, 6, 75);

            y = c3 + rowHeight / 2;
          }

          int itemIndex = focusIndex - scrollTop;
          g.setColor(16711680);

          int height = rowHeight - 2;

          // Row n's highlight starts at startY + n * (rowHeight - 1) + 1.
          c3 = startY + rowHeight * itemIndex + itemIndex * -1 + 1;
          g.drawRect(19, c3, 45 + 45, height);
        }

        // The hint shows only during the second half of each second.
        if (hasUrl && System.currentTimeMillis() % 1000L > 500L) {
          g.setColor(16711680);

          g.fillRect(highlightX2, highlightY2, highlightWidth, highlightHeight);
          drawItemLabel(iconId, g, 64, highlightY2 - 1 + 0, 17);
        }

        if (gestureY <= 1)
          return;
        int arrowX = Math.abs((int)System.currentTimeMillis());
        // This is a triangle wave over 700 ms. t / 50 % 14 of 0 gives 4 and of 7 gives -3, so the
        // side arrows move between -3 and 4 pixels.
        int frameId1 = Math.abs(arrowX / 50 % 14 - 7) - 3;

        int imgIndex = 1, rightImgIndex = 3;
        if (movingLeft) {
          imgIndex = 0;
          blinkCounter++;
        }

        g.drawImage(iconFrames[imgIndex], 2 + frameId1, 74, 6);

        if (movingRight) {
          rightImgIndex = 2;
          blinkCounter++;
        }
        g.drawImage(iconFrames[rightImgIndex], 126 - frameId1, 74, 10);
        if (blinkCounter > 4) {
          movingLeft = movingRight = false;
          blinkCounter = 0;
        }
        break;
      default:
        break;
    }
  }

  private static void drawArrow(Graphics g, int x, int y, int size, int itemIndex, boolean isVertical, boolean isFacingDownOrRight) {
    int rightSide = isFacingDownOrRight ? -1 : 1;

    // An odd size gives the triangle a centre pixel.
    if (size % 2 == 0) {
      size--;
    }

    g.setColor(16777215);
    if (isVertical) {
      g.fillTriangle(x, y, x - (size >> 1), y + rightSide * (size >> 1), x + (size >> 1), y + rightSide * (size >> 1));
    } else {
      g.fillTriangle(x, y, x - rightSide * (size >> 1), y - (size >> 1), x - rightSide * (size >> 1), y + (size >> 1));
    }

    // itemIndex is the fill colour. The inner triangle is inset by one pixel at the tip and two at
    // the sides, which leaves a white border.
    g.setColor(itemIndex);

    if (isVertical) {
      g.fillTriangle(x, y + rightSide, x - (size >> 1) + 2, y + rightSide * (size >> 1) - rightSide, x + (size >> 1) - 2, y + rightSide * (size >> 1) - rightSide);
    }
    else {
      g.fillTriangle(x - rightSide, y, x - rightSide * (size >> 1) + rightSide, y - (size >> 1) + 2, x - rightSide * (size >> 1) + rightSide, y + (size >> 1) - 2);
    }
  }
}
