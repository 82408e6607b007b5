/*
 * Checks the briefing screen (state 12), reached by Select from the level picker (state 9): it
 * shows the stored record name and score of level 0, Down and Up move a line cursor, and the left
 * soft key goes back to the picker.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest {
    @Test
    public void theBriefingShowsTheRecordHolderAndScrolls() {
        Phone phone = Phone.start();
        phone.press(Phone.SELECT);
        phone.waitForState(9, 5000);
        phone.press(Phone.SELECT);
        phone.waitForState(12, 5000);
        assertArrayEquals("Arena".toCharArray(), (char[]) Phone.get(phone.view, "recordName"));
        assertArrayEquals("500".toCharArray(), (char[]) Phone.get(phone.view, "recordScore"));
        String[][] briefings = (String[][]) Phone.get(phone.view, "levelDescriptions");
        assertEquals(0, Phone.get(phone.view, "chosenLevel"));
        int lines = briefings[0].length;
        // More than one line is needed so that Down has a line to move to.
        assertTrue(lines > 1);
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(phone.view, "cursor"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.view, "cursor"));
        phone.press(Phone.SOFT1);
        phone.waitForState(9, 5000);
    }
}
