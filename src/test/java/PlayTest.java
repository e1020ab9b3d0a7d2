/*
 * Plays stage one through the running MIDlet by way of Phone: each test starts play, most call
 * emptyBoard so that only the objects they place exist, then add sprites or set fields directly
 * and wait for the game loop to react. The loop runs on its own thread, so results are polled with
 * waitFor instead of being asserted at once. The @After method closes the phone, so each test
 * starts from a fresh MIDlet. find returns the first live sprite in a group that passes a
 * predicate, or null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** A stage played through the real MIDlet. */
public class PlayTest {

    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Slots are reused, so a dead slot may still hold old fields; only live sprites are tested.
     */
    static Sprite find(Sprite[] group, java.util.function.Predicate<Sprite> test) {
        for (Sprite s : group) {
            if (s.live && test.test(s)) {
                return s;
            }
        }
        return null;
    }

    /** Clears the stage's enemies and their fire, so that a test places its own. */
    static void emptyBoard(GameView game) {
        // With next at the table's length, the while loop in Board.update finds no entries left,
        // so no scheduled enemy comes from here on.
        game.board.next = game.board.positions.length;
        // Groups 0 and 2 hold enemies with their blasts and the enemies' shots; the ship's own
        // shots in group 1 are left alone.
        for (int group : new int[] {0, 2}) {
            for (Sprite s : game.battle.sprites[group]) {
                s.live = false;
            }
        }
    }

    /** An enemy shot just above the ship, heading for it. */
    static void shootShip(GameView game) {
        // The target lies straight below the start point, so dx is 0, dy is 30 and d is 30; vx
        // becomes 0 and vy becomes the bullet speed, 16 + 4 × difficulty eighths a frame.
        game.battle.addObject(2, 1, game.playerX, game.playerY - 30, game.playerX, game.playerY);
    }

    @Test
    public void startLoadsStageOneWithItsMusicAndScrolls() {
        phone = Phone.play();
        GameView game = phone.game;
        assertEquals(1, game.levelId);
        // Player.STARTED is the MMAPI state of a player that is playing.
        assertEquals(Player.STARTED, game.soundPlayer.players[0].getState());
        int position = game.renderer.scrollPosition;
        phone.waitFor("scroll", () -> game.renderer.scrollPosition > position + 5);
    }

    @Test
    public void arrowsMoveAndBankTheShipWithinTheScreen() {
        phone = Phone.play();
        GameView game = phone.game;
        emptyBoard(game);
        Sprite ship = game.battle.sprites[4][0];
        game.keyPressed(Phone.RIGHT);
        phone.waitFor("bank right", () -> ship.frame == 2);
        phone.waitFor("right edge", () -> game.playerX == 176);
        game.keyReleased(Phone.RIGHT);
        phone.waitFor("level", () -> ship.frame == 1);
        game.keyPressed(Phone.LEFT);
        phone.waitFor("bank left", () -> ship.frame == 0);
        phone.waitFor("left edge", () -> game.playerX == 0);
        game.keyReleased(Phone.LEFT);
        int y = game.playerY;
        phone.press(Phone.UP, () -> game.playerY < y - 20);
    }

    @Test
    public void shipFiresOneTwoOrThreeShotsByWeaponLevel() {
        phone = Phone.play();
        GameView game = phone.game;
        emptyBoard(game);
        for (int level : new int[] {1, 3, 5}) {
            game.battle.weaponLevel = level;
            Phone.sleep(400);
            // Shots fired on the same frame share a ticks count, so the largest group of live
            // shots with equal ticks is one volley.
            int most = 0;
            for (Sprite shot : game.battle.sprites[1]) {
                int ticks = shot.ticks;
                int volley = 0;
                for (Sprite other : game.battle.sprites[1]) {
                    // x is kept in eighths, so 80 means 10 pixels.
                    volley += other.live && other.ticks == ticks && Math.abs(other.x - shot.x) <= 80 ? 1 : 0;
                }
                most = Math.max(most, volley);
            }
            assertEquals("weapon level " + level, level == 1 ? 1 : level == 3 ? 2 : 3, most);
        }
    }

