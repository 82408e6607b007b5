/*
 * Calls ArenaStorage's static methods on a new store. It reads back the entry Arena with 500 for
 * each of levels 0 to 9 and an open level count of 1. Then it checks that saveEntry changes only
 * the level it names, and that an entry saved at 10 with score 4 makes readLevel return 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStoreTest {
    @Test
    public void aNewStoreHoldsTheDefaultsAndEntriesAreReadBack() {
        Phone phone = Phone.start();
        Class storage = phone.type("ArenaStorage");
        for (int level = 0; level < 10; level++) {
            assertEquals("Arena+500", entry(storage, level));
        }
        assertEquals(1, Phone.call(storage, "readLevel"));

        Phone.call(storage, "saveEntry", Integer.valueOf(3), "BOB Z".toCharArray(), Integer.valueOf(812));
        assertEquals("BOB Z+812", entry(storage, 3));
        assertEquals("other entries stay", "Arena+500", entry(storage, 4));

        Phone.call(storage, "saveEntry", Integer.valueOf(10), new char[0], Integer.valueOf(4));
        assertEquals(4, Phone.call(storage, "readLevel"));
    }

    private static String entry(Class storage, int level) {
        char[][] data = (char[][]) Phone.call(storage, "loadEntry", Integer.valueOf(level));
        // Joins the name and score with a plus sign, so that one string compare checks both.
        return new String(data[0]) + "+" + new String(data[1]);
    }
}
