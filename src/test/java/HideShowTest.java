import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: hidden (another screen shown, as for a call) and shown again: sound stops, then the music resumes. */
public class HideShowTest {
    @Test
    public void musicStopsWhileHiddenAndResumes() throws Exception {
        Phone.toMainMenu();
        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) Phone.get("GloftGRAW2", "instance"));
        display.setCurrent(new Form("call"));
        for (int i = 0; i < 100 && !(Boolean) Phone.get("ready"); i++) {
            Thread.sleep(20);
        }
        assertNull("the music is stopped", ((Player[]) Phone.get("players"))[10]);
        display.setCurrent((Displayable) Phone.canvas);
        for (int i = 0; i < 100 && (Integer) Phone.get("resumeSound") >= 0; i++) {
            Thread.sleep(20);
        }
        Phone.frames(3);
        assertEquals("the music plays again", Player.STARTED, ((Player[]) Phone.get("players"))[10].getState());
        assertEquals(13, Phone.state());
    }
}
