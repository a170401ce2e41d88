/*
 * Starts the game with file record stores, opens the promo menu, flips vibration and exits with
 * yes so the game saves. It then starts again and checks that the hidden banner and the vibration
 * setting came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** What the game saves in the record store "m" comes back when it is started again. */
public class RecordStoreTest {
    /**
     * Deletes a file or a whole directory tree, children first, since a directory is only removed
     * once empty; a missing path gives null children and is skipped.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Test
    public void savedSettingsComeBackOnTheNextStart() throws Exception {
        // Clearing the emulator's folder under the home directory makes the first run start with
        // no saved records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.toMainMenu("file");
        assertFalse((Boolean) Phone.get("hideNew"));
        Phone.choose(3);
        Phone.waitState(16);
        Phone.waitFor("menuState", 1);
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.choose(4);
        Phone.waitState(14);
        Phone.choose(2);
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        Phone.key(Phone.BACK);
        Phone.waitState(13);
        Phone.choose(7);
        Phone.waitState(23);
        // Uses press rather than key, because the loop ends at state -1 and key would wait for
        // frames that never come.
        Phone.press(Phone.SELECT);
        Phone.waitState(-1);

        // A second start waits for a MIDlet instance other than the one that just exited, then
        // reads the saved values.
        Phone.toMainMenu("file");
        assertTrue("the promo banner stays off", (Boolean) Phone.get("hideNew"));
        assertEquals("vibration keeps its setting", vibration, Phone.get("vibrationEnabled"));
    }
}
