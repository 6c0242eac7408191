/*
 * Drives the game's menus through the Phone host: each test starts the Midlet, paints frames and
 * sends key codes, then checks GameCanvas fields such as screenId, menuCursor and menuItems
 * against the game's string tables. launch boots and answers the start-up language menu, and
 * choose moves the cursor down before selecting, so each menu path here begins at the main menu,
 * screen 0. Private fields (the sound player's Sound array, the Midlet's loop thread) are read by
 * reflection. tearDown stops the Midlet after every test, and a start that keeps the records is
 * how saved settings are checked across runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

// Launch, main menu, options, help, about, high scores, exit and the pause menu, driven by keys.
public class MenusTest {
    private static final int SELECT = -6;
    private static final int BACK = -7;
    /**
     * Arrow codes as the canvas receives them, unlike the digit codes LevelsTest flies with.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;

    @After
    public void tearDown() throws Exception {
        // Ends the Midlet loop so the next test's start does not find the old one still running.
        Phone.stop();
    }

    private static GameCanvas game() {
        return Phone.canvas.game;
    }

    // Paints frames until the condition holds.
    private static void paintUntil(String what, Callable<Boolean> condition) throws Exception {
        // Up to 400 frames, each followed by a 1 ms sleep, then fails naming the frame count.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("no " + what + " after " + i + " frames", i < 400);
            Phone.paint();
            // Gives the level loader thread time.
            Thread.sleep(1);
        }
    }


    // Moves the menu cursor down to the item, then selects it.
    private static void choose(int item) throws Exception {
        // Only moves down: an item above the cursor is never reached. Skipped items can carry the
        // cursor past the target, so the assertion checks it landed exactly there.
        while (game().menuCursor < item) {
            Phone.key(DOWN);
        }
        assertEquals(item, game().menuCursor);
        Phone.key(SELECT);
    }

    // Boots and picks the language on the start-up language menu.
    private static void launch(boolean keepRecords, int language) throws Exception {
        Phone.start(keepRecords);
        paintUntil("language menu", () -> game() != null && game().state == 0);
        // Screen 5 is the language menu; the chosen item is the language index.
        assertEquals(5, game().screenId);
        choose(language);
        assertEquals(0, game().screenId);
    }

    private static String text(int index) {
        // Reads the chosen language's table; before a choice languageIndex is -1 and this would
        // throw.
        return game().strings[game().languageIndex][index];
    }

    private static void assertMainMenu(int language) {
        assertEquals(language, game().languageIndex);
        for (int i = 0; i < 6; i++) {
            // The main menu's six items are strings 96 to 101 of that language.
            assertEquals(game().strings[language][96 + i], game().menuItems[0][i]);
        }
    }

    private static Sound sound(int index) throws Exception {
        // The sounds array is private to SoundPlayer, so it is read by reflection.
        Field sounds = SoundPlayer.class.getDeclaredField("sounds");
        sounds.setAccessible(true);
        return ((Sound[]) sounds.get(game().soundPlayer))[index];
    }

    private static boolean lit() {
        // Samples every second row and column; any non-black pixel counts, since pixel() drops the
        // alpha byte.
        for (int y = 0; y < Phone.HEIGHT; y += 2) {
            for (int x = 0; x < Phone.WIDTH; x += 2) {
                if (Phone.pixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void launchShowsLogoLoadingAndLanguageMenuThenMainMenu() throws Exception {
        Phone.start();
        Phone.paint();
        // The first frame draws the logo before any GameCanvas exists.
        assertNull(game());
        assertTrue("logo drawn", lit());
        // Hidden on the logo, as by a call, before the game exists: nothing to pause.
        Phone.canvas.hideNotify();
        Phone.paint();
        Phone.paint();
        // State -2 is the loading phase; each paint advances it until state 0.
        assertEquals(-2, game().state);
        int steps = 0;
        while (game().state != 0) {
            Phone.paint();
            steps++;
            assertTrue(steps < 100);
        }
        // Nine loading steps, with the splash held on step 7.
        assertTrue("loading steps " + steps, steps >= 9);
        assertEquals(5, game().screenId);
        // No language yet: -1 until the language menu is answered.
        assertEquals(-1, game().languageIndex);
        assertEquals("Français", game().menuItems[5][2]);
        choose(2);
        assertEquals(0, game().screenId);
        assertMainMenu(2);
        Phone.paint();
        assertTrue("main menu drawn", lit());
    }

    @Test
    public void optionsLanguageSwitchesMenuTexts() throws Exception {
        launch(false, 0);
        choose(1);
        assertEquals(3, game().screenId);
        // Vibration (item 1) has no label and is skipped: Language is item 3.
        choose(3);
        assertEquals(4, game().screenId);
        choose(1);
        assertEquals(0, game().screenId);
        assertMainMenu(1);
        assertEquals(text(108), game().menuItems[3][4]);
    }

    @Test
    public void volumeAndAutofireAreSavedAndRestored() throws Exception {
        launch(false, 0);
        // Defaults on a fresh record store: volume 3, autofire on.
        assertEquals(3, game().soundPlayer.volumeLevel);
        assertTrue(game().autoFire);
        choose(1);
        // Each select steps the volume by one and wraps after 3, so from 3 the labels read 0, 1,
        // 2, 3, 0, 1.
        int[] volumes = {0, 1, 2, 3, 0, 1};
        for (int volume : volumes) {
            // Stopped first so that a playing state below can only come from this key's tone.
            sound(0).stop();
            Phone.key(SELECT);
            assertEquals(3, game().screenId);
            assertEquals(volume, game().soundPlayer.volumeLevel);
            assertEquals(text(104) + text(56 + volume), game().menuItems[3][0]);
            // A tone plays at the new gain, except at volume 0.
            assertEquals(volume > 0 ? Sound.SOUND_PLAYING : Sound.SOUND_STOPPED, sound(0).state);
            if (volume > 0) {
                // The gain is the level times 85: level 3 gives 255, level 1 gives 85.
                assertEquals(volume * 85, sound(0).gain);
                assertEquals(1, sound(0).loops);
            }
        }
        choose(2);
        assertFalse(game().autoFire);
        assertEquals(text(106) + text(54), game().menuItems[3][2]);

        // The phone closes the MIDlet (destroyApp saves) and starts it again.
        launch(true, 0);
        assertEquals(1, game().soundPlayer.volumeLevel);
        assertFalse(game().autoFire);
        choose(1);
        assertEquals(text(104) + text(57), game().menuItems[3][0]);
        assertEquals(text(106) + text(54), game().menuItems[3][2]);
    }

    @Test
    public void helpPagesAndAboutShowsVersion() throws Exception {
        launch(false, 3);
        choose(3);
        assertEquals(20, game().screenId);
        assertEquals(text(29), game().title);
        String[] help = new String[11];
        // Help text is strings 0 to 3 followed by 77 to 83 of the chosen language.
        System.arraycopy(game().strings[3], 0, help, 0, 4);
        System.arraycopy(game().strings[3], 77, help, 4, 7);
        // Spaces are removed on both sides, since wrapping may drop or move them.
        assertEquals(String.join("", help).replace(" ", ""),
                String.join("", game().wrappedText).replace(" ", ""));
        assertTrue(game().wrappedText[0], game().strings[3][0].startsWith(game().wrappedText[0]));
        Phone.paint();
        // Rounds up the lines over linesPerPanel - 1 per page: 20 lines with 8 per panel give (20
        // + 6) / 7 = 3 pages.
        int pages = (game().wrappedText.length + game().linesPerPanel - 2) / (game().linesPerPanel - 1);
        assertTrue("help fits one page", pages > 1);
        // One press more than the pages shows that the scroll stops at the last page.
        for (int i = 0; i < pages + 1; i++) {
            Phone.key(DOWN);
        }
        assertEquals(pages - 1, game().textScroll);
        Phone.key(UP);
        assertEquals(pages - 2, game().textScroll);
        Phone.key(BACK);
        assertEquals(0, game().screenId);

        choose(4);
        assertEquals(20, game().screenId);
        assertEquals(text(28), game().title);
        assertTrue(Arrays.toString(game().wrappedText), Arrays.asList(game().wrappedText).contains("v1.0.0"));
        Phone.key(BACK);
        assertEquals(0, game().screenId);
    }

    @Test
    public void highScoreTableListsTenEntries() throws Exception {
        launch(false, 0);
        choose(2);
        assertEquals(20, game().screenId);
        assertEquals(text(62), game().title);
        assertEquals(10, game().wrappedText.length);
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < 10; i++) {
            int score = game().highScores[i];
            // Scores run from highest to lowest.
            assertTrue(score <= last);
            last = score;
            // Each line is rank, name from strings 67 to 76 of table 0, and score, e.g. "1. name -
            // 9000".
            assertEquals((i + 1) + ". " + game().strings[0][67 + i] + " - " + score, game().wrappedText[i]);
        }
        Phone.paint();
        Phone.key(BACK);
        assertEquals(0, game().screenId);
    }

    @Test
    public void exitSavesRecordsAndEndsMidlet() throws Exception {
        launch(false, 0);
        choose(1);
        choose(2);
        assertFalse(game().autoFire);
        Phone.key(BACK);
        assertEquals(0, game().screenId);
        Field field = Midlet.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        // Taken before the exit, because the loop thread is what must end.
        Thread loop = (Thread) field.get(Phone.midlet);
        choose(5);
        assertTrue(game().exitRequested);
        // Waits up to 2 s for the loop thread to finish.
        loop.join(2000);
        assertFalse("Midlet loop still running", loop.isAlive());
        assertTrue("MIDlet still current", MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        RecordStore store = RecordStore.openRecordStore("s", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 of store "s" begins with the volume as an int, a boolean not checked here, then
        // the autofire flag.
        assertEquals(3, in.readInt());
        in.readBoolean();
        assertFalse("autofire saved", in.readBoolean());
    }

    @Test
    public void hidingTheCanvasInPlayOpensPauseMenu() throws Exception {
        launch(false, 0);
        // A fixed seed so that the level plays the same way on every run.
        game().random.setSeed(1);
        choose(0);
        paintUntil("level intro", () -> game().state == 2 && game().screenId == 20);
        assertEquals(1, game().levelNumber);
        Phone.key(SELECT);
        assertEquals(1, game().state);
        assertEquals(1, game().renderPhase);
        int start = game().spriteX[0];
        for (int i = 0; i < 10; i++) {
            Phone.paint();
        }
        assertTrue("ship flies in", game().spriteX[0] != start);
        Phone.canvas.hideNotify();
        assertEquals(1, game().state);
        // Hiding during play keeps state 1 but moves the render phase to 2 and opens screen 6, the
        // pause menu.
        assertEquals(2, game().renderPhase);
        assertEquals(6, game().screenId);
        // The world stands still under the menu.
        int column = game().mapColumn;
        int x = game().spriteX[0];
        for (int i = 0; i < 10; i++) {
            Phone.paint();
        }
        assertEquals(6, game().screenId);
        assertEquals(2, game().renderPhase);
        // Neither the map column nor the ship moves while the pause menu is up.
        assertEquals(column, game().mapColumn);
        assertEquals(x, game().spriteX[0]);
    }
}
