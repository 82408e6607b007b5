/*
 * From state 8, moves right in the menu and opens the story screen (state 10) and then the help
 * screen (state 11). On each screen it checks that the text wrapped into more than two lines, that
 * the cursor stops at the first and last line, and that SELECT leads back to state 8. It works
 * through press and waitForState instead of stepping frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryHelpTest {
    @Test
    public void storyAndHelpOpenScrollAndReturn() {
        Phone phone = Phone.start();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        checkScrolling(phone, 10, "introLines");
        // The five presses start from the menu position left after returning from the story.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        checkScrolling(phone, 11, "helpLines");
    }

    private void checkScrolling(Phone phone, int state, String lines) {
        phone.press(Phone.SELECT);
        phone.waitForState(state, 5000);
        int count = ((String[]) Phone.get(phone.view, lines)).length;
        assertTrue(lines + " wrapped", count > 2);
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.view, "cursor"));
        // Two presses more than there are lines, to push the cursor past the end.
        for (int i = 0; i < count + 2; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("stops at the last line", count - 1, Phone.get(phone.view, "cursor"));
        phone.press(Phone.UP);
        assertEquals(count - 2, Phone.get(phone.view, "cursor"));
        phone.press(Phone.SELECT);
        phone.waitForState(8, 5000);
    }
}
