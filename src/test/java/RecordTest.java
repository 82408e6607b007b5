/*
 * Wins the first race on the file record store, names the new record and checks that it and the
 * second level stay open after a restart of the phone. The race is stepped frame by frame with the
 * loop stopped: the player's quad is moved near the finish at full speed, with the clock set to
 * 2:43. The test then waits in turn for the results (15), the name entry (14), the result text
 * (16) and the picker (9).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RecordTest {
    @Test
    public void aWonRecordIsNamedStoredAndOpensTheNextLevelForGood() throws Exception {
        // The name of a deleted temporary file gives a home folder that does not exist yet, so the
        // file store starts empty.
        File home = File.createTempFile("phone", "");
        home.delete();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.start("--rms", "file");
        phone.startRace(0);
        phone.stopLoop();
        Object track = Phone.get(phone.view, "level");
        Object me = ((Object[]) Phone.get(track, "cars"))[0];
        phone.step(30, 0);
        Phone.call(me, "setPosition", Integer.valueOf(9400), Integer.valueOf(112));
        Phone.set(me, "speed", Integer.valueOf(14 << 12));
        // The clock is set to 2 minutes 43 seconds, which the expected score below takes as the
        // fastest finish.
        Phone.set(track, "minutes", Integer.valueOf(2));
        Phone.set(track, "seconds", Integer.valueOf(43));
        phone.step(20, Phone.UP);
        ResultsTest.runUntil(phone, 15);
        int[] stats = (int[]) Phone.get(phone.view, "statValues");
        assertEquals("won", 0, stats[0]);
        // 200 + 180 - 120 + 430 = 690, above the default record of 500.
        assertEquals("a won level-1 race at the fastest finish beats the default record", 200 + 180 - 120 + 430, stats[4]);

        phone.step(2, Phone.SELECT);
        ResultsTest.runUntil(phone, 14);
        // Up and Down change the letter under the cursor, and Right and Left move among the five
        // places.
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN,
            Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.UP,
            Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.UP};
        for (int key : keys) {
            phone.step(2, key);
        }
        assertArrayEquals("A to Z and blank, five places", "AZA  ".toCharArray(), (char[]) Phone.get(phone.view, "nameLetters"));
        phone.step(2, Phone.SELECT);
        ResultsTest.runUntil(phone, 16);
        // An even resultIndex is taken as a won text.
        assertEquals("a won text", 0, ((Integer) Phone.get(phone.view, "resultIndex")).intValue() % 2);
        phone.step(2, Phone.SELECT);
        ResultsTest.runUntil(phone, 9);
        // Winning level 0 opens a second level.
        assertEquals(2, Phone.get(phone.view, "levelCount"));

        phone.step(2, Phone.SELECT);
        ResultsTest.runUntil(phone, 12);
        assertArrayEquals("AZA  ".toCharArray(), (char[]) Phone.get(phone.view, "recordName"));
        // The briefing of level 0 now shows the new name and the 690 points.
        assertArrayEquals("690".toCharArray(), (char[]) Phone.get(phone.view, "recordScore"));
        phone.step(2, Phone.SOFT1);
        ResultsTest.runUntil(phone, 9);
        phone.step(2, Phone.RIGHT);
        phone.step(2, Phone.SELECT);
        ResultsTest.runUntil(phone, 12);
        assertEquals("the next level is open", 1, Phone.get(phone.view, "chosenLevel"));

        // The view is put into state 2 for one frame before a second phone starts on the same
        // store file.
        Phone.set(phone.view, "state", Integer.valueOf(2));
        phone.step(1, 0);
        Phone again = Phone.start("--rms", "file");
        // The second phone must read the open level count and the level 0 name back from the file.
        assertEquals("kept in the record store", 2, Phone.get(again.view, "levelCount"));
        char[][] entry = (char[][]) Phone.call(again.type("ArenaStorage"), "loadEntry", Integer.valueOf(0));
        assertArrayEquals("AZA  ".toCharArray(), entry[0]);
    }
}
