/*
 * Tests the rule of each race mode on RaceTrack objects built directly through reflection, all on
 * one phone whose game loop is stopped. Each test moves, ranks, updates or crashes the quads by
 * calling their own methods, then reads isDead, lives and stat 2 (the score). Every test disposes
 * its track at the end. Tests that end the race put the view's state back to 8, so that later
 * tests, which share the phone, can still assert state 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the levels, on race tracks made through the game's own class loader. */
public class LevelRulesTest {
    /**
     * Shared by all tests of the class; started once, before the first test.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start();
        // The game's own loop stops, so only these tests' calls update the game.
        phone.stopLoop();
    }

    static Object track(Phone phone, int mode) {
        try {
            // The constructor is looked up with the game's class loader, since the test's loader
            // does not see these classes.
            Object track = phone.type("RaceTrack").getConstructor(phone.type("GameView"), int.class, int.class, int.class)
                    .newInstance(phone.view, Integer.valueOf(4), Integer.valueOf(0), Integer.valueOf(mode));
            // RaceTest waits for the countdown to reach 30 before the quads move, so 45 lets the
            // tracks race at once.
            Phone.set(track, "countdown", Integer.valueOf(45));
            return track;
        } catch (Exception e) {
            // Any reflection failure, including an exception from the constructor, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Index 0 is the quad the tests treat as the player.
     */
    static Object car(Object track, int index) {
        return ((Object[]) Phone.get(track, "cars"))[index];
    }

    private static boolean out(Object car) {
        return ((Boolean) Phone.call(car, "isDead")).booleanValue();
    }

    /** Crashes a quad and runs it until it is put back on the road. */
    private static void crash(Object car) {
        Phone.call(car, "crash", Boolean.FALSE);
        // The count is fixed rather than a wait on a flag, so the tests read lives and score only
        // after these 53 quad updates.
        for (int i = 0; i < 53; i++) {
            Phone.call(car, "update");
        }
    }

    /**
     * The tests expect this count to fall by one for each quad put out: 3 after one of four, 2
     * after two.
     */
    private int level() {
        return ((Integer) Phone.call(phone.type("Witch"), "getRacerCount")).intValue();
    }

    @Test
    public void knockOutModeRemovesTheLastQuadAtEachCheckpoint() {
        Object track = track(phone, 2);
        // Quad 3 at x 3838 is ranked last, behind the others at 3900 to 3960.
        int[] xs = {3900, 3950, 3960, 3838};
        for (int i = 0; i < 4; i++) {
            Phone.call(car(track, i), "setPosition", Integer.valueOf(xs[i]), Integer.valueOf(112 + 16 * i));
        }
        // The positions were set directly, so the places are worked out again before the track
        // update judges them.
        Phone.call(track, "rankCars");
        Phone.call(track, "update", Integer.valueOf(0));
        assertFalse("not past the line yet", out(car(track, 3)));
        // The checkpoint lies between x 3838 and 3845: quad 3 was short of it on the first update
        // and crosses it now.
        Phone.call(car(track, 3), "setPosition", Integer.valueOf(3845), Integer.valueOf(160));
        Phone.call(track, "update", Integer.valueOf(0));
        assertTrue(out(car(track, 3)));
        assertEquals(3, level());
        assertFalse(out(car(track, 1)));
        assertEquals("the race goes on", 8, phone.state());

        // At the next checkpoint the player, at 6395, is ranked behind quads 1 and 2 at 6500.
        for (int i = 0; i < 3; i++) {
            Phone.call(car(track, i), "setPosition", Integer.valueOf(i == 0 ? 6395 : 6500), Integer.valueOf(112 + 16 * i));
        }
        Phone.call(track, "rankCars");
        // Ranking happens before this move, so the player is still last when it crosses at 6405.
        Phone.call(car(track, 0), "setPosition", Integer.valueOf(6405), Integer.valueOf(112));
        Phone.call(track, "update", Integer.valueOf(0));
        assertTrue("the player knocked out", out(car(track, 0)));
        assertEquals("ends the race", 7, phone.state());
        // State 7 is set by the race end; the tests that follow expect 8.
        Phone.set(phone.view, "state", Integer.valueOf(8));
        Phone.call(track, "dispose");
    }

    @Test
    public void lowRideModeEndsTheRaceOfAQuadHighUpOrCrashed() {
        Object track = track(phone, 4);
        // The first small ramp of the third track tops out at column 29, rows 4 to 8.
        Phone.call(car(track, 1), "setPosition", Integer.valueOf(29 * 16 + 2), Integer.valueOf(80));
        // A single update on the ramp top is enough to put the quad out.
        Phone.call(car(track, 1), "update");
        assertTrue(out(car(track, 1)));
        crash(car(track, 2));
        assertTrue(out(car(track, 2)));
        // Two quads out of four leave 2 racing.
        assertEquals(2, level());
        // An untouched quad stays in the race.
        assertFalse(out(car(track, 3)));
        Phone.call(track, "dispose");
    }

