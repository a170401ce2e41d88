import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The player's hp at 0 is game over: retry, restart from the checkpoint as saved, main menu. */
public class GameOverTest {
    /** Lets the enemy at the gate shoot the player, left with 1 hp, until the game is over. */
    static void die() throws Exception {
        Object player = Phone.player();
        Phone.place(player, 58 * 8 + 4, 146 * 8 + 4);
        Phone.set(player, "hp", 1);
        Phone.waitState(4);
        Phone.until("the game over screen is ready", () -> Phone.get("dialogTransition") == null);
    }

    @Test
    public void gameOverOffersRetryCheckpointAndMenu() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(0);
        Phone.skipScript();
        die();
        Phone.choose(0);
        Phone.waitState(3);
        assertEquals(1, Phone.getInt("deaths"));

        Phone.skipScript();
        Object player = Phone.player();
        Phone.place(player, 52 * 8 + 4, 190 * 8 + 4);
        Phone.frames(2);
        Phone.place(player, 58 * 8 + 4, 184 * 8 + 4);
        Phone.frames(2);
        assertNotNull("the checkpoint saves", Phone.get("savedState"));
        die();
        Phone.choose(1);
        Phone.waitState(3);
        int[] pos = (int[]) Phone.field(Phone.player(), "pos");
        assertEquals("back at the checkpoint", 184 * 8 + 4, pos[1] >> 8);
        assertNull("the item taken before it stays taken", Phone.actor(4));
        assertEquals(2, Phone.getInt("deaths"));

        die();
        Phone.choose(2);
        Phone.waitState(13);
    }
}
