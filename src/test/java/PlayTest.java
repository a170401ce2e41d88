/*
 * Plays the opening of level 0 in steps. It checks that the script and its dialog run and that
 * fire skips them, and walks the player with held keys against the map's collisions. It fires at
 * an enemy behind a wall and at one in the open, then queues six hit effects at once and watches
 * them all play out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The level script with its dialog, walking with collisions, shooting, enemies that fire back. */
public class PlayTest {
    /**
     * Actor positions are pixels shifted left by 8, so pos >> 8 gives the pixel.
     */
    static int[] pos(Object actor) throws Exception {
        return (int[]) Phone.field(actor, "pos");
    }

    @Test
    public void scriptWalkingAndShooting() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(0);
        assertTrue("the level's script runs", (Boolean) Phone.get("taskActive"));
        Phone.until("its first dialog line opens", () -> (Boolean) Phone.get("dialogActive"));
        Phone.skipScript();
        assertFalse("fire skips the script", (Boolean) Phone.get("taskActive"));
        assertFalse("the player is released", (Boolean) Phone.get("Engine", "frozen"));

        Object player = Phone.player();
        int y = pos(player)[1];
        // Up held for 10 frames must carry the player more than 10 pixels north, 10 << 8 in pos
        // units.
        Phone.hold(Phone.UP, true);
        Phone.frames(10);
        Phone.hold(Phone.UP, false);
        assertTrue("up walks north", pos(player)[1] < y - (10 << 8));
        // Left held for 60 frames must stop the player at pixel x 403, which is tile 50 times 8
        // plus 3.
        Phone.hold(Phone.LEFT, true);
        Phone.frames(60);
        Phone.hold(Phone.LEFT, false);
        assertEquals("the roofs west of the street stop the player", 50 * 8 + 3, pos(player)[0] >> 8);

        Object behindWall = Phone.actor(21);
        Phone.place(player, 55 * 8 + 4, 153 * 8 + 4);
        // One frame of up turns the player to face north (direction 0), so the shot that follows
        // aims at the wall.
        Phone.hold(Phone.UP, true);
        Phone.frames(1);
        Phone.hold(Phone.UP, false);
        assertEquals("facing up", 0, Phone.field(player, "direction"));
        Phone.key(Phone.FIRE);
        Phone.frames(5);
        // Actor 21, past the wall, keeps its full hp, and no kill is counted.
        assertEquals("the wall hides the enemy beyond it", 0, Phone.getInt("enemiesDefeated"));
        assertEquals(Phone.field(behindWall, "maxHp"), Phone.field(behindWall, "hp"));

        Object enemy = Phone.actor(20);
        int hp = (Integer) Phone.field(player, "hp");
        Phone.place(player, 44 * 8, 171 * 8 + 4);
        Phone.hold(Phone.LEFT, true);
        Phone.frames(1);
        Phone.hold(Phone.LEFT, false);
        // Fire is pressed up to 40 times, three frames apart, until actor 20 turns inactive; the
        // assertion after the loop fails if it never does.
        for (int i = 0; i < 40 && (Boolean) Phone.field(enemy, "active"); i++) {
            Phone.key(Phone.FIRE);
            Phone.frames(3);
        }
        assertFalse("the enemy in the line of fire dies", (Boolean) Phone.field(enemy, "active"));
        assertEquals(1, Phone.getInt("enemiesDefeated"));
        assertEquals("the HUD counts it", 1, ((int[]) Phone.field(player, "scores"))[1]);
        assertTrue("the enemy fired back", (Integer) Phone.field(player, "hp") < hp);

        // Waits for hitEffects[0] to fall to 0, so the six new effects start from none.
        Phone.until("the hit effects play out", () -> ((int[]) Phone.get("hitEffects"))[0] == 0);
        // Six hit effects at once, queued between two paints as the game queues them.
        Method addLine = Phone.game.getMethod("addLine", int.class, int.class, int.class, int.class);
        int[] at = pos(player);
        boolean[] queued = {false};
        // callSerially runs the six addLine calls on the display's event thread, between two
        // paints; queued is a one-slot array so the lambda can set it.
        Display.getDisplay((MIDlet) Phone.get("GloftGRAW2", "instance")).callSerially(() -> {
            try {
                for (int i = 0; i < 6; i++) {
                    addLine.invoke(null, 0, at[0], at[1], 1 << 8);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            queued[0] = true;
        });
        Phone.until("the effects are queued", () -> queued[0]);
        // The count must fall back to 0 within the wait, so all six effects, more than four at
        // once, must run out.
        Phone.until("more than four at once play out too", () -> ((int[]) Phone.get("hitEffects"))[0] == 0);
    }
}