    @Test
    public void livesModeTakesALifeForEachCrash() {
        Object track = track(phone, 5);
        Object car = car(track, 1);
        crash(car);
        // One crash costs one life and leaves the quad racing.
        assertEquals(4, Phone.call(car, "getLives"));
        assertFalse(out(car));
        // With one life left the next crash is the last, and the 400 points set here must be lost
        // with it.
        Phone.set(car, "lives", Integer.valueOf(1));
        Phone.call(car, "setStat", Integer.valueOf(2), Integer.valueOf(400));
        crash(car);
        assertTrue(out(car));
        assertEquals("the score is lost", 0, Phone.call(car, "getStat", Integer.valueOf(2)));
        Phone.call(track, "dispose");
    }

    @Test
    public void witchModeHandsTheWitchOnAndDrainsItsScore() {
        Object track = track(phone, 6);
        Object carrier = null;
        for (int i = 0; i < 4; i++) {
            // Exactly one quad starts as the witch's carrier, found by isBoosting.
            if (((Boolean) Phone.call(car(track, i), "isBoosting")).booleanValue()) {
                assertTrue("one carrier", carrier == null);
                carrier = car(track, i);
            }
        }
        assertEquals(500, Phone.call(carrier, "getStat", Integer.valueOf(2)));
        // Sixty quad updates are 7.5 seconds at eight updates a second; the carrier's score must
        // drop from 500 but stay above 400.
        for (int i = 0; i < 60; i++) {
            Phone.call(carrier, "update");
        }
        int score = ((Integer) Phone.call(carrier, "getStat", Integer.valueOf(2))).intValue();
        assertTrue("drained after its time: " + score, score < 500 && score > 400);

        // Picks quad 2 if the carrier is quad 1, otherwise quad 1, so the other quad is never the
        // carrier.
        Object other = car(track, carrier == car(track, 1) ? 2 : 1);
        // The carrier's bonusTimer is set to 0 before the touch.
        Phone.set(carrier, "bonusTimer", Integer.valueOf(0));
        Phone.call(carrier, "setPosition", Integer.valueOf(1000), Integer.valueOf(144));
        // Six pixels across and two down, close enough for resolveCollision to count a touch.
        Phone.call(other, "setPosition", Integer.valueOf(1006), Integer.valueOf(146));
        Phone.call(carrier, "resolveCollision", other);
        assertFalse(((Boolean) Phone.call(carrier, "isBoosting")).booleanValue());
        assertTrue("a touch takes the witch", ((Boolean) Phone.call(other, "isBoosting")).booleanValue());
        Phone.call(track, "dispose");
    }

    @Test
    public void noCrashModeEndsTheRaceAtTheFirstCrash() {
        Object track = track(phone, 7);
        crash(car(track, 1));
        assertTrue(out(car(track, 1)));
        crash(car(track, 0));
        assertEquals("the player out ends the race", 7, phone.state());
        Phone.set(phone.view, "state", Integer.valueOf(8));
        Phone.call(track, "dispose");
    }

    @Test
    public void ironRiderModeCostsPointsForCrashesAndKnocks() {
        Object track = track(phone, 8);
        Object car = car(track, 1);
        Phone.call(car, "setStat", Integer.valueOf(2), Integer.valueOf(1000));
        crash(car);
        // A crash costs 300 points here: 1000 becomes 700.
        assertEquals(700, Phone.call(car, "getStat", Integer.valueOf(2)));
        // Points are taken and a life is still lost: 4 remain after one crash.
        assertEquals(4, Phone.call(car, "getLives"));

        Object other = car(track, 2);
        Phone.call(other, "setStat", Integer.valueOf(2), Integer.valueOf(1000));
        Phone.call(car, "setPosition", Integer.valueOf(1000), Integer.valueOf(144));
        Phone.call(other, "setPosition", Integer.valueOf(1006), Integer.valueOf(146));
        Phone.call(car, "resolveCollision", other);
        int first = ((Integer) Phone.call(car, "getStat", Integer.valueOf(2))).intValue();
        int second = ((Integer) Phone.call(other, "getStat", Integer.valueOf(2))).intValue();
        // Either quad may gain: 750 and 950 or 650 and 1050 both pass, as long as the total stays
        // 700 + 1000 = 1700.
        assertEquals("a knock moves 50 points from one quad to the other", 50, Math.abs(first - 700));
        assertEquals(1700, first + second);
        Phone.call(track, "dispose");
    }
}
