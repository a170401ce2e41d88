/*
 * Drives the game to leave saved progress, then checks three things: the main menu's continue
 * item, the question new game asks when progress exists, and that continue resumes level 0 at
 * difficulty 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With saved progress, continue resumes the saved level at the saved difficulty; new game asks first. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(1);
        // Back in play opens the pause menu (state 9); its item 4 asks in state 23, and select
        // there answers yes and returns to the main menu.
        Phone.key(Phone.BACK);
        Phone.waitState(9);
        Phone.choose(4);
        Phone.waitState(23);
        Phone.key(Phone.SELECT);
        Phone.waitState(13);
        assertTrue("saved progress: continue is listed", ((boolean[]) Phone.get("mainMenuEnabled"))[0]);
        assertEquals("the cursor starts on continue", 0, Phone.getInt("menuPage"));
        Phone.choose(1);
        Phone.waitState(23);
        // Back answers no to the question new game asks; selecting again and answering yes reaches
        // the difficulty list (state 18).
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        assertEquals("no keeps the cursor on new game", 1, Phone.getInt("menuPage"));
        Phone.key(Phone.SELECT);
        Phone.waitState(23);
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.choose(0);
        Phone.waitState(1);
        assertEquals(0, Phone.getInt("levelSelection"));
        assertEquals(1, Phone.getInt("difficulty"));
    }
}
