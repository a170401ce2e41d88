/*
 * Toggles music, sound effects and vibration in the options list (state 14) and checks that each
 * setting flips. Each row's label must be the option's name, two spaces, then its on or off word
 * from labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options toggle music, sound effects and vibration, and their labels follow. */
public class OptionsTest {
    @Test
    public void togglesChangeSettingsAndLabels() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitState(14);
        String[] labels = (String[]) Phone.get("labels");
        String[] items = (String[]) Phone.get("menuLabels");
        // labels 32 is the music row's name, 33 and 34 the two state words; music starts with 33,
        // and select switches it to 34.
        assertEquals(labels[32] + "  " + labels[33], items[0]);
        Phone.key(Phone.SELECT);
        assertFalse((Boolean) Phone.get("musicEnabled"));
        assertEquals(labels[32] + "  " + labels[34], ((String[]) Phone.get("menuLabels"))[0]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertFalse((Boolean) Phone.get("soundEnabled"));
        // Vibration's starting value is read, not assumed, so the check holds either way: after
        // the toggle the label ends with 34 if it was on and 33 if it was off.
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        assertTrue(((String[]) Phone.get("menuLabels"))[2].endsWith(labels[vibration ? 34 : 33]));
        Phone.key(Phone.BACK);
        Phone.waitState(13);
    }
}
