import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator's headless phone and drives it by keys, as HOST.md sets out.
 * The game's classes live in the emulator's class loader, so their state is read by reflection.
 */
public final class Phone {
    /**
     * Key codes of the emulated device for the arrows, Select and the left soft key.
     */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT1 = -1;

    public final Object view;

    private Phone(Object view) {
        this.view = view;
    }

    /** Starts the MIDlet and waits for the main menu (state 8). */
    public static Phone start(String... options) {
        // Emulator options first, then the device file, with the MIDlet class name last.
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--device";
        args[options.length + 1] = "device/device.xml";
        args[options.length + 2] = "GameMIDlet";
        Headless.main(args);
        // Up to 10 s for the game's canvas to become current, then up to 30 s for the main menu.
        long end = System.currentTimeMillis() + 10000;
        while (!isGame(display().getCurrent()) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        Phone phone = new Phone(display().getCurrent());
        phone.waitForState(8, 30000);
        return phone;
    }

    private static boolean isGame(Object current) {
        return current != null && current.getClass().getName().equals("GameView");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key across two frames, then lets it go. */
    public void press(int keyCode) {
        // 300 ms spans two 125 ms frames. The 150 ms after the release lets the game see it.
        hold(keyCode, 300);
    }

    public void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Ends the MIDlet's own loop, so that the test steps the game faster than real time. */
    public void stopLoop() {
        set(get(view, "midlet"), "running", Boolean.FALSE);
        // Lets the loop thread finish its frame and sleep, so the two threads never update at
        // once.
        sleep(300);
    }

    /** Runs frames of the game on this thread, with a key held (0 for none). */
    public void step(int frames, int keyCode) {
        if (keyCode != 0) {
            // The phone hands keys on through its own event thread: wait until the game has it.
            display().keyPressed(keyCode);
            // keyState turns nonzero once the game has the key.
            waitForKeys(true);
        }
        for (int i = 0; i < frames; i++) {
            call(view, "update");
        }
        if (keyCode != 0) {
            display().keyReleased(keyCode);
            waitForKeys(false);
        }
    }

    private void waitForKeys(boolean held) {
        // Gives up after 2 s without failing. A later assertion shows whether the key arrived.
        long end = System.currentTimeMillis() + 2000;
        while ((((Integer) get(view, "keyState")).intValue() != 0) != held && System.currentTimeMillis() < end) {
            sleep(2);
        }
    }

    /** Goes from the main menu through the picker, the briefing and the quad choice into a race. */
    public void startRace(int level) {
        openQuadChoice(level);
        press(SELECT);
        // Loading a race can take a long time, so this waits up to 20 s.
        waitForState(80, 20000);
    }

    /** Goes from the main menu through the picker (opening the level) and its briefing to the quad choice. */
    public void openQuadChoice(int level) {
        press(SELECT);
        waitForState(9, 5000);
        set(view, "levelCount", Integer.valueOf(level + 1));
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(SELECT);
        waitForState(12, 5000);
        press(SELECT);
        waitForState(13, 5000);
    }

    public int state() {
        return ((Integer) get(view, "state")).intValue();
    }

    /** Waits for a state, through the transitions, and for the dial to stop moving. */
    public void waitForState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A state counts only when no transition is running.
        while (state() != state || ((Boolean) get(view, "transitioning")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            sleep(50);
        }
    }

    public Class type(String name) {
        try {
            // Loads through the view's loader. The test's own loader would not give the game's
            // class with its state.
            return Class.forName(name, true, view.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // A Class target reads a static field.
            Field field = field(target instanceof Class ? (Class) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field field = field(target instanceof Class ? (Class) target : target.getClass(), name);
            field.set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        try {
            // Matches by name and argument count only, taking the first declared method that fits.
            // Inherited methods are not searched.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
