import javax.microedition.lcdui.Graphics;

/**
 * Every thing on the map, and the small animated objects of menus and the HUD. Positions are 24.8
 * fixed point; an actor draws the current step of its animation on its sheet.
 */
public class Actor {
    /** The player (an Engine), all level actors by id, and those updated and drawn each frame. */
    static Actor player;
    static Actor[] actors;
    static Actor[] allActors;
    static int actorCount;
    /** 3 draws black bars over the top and bottom of the play area. */
    static int sceneMode;
    /** Id of the actor the camera is sent to, -1 for none. */
    static int focusTarget = -1;
    static Actor overlay;
    static int[][] pathPoints;
    static byte[] baseCollisionMap;
    static boolean gridReady;
    static int gridWidth;
    static int gridHeight;
    static int[] currentTableA;
    static int[] currentTableB;
    static int[] defaultTableA;
    static int[] defaultTableB;
    static int[] alternateTableA;
    static int[] alternateTableB;
    static boolean sharedFlag;
    static boolean hudHidden;
    static Actor[] items;
    static int flashTimer;
    static Actor flashTarget;
    static Actor flashSource;
    /** Per kind: {hp, damage, max hp}. */
    private static final int[][] STATS = {{10, 1, 10}};

    int[] pos = new int[2];
    int kind;
    int status;
    int hp;
    int maxHp;
    boolean active = true;
    int flags;
    int[] params;
    int[] stats;
    int direction;
    int side;
    int speedX;
    int speedY;
    int palette;
    int mode;
    int action;
    int stage;
    Sprite sprite;
    int animationId;
    int animationStep;
    int stepTime;
    boolean finished;

    /** A bare animated object: setSprite gives it a sheet and an animation. */
    Actor() {
    }

    /** A decor or HUD object of sheet `sheet` at x, y (24.8) playing `animation`. */
    Actor(int sheet, int unusedA, int x, int y, int unusedB, int animation) {
        pos[0] = x;
        pos[1] = y;
        setSprite(GameCanvas.getSprite(sheet), animation);
    }

    /** A script actor of type `type` at pixel x, y. */
    Actor(int type, int x, int y) {
        this(type, 0, x << 8, y << 8, 0, 0);
        kind = type;
    }

    /** A level actor from its record: params[0] is its kind. */
    Actor(int category, int x, int y, int[] params) {
        this.params = params;
        kind = params[0];
        pos[0] = x << 8;
        pos[1] = y << 8;
        stats = new int[]{kind, getStat(kind, 0)};
        hp = stats[1];
        maxHp = hp;
        sprite = GameCanvas.getSprite(kind);
    }

    static int getStat(int row) {
        return getStat(row, 0);
    }

    static int getStat(int row, int column) {
        return STATS[row < STATS.length ? row : 0][column];
    }

    // --- animation ---

    void setSprite(Sprite sheet, int animation) {
        sprite = sheet;
        setAnimation(animation);
    }

