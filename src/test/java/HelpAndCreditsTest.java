/*
 * Opens help (item 5) and credits (item 6) from the main menu, checks that down turns the help
 * text's page, and checks that the credits carry the version, scroll on their own and speed up
 * with down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages and the credits, which scroll with the MIDlet version in them. */
public class HelpAndCreditsTest {
    @Test
    public void helpPagesAndCreditsScroll() throws Exception {
        Phone.toMainMenu();
        Phone.choose(5);
        Phone.waitState(20);
        assertTrue("the about text takes more than one page", (Integer) Phone.get("Sprite", "pageCount") > 1);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get("Sprite", "currentPage"));
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.choose(6);
        Phone.waitState(19);
        String credits = (String) Phone.get("credits");
        assertTrue(credits.contains("1.0.0"));
        assertFalse(credits.contains("%VVVVVV"));
        // The scroll offset is read before five frames run and must have grown after them; down
        // then sets creditSpeed to 2.
        int scroll = Phone.getInt("creditScroll");
        Phone.frames(5);
        assertTrue("the credits scroll", Phone.getInt("creditScroll") > scroll);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.getInt("creditSpeed"));
        Phone.key(Phone.BACK);
        Phone.waitState(13);
    }
}
