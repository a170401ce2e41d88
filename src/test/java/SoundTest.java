/*
 * Drives the game through the Phone helper from the main menu into the options screen and toggles
 * music and effects with key presses, checking the shared players array and the effectTrack value
 * after each step; each SELECT acts on the row the cursor is on, so the key order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Title music after the sound question, the options' preview sound, players on and off. */
public class SoundTest {
    /**
     * Reads the game's players array afresh on each call, so a slot the game has closed shows up
     * here as null.
     */
    static Player player(int track) throws Exception {
        return ((Player[]) Phone.get("players"))[track];
    }

    @Test
    public void musicAndEffectsFollowTheOptions() throws Exception {
        Phone.toMainMenu();
        assertEquals("the title music plays", Player.STARTED, player(10).getState());
        Phone.choose(4);
        Phone.waitState(14);
        Phone.key(Phone.SELECT);
        assertNull("music off closes its player", player(10));
        // One row down, then two selects turn effects off and back on; the second select plays the
        // preview on track 4.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals("effects back on play the preview sound", 4, Phone.getInt("effectTrack"));
        assertNotNull(player(4));
        // Back up to the music row, where selecting again restarts player 10.
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals("music back on restarts the title music", Player.STARTED, player(10).getState());
    }
}