    void setAnimation(int animation) {
        animationId = animation;
        animationStep = 0;
        stepTime = 0;
        finished = false;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /** Advances the animation; finished is set once its last step has played, then it loops. */
    void updateAnim() {
        if (sprite == null || animationId < 0 || animationId >= sprite.animations.length) {
            return;
        }
        if (++stepTime >= sprite.stepDuration(animationId, animationStep)) {
            stepTime = 0;
            if (++animationStep >= sprite.animationLength(animationId)) {
                animationStep = 0;
                finished = true;
            }
        }
    }

    void update() {
        pos[0] += speedX;
        pos[1] += speedY;
        updateAnim();
    }

    /** Draws the current step at screen point x, y, advances the animation and says whether it ended. */
    boolean draw(Graphics g, int x, int y) {
        drawStep(g, x, y);
        updateAnim();
        return finished;
    }

    private void drawStep(Graphics g, int x, int y) {
        if (sprite != null && animationId >= 0 && animationId < sprite.animations.length) {
            sprite.setPalette(palette);
            sprite.drawAnimFrame(g, animationId, animationStep, x, y, 0, 0, 0);
        }
    }

    /** Draws the actor at its position seen from a camera at camX, camY (pixels). */
    void paint(Graphics g, int camX, int camY) {
        if (active) {
            drawStep(g, (pos[0] >> 8) - camX, (pos[1] >> 8) - camY);
        }
    }

    /** Draws the actor with the game camera. */
    void paint(Graphics g) {
        paint(g, GameCanvas.cameraX, GameCanvas.cameraY - 8);
    }

    /** Draws the actor on the screen with the game camera. */
    void drawAnim() {
        paint(GameCanvas.screenGraphics);
    }

    boolean isActive() {
        return active;
    }

    void refresh() {
    }

    void setPosition(int x, int y) {
        pos[0] = x;
        pos[1] = y;
    }

    void reset() {
        status = 0;
        setAnimation(animationId);
    }

    boolean hasEnergy(int max) {
        return hp >= max;
    }

    void restoreEnergy(int max, int step) {
        hp = Math.min(hp + step, max);
    }

    // --- the actors of a level ---

    static Actor spawn(int kind, int unusedA, int x, int y, int unusedB, int animation, Actor owner) {
        Actor actor = new Actor(kind, 0, x, y, 0, animation < 0 ? 0 : animation);
        actor.kind = kind;
        actor.direction = owner.direction;
        add(actor);
        return actor;
    }

    static void add(Actor actor) {
        if (allActors == null) {
            allActors = new Actor[GameCanvas.currentActorCount];
        }
        allActors[actorCount++] = actor;
    }

    static int[] createPathPoints(int x, int y, int[] extra) {
        int[] points = new int[extra.length + 2];
        points[0] = x;
        points[1] = y;
        System.arraycopy(extra, 0, points, 2, extra.length);
        return points;
    }

    static void initGrid(int width, int height, int cellWidth, int cellHeight, byte[] collision) {
        gridWidth = width;
        gridHeight = height;
        baseCollisionMap = collision;
    }

    static int defaultMode(int mode) {
        return mode;
    }

    static void restoreItem(int[] item, int value, int count) {
        item[1] = value;
    }

    static void clearAll() {
        allActors = null;
        actorCount = 0;
    }

    static void resetAll() {
        allActors = new Actor[GameCanvas.currentActorCount];
        actorCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                add(actors[i]);
            }
        }
        sceneMode = 0;
        focusTarget = -1;
        overlay = null;
        flashTimer = 0;
    }

    static void resetStatics() {
        player = null;
        actors = null;
        clearAll();
        overlay = null;
        items = null;
    }

    static void releaseStatics() {
        pathPoints = null;
        baseCollisionMap = null;
        gridReady = false;
    }

    static void updateAll() {
        for (int i = 0; i < actorCount; i++) {
            if (allActors[i] != null && allActors[i].active) {
                allActors[i].update();
            }
        }
    }

    static void drawAll(Graphics g, int camX, int camY) {
        for (int i = 0; i < actorCount; i++) {
            if (allActors[i] != null && allActors[i] != player) {
                allActors[i].paint(g, camX, camY);
            }
        }
    }

    static void drawLink(Graphics g, int x1, int y1, int x2, int y2, int direction) {
        g.setColor(0xc0c0c0);
        g.drawLine((x1 >> 8) - GameCanvas.cameraX, (y1 >> 8) - GameCanvas.cameraY + 8, (x2 >> 8) - GameCanvas.cameraX, (y2 >> 8) - GameCanvas.cameraY + 8);
    }

    // --- groups for the script events: an actor's group is params[1] ---

    static void spawnGroup(int group) {
        setGroupActive(group, true);
    }

    static void removeGroup(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (inGroup(actors[i], group)) {
                actors[i].active = false;
                actors[i].hp = 0;
            }
        }
    }

    static void resetGroup(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (inGroup(actors[i], group)) {
                actors[i].reset();
            }
        }
    }

    static void showGroup(int group) {
        setGroupActive(group, true);
    }

    static void hideGroup(int group) {
        setGroupActive(group, false);
    }

    static void setGroupActive(int group, boolean on) {
        for (int i = 0; i < actors.length; i++) {
            if (inGroup(actors[i], group)) {
                actors[i].active = on;
            }
        }
    }

    private static boolean inGroup(Actor actor, int group) {
        return actor != null && actor.params != null && actor.params.length > 1 && actor.params[1] == group;
    }
}
