/*
 * Plays level 0 by putting the player straight onto fixed tiles: the item, the switch west of the
 * gate, then the goal. It checks the counters, the switch and door actors, a walkable tile past
 * the gate, the kept high score, the saved level and the move to level 1's briefing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Items, the switch that opens the gate, the goal, the results with the best score kept, then the next briefing. */
public class LevelCompleteTest {
    @Test
    public void reachingTheGoalShowsTheResultsAndLeadsOn() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(0);
        Phone.skipScript();
        Object player = Phone.player();
        // A tile times 8 plus 4 is the pixel centre of that tile: tile (52, 190) is pixel (420,
        // 1524), which place shifts left by 8 into pos.
        Phone.place(player, 52 * 8 + 4, 190 * 8 + 4);
        Phone.frames(2);
        assertEquals("the item is picked up", 1, Phone.getInt("itemsCollected"));
        assertEquals(1, ((int[]) Phone.field(player, "counts"))[1]);

        Phone.place(player, 25 * 8 + 4, 166 * 8 + 4);
        // Left turns the player toward the switch, and fire then uses it.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals("the switch is on", 4, Phone.field(Phone.actor(10), "status"));
        assertEquals("its doors are open", 7, Phone.field(Phone.actor(30), "status"));
        assertTrue(Phone.game.getMethod("isWalkable", int.class, int.class).invoke(null, 57, 150).equals(true));

        Phone.place(player, 58 * 8 + 4, 131 * 8 + 4);
        Phone.waitState(5);
        Phone.until("the results come in", () -> Phone.get("dialogTransition") == null);
        int best = ((int[][]) Phone.get("highScores"))[0][0];
        assertTrue("the best score is kept", best > 0);
        // After level 0 is won, the resume point is level 1.
        assertEquals(1, Phone.getInt("savedLevel"));
        Phone.key(Phone.SELECT);
        Phone.waitState(1);
        assertEquals("the next level's briefing", 1, Phone.getInt("levelSelection"));
    }
}
