/*
 * Drives a running game through the Phone helper, which starts the MIDlet, paints frames and sends
 * key codes, and checks GameCanvas fields after each step. setUp takes every test from boot
 * through the menus to level 1 with the intro autopilot running and the game's random sequence
 * seeded with 1. Time moves only when a frame is painted, either a fixed number of frames through
 * frames and hold or in bounded loops that stop on a state change. Sprites are placed directly
 * with spawnSprite and counted by type with countSprites. tearDown stops the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Live play on level 1: steering, firing, kills, pickups, crashes and the pause menu.
public class PlayTest {
    /**
     * Set fresh in setUp for each test and shared by the helpers below.
     */
    private GameCanvas game;

    // Boots, picks the first language and Play (level 1), leaves the level text and stops as the
    // intro autopilot starts flying the ship in.
    @Before
    public void setUp() throws Exception {
        Phone.start();
        // Paints at most 100 frames until the canvas has a game in state 0, so a boot that never
        // gets there fails the assertion below rather than looping forever.
        for (int i = 0; i < 100 && (Phone.canvas.game == null || Phone.canvas.game.state != 0); i++) {
            Phone.paint();
        }
        game = Phone.canvas.game;
        assertEquals(5, game.screenId);
        Phone.key(-6);
        Phone.key(-6);
        // Waits up to 10 seconds of real time for state 2, sleeping briefly between frames.
        long end = System.currentTimeMillis() + 10000;
        while (game.state != 2 && System.currentTimeMillis() < end) {
            Phone.paint();
            Thread.sleep(2);
        }
        assertEquals(20, game.screenId);
        // Seeded here, after the level text is up, so the play that each test sees starts from the
        // same random sequence.
        game.random.setSeed(1);
        Phone.key(-6);
        assertEquals(1, game.state);
        assertEquals(1, game.renderPhase);
        assertTrue(game.introRunning);
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void arrowsAndDigitsSteerTheShipButTheLeftSoftKeyDoesNot() throws Exception {
        flyIn();
        // key, then the expected signs of the x and y moves
        int[][] moves = {{-4, 1, 0}, {54, 1, 0}, {-3, -1, 0}, {52, -1, 0},
                {-1, 0, -1}, {50, 0, -1}, {-2, 0, 1}, {56, 0, 1}, {-6, 0, 0}};
        // Only the sign of each move is compared, so the test does not depend on the ship's speed.
        // A key is held for two frames and then released for one.
        for (int[] move : moves) {
            int x = game.spriteX[0];
            int y = game.spriteY[0];
            hold(move[0], 2);
            assertEquals("x after key " + move[0], move[1], Integer.signum(game.spriteX[0] - x));
            assertEquals("y after key " + move[0], move[2], Integer.signum(game.spriteY[0] - y));
        }
    }

    @Test
    public void shipFiresAfterTheIntroAndChargesWhileFireIsHeld() throws Exception {
        while (game.introRunning) {
            assertEquals(0, game.countSprites(33));
            Phone.paint();
        }
        frames(2);
        assertTrue("auto-fire", game.countSprites(33) > 0);

        // Holding fire shows the charge orb; a full charge fires the strongest shot, 27.
        Phone.press(-5);
        frames(14);
        assertEquals(1, game.countSprites(2));
        Phone.release(-5);
        frames(1);
        assertEquals(0, game.countSprites(2));
        assertEquals(1, game.countSprites(27));

        // Without auto-fire (set directly; the option has its own test) a tap on 5 fires one shot.
        game.autoFire = false;
        // Shots already in flight need up to 20 frames to leave before a single tap can be
        // counted.
        for (int i = 0; i < 20 && game.countSprites(33) > 0; i++) {
            Phone.paint();
        }
        assertEquals(0, game.countSprites(33));
        Phone.press(53);
        frames(1);
        Phone.release(53);
        frames(1);
        assertEquals(1, game.countSprites(33));
    }

    @Test
    public void shotsDestroyAnEnemyAndScoreItsDamage() throws Exception {
        flyIn();
        int score = game.score;
        // A carrier placed in front of the ship; it drops a laser pickup when destroyed.
        int slot = game.spawnSprite(game.spriteX[0] + 60000, game.spriteY[0], 97);
        // The loop ends as soon as the slot holds something other than the carrier, with a limit
        // of 20 frames.
        for (int i = 0; i < 20 && game.spriteIds[slot] == 97; i++) {
            Phone.paint();
        }
        assertNotEquals(97, game.spriteIds[slot]);
        // The score rises by the carrier's type health times 200; a health of 3, for example, adds
        // 600.
        assertEquals(score + game.typeHealth[97] * 200, game.score);
        assertEquals(1, game.countSprites(49));
        // Id 1 in slot 0 means the ship is still alive.
        assertEquals(1, game.spriteIds[0]);
    }

    @Test
    public void pickupsChangeWeaponAndAddForcePodsOrbitersAndSpeed() throws Exception {
        flyIn();
        // Each pickup is placed on the ship, which collects it on the next tick.
        pickUp(49);
        assertEquals(1, game.weaponType);
        assertEquals(1, game.forceLevel);
        assertEquals(7, game.spriteIds[game.forceSprite]);
        pickUp(51);
        assertEquals(3, game.weaponType);
        assertEquals(2, game.forceLevel);
        assertEquals(6, game.spriteIds[game.forceSprite]);

        pickUp(40);
        assertEquals(9, game.spriteIds[game.firstPodSprite]);
        pickUp(40);
        assertEquals(41, game.spriteIds[game.secondPodSprite]);

        pickUp(52);
        frames(2);
        assertEquals(1, game.countSprites(29));
        assertEquals(1, game.countSprites(30));

        // The one-frame move before the speed pickup sets the baseline that the move after it must
        // beat.
        int x = game.spriteX[0];
        hold(-4, 1);
        int slow = game.spriteX[0] - x;
        pickUp(53);
        assertEquals(1, game.countSprites(70));
        x = game.spriteX[0];
        hold(-4, 1);
        assertTrue(game.spriteX[0] - x > slow);
    }

    // The chain (weapon 3 at force level 3) fires only into free slots: with every slot taken
    // before each frame, play goes on.
    @Test
    public void theChainWaitsWhileEverySlotIsTaken() throws Exception {
        flyIn();
        for (int i = 0; i < 3; i++) {
            pickUp(51);
        }
        assertEquals(3, game.forceLevel);
        // The force may need several frames to reach the ship after the third pickup.
        for (int i = 0; i < 40 && !game.forceAttached; i++) {
            Phone.paint();
        }
        assertTrue(game.forceAttached);
        for (int i = 0; i < 20; i++) {
            // Sixty-four spawns before every frame keep the slots full, as the comment above the
            // test describes.
            for (int j = 0; j < 64; j++) {
                game.spawnSprite(150000, 40000, 40);
            }
            Phone.paint();
        }
        // Play went on through 20 full frames and the ship is still alive.
        assertEquals(1, game.spriteIds[0]);
    }

    @Test
    public void crashingIntoTheFloorCostsALifeAndRestartsAtTheCheckpoint() throws Exception {
        flyIn();
        // Let the level scroll past its second checkpoint (column 50).
        for (int i = 0; i < 600 && game.checkpointIndex == 0; i++) {
            Phone.paint();
        }
        assertEquals(1, game.checkpointIndex);
        assertEquals("ship alive at the checkpoint", 1, game.spriteIds[0]);
        int lives = game.lives;
        int checkpoint = game.checkpointColumns[1];

        // Key -2 moves the ship down, as the steering test shows. It is held until slot 0 no
        // longer holds the ship.
        Phone.press(-2);
        for (int i = 0; i < 40 && game.spriteIds[0] == 1; i++) {
            Phone.paint();
        }
        Phone.release(-2);
        assertEquals(0, game.spriteIds[0]);
        assertEquals(1, game.countSprites(37));
        // The death phase 6 follows play phase 1, and play then resumes after it.
        for (int i = 0; i < 40 && game.renderPhase == 1; i++) {
            Phone.paint();
        }
        assertEquals(6, game.renderPhase);
        for (int i = 0; i < 40 && game.renderPhase == 6; i++) {
            Phone.paint();
        }
        assertEquals(1, game.renderPhase);
        assertEquals(lives - 1, game.lives);
        assertEquals(1, game.spriteIds[0]);
        // After a crash the ship restarts at a fixed position, and the map restarts 9 columns
        // after the checkpoint column.
        assertEquals(44000, game.spriteX[0]);
        assertEquals(90000, game.spriteY[0]);
        assertEquals(checkpoint + 9, game.mapColumn);
        assertTrue("invulnerable after the respawn", game.invulnerableTimer > 0);
    }

    @Test
    public void pauseMenuResumesChangesOptionsAndLeavesToTheMainMenu() throws Exception {
        flyIn();
        Phone.key(-7);
        assertEquals(2, game.renderPhase);
        assertEquals(6, game.screenId);
        // Scroll position in sub-column units with 12 per column; column 5 at offset 3, for
        // example, gives 63.
        int column = game.mapColumn * 12 + game.mapSubOffset;
        frames(10);
        assertEquals("frozen", column, game.mapColumn * 12 + game.mapSubOffset);

        // The left soft key resumes play.
        Phone.key(-6);
        assertEquals(1, game.renderPhase);
        frames(10);
        assertTrue("scrolls again", game.mapColumn * 12 + game.mapSubOffset > column);

        // Options: volume, then auto-fire (the hidden vibration entry is skipped), then back.
        Phone.key(-7);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(7, game.screenId);
        int volume = game.soundPlayer.volumeLevel;
        // Selecting the first options entry changes the volume level.
        Phone.key(-6);
        assertNotEquals(volume, game.soundPlayer.volumeLevel);
        boolean autoFire = game.autoFire;
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(!autoFire, game.autoFire);
        // The right soft key goes back from options to the pause screen 6.
        Phone.key(-7);
        assertEquals(6, game.screenId);

        // Two entries down from the top of the pause menu leaves for the main menu, state 0 and
        // screen 0.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(0, game.state);
        assertEquals(0, game.screenId);
    }

    @Test
    public void pauseMenuExitEndsTheMidlet() throws Exception {
        flyIn();
        Phone.key(-7);
        // Three entries down from the top of the pause menu is exit.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        assertTrue(game.exitRequested);
        // Waits up to 200 times 10 ms for MIDletBridge to stop reporting this MIDlet as current.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) {
            Thread.sleep(10);
        }
        assertNotSame("MIDlet destroyed", Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void harderDifficultySpeedsUpEnemyShots() throws Exception {
        flyIn();
        // A straight shot (type 68) well below the ship.
        int slot = game.spawnSprite(170000, 130000, 68);
        // One frame lets the shot take its velocity at the starting difficulty.
        frames(1);
        int easy = game.spriteVelX[slot];
        // The hardest difficulty, set directly: the menu offers it only after the game is won.
        game.difficulty = 3;
        frames(1);
        assertEquals(68, game.spriteIds[slot]);
        // The shot moves left, so a faster shot has a more negative velocity.
        assertTrue(easy < 0);
        assertTrue(game.spriteVelX[slot] < easy);
    }

    /**
     * Paints at most 100 frames until the intro autopilot hands control to the player.
     */
    private void flyIn() throws Exception {
        for (int i = 0; i < 100 && game.introRunning; i++) {
            Phone.paint();
        }
        assertFalse(game.introRunning);
    }

    /**
     * The pickup is spawned on the ship's own position, and after one frame no sprite of that type
     * may remain.
     */
    private void pickUp(int type) throws Exception {
        game.spawnSprite(game.spriteX[0], game.spriteY[0], type);
        frames(1);
        assertEquals(0, game.countSprites(type));
    }


    /**
     * One more frame after the release so the game handles it before the caller reads any state.
     */
    private void hold(int keyCode, int count) throws Exception {
        Phone.press(keyCode);
        frames(count);
        Phone.release(keyCode);
        frames(1);
    }

    /**
     * Each paint advances the game by one frame.
     */
    private void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.paint();
        }
    }
}
