import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


  /**
   * Each row is {label index into menuLabels2, animation id for actors[0], third value}. loadFrame
   * reads index 0 and resetTabs reads index 1.
   */
  public static final byte[][] animFrames = new byte[][] { {
     0, 16, 1}, {
     1, 16, 1}, {
     2, 16, 1}, {
     3, 16, 1}, {
     4, 16, 1}, {
     5, 16, 1}, {
     6, 16, 1}, {
     7, 16, 1}};
  public static final byte[][] cellSpecsSmall = new byte[][] { {
     0, 16, 1}, {
     1, 16, 1}, {
     2, 16, 1}, {
     3, 16, 1}};
  // Frame tables per menu, indexed by currentMenu.
  public static final byte[][][] frameSets = new byte[][][] {
     animFrames, GameCanvas.frameSetSmall, GameCanvas.frameSetEmptyA, GameCanvas.frameSetOne,
     GameCanvas.frameSetEmptyB, GameCanvas.frameSetEmptyC, cellSpecsSmall, GameCanvas.emptyFrames};
  public static int[] flagMasks;

  static boolean running = true;
  static Sprite[] effects = new Sprite[2];

  static Sprite textRenderer = null;

  public static boolean paused;

  public static String[] menuLabels2;

  public static int currentLevel = -1;
  public static int currentFrame = -1;
  public static Actor[] actors = new Actor[3];
  public static String[] labels;

  static int[] cameraBoundsPx = new int[4];

  public static int counter;
  public static long lastTime;
  public static int frameCounter;
  public static Graphics screenGraphics;
  public static int state = 0;
  public static int lastCode= -1;
  public static int bestLevel = 0;
  public static boolean busy;
  static String lastMessage;
  static int[] resourceOffsets;
  static byte[][] bitmapData;
  static InputStream resourceStream;
  public static int offsetBase = 20;
  public static int distanceLimit = 400;
  public static int offsetStep = 22;
  public static int viewMode;
  public static int cameraX;
  public static int cameraY;
  public static int boundLeft;
  public static int boundTop;
  public static int boundRight;
  public static int boundBottom;
  public static int currentMenu;
  public static int selectionIndex;
  public static int selectionCount;
  public static boolean[] isSolid = {false, false, true, false, false, true, false, false};
  public static int mapWidth;
  public static int mapHeight;
  static int[] levelStats = new int[3];
  static int markX;
  static int markY;
  public static Sprite[] entities;
  static boolean loaded;
  static int loadStep;
  static int loadTotal;
  static int loadIndex;
  static Actor[] actorBuffer;
  static int[] actorOrder;
  /**
   * These are sixteen unit vectors scaled by 256, stepping 22.5 degrees clockwise from {0, -256}.
   * sin 22.5° * 256 ≈ 98 and cos 45° * 256 ≈ 181.
   */
  public static final int[][] directionTable = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0},
     {237, 98}, {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0},
     {-237, -98}, {-181, -181}, {-98, -237}};
  static final int[][] frameColors = {{7525837, 5480088}, {16719904, 14684176}};
  static int barCounter = 0;
  public static int barValue = 0;
  public static final int[][] barColors = {{1543424, 2817792}, {8928512, 16740864}, {6750208, 16711680}};
  public static boolean dirty = false;
  public static int phaseMode = -1;
  public static int hoverSlot = 0;
  public static byte[] dataBuffer;
  public static String currentText;
  public static String message;
  public static int messageLen;
  public static int subtitleTimer;
  public static Sprite activeEntity = null;
  public static byte entityKind = 0;
  public static Actor actorA = null;
  public static int[][] hintRects = {{103167, 290921}, {133887, 334441}};
  public static Actor actorB = null;
  public static boolean bubbleShown = false;
  public static boolean bubbleActive = false;
  public static boolean enabled = true;
  public static boolean dialogOpen = false;
  static int cooldownA = 0;
  static int cooldownB = 0;
  static int cooldownC = 0;
  static int cooldownD = 0;
  static int cooldownE = 0;
  static boolean autoLine = false;
  static String line = null;
  static int lineCount;
  static boolean drawingMenu = false;
  public static boolean gameOver = false;
  public static int blink;
  public static Actor hoverUnit = null;
  public static final int[] buttonColorsA = {12918045, 16752672, 16752672, 10491928};
  public static final int[] buttonColorsB = {12918045, 3340850, 3340850, 10491928};
  public static final int[] buttonColorsC = {12918045, 16720932, 16720932, 10491928};
  public static final int[] buttonColorsD = {3435320, 16777215, 16777215, 2311205};
  public static final int[] buttonColorsE = {16592360, 16711680, 16711680, 16253919};
  public static int miniX;
  public static int miniY;
  public static int maxMiniX;
  public static int maxMiniY;
  public static Image backgroundImage;
  public static Graphics miniGraphics;
  static int drawX = 95;
  static int clipX2;
  static int clipY2;
  static int clipW;
  static int clipH;
  public static int levelSelection;
  static int[] levelSize;


  private static void paintHud(final Graphics graphics) {
    int unusedIndex = 0;
    if (currentMenu == 7 && Effects.banner.active) {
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
    // Bar length is clamped to barValue, which must be nonzero for the divisions below. With
    // barValue 100 and health 50 the bar is 34 pixels wide at level 50.
    if (Actor.player == null) {
      barLength = 0;
    } else if (!Engine.main.mounted) {
      barLength =  Actor.player.health > barValue ? barValue
         : Actor.player.health;
      drawSprite(graphics, 14, 69, 0, 5, 129, 0, 0);
    } else {
      barLength =  Engine.main.mount.health > barValue ? barValue
         : Engine.main.mount.health;
      drawSprite(graphics, 14, 69, 0, 5, 129, 0, 0);
    }
    drawFlashBar(graphics, 42, 143, 69 * barLength / barValue,
       100 * barLength / barValue);
    // isSolid is indexed by currentMenu like frameSets, so both must keep eight entries.
    if (isSolid[currentMenu]) {
      if (Actor.hudHidden) {
        return;
      }
      if (levelSize != null) {
        final int playerPos =  Engine.main.mount.position[1] >> 8;
        int pad = 0;
        final int mapSize = (currentMenu == 2 ? 630 : 600 ) * 8;
        final int levelSizePx = levelSize[1] * 8;
        int pad2 = 0;
        final int markerY;
        if (levelSelection == 2) {
          // The marker position is the distance left scaled to 67 pixels. For menu 2, levelSize[1]
          // = 600 and playerPos 2400: 2400 * 67 / 5040 = 31. A negative result makes drawGauge
          // fill nothing.
          markerY = (levelSizePx - playerPos) * 67 / mapSize - 17;
        } else {
          markerY = (levelSizePx - playerPos) * 67 / mapSize;
        }
        graphics.setClip(0, 8, 128, 120);
        drawGauge(graphics, 28, 12, markerY);
        drawSprite(graphics, 14, 47, 0, 23, 10, 0, 0);
        drawSprite(graphics, 14, 60, 0, 28 + markerY, 9, 0, 0);
      }
      return;
    }
    final int[] stats =  ((Engine)  Actor.player).counts;
    int z1 = 0;
    int z2 = 0;
    textRenderer.setPalette(0);
    textRenderer.drawString(graphics, "" + ( ((Engine)  Actor.player).scores[1]),
       120, 138, 1);
    textRenderer.drawString(graphics, "" + stats[1], 82, 138, 1);
  }

  private static void drawFlashBar(final Graphics graphics,
                                   final int x,
                                   final int y,
                                   final int width,
                                   final int level) {
    Object placeholder = null;
    int visible = 1;
    final int[] colors;
    if (level > 60) {
      colors = barColors[0];
    } else if (level > 40) {
      colors = barColors[1];
    } else {
      colors = barColors[2];
      // At level 40 or below the bar shows only when frameCounter % 6 is 4 or 5, two frames in
      // six.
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

  private static void updateTabs() {
    // Mode 0 lasts until animation 12 of actors[1] finishes. After that the text state picks mode
    // 3 for no text, 2 for fully shown and 1 while revealing.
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

  private static void resetTabs() {
    setTabMode(0);
    actors[1].setAnimation(12);
    actors[0].setAnimation(dataBuffer[1 + currentFrame]
       + 0);
    actors[2].setAnimation(9);
  }

  private static void setTabMode(final int tabMode) {
    phaseMode = tabMode;
    for (int index = 0; index <3; index++) {
      actors[index].setMode(tabMode);
      switch (tabMode) {
        // Mode 0 falls through on purpose. It stamps hoverSlot and then activates the actor like
        // modes 1 and 2, and any other mode deactivates it.
        case 0:
          hoverSlot = frameCounter;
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

  private static boolean loadFrame(final int frame, final int flags) {
    if (frameSets[currentMenu][frame] == null) {
      return false;
    }
    currentLevel = frame;
    currentFrame = 0;
    boolean hasFlag = false;
    // Any nonzero bits 8 to 15 of flags switch the text to auto-advance. 0x0100 sets it and 0x00FF
    // does not.
    if ((flags >> 8 & 0xff) > 0) {
      hasFlag = true;
    }
    // setMessage must run before getMessageWord, which slices message using Sprite.partBounds
    // filled by the split.
    setMessage(menuLabels2[frameSets[currentMenu][currentLevel][currentFrame
       + 0]], textRenderer);
    subtitleTimer = 0;
    currentText = getMessageWord(subtitleTimer);
    setText(currentText, hasFlag);
    // dataBuffer must be set before resetTabs, which reads dataBuffer[1 + currentFrame] for the
    // animation of actors[0].
    dataBuffer = frameSets[currentMenu][currentLevel];
    resetTabs();
    return true;
  }

  private static void setMessage(final String text, final Sprite sprite) {
    activeEntity = sprite;
    message = sprite.wrap(text, 75);
    Sprite.split(message, 2);
    messageLen =  Sprite.partCount;
  }

  private static String getMessageWord(final int index) {
    Sprite sprite;
    // Returns null when no entity is active or index is past the last part. setText(null) then
    // makes isTextEmpty true, and updateTabs moves to mode 3.
    if ((sprite  = activeEntity)!= null && messageLen >= index + 1) {
      return message.substring(Sprite.partBounds[index * 2],
         Sprite.partBounds[index * 2 + 1]);
    }
    Log.print("Mstring is over");
    return null;
  }

  private static boolean isLastWord(final int index) {
    if (messageLen == index + 1) {
      return true;
    }
    return false;
  }

  /**
   * Any animation other than 12 counts as done, so the wait is skipped.
   */
  private static boolean isTabDone() {
    if (actors[1].animationId == 12) {
      if (actors[1].animationDone) {
        return true;
      }
      return false;
    }
    return true;
  }

  private static void paintTabs(final Graphics graphics) {
    if (!dirty) {
      return;
    }
    graphics.setClip(0, 8, 128, 120);
    drawSprite(graphics, 14, 11, 0, 6, 10, 0, 0);
    drawActor(graphics, actors[0], 6, 10);
    drawActor(graphics, actors[2], 6, 10);
    if (phaseMode == 0) {
      drawActor(graphics, actors[1], 38, 10);
      return;
    }
    drawSprite(graphics, 14, 13, 0, 38, 10, 0, 0);
    if (hasElapsed(hoverSlot, 10)) {
      textRenderer.setStyle(4);
      textRenderer.setPalette(0);
      drawLine(textRenderer, graphics, 41, 20, 0);
    }
    drawActor(graphics, actors[1], 150, 41);
  }

  private static void createBubble() {
    actorA = new Actor();
    actorA.setup(entities[2], 50);
  }

  private static void paintBubble(final Graphics graphics) {
    if (!canShowBubble()) {
      return;
    }
    if (actorA == null) {
      createBubble();
    }
    final int focusX =  Actor.player.position[0];
    final int focusY =  Actor.player.position[1];
    // The bubble sits 20 pixels right of and 13 pixels above the player's pixel position, relative
    // to the camera.
    final int screenX = (focusX >> 8) - cameraX - 0 + 20;
    final int screenY = (focusY >> 8) - cameraY - 8 - 5;
    actorA.draw(graphics, screenX, screenY);
  }

  private static boolean canShowBubble() {
    if (currentMenu != 0) {
      return false;
    }
    if (entityKind == 1) {
      return false;
    }
    if (!inRect(hintRects)) {
      return false;
    }
    return true;
  }

  /**
   * Bounds are inclusive and compared with raw positions, so the rect is in the same fixed point
   * as Actor positions.
   */
  private static boolean inRect(final int[][] rect) {
    final int x =  Actor.player.position[0];
    final int y =  Actor.player.position[1];
    final int x1 = rect[0][0];
    final int y1 = rect[0][1];
    final int x2 = rect[1][0];
    final int y2 = rect[1][1];
    if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
      return true;
    }
    return false;
  }

  public static boolean isSelected(final Effects item) {
    if (currentMenu != 0) {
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

  public static void enableHint() {
    if (currentMenu != 0) {
      return;
    }
    // Only kind 0 is raised to 1, so any other kind already set is kept. Kind 1 stops
    // canShowBubble.
    if (entityKind == 0) {
      entityKind = 1;
    }
  }

  private static int getScoreValue() {
    int[] scores;
    return (scores =  ((Engine)  Actor.player).scores)[1];
  }

  /**
   * Bubble progression runs from idle to active once the score is above 0, then to shown on key
   * 262144, then to disabled on a space key.
   */
  private static void updateBubble() {
    if (currentMenu != 0) {
      return;
    }
    if (!enabled) {
      return;
    }
    if (dialogOpen) {
      return;
    }
    if (bubbleActive) {
      if (isPressed(262144)) {
        bubbleActive = false;
        bubbleShown = true;
        actorB = null;
      }
      return;
    }
    if (bubbleShown) {
      if (isPressed(' ')) {
        bubbleActive = false;
        bubbleShown = false;
        enabled = false;
        actorA = null;
        actorB = null;
      }
      return;
    }
    int score;
    if ((score = getScoreValue()) > 0) {
      bubbleActive = true;
    }
  }

  private static void paintBubbles(final Graphics graphics) {
    if (currentMenu != 0) {
      return;
    }
    if (!enabled) {
      return;
    }
    if (dialogOpen) {
      return;
    }
    if (bubbleActive) {
      if (actorB == null) {
        actorB = new Actor();
        actorB.setup(entities[2], 52);
      }
      final int focusX =  Actor.player.position[0];
      final int focusY =  Actor.player.position[1];
      final int screenX = (focusX >> 8) - cameraX - 0 + 20;
      final int screenY = (focusY >> 8) - cameraY - 8 - 5;
      actorB.draw(graphics, screenX, screenY);
      return;
    }
    if (bubbleShown) {
      if (actorA == null) {
        actorA = new Actor();
        actorA.setup(entities[2], 50);
      }
      final int focusX =  Actor.player.position[0];
      final int focusY =  Actor.player.position[1];
      final int screenX = (focusX >> 8) - cameraX - 0 + 20;
      final int screenY = (focusY >> 8) - cameraY - 8 - 5;
      actorA.draw(graphics, screenX, screenY);
      return;
    }
  }

  public static final void drawSprite(final Graphics graphics,
                                      final int sheet,
                                      final int frame,
                                      final int variant,
                                      final int x,
                                      final int y,
                                      final int palette,
                                      final int transform) {
    entities[sheet].setPalette(palette);
    entities[sheet].drawFrame(graphics, frame, variant, x, y, transform, 0, 0);
  }

  private static void tickTimers() {
    if (state == 3) {
      barCounter = barCounter > 0 ? --barCounter : 0;
      Effects.timer = Effects.timer > 0 ?
         --Effects.timer : 0;
      if (Effects.flashing && Effects.timer < 50) {
        Effects.flashing = false;
      }
      // flashTimer is decremented every tick in state 3. When it reaches 0 it stays at 0 and the
      // flash target and source are cleared.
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
    final int max;
    // The sample count is twice the longer axis in 8-pixel units plus one, so it is never zero and
    // the segment is probed about every 4 pixels. For dx = 40, dy = 16 this gives max 5 and 11
    // steps.
    steps = max = Math.max(Math.abs(dx) / 8, Math.abs(dy) /
       8);
    steps <<= 1;
    steps++;
    // Steps are kept in 12-bit fixed point so short diagonals still advance by a fraction of a
    // pixel each step. Coordinates must fit in 19 bits plus sign, or the shift by 12 overflows.
    final int stepX = (dx << 12) / steps;
    final int stepY = (dy << 12) / steps;
    x1 <<= 12;
    y1 <<= 12;
    final boolean startBlocked = containsPoint(box, x1 >> 12,
       y1 >> 12);
    for (int step = 0; step < steps; step++) {
      x1 = x1 + stepX;
      y1 = y1 + stepY;
      // Only a change of containment against the start point counts. This lets one call detect
      // both entering the box from outside and leaving it from inside.
      if (containsPoint(box, x1 >> 12, y1 >> 12) != startBlocked) {
        if (hit != null) {
          hit[0] = x1 >> 12;
          hit[1] = y1 >> 12;
          // box[0] and box[2] are compared with x, and box[1] and box[3] with y. Whichever pair of
          // edges is closer wins, and only that coordinate is snapped.
          final int abs = Math.abs(hit[0] - box[0]);
          final int abs1 = Math.abs(hit[0] - box[2]);
          final int abs2 = Math.abs(hit[1] - box[1]);
          final int abs3 = Math.abs(hit[1] - box[3]);
          if (Math.min(abs, abs1) < Math.min(abs2, abs3)) {
            hit[0] = abs < abs1 ? box[0] : box[2];
          } else {
            hit[1] = abs2 < abs3 ? box[1] : box[3];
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
    if (line == null) {
      return;
    }
    final String text = line;
    // cooldownC is the wait passed to hasElapsed before the next reveal. It is 2 after a space or
    // newline and 1 otherwise, so the text pauses briefly at word gaps.
    if (hasElapsed(cooldownD, cooldownC)) {
      cooldownD = frameCounter;
      int wordCount = 0;
      // This advances cooldownB until two characters other than a space or newline have been
      // counted. Gaps cost no count, so each tick reveals up to two visible characters.
      while (true) {
        if (wordCount < 2) {
          cooldownB++;
          if (cooldownB < text.length() - 1) {
            char charAt;
            if ((charAt = text.charAt(cooldownB)) != ' ' &&
               charAt != '\n') {
              wordCount++;
              continue;
            }
          } else {
            // Reaching the last index stamps cooldownE. advanceText measures its auto-advance
            // delay from that moment.
            if (cooldownB == text.length() - 1) {
              cooldownE = frameCounter;
              wordCount++;
              continue;
            }
            // This clamps past the end, so cooldownB never exceeds line.length() - 1. The line
            // must hold at least one character, or the charAt below reads outside it.
            cooldownB = text.length() - 1;
          }
        }
        break;
      }
      char charAt;
      if ((charAt = text.charAt(cooldownB)) == ' ') {
        cooldownC = 2;
      } else if (charAt == '\n') {
        cooldownC = 2;
      } else {
        cooldownC = 1;
      }
    }
    // The end index is exclusive, so the +1 keeps the character at cooldownB on screen.
    sprite.drawSubstring(graphics, text, cooldownA, cooldownB + 1,
       x, y, width, false);
  }

  private static boolean drawWrapped(
    final Sprite sprite,
    final Graphics graphics,
    final int x,
    final int y,
    final int maxLines,
    final int width) {
    if (line == null) {
      return true;
    }
    final String text = line;
    if (hasElapsed(cooldownD, 0)) {
      cooldownD = frameCounter;
      if (cooldownB < text.length() - 1) {
        cooldownB++;
        // In menu mode up to 7 extra characters are revealed per tick. Scanning stops at a newline
        // or two characters before the end, so the end check above still stamps cooldownE.
        if (drawingMenu) {
          int scan = 0;
          while (text.charAt(cooldownB) != '\n' && cooldownB < text.length() - 2 && scan < 7) {
            cooldownB++;
            scan++;
          }
        }
      } else {
        cooldownB = text.length() - 1;
        cooldownE = frameCounter;
      }
      char charAt;
      if ((charAt = text.charAt(cooldownB)) == ' ') {
        cooldownC = 2;
      } else if (charAt == '\n') {
        cooldownC = 2;
        lineCount++;
        // Once maxLines newlines are showing, cooldownA moves just past the first newline after
        // it. This scrolls the text by one line, and false tells the caller a scroll happened. A
        // newline is assumed to exist after cooldownA.
        if (lineCount >= maxLines) {
          int newStart = cooldownA;
          while (text.charAt(newStart) != '\n') {
            newStart++;
          }
          cooldownA = newStart + 1;
          lineCount--;
          return false;
        }
      } else {
        cooldownC = 1;
      }
    }
    sprite.drawSubstring(graphics, text, cooldownA, cooldownB + 1,
       x, y, width, false);
    return true;
  }

  private static void setText(final String text, final boolean flag) {
    autoLine = flag;
    resetText(text);
  }

  private static void resetText(final String text) {
    line = text;
    cooldownA = 0;
    cooldownB = 0;
    cooldownC = 0;
    cooldownD = 0;
    lineCount = 0;
  }

  private static void seekLineEnd() {
    if (line == null) {
      return;
    }
    cooldownB = line.length() - 1;
  }

  private static boolean isTextEnd() {
    if (line == null) {
      return true;
    }
    if (cooldownB + 1 >= line.length()) {
      return true;
    }
    return false;
  }

  private static boolean isTextEmpty() {
    if (line == null) {
      return true;
    }
    return false;
  }

  /**
   * Returns 1 when the fully shown text should be dismissed, either on a key or, in auto mode, 10
   * after the end was reached. Returns 2 when a key jumps the reveal to the end, and 0 otherwise.
   */
  private static int advanceText() {
    if (isTextEnd()) {
      if (!autoLine && isPressed(16416) ||
         autoLine && hasElapsed(cooldownE, 10)) {
        return 1;
      }
    } else if (!autoLine && isPressed(16416)) {
      seekLineEnd();
      return 2;
    }
    return 0;
  }

  public static void resetMiniMap() {
    initMiniMap();
    maxMiniX = mapWidth * 2 - 30;
    maxMiniY = mapHeight * 2 - 30;
    System.gc();
  }

  private static void paintMiniMap(final Graphics graphics) {
    if (gameOver) {
      if (hoverUnit != null) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(frameColors[0][1]);
        graphics.fillRect(drawX, 10, 30, 30);
        drawActor(graphics, hoverUnit, drawX + 1,
           25);
      }
    } else {
      drawCursorBox(graphics);
      paintMiniDots(graphics);
    }
    screenGraphics.setClip(0, 0, 128, 149);
    graphics.setColor(frameColors[0][0]);
    graphics.drawRect(drawX - 1, 9, 32, 32);
    graphics.setColor(frameColors[0][1]);
    graphics.drawRect(drawX, 10, 30, 30);
  }

  private static void updateMiniMap() {
    // Position is scaled to a quarter in pixels, minus 15 to center the 30-pixel window. Pixel 400
    // gives miniX 85, then it is clamped to 0..maxMiniX.
    miniX = ( Engine.main.position[0] >> 8) * 2 / 8 - 15;
    miniY = ( Engine.main.position[1] >> 8) * 2 / 8 - 15;
    // blink counts down from 40 and wraps back to 40 once it would drop below 0.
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
    if (gameOver) {
      if (hoverUnit == null) {
        hoverUnit = new Actor(14, 0, 0, 0, 0, 53);
      }
      hoverUnit.update();
    }
    setMiniView(miniX, miniY);
  }

  private static void paintMiniDots(final Graphics graphics) {
    graphics.setClip(drawX - 1, 10, 32, 30);
    int index = 0;
    for (index = 0; index <  Actor.actorCount; index++) {
      if ( Actor.allActors[index] == null) {
        continue;
      }
      if (! Actor.allActors[index].active) {
        continue;
      }
      if ( Actor.allActors[index].position == null) {
        continue;
      }
      // Dots are drawn at 3/4 of the quarter scale relative to the window. Pixel 400 with miniX 85
      // gives (100 - 85) * 3 / 4 = 11, so dotX = 109.
      final int dotX = drawX + 3 + (( Actor.allActors[index].position[0] >>
         8) * 2 / 8 - miniX) * 3 / 4;
      final int dotY = 10 + (( Actor.allActors[index].position[1] >>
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
          if ( Actor.allActors[index].kind == 104) {
            if ( Actor.allActors[index].params[1] != 0) {
              ;
            }
          } else if (Effects.timer <= 50) {
            ;
          }
        }
      } else if ( Actor.allActors[index].kind == 36) {
        // Kind 36 is hidden one frame in five, when frameCounter % 5 is 4.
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

  private static int[] pickPalette(final Actor lc) {
    Object placeholder = null;
    final int[] palette;
    final int width = lc.status;
    switch (lc.kind) {
      case 100:
        if (width == 1 || width == 3) {
          palette = buttonColorsA;
        } else if (width == 6) {
          palette = buttonColorsB;
        } else {
          palette = buttonColorsC;
        }
        return palette;
      case 101:
        if (width == 3) {
          palette = buttonColorsA;
        } else if (width == 4) {
          palette = buttonColorsB;
        } else {
          palette = buttonColorsC;
        }
        return palette;
      case 104:
        if (width == 10) {
          palette = buttonColorsC;
        } else {
          palette = buttonColorsA;
        }
        return palette;
    }
    palette = buttonColorsA;
    return palette;
  }

  private static void initMiniMap() {
    backgroundImage = Image.createImage(32, 32);
    miniGraphics = backgroundImage.getGraphics();
    resetCursor(1);
    clipX2 = drawX;
    clipY2 = 10;
    clipW = 30;
    clipH = 30;
  }

  private static void setMiniView(final int x, final int y) {
    updateView(x, y, 1, 2, 2, 16, 16);
  }


}
