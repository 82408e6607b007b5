/*
 * Six presses of Right move the main-menu cursor to its last entry, where Select must stop the
 * MIDlet's loop and leave the emulator with another current MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void selectOnExitEndsTheMidlet() {
        Phone phone = Phone.start();
        Object midlet = Phone.get(phone.view, "midlet");
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        Phone.sleep(1000);
        assertFalse(((Boolean) Phone.get(midlet, "running")).booleanValue());
        assertFalse("the phone shows its launcher", midlet == MIDletBridge.getCurrentMIDlet());
    }
}
