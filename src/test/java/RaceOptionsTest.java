/*
 * Pauses a race running on the MIDlet's own loop with the left soft key (state 3), then works
 * through the pause menu. Its first entry resumes, the second restarts the race, the next three
 * flip the options, and the last ends the race. The test then finds the main menu with the track
 * released and the menu music playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceOptionsTest {
    @Test
    public void theLeftSoftKeyPausesTheRaceAndItsOptionsWork() {
        Phone phone = Phone.start();
        phone.startRace(0);
        Object track = Phone.get(phone.view, "level");
        Object me = ((Object[]) Phone.get(track, "cars"))[0];
        // Six seconds of real time with Up held carry the quad past its start x of 56.
        phone.hold(Phone.UP, 6000);
        int x = RaceTest.x(me);
        assertTrue(x > 56);

        phone.press(Phone.SOFT1);
        assertEquals(3, phone.state());
        // Half a second in state 3 must leave the quad where it stood.
        Phone.sleep(500);
        assertEquals("paused", x, RaceTest.x(me));
        phone.press(Phone.SELECT);
        assertEquals("resumed", 80, phone.state());

        phone.press(Phone.SOFT1);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(80, phone.state());
        // A restart puts the quad back at x 56 and the race clock at 0.
        assertEquals("restarted", 56, RaceTest.x(me));
        assertEquals(0, Phone.get(track, "seconds"));

        int[] options = (int[]) Phone.get(phone.type("GameView"), "options");
        Class midi = phone.type("MidiPlayer");
        phone.press(Phone.SOFT1);
        // The menu reopens on its first entry, so this Down reaches restart and each Down in the
        // loop reaches the next option before it is flipped twice.
        phone.press(Phone.DOWN);
        for (int option = 0; option < 3; option++) {
            phone.press(Phone.DOWN);
            phone.press(Phone.SELECT);
            assertEquals(1, options[option]);
            // In this menu options[1] is the one whose off setting stops the race music.
            if (option == 1) {
                assertNull("sound off stops the race music", Phone.get(midi, "player"));
            }
            phone.press(Phone.SELECT);
            assertEquals(0, options[option]);
        }
        assertNotNull("sound on restarts it", Phone.get(midi, "player"));
        assertEquals(3, phone.state());

        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForState(8, 10000);
        assertNull("the race is released", Phone.get(phone.view, "level"));
        assertNotNull("the menu music plays", Phone.get(midi, "player"));
    }
}
