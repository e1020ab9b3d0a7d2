/*
 * Starts each test at the title through Phone.title and works the menus with key presses, waiting
 * on GameView fields after each key. It checks the title music, wrapping on the three-entry menu,
 * the option ranges and the sound toggle, and the options screen's way back. It also checks that
 * exit stops the loop thread and removes the midlet, and that pauseApp freezes lastFrameTime until
 * FIRE or startApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the title menu, the options screen, exit and pause. */
public class StartTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void splashGivesWayToTitleWithMusic() {
        phone = Phone.title();
        // The title music is player 0, and it is playing.
        assertEquals(Player.STARTED, phone.game.soundPlayer.players[0].getState());
        assertEquals(0, phone.game.menuCursor);
    }

    @Test
    public void upAndDownMoveTheHighlightRound() {
        phone = Phone.title();
        GameView game = phone.game;
        // The title menu has entries 0 to 2. DOWN from 2 wraps to 0, UP from 0 wraps to 2, and the
        // mode stays 1.
        phone.press(Phone.DOWN, () -> game.menuCursor == 1);
        phone.press(Phone.DOWN, () -> game.menuCursor == 2);
        phone.press(Phone.DOWN, () -> game.menuCursor == 0);
        phone.press(Phone.UP, () -> game.menuCursor == 2);
        assertEquals(1, GameView.gameMode);
    }

    @Test
    public void optionsChangeWithinTheirRangesAndGoBack() {
        phone = Phone.title();
        GameView game = phone.game;
        phone.press(Phone.DOWN, () -> game.menuCursor == 1);
        phone.press(Phone.FIRE, () -> GameView.gameMode == 3);
        phone.press(Phone.RIGHT, () -> game.difficulty == 2);
        // tap only sends the key, while press waits for its condition. Here RIGHT at 2 leaves
        // difficulty at 2, as LEFT at 0 keeps it at 0.
        phone.tap(Phone.RIGHT);
        assertEquals(2, game.difficulty);
        phone.press(Phone.LEFT, () -> game.difficulty == 1);
        phone.press(Phone.LEFT, () -> game.difficulty == 0);
        phone.tap(Phone.LEFT);
        assertEquals(0, game.difficulty);
        phone.press(Phone.DOWN, () -> game.menuCursor == 1);
        phone.press(Phone.LEFT, () -> game.livesOption == 0);
        phone.press(Phone.RIGHT, () -> game.livesOption == 1);
        phone.press(Phone.RIGHT, () -> game.livesOption == 2);
        phone.tap(Phone.RIGHT);
        assertEquals(2, game.livesOption);
        phone.press(Phone.DOWN, () -> game.menuCursor == 2);
        // Sound option 0 disables the sound player and stops the music; option 1 starts it again.
        phone.press(Phone.LEFT, () -> game.soundOption == 0);
        assertFalse(game.soundPlayer.enabled);
        assertTrue(Player.STARTED != game.soundPlayer.players[0].getState());
        phone.press(Phone.RIGHT, () -> game.soundOption == 1);
        assertEquals(Player.STARTED, game.soundPlayer.players[0].getState());
        phone.press(Phone.DOWN, () -> game.menuCursor == 3);
        // FIRE on row 3 returns to the title with the cursor back at 0.
        phone.press(Phone.FIRE, () -> GameView.gameMode == 1);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        phone = Phone.title();
        // UP from entry 0 wraps to entry 2, the exit.
        phone.press(Phone.UP, () -> phone.game.menuCursor == 2);
        phone.tap(Phone.FIRE);
        // Waits up to 5 seconds for the loop thread. Exit also clears the battle and removes the
        // midlet's context.
        phone.midlet.thread.join(5000);
        assertFalse(phone.midlet.thread.isAlive());
        assertNull(phone.game.battle);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void pauseHoldsTheLoopUntilFireOrStartApp() {
        phone = Phone.title();
        GameView game = phone.game;
        phone.press(Phone.DOWN, () -> game.menuCursor == 1);
        for (int round = 0; round < 2; round++) {
            // After 100 ms to settle, an unchanged lastFrameTime over the next 300 ms shows that
            // the loop is held.
            phone.midlet.pauseApp();
            Phone.sleep(100);
            long frame = game.lastFrameTime;
            Phone.sleep(300);
            assertEquals(frame, game.lastFrameTime);
            if (round == 0) {
                // FIRE both resumes the loop and selects entry 1, which opens the options screen.
                phone.press(Phone.FIRE, () -> GameView.gameMode == 3);
            } else {
                phone.midlet.startApp();
                phone.waitFor("resume", () -> game.lastFrameTime > frame);
            }
        }
    }
}
