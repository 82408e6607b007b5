/*
 * Starts the phone and checks that the game has reached state 8 with a started MIDI player. It
 * then cuts the arrows' own sheet with the arguments 5 and 8 and checks that the sprite then has 4
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void logoSplashAndLoadingLeadToTheMainMenuWithMusic() throws Exception {
        Phone phone = Phone.start();
        assertEquals(8, phone.state());
        Object player = Phone.get(phone.type("MidiPlayer"), "player");
        assertNotNull(player);
        assertEquals(javax.microedition.media.Player.STARTED, ((Integer) Phone.call(player, "getState")).intValue());

        Object arrows = Phone.get(phone.view, "arrows");
        Object sheet = Phone.get(arrows, "image");
        // The same image is cut again with the arguments 5 and 8. The frame count it gives is
        // asserted below.
        Phone.call(arrows, "setSheet", sheet, Integer.valueOf(5), Integer.valueOf(8));
        assertEquals("a sheet of more cells", 4, Phone.get(arrows, "frameCount"));
    }
}
