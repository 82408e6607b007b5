/*
 * Runs a race frame by frame with the MIDlet's loop stopped. No quad moves during the countdown,
 * then Up moves the player's quad and the clock counts eight frames a second. Down slows the quad,
 * and Right and Left steer it. After 150 more frames the computer quads have driven on, and the
 * places match their order along x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest {
    @Test
    public void theQuadsRaceAfterTheCountdownAndTheClockAndRankingFollow() {
        Phone phone = Phone.start();
        phone.startRace(0);
        phone.stopLoop();
        Object track = Phone.get(phone.view, "level");
        Object[] cars = (Object[]) Phone.get(track, "cars");
        int countdown = ((Integer) Phone.get(track, "countdown")).intValue();
        assertTrue("the lamps are on", countdown < 30);
        // Brings the countdown to 30; at 12 this steps 18 frames.
        phone.step(30 - countdown, Phone.UP);
        assertEquals("nobody moves in the countdown", 56, x(cars[0]));
        assertEquals(0, Phone.get(track, "seconds"));

        phone.step(48, Phone.UP);
        assertTrue("Up accelerates", x(cars[0]) > 120);
        // 48 frames at eight a second make 6 seconds.
        assertEquals("eight frames a second", 6, Phone.get(track, "seconds"));
        int speed = ((Integer) Phone.get(cars[0], "speed")).intValue();
        phone.step(2, Phone.DOWN);
        assertTrue("Down brakes", ((Integer) Phone.get(cars[0], "speed")).intValue() < speed);
        phone.step(10, Phone.UP);
        int y = y(cars[0]);
        // On this track Right lowers y and Left raises it.
        phone.step(4, Phone.RIGHT);
        assertTrue("Right steers", y(cars[0]) < y);
        y = y(cars[0]);
        phone.step(4, Phone.LEFT);
        assertTrue("Left steers", y(cars[0]) > y);

        phone.step(150, 0);
        Integer[] order = {0, 1, 2, 3};
        final int[] xs = new int[4];
        for (int i = 0; i < 4; i++) {
            xs[i] = x(cars[i]);
            Object position = Phone.call(cars[i], "getPosition");
            // The height under each quad must stay below 100.
            assertTrue("on the road", ((Integer) Phone.call(track, "heightAtPoint", position)).intValue() < 100);
            if (i > 0) {
                assertTrue("the computer quads drive", xs[i] > 800);
            }
        }
        // Sorts the quad indexes by x, largest first, so the quad furthest along should hold place
        // 1.
        Arrays.sort(order, (a, b) -> xs[b] - xs[a]);
        for (int place = 0; place < 4; place++) {
            assertEquals(place + 1, Phone.call(cars[order[place]], "getPlace"));
        }
    }

    /**
     * A quad's x is read from the x field of its origin object.
     */
    static int x(Object car) {
        return ((Integer) Phone.get(Phone.get(car, "origin"), "x")).intValue();
    }

    static int y(Object car) {
        return ((Integer) Phone.get(Phone.get(car, "origin"), "y")).intValue();
    }
}
