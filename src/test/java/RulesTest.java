/*
 * Drives Battle and SaveStore directly, with no key presses, after a single Phone.title start that
 * every test in the class shares. The battle helper builds a stage on setup(1, 1) with a chosen
 * number of lives and the player at (88, 150). The kill helper stacks objects on one point and
 * runs collision checks, so the target of the given kind is struck for certain. The tests check
 * weapon levels, the hit that takes the last life, the end of the stage, and where a score enters
 * the table after the record store has been closed and reopened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules: weapon levels, the last hit, the stage end and the score table. */
public class RulesTest {

    /**
     * Opened once in host() and closed once in close(), so all tests run in the same emulated
     * phone.
     */
    static Phone phone;

    @BeforeClass
    public static void host() {
        phone = Phone.title();
    }

    @AfterClass
    public static void close() throws Exception {
        phone.close();
    }

    /**
     * Only lives and the player position vary; every battle starts from Battle(false) and setup(1,
     * 1).
     */
    static Battle battle(int lives) {
        Battle battle = new Battle(false);
        battle.setup(1, 1);
        battle.lives = lives;
        battle.playerX = 88;
        battle.playerY = 150;
        return battle;
    }

    /**
     * The target of the given kind goes at (88, 40) with the first argument 0; objects of kind 1
     * go at the same point with first argument 1. One more is added before each of the 20
     * collision checks, so the target is hit whatever number of hits it needs.
     */
    static void kill(Battle battle, int kind) {
        battle.addObject(0, kind, 88, 40, -1, -1);
        battle.addObject(1, 1, 88, 40, -1, -1);
        for (int i = 0; i < 20; i++) {
            battle.addObject(1, 1, 88, 40, -1, -1);
            battle.checkCollisions();
        }
    }

    @Test
    public void weaponLevelStepsUpToFiveWhereTheBarStaysFull() {
        Battle battle = battle(2);
        // One kill of kind 2 gives 5 score and 30 experience.
        kill(battle, 2);
        assertEquals(5, battle.score);
        assertEquals(30, battle.experience);
        // Each round puts experience one short of level * 63 (for example 188 at level 3), so one
        // kind-1 kill tips it over. The weapon level then rises by one and experience goes back to
        // 0.
        for (int level = 1; level < 5; level++) {
            battle.experience = level * 63 - 1;
            // Cleared first, so each round's assertTrue proves that this round set the flag.
            battle.weaponUpgraded = false;
            kill(battle, 1);
            assertEquals(level + 1, battle.weaponLevel);
            assertEquals(0, battle.experience);
            assertTrue(battle.weaponUpgraded);
        }
        // At level 5, 314 becomes 315 (5 * 63). The bar stays full, with no sixth level and no
        // reset to 0.
        battle.experience = 5 * 63 - 1;
        kill(battle, 1);
        assertEquals(5, battle.weaponLevel);
        assertEquals(5 * 63, battle.experience);
    }

    @Test
    public void aHitWithNoLifeLeftReportsStatusOnceAndTheShipStaysDown() {
        // No lives left, so the next hit is the last one.
        Battle battle = battle(0);
        // The first argument 2 places an object of kind 1 on the player's own point, (88, 150).
        battle.addObject(2, 1, 88, 150, -1, -1);
        battle.update();
        battle.checkCollisions();
        assertEquals(1, battle.getStatus());
        assertEquals(-1, battle.lives);
        assertTrue(battle.playerHit);
        // Forty more hits at the same point all report status 0 and leave lives at -1. The status
        // 1 comes once, and the ship is not hit again.
        for (int i = 0; i < 40; i++) {
            battle.addObject(2, 1, 88, 150, -1, -1);
            battle.update();
            battle.checkCollisions();
            assertEquals(0, battle.getStatus());
        }
        assertTrue(battle.playerHit);
        assertEquals(-1, battle.lives);
    }

    @Test
    public void theStageEndSetsClearTicksOnce() {
        Battle battle = battle(1);
        // One step short of scrollLength. The first update leaves clearTicks at -1, and only the
        // next update starts it at 0.
        battle.scrollPosition = battle.scrollLength - 1;
        battle.update();
        assertEquals(-1, battle.clearTicks);
        battle.update();
        assertEquals(0, battle.clearTicks);
        // Setting clearTicks to 5 by hand shows that a further update neither restarts it nor
        // moves the scroll past scrollLength.
        battle.clearTicks = 5;
        battle.update();
        assertEquals(5, battle.clearTicks);
        assertEquals(battle.scrollLength, battle.scrollPosition);
    }

    @Test
    public void aScoreEntersBelowTheFirstHigherEntryOrNotAtAll() throws Exception {
        // Removes any saved table, so SaveStore starts from its default entries. The exception is
        // ignored when no store exists yet.
        try {
            RecordStore.deleteRecordStore("scores");
        } catch (Exception e) {
        }
        SaveStore store = new SaveStore();
        // A score equal to entry 4 does not enter. One point above entry 2 ranks at 2.
        assertEquals(-1, store.findRank(store.getScore(4)));
        assertEquals(2, store.findRank(store.getScore(2) + 1));
        int second = store.getScore(1);
        int third = store.getScore(2);
        int last = store.getScore(3);
        // Stores the score last passed to findRank (getScore(2) + 1) at rank 2 under ABC.
        // Reopening the store proves it was written. Entries 2 and 3 move down to 3 and 4, and the
        // old entry 4 drops out.
        store.saveRecord(2, "ABC");
        store.close();
        store = new SaveStore();
        assertEquals(second, store.getScore(1));
        assertEquals(third + 1, store.getScore(2));
        assertEquals("ABC", store.getName(2));
        assertEquals(third, store.getScore(3));
        assertEquals(last, store.getScore(4));
        assertFalse("ABC".equals(store.getName(3)));
        store.close();
    }
}
