import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The last level: its results unlock the fourth difficulty, then the ending, then the promo menu. */
public class EndingTest {
    @Test
    public void lastLevelLeadsToTheEndingAndThePromoMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitState(18);
        // The campaign is taken as having reached its last level.
        Field level = Phone.game.getDeclaredField("levelSelection");
        level.setInt(null, 7);
        Phone.key(Phone.SELECT);
        Phone.waitState(1);
        Phone.briefingToPlay();
        Phone.skipScript();
        Phone.place(Phone.player(), 15 * 8 + 4, 2 * 8 + 4);
        Phone.waitState(5);
        Phone.until("the results come in", () -> Phone.get("dialogTransition") == null);
        assertEquals("the fourth difficulty is unlocked", 4, Phone.getInt("cursorLimit"));
        Phone.key(Phone.SELECT);
        Phone.waitState(24);
        Phone.key(Phone.SELECT);
        Phone.waitState(23);
        Phone.key(Phone.SELECT);
        Phone.waitState(16);
    }
}
