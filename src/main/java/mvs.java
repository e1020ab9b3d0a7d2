import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it owns the one GameView and the thread its loop runs on.
 */
public class mvs extends MIDlet {

    GameView view;

    Thread thread;

    protected void startApp() {
        // startApp also runs when the phone resumes a paused MIDlet, which must not build a second
        // game.
        if (view != null) {
            view.resume();
            return;
        }
        view = new GameView(Display.getDisplay(this));
        thread = new Thread(view);
        view.setMIDlet(this);
        view.setThread(thread);
        thread.start();
    }

    protected void pauseApp() {
        view.suspend();
    }

    /**
     * Ends the loop and frees the game. cleanup() drops the objects the loop uses, so it runs only
     * on the loop's own thread: run() calls this again there once the loop has ended.
     */
    protected void destroyApp(boolean unconditional) {
        view.stop();
        if (Thread.currentThread() == thread) {
            view.cleanup();
        }
    }
}
