/*
 * Checks the main menu after a fresh start: eight entries, continue disabled, the promo item
 * enabled, and the cursor wrapping past continue. It also checks the new banner, which the promo
 * item draws only until the promo menu has been opened once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's eight items, "continue" only with saved progress, the promo item and its banner. */
public class MainMenuTest {
    @Test
    public void menuListsItsItemsAndTheBannerGoesOnceThePromoMenuIsOpened() throws Exception {
        Phone.toMainMenu();
        assertEquals(8, ((int[]) Phone.get("menuDefaults")).length);
        boolean[] enabled = (boolean[]) Phone.get("mainMenuEnabled");
        assertFalse("no saved progress: continue is left out", enabled[0]);
        assertTrue("the JAD lists promo items", enabled[3]);
        // From new game (item 1), up wraps to exit (item 7) because item 0 is disabled.
        Phone.key(Phone.UP);
        assertEquals("up from new game skips the hidden continue", 7, Phone.getInt("menuPage"));
        // Twelve frames let the menu draw again, so bannerImage matches the current setting.
        Phone.frames(12);
        assertNotNull("the new banner is drawn by the promo item", Phone.get("bannerImage"));
        Phone.choose(3);
        Phone.waitState(16);
        assertTrue((Boolean) Phone.get("hideNew"));
        Phone.waitFor("menuState", 1);
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.frames(12);
        assertNull("no banner once the promo menu was opened", Phone.get("bannerImage"));
    }
}
