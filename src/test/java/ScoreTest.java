/*
 * Plays a run whose score beats table entry 1, enters a three-letter name with the arrow keys,
 * declines the rank SMS offer, and reads the table. GameView.gameMode marks each step of the run:
 * 4 is name entry, 6 is the SMS prompt, 1 is the title and 5 is the table. Each test builds its
 * own Phone and closes it afterwards.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** A run whose score ranks: name entry, then the high-score table. */
public class ScoreTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Whether anything but the background shows in the screen's row of name letters. */
    static boolean lettersShown() {
        // Reads the emulator's display image and copies a strip 176 wide and 16 high starting at y
        // = 160, which makes 2816 pixels. Any pixel that differs from the strip's first pixel
        // counts as a letter shown.
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] row = new int[176 * 16];
        screen.getRGB(row, 0, 176, 0, 160, 176, 16);
        for (int pixel : row) {
            if (pixel != row[0]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRankingScoreTakesANameThatTheTableThenShows() {
        phone = Phone.play();
        GameView game = phone.game;
        PlayTest.emptyBoard(game);
        // The table holds points and game.score holds hundreds. For example, an entry 1 of 5000
        // gives 5000 / 100 + 1 = 51, shown as 5100, which ranks at 1.
        game.score = game.scoreRecorder.getScore(1) / 100 + 1;
        // With no lives, shooting the ship ends the run.
        game.lives = 0;
        PlayTest.shootShip(game);
        phone.waitFor("name entry", () -> GameView.gameMode == 4);
        // Keys are sent only after more than 15 name ticks and once the letter row has appeared.
        phone.waitFor("letters", () -> game.nameTicks > 15 && lettersShown());
        String score = "" + game.score * 100;
        // The first slot starts at 1. LEFT steps it to 0, then wraps it to 26. The final name ZB-
        // shows that 26 reads as Z, 2 as B and 0 as -.
        assertEquals(1, game.nameLetters[0]);
        phone.press(Phone.LEFT, () -> game.nameLetters[0] == 0);
        phone.press(Phone.LEFT, () -> game.nameLetters[0] == 26);
        // FIRE confirms the current letter and moves to the next slot.
        phone.tap(Phone.FIRE);
        phone.press(Phone.RIGHT, () -> game.nameLetters[1] == 2);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.LEFT);
        assertEquals(0, game.nameLetters[2]);
        phone.tap(Phone.FIRE);
        // Confirming the third letter brings up prompt type 3, the rank offer.
        phone.waitFor("rank offer", () -> GameView.gameMode == 6 && GameView.smsPromptType == 3);
        // POUND declines and returns to the title, which then moves on to the table by itself.
        phone.press(Phone.POUND, () -> GameView.gameMode == 1);
        phone.waitFor("table", () -> GameView.gameMode == 5);
        assertEquals("ZB-", game.highNames[1]);
        assertEquals(score, game.highScores[1]);
    }
}
