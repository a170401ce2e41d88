/**
 * A scripted scene: the step it has reached, and the panel that level scripts open and close
 * (script events 22 and 35).
 */
public class Scene {
    static int step;
    boolean open;

    void begin() {
        step = 0;
        open = true;
    }

    void open() {
        open = true;
    }

    void close() {
        open = false;
    }
}
