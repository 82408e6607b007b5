import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest {
    /**
     * The key codes of the digit keys equal their characters, '1' and '9'.
     */
    private static final int KEY_1 = 49, KEY_9 = 57;

    @Test
    public void rampsLiftTheQuadTricksScoreAndATrickAtLandingCrashes() {
        Phone phone = Phone.start();
        phone.startRace(0);
        phone.stopLoop();
        Object track = Phone.get(phone.view, "level");
        Object me = ((Object[]) Phone.get(track, "cars"))[0];
        // Runs past the countdown, which ends by frame 30.
        phone.step(30, 0);

        // The big jump of the first track rises at column 88.
        Phone.call(me, "setPosition", Integer.valueOf(88 * 16 - 120), Integer.valueOf(144));
        int airborne = fly(phone, me, KEY_9, 7);
        assertTrue("in the air for a while: " + airborne, airborne > 10);
        assertFalse(((Boolean) Phone.get(me, "knockedOut")).booleanValue());
        // Stat 2 is the score.
        assertTrue("the trick scored", ((Integer) Phone.call(me, "getStat", Integer.valueOf(2))).intValue() > 0);

        // The small jump at column 30 is too short for the long trick of key 1.
        Phone.call(me, "setPosition", Integer.valueOf(30 * 16 - 120), Integer.valueOf(144));
        // Starts from zero, so any points from the trick would show after the landing.
        Phone.call(me, "setStat", Integer.valueOf(2), Integer.valueOf(0));
        fly(phone, me, KEY_1, 60);
        assertTrue("landing in a trick crashes", ((Boolean) Phone.get(me, "knockedOut")).booleanValue());
        assertEquals(0, Phone.call(me, "getStat", Integer.valueOf(2)));
        // The 60 frames cover the time until the crashed quad is put back, which takes 53 updates
        // in LevelRulesTest.
        phone.step(60, 0);
        assertFalse("put back", ((Boolean) Phone.get(me, "knockedOut")).booleanValue());
        Object position = Phone.call(me, "getPosition");
        assertEquals("on the road", 0, Phone.call(track, "heightAtPoint", position));
    }

    /**
     * Drives at full speed onto a ramp and holds the trick key for its first frames in the air, up
     * to two frames after landing; returns the frames in the air.
     */
    private int fly(Phone phone, Object me, int trickKey, int trickFrames) {
        // Full speed, 14 << 12 = 57344.
        Phone.set(me, "speed", Integer.valueOf(14 << 12));
        int airborne = 0;
        for (int frame = 0; frame < 60; frame++) {
            // The quad is in the air while its height is above groundLevel.
            boolean inAir = ((Integer) Phone.get(me, "height")).intValue() > ((Integer) Phone.get(me, "groundLevel")).intValue();
            if (inAir) {
                airborne++;
            } else if (airborne > 0) {
                // Two more frames let the landing take effect before the result is read.
                phone.step(2, 0);
                break;
            }
            // On the ground Up is held to keep speed. In the air the trick key is held only for
            // the first trickFrames frames.
            phone.step(1, inAir ? (airborne <= trickFrames ? trickKey : 0) : Phone.UP);
        }
        return airborne;
    }
}
