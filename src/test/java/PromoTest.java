/*
 * Records the text of each emulator message and opens the promo menu, then moves its selection
 * right and back left. It selects two items and checks that the newest recorded message ends with
 * each item's URL, and back then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The promo menu loads its data, moves between items and groups, and hands a URL to the phone. */
public class PromoTest {
    @Test
    public void promoItemsOpenTheirUrls() throws Exception {
        // A Vector is used, since the listener may add to it from another thread.
        final List<String> requests = new Vector<>();
        // A URL handed to the phone arrives here as a message's text, so each request is checked
        // by how the latest text ends.
        Message.addListener((type, title, text, error) -> requests.add(text));
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitState(16);
        Phone.waitFor("menuState", 1);
        int first = Phone.getInt("selectedIndex");
        Phone.key(Phone.RIGHT);
        assertNotEquals(first, Phone.getInt("selectedIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(first, Phone.getInt("selectedIndex"));
        Phone.key(Phone.SELECT);
        waitForRequest(requests, "http://example.com/games/gang");
        // Right steps to selection 3, and down then moves within that item's group to another
        // entry.
        while (Phone.getInt("selectedIndex") != 3) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        waitForRequest(requests, "http://example.com/games/wh/2");
        Phone.key(Phone.BACK);
        Phone.waitState(13);
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 seconds), for the latest request to end with the
     * URL.
     */
    static void waitForRequest(List<String> requests, String url) throws Exception {
        for (int i = 0; i < 100 && (requests.isEmpty() || !requests.get(requests.size() - 1).endsWith(url)); i++) {
            Thread.sleep(20);
        }
        assertTrue(requests + " ends with " + url, requests.get(requests.size() - 1).endsWith(url));
    }
}
