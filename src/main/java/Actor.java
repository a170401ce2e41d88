import javax.microedition.lcdui.Graphics;

/**
 * Every thing on the map, and the small animated objects of menus and the HUD. Positions are 24.8
 * fixed point; an actor draws the current step of its animation on its sheet. Level actors come from
 * the level's records: params = {kind, group, hp, 0, companion, 0, 0}. Kinds: 1 the player and 9 a
 * squad mate (Engine), 13 the player's vehicle, 36 an enemy soldier, 40 an item, 28 a checkpoint;
 * 100 a door, 101 a switch and 104 the goal are Effects.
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
    static int[] currentTableA;
    static int[] currentTableB;
    static int[] defaultTableA;
    static int[] defaultTableB;
    static int[] alternateTableA;
    static int[] alternateTableB;
    static boolean sharedFlag;
    static boolean hudHidden;
    static Actor[] items;
    /** The actor hit last blinks while flashTimer runs. */
    static int flashTimer;
    static Actor flashTarget;
    static Actor flashSource;
    /** Per kind: kind, hp, max hp, damage, sheet, reach in pixels. */
    private static final int[][] STATS = {{1, 10, 10, 1, 0, 96}, {9, 8, 8, 1, 0, 64}, {13, 10, 10, 0, 13, 0},
            {36, 3, 3, 1, 1, 72}, {40, 0, 1, 0, 4, 0}, {28, 0, 1, 0, 4, 0}, {100, 0, 1, 0, 3, 0},
            {101, 0, 1, 0, 3, 0}, {104, 0, 1, 0, 3, 0}};
    static final int ENEMY = 36;
    static final int ITEM = 40;
    static final int CHECKPOINT = 28;

    int[] pos = new int[2];
    int kind;
    int status;
    int hp;
    int maxHp;
    boolean active = true;
    int flags;
    int[] params;
    int[] stats;
    int direction = 4;
    int side;
    int speedX;
    int speedY;
    int palette;
    int mode;
    int action;
    int stage;
    /** Frames until the actor may fire again. */
    int reload;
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

    /** A script actor of type (sheet) `type` at pixel x, y. */
    Actor(int type, int x, int y) {
        this(type, 0, x << 8, y << 8, 0, 0);
        kind = type;
    }

    /** A level actor from its record: x, y in pixels, params[0] its kind. */
    Actor(int category, int x, int y, int[] params) {
        this.params = params;
        kind = params[0];
        pos[0] = x << 8;
        pos[1] = y << 8;
        status = 1;
        hp = params.length > 2 && params[2] > 0 ? params[2] : getStat(kind, 1);
        if (kind == ENEMY) {
            // Difficulties 0..3 give 2/3, 3/3, 4/3 and 5/3 of the table's hp.
            hp = Math.max(1, hp * (2 + GameCanvas.difficulty) / 3);
            side = 2;
        } else if (kind == ITEM || kind == CHECKPOINT) {
            side = 2;
        }
        maxHp = hp;
        stats = new int[]{kind, hp};
        sprite = GameCanvas.getSprite(getStat(kind, 4));
        setAnimation(kind == CHECKPOINT ? 1 : kind == ENEMY ? 12 : 0);
    }

    /** A value of the kinds' table: column 1 hp, 2 max hp, 3 damage, 4 sheet, 5 reach. */
    static int getStat(int kind, int column) {
        for (int i = 0; i < STATS.length; i++) {
            if (STATS[i][0] == kind) {
                return STATS[i][column];
            }
        }
        return STATS[3][column];
    }

    static int getStat(int kind) {
        return getStat(kind, 1);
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

    /** Changes the animation only when it is another one, so a running one goes on. */
    void showAnimation(int animation) {
        if (animation != animationId) {
            setAnimation(animation);
        }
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
        // The actor hit last blinks.
        if (active && (this != flashTarget || (flashTimer & 2) == 0)) {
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
        setAnimation(animationId);
    }

    boolean hasEnergy(int max) {
        return hp >= max;
    }

    void restoreEnergy(int max, int step) {
        hp = Math.min(hp + step, max);
    }

    // --- play ---

    /** One frame of the actor: its animation and what its kind does. */
    void update() {
        pos[0] += speedX;
        pos[1] += speedY;
        updateAnim();
        if (kind == ENEMY && hp > 0) {
            updateEnemy();
        } else if ((kind == ITEM || kind == CHECKPOINT) && status == 1 && distanceTo(player) < 10) {
            if (kind == ITEM) {
                active = false;
                status = 0;
                GameCanvas.itemsCollected++;
                ((Engine) player).counts[1]++;
            } else {
                status = 2;
                setAnimation(2);
                GameCanvas.saveState();
            }
            GameCanvas.playSound(4);
        }
    }

    /** An enemy waits until the player is near and in sight, then closes in and fires. */
    private void updateEnemy() {
        boolean moved = false;
        if (player.hp > 0 && distanceTo(player) < getStat(kind, 5) && canSee(player)) {
            direction = GameCanvas.directionBetween(player.pos, pos);
            if (distanceTo(player) > 40) {
                moved = step(direction, 160);
            }
            if (reload > 0) {
                reload--;
            } else {
                reload = 30 - 4 * GameCanvas.difficulty;
                fireAt(player);
            }
        }
        showAnimation(moved ? direction : 8 + direction);
    }

    int distanceTo(Actor other) {
        return GameCanvas.vectorLength(GameCanvas.diffVectors(other.pos, pos)) >> 8;
    }

    boolean canSee(Actor other) {
        return GameCanvas.hasLineOfSight(pos[0] >> 8, pos[1] >> 8, other.pos[0] >> 8, other.pos[1] >> 8, 8);
    }

    /** Moves speed (24.8) in a direction where the way is clear; says whether it moved. */
    boolean step(int dir, int speed) {
        int x = pos[0] + GameCanvas.dirVectors8[dir][0] * speed / 256;
        int y = pos[1] + GameCanvas.dirVectors8[dir][1] * speed / 256;
        if (canStand(x, y)) {
            pos[0] = x;
            pos[1] = y;
        } else if (canStand(x, pos[1]) && x != pos[0]) {
            pos[0] = x;
        } else if (canStand(pos[0], y) && y != pos[1]) {
            pos[1] = y;
        } else {
            return false;
        }
        return true;
    }

    /** The feet (a 6x4 box at x, y in 24.8) touch no blocked cell. */
    static boolean canStand(int x, int y) {
        x >>= 8;
        y >>= 8;
        return !GameCanvas.cellHasFlagsAtPixel(x - 3, y - 2, 8) && !GameCanvas.cellHasFlagsAtPixel(x + 3, y - 2, 8)
                && !GameCanvas.cellHasFlagsAtPixel(x - 3, y + 1, 8) && !GameCanvas.cellHasFlagsAtPixel(x + 3, y + 1, 8);
    }

    /** Fires at a target: a tracer, a spark where it hits, and the damage of this kind. */
    void fireAt(Actor target) {
        int x = pos[0] >> 8;
        int y = (pos[1] >> 8) - 4;
        GameCanvas.addLine(1, (target.pos[0] >> 8) - x, (target.pos[1] >> 8) - 4 - y, x << 16 | y);
        GameCanvas.addLine(0, target.pos[0], target.pos[1] - (4 << 8), 1 << 8);
        GameCanvas.playSound(1);
        target.hurt(getStat(kind, 3), this);
    }

    void hurt(int damage, Actor source) {
        hp -= damage;
        flashTimer = 6;
        flashTarget = this;
        flashSource = source;
        if (hp <= 0 && kind == ENEMY) {
            active = false;
            status = 0;
            GameCanvas.enemiesDefeated++;
            ((Engine) player).scores[1]++;
            GameCanvas.addLine(0, pos[0], pos[1], 2 << 8);
        }
    }

    // --- the actors of a level ---

    static Actor spawn(int kind, int unusedA, int x, int y, int unusedB, int animation, Actor owner) {
        Actor actor = new Actor(getStat(kind, 4), 0, x, y, 0, animation < 0 ? owner.direction : animation);
        actor.kind = kind;
        actor.status = 1;
        actor.direction = owner.direction;
        add(actor);
        return actor;
    }

    static void add(Actor actor) {
        allActors[actorCount++] = actor;
    }

    static int[] createPathPoints(int x, int y, int[] extra) {
        int[] points = new int[extra.length + 2];
        points[0] = x;
        points[1] = y;
        System.arraycopy(extra, 0, points, 2, extra.length);
        return points;
    }

    /** Actors move on the level's collision map (cells of cellWidth x cellHeight pixels). */
    static void initGrid(int width, int height, int cellWidth, int cellHeight, byte[] collision) {
        baseCollisionMap = collision;
    }

    static int defaultMode(int mode) {
        return mode;
    }

    static void restoreItem(int[] item, int value, int count) {
        item[1] = value;
    }

    /** Before a level's actors are made: the list of actors that run is emptied. */
    static void clearAll() {
        allActors = new Actor[GameCanvas.maxActors + 8];
        actorCount = 0;
    }

    /** After a level's actors are made: the level actors other than the player join the list that runs. */
    static void resetAll() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i] != player) {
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
        allActors = null;
        actorCount = 0;
        overlay = null;
        items = null;
    }

    static void releaseStatics() {
        pathPoints = null;
        baseCollisionMap = null;
        gridReady = false;
    }

    static void updateAll() {
        if (player != null) {
            player.update();
        }
        for (int i = 0; i < actorCount; i++) {
            if (allActors[i].active) {
                allActors[i].update();
            }
        }
    }

    static void drawAll(Graphics g, int camX, int camY) {
        for (int i = 0; i < actorCount; i++) {
            allActors[i].paint(g, camX, camY);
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
        setGroupActive(group, false);
    }

    static void resetGroup(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (inGroup(actors[i], group)) {
                actors[i].hp = actors[i].maxHp;
                actors[i].status = 1;
                actors[i].active = true;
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
        return actor != null && actor.params != null && actor.params[1] == group;
    }
}
