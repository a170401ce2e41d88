/*
 * Boots the game with Phone.start and walks it to the main menu, waiting for each state number
 * before sending the next key, and checks the loaded texts, the music flag set by answering yes,
 * and where the menu cursor starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot, logo, splash and intro pages, the sound question, the title and the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuThroughItsScreens() throws Exception {
        Phone.start();
        Phone.waitState(21);
        assertNotNull("the texts are loaded", Phone.get("labels"));
        Phone.waitState(11);
        // SELECT answers yes to the sound question, as the next assertion checks.
        Phone.key(Phone.SELECT);
        Phone.waitState(12);
        assertTrue("yes keeps the music on", (Boolean) Phone.get("musicEnabled"));
        Phone.key(Phone.FIRE);
        Phone.waitState(13);
        // With no save the cursor starts at page 1, and one DOWN moves it to 2.
        assertEquals("without a save the cursor starts on new game", 1, Phone.getInt("menuPage"));
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.getInt("menuPage"));
    }
}
