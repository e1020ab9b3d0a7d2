/*
 * Checks the three SMS prompts in game mode 6: type 1 offers a life, type 2 the next stage, and
 * type 3 sends the rank. STAR accepts and POUND declines. Connection.paid decides whether the sms
 * Connection accepts a send, and Connection.sent records each accepted message. Each test starts
 * from Phone.play or Phone.title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The three SMS offers, with the billing stand-in unpaid and, by the test's own call, paid. */
public class SmsTest {

    Phone phone;

    @After
    public void close() throws Exception {
        // paid is static and would carry over into the next test.
        Connection.paid = false;
        phone.close();
    }

    /**
     * Presses the key until the prompt of that type is open.
     */
    void offer(int key, int type) {
        phone.press(key, () -> GameView.gameMode == 6 && GameView.smsPromptType == type);
    }

    /**
     * Waits until stage play is past 20 ticks, an enemy (kind > 0) is on the board, and the
     * renderer has scrolled. It then moves the battle's scroll 3 short of the end so the stage
     * ends.
     */
    void clearStage(int level) {
        GameView game = phone.game;
        phone.waitFor("stage " + level, () -> GameView.gameMode == 2 && game.levelId == level && game.battle.stageCounter > 20);
        phone.waitFor("enemies", () -> PlayTest.find(game.battle.sprites[0], s -> s.kind > 0) != null);
        int position = game.renderer.scrollPosition;
        phone.waitFor("scroll", () -> game.renderer.scrollPosition > position);
        game.battle.scrollPosition = game.battle.scrollLength - 3;
    }

    @Test
    public void unpaidLifeOfferGoesOnWhileALifeRemains() {
        phone = Phone.play();
        GameView game = phone.game;
        offer(Phone.POUND, 1);
        // Accepting while unpaid fails the send, but play resumes with the ship arriving and lives
        // still 2.
        phone.press(Phone.STAR, () -> GameView.gameMode == 2);
        assertTrue(game.battle.arriving);
        assertEquals(2, game.lives);
        offer(Phone.POUND, 1);
        phone.press(Phone.POUND, () -> GameView.gameMode == 2);
        game.lives = 0;
        offer(Phone.POUND, 1);
        // With no life left, the declined offer ends the run at the title, and nothing is sent.
        phone.press(Phone.POUND, () -> GameView.gameMode != 6);
        phone.waitFor("title", () -> GameView.gameMode == 1);
        assertTrue(Connection.sent.isEmpty());
    }

    @Test
    public void paidLifeOfferAddsALifeAtTheStartPoint() {
        phone = Phone.play();
        GameView game = phone.game;
        PlayTest.emptyBoard(game);
        Connection.paid = true;
        offer(Phone.POUND, 1);
        phone.press(Phone.STAR, () -> GameView.gameMode == 2);
        assertEquals(3, game.lives);
        Battle battle = game.battle;
        // The new ship (kind -1) stands at the start point. Sprite x and y shifted right by 3
        // match startX and startY; for example, x 88 gives 11.
        assertNotNull(PlayTest.find(battle.sprites[0], s -> s.kind == -1 && s.x >> 3 == battle.startX && s.y >> 3 == battle.startY));
        assertEquals("sms://5550123 SERVICE_CODE_LIVES,GoodLuck!", Connection.sent.get(0));
    }

    @Test
    public void unpaidNextStageOfferEndsAtTheTitle() {
        phone = Phone.play();
        // Both keys on the unpaid next-stage offer end at the title. FIRE then starts a fresh run
        // for the next key.
        for (int key : new int[] {Phone.STAR, Phone.POUND}) {
            PlayTest.emptyBoard(phone.game);
            phone.game.battle.scrollPosition = phone.game.battle.scrollLength - 3;
            phone.waitFor("offer", () -> GameView.gameMode == 6 && GameView.smsPromptType == 2);
            phone.press(key, () -> GameView.gameMode == 1);
            phone.press(Phone.FIRE, () -> GameView.gameMode == 2);
        }
    }

    @Test
    public void paidNextStageOfferPlaysStagesTwoToFourAndStageFourEndsTheRun() {
        phone = Phone.play();
        Connection.paid = true;
        // Stages 1 to 3 each end in an accepted offer that raises levelId by one. Stage 4 ends the
        // run at the title or at name entry, so three messages are sent.
        for (int level = 1; level <= 4; level++) {
            clearStage(level);
            if (level < 4) {
                phone.waitFor("offer", () -> GameView.gameMode == 6 && GameView.smsPromptType == 2);
                phone.press(Phone.STAR, () -> GameView.gameMode == 2);
                assertEquals(level + 1, phone.game.levelId);
            }
        }
        phone.waitFor("run ends", () -> GameView.gameMode == 1 || GameView.gameMode == 4);
        assertEquals(3, Connection.sent.size());
    }

    @Test
    public void rankOfferEndsAtTheTitleSentOrNot() {
        phone = Phone.title();
        GameView game = phone.game;
        // This score appears in the rank payload as 7.
        game.score = 7;
        for (int key : new int[] {Phone.STAR, Phone.POUND, Phone.STAR}) {
            // Setting the mode and prompt type directly opens the rank offer without playing a
            // run.
            GameView.smsPromptType = 3;
            GameView.gameMode = 6;
            phone.press(key, () -> GameView.gameMode == 1);
            // paid takes effect only from the second round on. The first STAR is refused, POUND
            // sends nothing, and the last STAR sends the single message.
            Connection.paid = true;
        }
        assertEquals(java.util.List.of("sms://5550123 SERVICE_CODE_RANK7i0i0"), Connection.sent);
    }
}
