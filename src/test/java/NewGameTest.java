/*
 * Runs new game at difficulty 2 without saved progress and checks the difficulty count, the
 * typed-out briefing and its pages. It then checks that loading advances with a caption and leaves
 * level 0 as the resume point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game without a save: difficulty list, briefing typed out in pages, then loading. */
public class NewGameTest {
    @Test
    public void newGameGoesThroughDifficultyAndBriefingToLoading() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitState(18);
        assertEquals("three difficulties before the last level is beaten", 3, Phone.getInt("cursorLimit"));
        Phone.choose(2);
        Phone.waitState(1);
        assertEquals(2, Phone.getInt("difficulty"));
        // drawStage 2 is waited for before revealEnd and the page count are read.
        Phone.waitFor("drawStage", 2);
        assertTrue("the briefing was typed out", Phone.getInt("revealEnd") > 0);
        assertTrue("the briefing has pages", (Integer) Phone.get("Sprite", "pageCount") > 1);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("Sprite", "currentPage"));
        // Fire leaves the briefing for loading (state 2); five frames let loadProgress move.
        Phone.key(Phone.FIRE);
        Phone.waitState(2);
        Phone.frames(5);
        assertTrue("loading goes on", Phone.getInt("loadProgress") > 0);
        assertNotNull("the loading screen shows the level's caption", Phone.get("caption"));
        assertEquals("a story game keeps its resume point", 0, Phone.getInt("savedLevel"));
    }
}
