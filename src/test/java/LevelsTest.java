import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Levels from start to end: the level-1 run to the demo end, respawn, game over and the table,
// levels 2-7 (started directly, behind the unlock check) and the ending after level 7.
public class LevelsTest {
    /**
     * SELECT and BACK are the soft keys; DOWN_ARROW is the navigation key the options menu is
     * walked with.
     */
    private static final int SELECT = -6;
    private static final int BACK = -7;
    private static final int DOWN_ARROW = -2;
    /**
     * UP, DOWN, RIGHT and FIRE are the keypad digits '2', '8', '6' and '5' by character code, so
     * play is steered by digits.
     */
    private static final int UP = 50;
    private static final int DOWN = 56;
    private static final int RIGHT = 54;
    private static final int FIRE = 53;

    // A hang (a busy loop in a paint) fails the test instead of stalling the build.
    @Rule
    public final Timeout timeout = Timeout.seconds(60);

    // The loader thread dies silently on an exception; this keeps what killed it.
    private volatile Throwable uncaught;
    /**
     * The move key held now, 0 for none; holdMove presses and releases only when this changes.
     */
    private int heldMove;
    private boolean firing;

    @Before
    public void setUp() {
        // Set per test; only the current game's loader thread is recorded, so paintUntil and
        // playToResult can fail fast. Other threads are only printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            GameCanvas game = Phone.canvas == null ? null : Phone.canvas.game;
            if (game != null && thread == game.loaderThread) {
                uncaught = e;
            }
            e.printStackTrace();
        });
    }

    @After
    public void tearDown() throws Exception {
        // Reset so this test's handler does not outlive it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Phone.stop();
    }

    @Test
    public void levelOneRunsFromTheMenuToTheDemoEnd() throws Exception {
        startFromMenu(false);
        GameCanvas game = game();
        // Invulnerable for the run: the level's course is checked, not the pilot's dodging.
        game.invulnerableTimer = -1;
        assertEquals("boss", playToResult());
        assertEquals(18, game.screenId);
        Phone.key(SELECT);
        // Without the unlock key the demo ends here.
        assertEquals(19, game.screenId);
        Phone.key(SELECT);
        assertEquals(0, game.state);
        assertEquals(0, game.screenId);
    }

    @Test
    public void aLostLifeRestartsAtTheCheckpoint() throws Exception {
        startFromMenu(true);
        GameCanvas game = game();
        // Invulnerable until well past the second checkpoint.
        game.invulnerableTimer = -1;
        paintUntil("the second checkpoint", 1000,
                () -> game.checkpointIndex == 1 && game.mapColumn >= game.checkpointColumns[1] + 20);
        // Vulnerable again, so the crash costs a life.
        game.invulnerableTimer = 0;
        int lives = game.lives;
        Phone.press(DOWN);
        paintUntil("a crash into the floor", 200, () -> game.renderPhase == 6);
        Phone.release(DOWN);
        paintUntil("the respawn", 200, () -> game.renderPhase == 1);
        // The respawn puts the map 9 columns past the checkpoint's column, e.g. checkpoint 300
        // gives 309. The 20-column lead makes this a step back.
        assertEquals(game.checkpointColumns[1] + 9, game.mapColumn);
        assertEquals(lives - 1, game.lives);
    }

    @Test
    public void gameOverTakesTheNameIntoTheSavedTable() throws Exception {
        startFromMenu(true);
        GameCanvas game = game();
        paintUntil("the intro's end", 500, () -> !game.introRunning);
        // A score that beats the table's last entry (75000), and four levels open on the hardest
        // difficulty, as if earned.
        game.score = 80000;
        game.levelCounts[3] = 4;
        // Every life flies into the floor.
        paintUntil("game over", 3000, () -> {
            // keyDown guards against pressing again while DOWN is still held from the last life.
            if (game.renderPhase == 1 && !game.keyDown) {
                Phone.press(DOWN);
            }
            return game.renderPhase == 7;
        });
        assertEquals(0, game.lives);
        Phone.key(SELECT);
        assertEquals(11, game.screenId);
        int slot = game.editSlot;
        // "AB": A, cursor right, B.
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(SELECT);
        // The name keeps 7 places; those not entered stay '_'.
        assertEquals("AB_____", game.highScoreNames[slot]);
        assertEquals(20, game.screenId);
        RecordStore store = RecordStore.openRecordStore("s", false);
        // ISO-8859-1 maps each byte to one char, so the name is found without knowing the record's
        // layout.
        String saved = new String(store.getRecord(1), "ISO-8859-1");
        store.closeRecordStore();
        assertTrue(saved.contains("AB_____"));

        // Restarts on the kept record store: the table and the levels open must come back from it.
        boot(true);
        assertEquals("AB_____", game().highScoreNames[slot]);
        assertEquals(80000, game().highScores[slot]);
        assertEquals(4, game().levelCounts[3]);
    }

    @Test
    public void levelsTwoToSixPlayToTheirResult() throws Exception {
        // Level 5 ends by its kind-289 spawner; level 7 runs in the ending's test.
        String[] ends = { null, null, "boss", "boss", "boss", "spawner", "boss" };
        // ends is indexed by level number; slots 0 and 1 are unused.
        for (int level = 2; level <= 6; level++) {
            // The time is only printed, never asserted.
            long start = System.currentTimeMillis();
            startDirectly(level);
            // Invulnerable, as on level 1.
            game().invulnerableTimer = -1;
            assertEquals("level " + level, ends[level], playToResult());
            assertEquals(18, game().screenId);
            System.out.println("Level " + level + " ended by " + ends[level] + " in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Test
    public void levelSevenLeadsToTheEndingAndAHarderLoop() throws Exception {
        startDirectly(7);
        GameCanvas game = game();
        // Invulnerable, as on level 1.
        game.invulnerableTimer = -1;
        assertEquals("boss", playToResult());
        int score = game.score;
        int lives = game.lives;
        Phone.key(SELECT);
        // Ending part 1 (screen 14, shown on the text panel).
        assertEquals(20, game.screenId);
        // strings[0] because boot picks the first language.
        assertEquals(game.strings[0][40], game.title);
        assertEquals(15, game.leftTarget);
        Phone.key(SELECT);
        // Part 2 raises the difficulty.
        assertEquals(game.strings[0][34], game.title);
        assertEquals(16, game.leftTarget);
        assertEquals(1, game.difficulty);
        Phone.key(SELECT);
        // Screen 16: level 1 again, score and lives kept, no intro.
        waitForIntro(1);
        assertEquals(1, game.difficulty);
        assertEquals(score, game.score);
        assertEquals(lives, game.lives);
        assertFalse(game.introRunning);
    }

    // The level-7 boss hides past the right edge between attacks and comes back where it was.
    @Test
    public void levelSevenBossComesBackAfterHiding() throws Exception {
        startDirectly(7);
        GameCanvas game = game();
        // Invulnerable, and no fire (autofire is off): the boss is only watched.
        game.invulnerableTimer = -1;
        // A one-element array, so the lambda can write the slot it found.
        int[] boss = {0};
        paintUntil("the boss hiding", 2000, () -> {
            // Scans slots 63 down to 1. With no match it stops at 0, and the id test below keeps
            // slot 0 from counting.
            for (boss[0] = 63; boss[0] > 0 && game.spriteIds[boss[0]] != 283; boss[0]--) {
            }
            // Coordinates are in thousandths of a pixel: 176000 is the right edge of the 176-pixel
            // screen.
            return game.mapComplete && game.spriteIds[boss[0]] == 283 && game.spriteX[boss[0]] > 176000;
        });
        // Hiding adds 180000 (180 px) to x; the boss must return to exactly x - 180000.
        int shown = game.spriteX[boss[0]] - 180000;
        paintUntil("the boss back", 400, () -> game.spriteX[boss[0]] < 176000);
        assertEquals(shown, game.spriteX[boss[0]]);
    }

    // The hardest setting (difficulty 3, level 7, force level 3) leaves no aim jitter: a kind-1
    // shooter (type 147) still fires its aimed shot.
    @Test
    public void shootersFireAtTheHardestSetting() throws Exception {
        startDirectly(7);
        GameCanvas game = game();
        game.invulnerableTimer = -1;
        game.difficulty = 3;
        // Three upgrades make force level 3.
        for (int i = 0; i < 3; i++) {
            game.upgradeForce();
        }
        // At (100 px, 150 px). Sprites of type 15 are what the wait counts as the aimed shot.
        game.spawnSprite(100000, 150000, 147);
        paintUntil("an aimed shot", 100, () -> game.countSprites(15) > 0);
        assertEquals(970, game.difficultyFactor);
    }

    // A hopping walker (type 188, level 3) rising under the ceiling stops at it and falls back.
    @Test
    public void hoppingWalkerStopsAtTheCeiling() throws Exception {
        startDirectly(3);
        GameCanvas game = game();
        game.invulnerableTimer = -1;
        // Row 0 is solid across the screen; the walker's top starts half a pixel below it, rising.
        int slot = game.spawnSprite(120000, 60000, 188);
        // Puts the walker's top at 12500, half a pixel under 12000, the line its top must stay on
        // or below.
        game.spriteY[slot] = 12500 + game.spriteHalfHeight[slot];
        game.spriteAge[slot] = 30;
        Phone.paint();
        assertEquals(188, game.spriteIds[slot]);
        assertEquals(-1, game.spriteAge[slot]);
        assertTrue(game.spriteY[slot] - game.spriteHalfHeight[slot] >= 12000);
    }

    private static GameCanvas game() {
        return Phone.canvas.game;
    }

    private void paintUntil(String what, int frames, Callable<Boolean> condition) throws Exception {
        // The condition is tested before each frame, so a condition already true paints nothing,
        // and at most frames frames are painted.
        for (int i = 0; !condition.call(); i++) {
            assertNull("the level loader thread died", uncaught);
            assertTrue("no " + what + " after " + i + " frames", i < frames);
            Phone.paint();
            // Sleeps only while loading (no game, or renderPhase 0), so frames in play run at full
            // speed.
            if (game() == null || game().renderPhase == 0) {
                // Gives the level loader thread time.
                Thread.sleep(1);
            }
        }
    }


    // Boots with a fresh (or the kept) record store and picks the first language.
    private void boot(boolean keepRecords) throws Exception {
        Phone.start(keepRecords);
        paintUntil("language menu", 400, () -> game() != null && game().state == 0);
        Phone.key(SELECT);
        assertEquals(0, game().screenId);
    }

    // Options > autofire off: otherwise a plain shot leaves with every charged one, and on level 6
    // it makes the boss close before the charge arrives.
    private static void autofireOff() throws Exception {
        // Down to Options, select, down to the autofire item, select to toggle it.
        Phone.key(DOWN_ARROW);
        Phone.key(SELECT);
        Phone.key(DOWN_ARROW);
        Phone.key(SELECT);
        assertFalse(game().autoFire);
        Phone.key(BACK);
        assertEquals(0, game().screenId);
    }

    // Main menu > Play starts level 1 (levelCounts is 1 and difficulty 0: no more menus).
    private void startFromMenu(boolean autofire) throws Exception {
        boot(false);
        if (!autofire) {
            autofireOff();
        }
        Phone.key(SELECT);
        waitForIntro(1);
    }

    // Levels 2-7 lie behind the unlock check: started as the menus start a level.
    private void startDirectly(int level) throws Exception {
        boot(false);
        autofireOff();
        game().startLevel(level);
        game().setState(1);
        waitForIntro(level);
    }

    // The loader thread ends on the intro text (screen 20, select leads to 17); select plays.
    private void waitForIntro(int level) throws Exception {
        paintUntil("level " + level + " intro", 2000,
                () -> game().state == 2 && game().screenId == 20 && game().leftTarget == 17);
        assertTrue(game().loadingDone);
        assertEquals(level, game().levelNumber);
        // Seeded after loading and before play, so each run draws the same numbers.
        game().random.setSeed(1);
        Phone.key(SELECT);
        assertEquals(1, game().state);
        assertEquals(1, game().renderPhase);
    }

    // Plays with the pilot until the map stops at the last checkpoint, then on to the result
    // screen. Returns what began the end sequence: "boss" (a kill), "timer" (mapCompleteDelay
    // ticks after the stop) or "spawner" (level 5's kind 289).
    private String playToResult() throws Exception {
        GameCanvas game = game();
        // The map halts 9 columns before the last checkpoint's column, e.g. 500 gives 491.
        int stop = game.checkpointColumns[game.checkpointColumns.length - 1] - 9;
        String end = null;
        boolean exploded = false;
        for (int i = 0; game.state == 1; i++) {
            assertNull("the level loader thread died", uncaught);
            assertTrue("level " + game.levelNumber + " still in play after " + i + " frames", i < 4000);
            assertEquals(1, game.renderPhase);
            // Read before the frame, so a change made during this frame is seen.
            boolean stopped = game.mapComplete;
            boolean active = game.endSequenceActive;
            int score = game.score;
            pilot(i);
            Phone.paint();
            // Once the map has stopped, its column must not move again.
            if (stopped) {
                assertEquals(stop, game.mapColumn);
            }
            if (!active && game.endSequenceActive) {
                assertTrue("end sequence before the map stopped", game.mapComplete);
                // The timer is tested first. A kind-289 sprite still present means the spawner;
                // otherwise the boss.
                end = game.mapCompleteTicks == game.mapCompleteDelay ? "timer"
                        : game.countSprites(289) > 0 ? "spawner" : "boss";
                if (end.equals("boss")) {
                    // Killed while ActorUpdater had it vulnerable, for the kill bonus.
                    assertTrue(game.bossVulnerable);
                    // The kill bonus arrives in the same frame as the kill.
                    assertTrue(game.score - score >= 5000);
                }
            }
            // Sprites 38 and 39 during the end sequence count as the explosion. Level 5 must have
            // none.
            exploded |= game.endSequenceActive && game.countSprites(38) + game.countSprites(39) > 0;
        }
        // Releases every held key, so nothing stays pressed into the result screen or the next
        // level.
        holdMove(0);
        if (firing) {
            Phone.release(FIRE);
            firing = false;
        }
        assertEquals(18, game.screenId);
        assertEquals(game.levelNumber != 5, exploded);
        return end;
    }

    private void holdMove(int keyCode) {
        if (heldMove != keyCode) {
            if (heldMove != 0) {
                Phone.release(heldMove);
            }
            if (keyCode != 0) {
                Phone.press(keyCode);
            }
            heldMove = keyCode;
        }
    }

    // Flies level with the weakest destructible boss part on screen and fires full charges (fire
    // held, released every 16th frame; autofire off).
    private void pilot(int frame) {
        GameCanvas game = game();
        int target = -1;
        // Slot 0 is the ship; parts are in 1-63. Health 127 marks indestructible parts, so only
        // 1-126 can be targets. Only parts between x 60 px and the right edge count.
        for (int i = 1; i < 64; i++) {
            if (game.typeCategory[game.spriteIds[i]] == 6 && game.spriteHealth[i] > 0
                    && game.spriteHealth[i] < 127 && game.spriteX[i] > 60000 && game.spriteX[i] < 176000
                    && (target < 0 || game.spriteHealth[i] < game.spriteHealth[target])) {
                target = i;
            }
        }
        int dy = target < 0 ? 0 : aim(game, target) - game.spriteY[0];
        // A 3 px dead band keeps the ship from wobbling around the target line.
        holdMove(dy > 3000 ? DOWN : dy < -3000 ? UP : 0);
        // Fire is held 15 frames and let go on the 16th, which sends the charge.
        boolean fire = frame % 16 != 15;
        if (fire != firing) {
            if (fire) {
                Phone.press(FIRE);
            } else {
                Phone.release(FIRE);
            }
            firing = fire;
        }
    }

    // The point nearest the target's centre that it can be hit at, clear (by the 3 px the pilot
    // may miss by) of indestructible parts in front of it; the centre if there is none.
    private static int aim(GameCanvas game, int target) {
        // Tries 1 px steps out from the centre, below before above, to 4 px past the half height.
        for (int d = 0; d <= game.spriteHalfHeight[target] + 4000; d += 1000) {
            for (int y : new int[] { game.spriteY[target] + d, game.spriteY[target] - d }) {
                // The line and 3 px either side must all be clear.
                if (!covered(game, target, y - 3000) && !covered(game, target, y + 3000)
                        && !covered(game, target, y)) {
                    return y;
                }
            }
        }
        return game.spriteY[target];
    }

    // Whether a full charge (14 px tall) at y meets an indestructible part before the target.
    private static boolean covered(GameCanvas game, int target, int y) {
        for (int i = 1; i < 64; i++) {
            // In front means its left edge lies left of the target's, on the shot's path. The 8000
            // margin widens the overlap test by the charge's half height.
            if (game.spriteIds[i] != 0 && game.spriteHealth[i] == 127
                    && game.spriteX[i] - game.spriteHalfWidth[i]
                            < game.spriteX[target] - game.spriteHalfWidth[target]
                    && Math.abs(game.spriteY[i] - y) < game.spriteHalfHeight[i] + 8000) {
                return true;
            }
        }
        return false;
    }
}
