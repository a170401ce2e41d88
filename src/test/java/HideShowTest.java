/*
 * Shows a Form in place of the game canvas, as an incoming call would, and checks that the music
 * player is cleared and started again once the canvas returns, with the game still on the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Hidden (another screen shown, as for a call) and shown again: sound stops, then the music resumes. */
public class HideShowTest {
    static Player music() throws Exception {
        // Slot 10 of the game's players is taken as the music; null there means no player is held.
        return ((Player[]) Phone.get("players"))[10];
    }

    @Test
    public void musicStopsWhileHiddenAndResumes() throws Exception {
        Phone.toMainMenu();
        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) Phone.get("GloftGRAW2", "instance"));
        display.setCurrent(new Form("call"));
        Phone.until("the music is stopped", () -> music() == null);
        display.setCurrent((Displayable) Phone.canvas);
        Phone.until("the music plays again", () -> music() != null && music().getState() == Player.STARTED);
        Phone.frames(3);
        assertEquals(13, Phone.state());
    }
}
