/*
 * With a new record store the picker opens with one level: the cursor can still reach the second,
 * which shows the locked text and stays in state 9 on Select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelPickerTest {
    @Test
    public void onANewStoreOnlyTheFirstLevelOpens() {
        Phone phone = Phone.start();
        phone.press(Phone.SELECT);
        phone.waitForState(9, 5000);
        assertEquals(1, Phone.get(phone.view, "levelCount"));
        phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get(phone.view, "cursor"));
        assertArrayEquals("LOCKED".toCharArray(), (char[]) Phone.get(phone.view, "lockedText"));
        phone.press(Phone.SELECT);
        Phone.sleep(500);
        assertEquals("a locked level does not open", 9, phone.state());
        phone.press(Phone.SOFT1);
        // The left soft key leads from the picker back to the main menu.
        phone.waitForState(8, 5000);
    }
}
