/*
 * Plays one race to its end and follows the game through the screens that come after it. The test
 * places all four quads near the finish and steps frames by hand, so the race ends within a few
 * frames. It then checks the five stats scored for car 0 and walks through states 15, 16 and 9
 * with SELECT. Along the way it checks that the level is released, that its stats reach the view,
 * and that a lost race opens no new level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResultsTest {
    @Test
    public void aLostRaceShowsItsResultsAndAResultText() {
        Phone phone = Phone.start();
        phone.startRace(0);
        // From here on, frames advance only through step, so the positions set below are not
        // overtaken by frames running in between.
        phone.stopLoop();
        Object track = Phone.get(phone.view, "level");
        Object[] cars = (Object[]) Phone.get(track, "cars");
        phone.step(30, 0);
        for (int i = 1; i < 4; i++) {
            // Cars 1 and 2 go to x 9100 and 9200, and car 3 to 9445, each in its own lane. Car 3
            // ends ahead of car 0 at 9400, so car 0 can finish no better than second.
            Phone.call(cars[i], "setPosition", Integer.valueOf(i == 3 ? 9445 : 9000 + 100 * i), Integer.valueOf(112 + 16 * i));
        }
        Phone.call(cars[0], "setPosition", Integer.valueOf(9400), Integer.valueOf(112));
        // 14 << 12 is 57344, fast enough to carry car 0 over the line within the 20-frame loop
        // below.
        Phone.set(cars[0], "speed", Integer.valueOf(14 << 12));
        Phone.set(track, "seconds", Integer.valueOf(20));
        Phone.call(cars[0], "setStat", Integer.valueOf(2), Integer.valueOf(120));
        // Holds UP for at most 20 frames and stops as soon as the game leaves state 80.
        for (int i = 0; i < 20 && phone.state() == 80; i++) {
            phone.step(1, Phone.UP);
        }
        assertEquals(7, phone.state());
        assertArrayEquals("every quad scored", new boolean[] {true, true, true, true}, (boolean[]) Phone.get(track, "carDone"));
        int[] expected = new int[5];
        for (int i = 0; i < 5; i++) {
            expected[i] = ((Integer) Phone.call(cars[0], "getStat", Integer.valueOf(i))).intValue();
        }
        // Stat 0 is the lost flag. A quad in second place loses in the default mode, even with
        // points.
        assertEquals("second place loses", 1, expected[0]);
        // Points follow the clock, so 20 seconds gives 180 + 200 = 380, unless the race moved the
        // clock before it ended.
        assertEquals(180 + 10 * ((Integer) Phone.get(track, "seconds")).intValue(), expected[1]);
        assertEquals(120, expected[2]);
        // Stat 3 is the place bonus, and second place is worth 100.
        assertEquals(100, expected[3]);
        assertEquals(expected[0] + expected[1] + expected[2] + expected[3], expected[4]);

        // State 15 comes after the race. The stats must already have been copied to the view when
        // the level is released.
        runUntil(phone, 15);
        assertNull("the race is released", Phone.get(phone.view, "level"));
        assertArrayEquals(expected, (int[]) Phone.get(phone.view, "statValues"));
        phone.step(2, Phone.SELECT);
        runUntil(phone, 16);
        // An odd resultIndex picks one of the lost texts.
        assertEquals("a lost text", 1, ((Integer) Phone.get(phone.view, "resultIndex")).intValue() % 2);
        phone.step(2, Phone.SELECT);
        runUntil(phone, 9);
        assertEquals("no level opened", 1, Phone.get(phone.view, "levelCount"));
    }

    /** Runs frames until the game shows a state, after its transition. */
    static void runUntil(Phone phone, int state) {
        // Also waits while the view is transitioning, so a state is not accepted before its
        // transition ends. The loop gives up after 200 frames.
        for (int i = 0; i < 200 && (phone.state() != state || ((Boolean) Phone.get(phone.view, "transitioning")).booleanValue()); i++) {
            phone.step(1, 0);
        }
        assertEquals(state, phone.state());
    }
}
