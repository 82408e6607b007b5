import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the GameView and runs the game loop, eight updates a
 * second, since RaceTrack counts eight updates as one second of the race clock.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private GameView view;
    private volatile boolean running;

    protected final void startApp() {
        // startApp can be called again after pauseApp. The null check keeps a second view and a
        // second loop thread from being started.
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            running = true;
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Only clears the flag. The loop ends after it finishes its current frame.
        running = false;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            view.update();
            // 125 ms a frame gives eight updates a second. The time the update took is subtracted,
            // so each frame still starts about 125 ms after the last.
            GameView.sleep(125L - (System.currentTimeMillis() - start));
        }
    }

    /** Ends the loop, releases the view and tells the phone that the MIDlet is destroyed. */
    public final void exitGame() {
        running = false;
        view.release();
        view = null;
        notifyDestroyed();
    }
}
