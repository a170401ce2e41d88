/*
 * Goes from level select (state 7) into the difficulty list and back, then plays level 0 at
 * difficulty 1 from level select. It checks that select leaves that level's results in place and
 * that back to the menu leaves continue disabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Level select lists the levels reached; difficulty and back lead where they should; play returns to the menu. */
public class LevelSelectTest {
    @Test
    public void levelSelectLeadsToDifficultyAndBack() throws Exception {
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitState(7);
        // With only level 0 reached, down keeps the cursor on item 0.
        Phone.key(Phone.DOWN);
        assertEquals("only level 0 is reached", 0, Phone.getInt("menuPage"));
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        Phone.key(Phone.BACK);
        Phone.waitState(7);
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.choose(2);
        Phone.waitState(7);
        Phone.key(Phone.SELECT);
        Phone.waitState(18);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitState(1);
        assertEquals(1, Phone.getInt("difficulty"));
        assertEquals(0, Phone.getInt("levelSelection"));
        Phone.briefingToPlay();
        Phone.skipScript();
        // Tile (58, 131), the same goal used by LevelCompleteTest, ends the level at once (state
        // 5).
        Phone.place(Phone.player(), 58 * 8 + 4, 131 * 8 + 4);
        Phone.waitState(5);
        Phone.until("the results come in", () -> Phone.get("dialogTransition") == null);
        // Select on a practice level's results keeps state 5; only back leaves, to the main menu.
        Phone.key(Phone.SELECT);
        assertEquals("a practice level does not go on to the next", 5, Phone.state());
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        assertFalse("practice leaves no resume point", ((boolean[]) Phone.get("mainMenuEnabled"))[0]);
    }
}
