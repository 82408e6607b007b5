/*
 * Walks the main menu: the cursor stays at 0 on Left and stops at 6 on Right. Entries 1 to 3 each
 * flip one of GameView's static options, 0 for on and 1 for off. The music option is checked
 * through MidiPlayer's player field and the vibration option through a proxy around the emulator's
 * device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MainMenuTest {
    /**
     * Holds the argument of each vibrate call the proxy sees, in order.
     */
    private final List<Object> vibrations = new ArrayList<Object>();

    @Test
    public void arrowsMoveThroughTheEntriesAndSelectFlipsTheToggles() {
        Phone phone = Phone.start();
        phone.press(Phone.LEFT);
        assertEquals(0, Phone.get(phone.view, "cursor"));
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("stops at exit", 6, Phone.get(phone.view, "cursor"));
        // Five presses of Left from 6 leave the cursor at 1, whose Select flips options[0];
        // entries 2 and 3 flip options[1] and options[2].
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.LEFT);
        }
        Class midi = phone.type("MidiPlayer");
        int[] options = (int[]) Phone.get(phone.type("GameView"), "options");
        char[][] values = (char[][]) Phone.get(phone.view, "subLabels");

        phone.press(Phone.SELECT);
        // Waits out any transition Select starts before reading the options.
        phone.waitForState(8, 5000);
        assertEquals(1, options[0]);
        // subLabels is indexed by the option value, so value 1 shows OFF.
        assertArrayEquals("OFF".toCharArray(), values[options[0]]);
        assertNull("music stopped", Phone.get(midi, "player"));
        phone.press(Phone.SELECT);
        phone.waitForState(8, 5000);
        assertEquals(0, options[0]);
        assertNotNull("music started again", Phone.get(midi, "player"));

        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForState(8, 5000);
        assertEquals(1, options[1]);

        // The proxy goes in just before the vibration checks, so only the two vibrate calls below
        // can reach the list.
        watchVibrations();
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForState(8, 5000);
        assertEquals(1, options[2]);
        // With options[2] at 1 the call must not reach the device.
        Phone.call(phone.type("GameView"), "vibrate", Integer.valueOf(100));
        assertEquals("no vibration while it is off", 0, vibrations.size());
        phone.press(Phone.SELECT);
        phone.waitForState(8, 5000);
        assertEquals(0, options[2]);
        Phone.call(phone.type("GameView"), "vibrate", Integer.valueOf(100));
        assertEquals(1, vibrations.size());
    }

    /** The emulator's phone has no motor: a proxy counts the vibrations asked of it. */
    private void watchVibrations() {
        // Wraps the current device in a dynamic proxy that records each vibrate argument and
        // passes every call, vibrate included, on to the real device, so the emulator keeps
        // working; the proxy stays installed after the test.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add(args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
    }
}
