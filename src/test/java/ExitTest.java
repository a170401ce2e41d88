import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first; no returns to the menu on exit, yes saves and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenSavesAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.waitState(23);
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        assertEquals("no puts the cursor back on exit", 7, Phone.getInt("menuPage"));
        Phone.key(Phone.SELECT);
        Phone.waitState(23);
        Phone.press(Phone.SELECT);
        Phone.waitState(-1);
        int frame = Phone.getInt("frameCounter");
        Thread.sleep(300);
        assertEquals("the game loop has ended", frame, Phone.getInt("frameCounter"));
        assertEquals("progress was saved", true, Phone.get("saveExists"));
    }
}
