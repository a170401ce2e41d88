import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, whose own thread runs the game, shows it full screen and
 * ends the application when the game quits.
 */
public class GloftGRAW2 extends MIDlet {
    static GloftGRAW2 instance;
    private static GameCanvas canvas;

    public GloftGRAW2() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is created once; a resumed MIDlet shows the same canvas again.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        canvas.applyFullScreen();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // Full-screen mode is asked for again when the MIDlet is started after a pause.
        GameCanvas.requestRestart();
    }

    protected void destroyApp(boolean unconditional) {
        // State -1 ends the game loop, which unloads the game on its way out.
        GameCanvas.state = -1;
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
