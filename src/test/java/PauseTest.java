/*
 * Opens the pause menu with back in play and visits options, help, main menu and exit, backing out
 * of each. It then resumes, restarts the level and checks the start row and the death count. Last,
 * it hides and shows the canvas and expects play to come back paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu in play (back key, or the game hidden and shown) and each of its items. */
public class PauseTest {
    @Test
    public void pauseMenuItemsLeadWhereTheySay() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(0);
        Phone.skipScript();
        Phone.key(Phone.BACK);
        Phone.waitState(9);
        // Options, help, main menu (asks) and exit (asks); back returns to the pause menu from each.
        int[][] items = {{1, 10}, {3, 22}, {4, 23}, {5, 23}};
        for (int[] item : items) {
            Phone.choose(item[0]);
            Phone.waitState(item[1]);
            Phone.key(Phone.BACK);
            Phone.waitState(9);
        }
        Phone.choose(0);
        Phone.waitState(3);

        Object player = Phone.player();
        int[] pos = (int[]) Phone.field(player, "pos");
        int startY = pos[1];
        // The player is moved 16 pixels north so restart has a move to undo; pos holds pixels
        // shifted left by 8.
        Phone.place(player, pos[0] >> 8, (pos[1] >> 8) - 16);
        // Back pauses again; item 2 is restart, which asks first, and select answers yes.
        Phone.key(Phone.BACK);
        Phone.choose(2);
        Phone.waitState(23);
        Phone.key(Phone.SELECT);
        Phone.waitState(3);
        assertEquals("restart puts the player back at the start", startY, ((int[]) Phone.field(Phone.player(), "pos"))[1]);
        assertEquals("a restart counts as a death", 1, Phone.getInt("deaths"));

        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) Phone.get("GloftGRAW2", "instance"));
        display.setCurrent(new Form("call"));
        Phone.until("hidden", () -> (Boolean) Phone.get("canvasHidden"));
        display.setCurrent((Displayable) Phone.canvas);
        Phone.waitState(9);
        // prevState 3 means play is the state the pause menu will return to.
        assertTrue("play comes back paused", Phone.getInt("prevState") == 3);
    }
}
