import javax.microedition.lcdui.Graphics;

/**
 * The mechanisms of a level: doors (kind 100), switches (101) and the goal (104), with their phases
 * and the actors they are linked to; and the level's alarm timer and banner.
 */
public class Effects extends Actor {
    static int timer;
    static boolean flashing;
    static Actor banner = new Actor();
    /** Set when the player reaches the goal (kind 104). */
    static boolean goalReached;
    Actor[] targets;

    Effects(int category, int x, int y, int[] params) {
        super(category, x, y, params);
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

    void setPhase(int phase) {
        status = phase;
    }

    static void clearStatics() {
        timer = 0;
        flashing = false;
        banner.active = false;
        goalReached = false;
    }

    static void draw(Graphics g) {
    }
}
