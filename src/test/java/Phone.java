import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet mvs in MicroEmulator's Headless host and presses its keys. */
class Phone {

    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM7, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    mvs midlet;

    GameView game;

    /** Starts the MIDlet and waits for the title menu. */
    static Phone title() {
        org.microemu.cldc.sms.Connection.paid = false;
        org.microemu.cldc.sms.Connection.sent.clear();
        Headless.main(new String[] {"--appclassloader", "system", "mvs"});
        Phone phone = new Phone();
        phone.midlet = (mvs) MIDletBridge.getCurrentMIDlet();
        phone.game = phone.midlet.view;
        phone.waitFor("title", () -> GameView.gameMode == 1);
        return phone;
    }

    /** Starts a game from the title and waits for the stage's first frames. */
    static Phone play() {
        Phone phone = title();
        phone.press(FIRE, () -> GameView.gameMode == 2);
        phone.waitFor("ship in view", () -> !phone.game.battle.arriving);
        return phone;
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (game mode " + GameView.gameMode + ")");
            }
            sleep(5);
        }
    }

    /** Holds the key until the condition holds, then releases it. */
    void press(int key, BooleanSupplier until) {
        game.keyPressed(key);
        waitFor("key " + key, until);
        game.keyReleased(key);
    }

    /** Holds the key for a few frames. */
    void tap(int key) {
        game.keyPressed(key);
        sleep(150);
        game.keyReleased(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the loop, as the exit entry does, and waits for the MIDlet to be destroyed. */
    void close() throws InterruptedException {
        game.stop();
        midlet.thread.join(20000);
    }
}