    @Test
    public void enemiesComeAsTheTablePlacesThemAndFire() {
        phone = Phone.play();
        Battle battle = phone.game.battle;
        Board board = phone.game.board;
        // The enemy's x, shifted from eighths to pixels, matches the table entry only while
        // Board's width stays 176, because Board scales x by width / 176.
        phone.waitFor("first enemy", () -> find(battle.sprites[0], s -> s.kind == board.kinds[0] && s.x >> 3 == board.xs[0]) != null);
        assertTrue(battle.scrollPosition >= board.positions[0]);
        phone.waitFor("enemy fire", () -> find(battle.sprites[2], s -> true) != null);
    }

    @Test
    public void shotsWearDownEnemiesAndAFullBarRaisesTheWeapon() {
        phone = Phone.play();
        GameView game = phone.game;
        Battle battle = game.battle;
        emptyBoard(game);
        battle.addObject(0, 1, game.playerX, 40, -1, -1);
        phone.waitFor("health bar", () -> battle.targetIndex != -1
                && battle.sprites[0][battle.targetIndex].health < battle.sprites[0][battle.targetIndex].maxHealth);
        // A fighter is worth 1 point and 6 experience.
        phone.waitFor("destroyed", () -> game.score == 1);
        assertEquals(6, battle.experience);
        // 62 + 6 = 68 reaches the bar of 1 × 63, so destroy raises the weapon to level 2 and
        // resets experience to 0.
        battle.experience = 62;
        battle.addObject(0, 1, game.playerX, 40, -1, -1);
        phone.waitFor("weapon up", () -> battle.weaponLevel == 2);
        assertTrue(battle.weaponUpgraded);
        assertEquals(0, battle.experience);
        game.score = battle.score = 12345;
        phone.waitFor("score past 9999", () -> game.digitList[1] == 3);
        int position = battle.scrollPosition;
        phone.waitFor("play goes on", () -> battle.scrollPosition > position + 5);
        assertEquals(2, game.digitList[0]);
    }

    @Test
    public void aHitCostsALifeAndTheShipComesBack() {
        phone = Phone.play();
        GameView game = phone.game;
        emptyBoard(game);
        shootShip(game);
        // hit() takes a life and sets playerHit; 20 frames later, while lives is at least 0,
        // update() calls respawn and the ship flies in with arriving set.
        phone.waitFor("hit", () -> game.lives == 1 && game.playerHit);
        phone.waitFor("back", () -> !game.playerHit && !game.battle.arriving);
        assertEquals(2, GameView.gameMode);
    }

    @Test
    public void losingTheLastLifeShowsGameOverAndEndsTheRun() {
        phone = Phone.play();
        GameView game = phone.game;
        emptyBoard(game);
        // From 0 lives, the hit leaves -1, which sets status 1 and stops update() from respawning
        // the ship or starting clearTicks.
        game.lives = 0;
        shootShip(game);
        phone.waitFor("game over", () -> game.stageEndTick != 29999);
        assertFalse(game.playerLevelUp);
        phone.waitFor("title", () -> GameView.gameMode == 1);
    }

    @Test
    public void reachingTheEndPlaysTheClearTuneAndOffersTheNextStage() {
        phone = Phone.play();
        GameView game = phone.game;
        emptyBoard(game);
        // Three more frames bring scrollPosition to scrollLength, after which update() sets
        // clearTicks to 0 while lives is at least 0.
        game.battle.scrollPosition = game.battle.scrollLength - 3;
        phone.waitFor("cleared", () -> game.battle.clearTicks >= 0 && game.playerLevelUp);
        assertTrue(game.stageEndTick != 29999);
        phone.waitFor("offer", () -> GameView.gameMode == 6 && GameView.smsPromptType == 2);
    }

    @Test
    public void starQuitsDuringPlay() throws Exception {
        phone = Phone.play();
        phone.game.keyPressed(Phone.STAR);
        phone.midlet.thread.join(5000);
        assertFalse(phone.midlet.thread.isAlive());
    }
}
