/*
 * Tests RaceTrack's end-of-race scoring by calling its methods by name on one track, without
 * playing a race. The phone and the track are static and built once for the whole class. The
 * gameMode set on the RaceTrack type is shared too, so every scenario sets it before scoring.
 * prepare puts the clock, the carDone array and all four quads in a known state. The stats helper
 * reads stats 0 to 4: the lost flag, points, score, place bonus and total.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** How RaceTrack scores a quad at the end of its race. */
public class ScoringTest {
    private static Phone phone;
    private static Object track;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start();
        phone.stopLoop();
        // The track comes from LevelRulesTest's helper for level 0 and is released in release.
        track = LevelRulesTest.track(phone, 0);
    }

    @AfterClass
    public static void release() {
        Phone.call(track, "dispose");
    }

    private static Object car(int index) {
        return LevelRulesTest.car(track, index);
    }

    /**
     * Returns the five stats of one quad in the order they are asserted below.
     */
    private static int[] stats(int index) {
        int[] stats = new int[5];
        for (int i = 0; i < 5; i++) {
            stats[i] = ((Integer) Phone.call(car(index), "getStat", Integer.valueOf(i))).intValue();
        }
        return stats;
    }

    private static void prepare(int mode, int minutes, int seconds, int[] places, int[] scores) {
        // The mode is written on the RaceTrack type, not on the track object.
        Phone.set(phone.type("RaceTrack"), "gameMode", Integer.valueOf(mode));
        Phone.set(track, "minutes", Integer.valueOf(minutes));
        Phone.set(track, "seconds", Integer.valueOf(seconds));
        // A new, all-false carDone array means no quad counts as already scored.
        Phone.set(track, "carDone", new boolean[4]);
        for (int i = 0; i < 4; i++) {
            // reset comes first, so place and score values from an earlier scenario cannot leak
            // into this one.
            Phone.call(car(i), "reset");
            Phone.call(car(i), "setPlace", Integer.valueOf(places[i]));
            Phone.call(car(i), "setStat", Integer.valueOf(2), Integer.valueOf(scores[i]));
        }
    }

    /**
     * Rescores the same quad under another mode and returns only its lost flag. This lets one
     * prepared setup be checked against many modes.
     */
    private static int lost(int mode, int index) {
        Phone.set(phone.type("RaceTrack"), "gameMode", Integer.valueOf(mode));
        Phone.call(track, "updateCarResult", Integer.valueOf(index), Boolean.FALSE);
        return stats(index)[0];
    }

    @Test
    public void pointsPlaceBonusAndTotal() {
        // At 1:30, car 0 in second place with a score of 250 gets 1, 420, 250, 100 and a total of
        // 771. Car 1 in first place gets a bonus of 200, so its total is 620.
        prepare(0, 1, 30, new int[] {2, 1, 3, 4}, new int[] {250, 0, 0, 0});
        Phone.call(track, "updateCarResult", Integer.valueOf(0), Boolean.FALSE);
        assertArrayEquals(new int[] {1, 420, 250, 100, 1 + 420 + 250 + 100}, stats(0));
        Phone.call(track, "updateCarResult", Integer.valueOf(1), Boolean.FALSE);
        assertArrayEquals(new int[] {0, 420, 0, 200, 620}, stats(1));
        Phone.call(track, "updateCarResult", Integer.valueOf(3), Boolean.FALSE);
        assertEquals("the last place costs 100", -100, stats(3)[3]);

        // A clock of 4:00 would take the points below zero, so they are held at 0.
        prepare(0, 4, 0, new int[] {1, 2, 3, 4}, new int[4]);
        Phone.call(track, "updateCarResult", Integer.valueOf(0), Boolean.FALSE);
        assertEquals("no points below 0", 0, stats(0)[1]);

        prepare(0, 1, 30, new int[] {1, 2, 3, 4}, new int[4]);
        // Car 2 stands at x 4720, half of 9440. The TRUE argument scores it as a quad that has not
        // finished: (180 - 60 + 30) * 2 * 10 = 3000.
        Phone.call(car(2), "setPosition", Integer.valueOf(9440 / 2), Integer.valueOf(144));
        Phone.call(track, "updateCarResult", Integer.valueOf(2), Boolean.TRUE);
        assertEquals("an unfinished quad at half the course", (180 - 60 + 30) * 2 * 10, stats(2)[1]);
    }

    @Test
    public void eachModeDecidesTheOutcome() {
        // Car 0 is second with a score of 900 and car 1 is first with 100. Each mode is then
        // checked against these positions, some of them changed on the way.
        prepare(0, 1, 0, new int[] {2, 1, 3, 4}, new int[] {900, 100, 0, 0});
        assertEquals("first place wins", 1, lost(0, 0));
        assertEquals(0, lost(0, 1));
        assertEquals(1, lost(2, 0));
        assertEquals(1, lost(7, 0));
        assertEquals("best score wins", 0, lost(1, 0));
        assertEquals(1, lost(1, 1));
        assertEquals("best score in the first two", 0, lost(3, 0));
        // In third place, car 0 falls out of the first two, so mode 3 makes it lose.
        Phone.call(car(0), "setPlace", Integer.valueOf(3));
        assertEquals(1, lost(3, 0));
        assertEquals(0, lost(4, 0));
        Phone.set(car(0), "finished", Boolean.TRUE);
        assertEquals("out of the race", 1, lost(4, 0));
        assertEquals(0, lost(5, 1));
        Phone.set(car(1), "lives", Integer.valueOf(0));
        assertEquals("no lives left", 1, lost(5, 1));
        // Car 1 still has no lives left, and mode 8 also makes it lose.
        assertEquals(1, lost(8, 1));
        assertEquals(1, lost(6, 2));
        Phone.call(car(2), "triggerBonus");
        assertEquals("the witch carrier wins", 0, lost(6, 2));
        // In second place with a score of 2000, car 2 wins in mode 8 but still loses in mode 9.
        Phone.call(car(2), "setPlace", Integer.valueOf(2));
        Phone.call(car(2), "setStat", Integer.valueOf(2), Integer.valueOf(2000));
        assertEquals(0, lost(8, 2));
        assertEquals("the last level has no winning rule", 1, lost(9, 2));
    }

    @Test
    public void theLeaderHasTheBestScore() {
        // Cars 1 and 2 share the best score of 500, so both lead. Car 0, in first place with 300,
        // does not lead.
        prepare(0, 0, 0, new int[] {1, 2, 3, 4}, new int[] {300, 500, 500, 100});
        assertFalse(((Boolean) Phone.call(track, "isLeading", Integer.valueOf(0))).booleanValue());
        assertTrue("a shared best leads", ((Boolean) Phone.call(track, "isLeading", Integer.valueOf(1))).booleanValue());
        assertTrue(((Boolean) Phone.call(track, "isLeading", Integer.valueOf(2))).booleanValue());
    }

    @Test
    public void theFinishOfTheOthersIsScoredAndThePlayersEndsTheRace() {
        prepare(0, 2, 0, new int[] {2, 1, 3, 4}, new int[4]);
        // The view is put into state 8 first, so the checks below can show whether finishCar
        // changed the state.
        Phone.set(phone.view, "state", Integer.valueOf(8));
        // Finishing a quad other than car 0 marks and scores only that quad and leaves the state
        // alone.
        Phone.call(track, "finishCar", Integer.valueOf(1));
        assertArrayEquals(new boolean[] {false, true, false, false}, (boolean[]) Phone.get(track, "carDone"));
        assertEquals(0, stats(1)[0]);
        assertEquals(8, phone.state());
        // Finishing car 0 marks and scores every remaining quad, moves the game to state 7 and
        // sets the return state to 15.
        Phone.call(track, "finishCar", Integer.valueOf(0));
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) Phone.get(track, "carDone"));
        assertTrue("the others got points", stats(3)[1] > 0);
        assertEquals(7, phone.state());
        assertEquals(15, Phone.get(phone.view, "returnState"));
        // Puts the shared phone back into state 8.
        Phone.set(phone.view, "state", Integer.valueOf(8));
    }
}
