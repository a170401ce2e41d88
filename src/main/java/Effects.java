import javax.microedition.lcdui.Graphics;

/**
 * The mechanisms of a level, from records {kind, flag, target ids...}: a door (kind 100) blocks its
 * cells until a switch (101) linked to it is used; the goal (104) ends the level when the player
 * reaches it. Their phases (status) give the minimap colours: door 1 closed, 7 open; switch 3 off,
 * 4 on; goal 1, 10 reached. On the last level a switch also starts the alarm timer of the banner.
 */
public class Effects extends Actor {
    static int timer;
    static boolean flashing;
    static Actor banner = new Actor();
    /** Set when the player reaches the goal. */
    static boolean goalReached;
    Actor[] targets;

    Effects(int category, int x, int y, int[] params) {
        super(category, x, y, params);
        side = 1;
        setPhase(kind == 101 ? 3 : 1);
    }

    /** Links params[2..] as the ids of the actors this mechanism drives. */
    void linkTargets() {
        targets = new Actor[Math.max(0, params.length - 2)];
        for (int i = 0; i < targets.length; i++) {
            if (params[i + 2] >= 0 && params[i + 2] < actors.length) {
                targets[i] = actors[params[i + 2]];
            }
        }
    }

    /** Sets the phase, with its animation and, for a door, the cell it blocks while closed. */
    void setPhase(int phase) {
        status = phase;
        if (kind == 100) {
            setAnimation(phase == 7 ? 1 : 0);
            if (phase == 7) {
                GameCanvas.clearCollisionFlags(pos[0] >> 11, pos[1] >> 11, 8);
            } else {
                GameCanvas.setCollisionFlags(pos[0] >> 11, pos[1] >> 11, 8);
            }
        } else if (kind == 101) {
            setAnimation(phase == 4 ? 3 : 2);
        } else {
            setAnimation(phase == 10 ? 5 : 4);
        }
    }

    /** After a restore: the phase's animation and blocked cell again. */
    void refresh() {
        setPhase(status);
    }

    /** The player uses a switch: it turns on and opens the doors it is linked to. */
    void use() {
        if (status != 3) {
            return;
        }
        setPhase(4);
        // Using a switch is what the first level's hint bubble teaches: it shows no more.
        GameCanvas.dismissHint();
        for (int i = 0; targets != null && i < targets.length; i++) {
            if (targets[i] instanceof Effects) {
                ((Effects) targets[i]).setPhase(7);
            }
        }
        if (GameCanvas.currentMap == 7) {
            banner.active = true;
            timer = 1400;
            flashing = true;
        }
        GameCanvas.playSound(6);
    }

    void update() {
        updateAnim();
        if (kind == 104 && status == 1 && distanceTo(player) < 12) {
            setPhase(10);
            goalReached = true;
        }
    }

    static void clearStatics() {
        timer = 0;
        flashing = false;
        banner.active = false;
        goalReached = false;
    }

    /** The banner of the last level: the seconds left on the alarm timer. */
    static void draw(Graphics g) {
        GameCanvas.textRenderer.drawString(g, "" + timer * 71 / 1000, 34, 23, 20);
    }
}
