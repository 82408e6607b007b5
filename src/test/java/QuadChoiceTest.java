/*
 * Checks the quad choice screen (state 13): the left soft key goes back to the main menu, Right
 * stops at colour 1, and Select starts a race (state 80) with the chosen colour kept in GameView's
 * static quadColor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class QuadChoiceTest {
    @Test
    public void arrowsChooseTheColourAndSelectStartsTheRace() {
        Phone phone = Phone.start();
        phone.openQuadChoice(0);
        phone.press(Phone.SOFT1);
        phone.waitForState(8, 5000);
        phone.openQuadChoice(0);
        phone.press(Phone.RIGHT);
        phone.waitForState(13, 5000);
        phone.press(Phone.RIGHT);
        assertEquals("red is the last", 1, Phone.get(phone.view, "cursor"));
        phone.press(Phone.LEFT);
        // Left and Right must leave the view in state 13 rather than start a race.
        phone.waitForState(13, 5000);
        phone.press(Phone.RIGHT);
        phone.waitForState(13, 5000);
        phone.press(Phone.SELECT);
        phone.waitForState(80, 20000);
        assertEquals(1, Phone.get(phone.type("GameView"), "quadColor"));
        assertNotNull(Phone.get(phone.view, "level"));
    }
}
