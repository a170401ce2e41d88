/**
 * The player (kind 1) and its squad mates (kind 9), and the statics of play that the game reads:
 * camera lead, dialog and scene events of the level scripts, the checkpoint marker and the hint.
 */
public class Engine extends Actor {
    /** The player, the same object as Actor.player. */
    static Engine player;
    static Object sharedData;
    static boolean eventActive;
    static boolean altLayerActive;
    static boolean stageFlag;
    static boolean hasLightLayer;
    static boolean linkActive;
    static boolean grabActive;
    static Actor grabTarget;
    static boolean companionFollowing;
    /** Set by the level script while it moves the player's view: the keys do nothing. */
    static boolean frozen;
    /** Camera lead in pixels for each pair of directions (0 up, clockwise). */
    static int[] cameraOffsets = {0, -24, 24, -16, 24, 0, 24, 16, 0, 24, -24, 16, -24, 0, -24, -16};
    static Actor marker;
    static Actor hint;
    static Scene panel = new Scene();
    static Scene activeScene;
    /** Key masks: the direction keys (arrows and 2, 6, 8, 4) and fire (fire and 5). */
    static final int[] DIRECTION_KEYS = {1028, 8256, 2304, 4112};
    static final int FIRE = 16416;

    boolean hasCompanion;
    Actor companion;
    int moveMode;
    int stat;
    int cameraState;
    int jumpState;
    int speed = 2;
    boolean halfDirs;
    boolean aiming;
    int aimDirection;
    Actor linked;
    int[] heldItem;
    /** [1]: items collected, and enemies defeated in scores[1]; the HUD shows both. */
    int[] counts = new int[2];
    int[] scores = new int[2];
    boolean moving;

    Engine(int category, int x, int y, int[] params) {
        super(category, x, y, params);
        side = 0;
        setAnimation(8 + direction);
        if (kind == 1) {
            player = this;
            Actor.player = this;
        }
    }

    boolean isMoving() {
        return moving;
    }

    /** The player riding its companion shares its position. */
    void refreshState() {
        if (hasCompanion && companion != null) {
            companion.pos = pos;
        }
    }

    /** Back at a checkpoint: standing, ready to fire. */
    void reset() {
        moving = false;
        reload = 0;
        setAnimation(8 + direction);
    }

    void initStandardMode() {
        moveMode = 0;
    }

    void update() {
        updateAnim();
        stats[1] = hp;
        if (hp <= 0) {
            return;
        }
        if (kind == 9) {
            follow();
        } else if (!frozen) {
            control();
        }
    }

    /** The player: the direction keys walk (or steer the vehicle up the map), fire shoots or uses a switch. */
    private void control() {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isKeyHeld(DIRECTION_KEYS[0])) {
            dy--;
        }
        if (GameCanvas.isKeyHeld(DIRECTION_KEYS[2])) {
            dy++;
        }
        if (GameCanvas.isKeyHeld(DIRECTION_KEYS[3])) {
            dx--;
        }
        if (GameCanvas.isKeyHeld(DIRECTION_KEYS[1])) {
            dx++;
        }
        if (hasCompanion && GameCanvas.isPathLevel[GameCanvas.currentMap]) {
            // The vehicle climbs on its own; left and right steer it.
            dy = -1;
        }
        moving = dx != 0 || dy != 0;
        if (moving) {
            direction = GameCanvas.directionBetween(new int[]{dx, dy}, new int[2]);
            moving = step(direction, hasCompanion ? 256 : 384);
        }
        showAnimation(moving ? direction : 8 + direction);
        if (hasCompanion) {
            companion.direction = direction;
            companion.showAnimation(direction);
        }
        if (reload > 0) {
            reload--;
        } else if (GameCanvas.isKeyPressed(FIRE)) {
            reload = 4;
            Effects button = (Effects) nearest(101, 24, false);
            if (button != null) {
                button.use();
            } else {
                shoot();
            }
        }
    }

    /** Fires at the nearest enemy within reach in the facing direction, or straight ahead. */
    private void shoot() {
        Actor target = nearest(ENEMY, getStat(kind, 5), true);
        if (target != null) {
            fireAt(target);
            return;
        }
        int x = pos[0] >> 8;
        int y = (pos[1] >> 8) - 4;
        int reach = getStat(kind, 5);
        int[] hit = new int[2];
        GameCanvas.hasLineOfSight(x, y, x + GameCanvas.dirVectors8[direction][0] * reach / 256,
                y + GameCanvas.dirVectors8[direction][1] * reach / 256, 8, hit);
        GameCanvas.addLine(1, hit[0] - x, hit[1] - y, x << 16 | y);
        GameCanvas.playSound(1);
    }

    /**
     * The nearest active actor of a kind within reach; an enemy must be in sight and no more than 45
     * degrees off the facing direction.
     */
    Actor nearest(int wanted, int reach, boolean aimed) {
        Actor best = null;
        for (int i = 0; i < actorCount; i++) {
            Actor a = allActors[i];
            int d;
            if (a.kind == wanted && a.active && a.hp >= 0 && (d = distanceTo(a)) <= reach
                    && (best == null || d < distanceTo(best))) {
                int[] to = GameCanvas.diffVectors(a.pos, pos);
                int[] facing = GameCanvas.dirVectors8[direction];
                long dot = (long) to[0] * facing[0] + (long) to[1] * facing[1];
                if (!aimed || (dot * 10 >= 7L * 256 * GameCanvas.vectorLength(to) && canSee(a))) {
                    best = a;
                }
            }
        }
        return best;
    }

    /** A squad mate keeps near the player and fires at enemies near it. */
    private void follow() {
        boolean far = distanceTo(player) > 28;
        if (far) {
            direction = GameCanvas.directionBetween(player.pos, pos);
            far = step(direction, 320);
        }
        showAnimation(far ? direction : 8 + direction);
        Actor target = nearest(ENEMY, getStat(kind, 5), false);
        if (reload > 0) {
            reload--;
        } else if (target != null && canSee(target)) {
            reload = 20;
            fireAt(target);
        }
    }

    /** A hit shakes the view; the player's hp is shared with the vehicle it rides. */
    void hurt(int damage, Actor source) {
        super.hurt(damage, source);
        if (this == player) {
            GameCanvas.startShake(4);
        }
        if (hasCompanion && companion != null) {
            companion.hp = hp;
        }
    }

    static void prepare() {
        stageFlag = false;
        companionFollowing = false;
        marker = null;
    }

    static void clearStatics() {
        eventActive = false;
        altLayerActive = false;
        // A level with a third map layer shows it in the light area around the player.
        hasLightLayer = GameCanvas.tileSpriteIds[GameCanvas.currentMap * 3 + 2] >= 0;
        linkActive = false;
        grabActive = false;
        grabTarget = null;
        frozen = false;
        activeScene = null;
        hint = null;
    }

    static void freezeHero() {
        frozen = true;
    }

    static void releaseHero() {
        frozen = false;
    }

    /** Script event 20: opens dialog script k of the level. */
    static void startDialog(int k) {
        GameCanvas.tryStartDialog(k, 0);
    }

    static void endDialog() {
        GameCanvas.dialogActive = false;
    }

    static void showDialogPage(int page) {
        GameCanvas.tryStartDialog(page, 0);
    }

    static void setDialogSpeaker(int speaker) {
        GameCanvas.actors[0].setAnimation(speaker);
    }

    static void finishScene() {
        activeScene = null;
    }

    static void advanceScene(int step) {
        Scene.step = step;
    }
}
