import javax.microedition.lcdui.Graphics;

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
    static boolean specialMode;
    static boolean linkActive;
    static boolean grabActive;
    static Actor grabTarget;
    static boolean companionFollowing;
    static boolean frozen;
    /** Camera lead in pixels for each pair of directions (0 up, clockwise). */
    static int[] cameraOffsets = {0, -24, 24, -16, 24, 0, 24, 16, 0, 24, -24, 16, -24, 0, -24, -16};
    static Actor marker;
    static Actor hint;
    static Scene panel = new Scene();
    static Scene activeScene;

    boolean hasCompanion;
    Actor companion;
    int moveMode;
    int stat;
    int cameraState;
    int jumpState;
    int speed;
    boolean halfDirs;
    boolean aiming;
    int aimDirection;
    Actor linked;
    int[] heldItem;
    int[] counts = new int[2];
    int[] scores = new int[2];
    boolean moving;

    Engine(int category, int x, int y, int[] params) {
        super(category, x, y, params);
        if (kind == 1) {
            player = this;
            Actor.player = this;
        }
    }

    boolean isMoving() {
        return moving;
    }

    void refreshState() {
    }

    void initStandardMode() {
        moveMode = 0;
    }

    static void prepare() {
        player = null;
        Actor.player = null;
    }

    static void clearStatics() {
        eventActive = false;
        altLayerActive = false;
        specialMode = false;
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

    static void startDialog(int script) {
        GameCanvas.tryStartDialog(script, 0);
    }

    static void endDialog() {
    }

    static void showDialogPage(int page) {
    }

    static void setDialogSpeaker(int speaker) {
    }

    static void finishScene() {
        activeScene = null;
    }

    static void advanceScene(int step) {
        Scene.step = step;
    }
}
