/*
 * Runs a LogoCanvas from its own thread. The `run()` loop refreshes the canvas on each pass and
 * copies the application properties into the game once the game exists. It pauses the game
 * whenever the canvas is hidden and ends through `destroyApp` after the game sets its exit flag.
 * Only `startApp` starts that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {
    public Display display;
    private LogoCanvas gameCanvas;
    private Thread gameThread;
    // The loop spins without sleeping until the game exists: volatile keeps its reads fresh.
    private volatile boolean exitRequested;
    /**
     * Stays true until the game exists, so the properties are copied on the first pass that sees a
     * game.
     */
    private boolean propertiesPending;

    public Midlet() {
        gameCanvas = null;
        gameThread = null;
        exitRequested = false;
        propertiesPending = true;
        display = Display.getDisplay(this);
        gameCanvas = new LogoCanvas(display);
        gameThread = new Thread(this);
    }

    public void startApp() {
        // A null current screen marks the first start; a later start only re-shows the canvas and
        // pauses the game.
        if (display.getCurrent() == null) {
            display.setCurrent(gameCanvas);
            gameThread.start();
        } else if (gameCanvas.game != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.game.pauseGame();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas.game != null) {
            // Sounds are stopped before the records are saved.
            gameCanvas.game.soundPlayer.release();
            gameCanvas.game.saveRecords();
        }
        notifyDestroyed();
    }

    public void run() {
        long startTime;

        do {
            startTime = System.currentTimeMillis();

            if (propertiesPending && gameCanvas.game != null) {
                gameCanvas.game.version = getAppProperty("MIDlet-Version");
                // A missing or non-numeric property is swallowed, leaving the game's prior value.
                try {
                    gameCanvas.game.startLanguage = Integer.parseInt(getAppProperty("Gyrox-Language"));
                } catch (Exception e) {
                }
                try {
                    gameCanvas.game.unlockCode = Integer.parseInt(getAppProperty("Gyrox-Build_ID"));
                } catch (Exception e) {
                }
                propertiesPending = false;
            }

            if (gameCanvas.game != null && gameCanvas.game.exitRequested) {
                exitRequested = true;
            }

            // A hidden canvas, such as one covered by a system screen, pauses the game.
            if (!gameCanvas.isShown() && gameCanvas.game != null) {
                gameCanvas.game.pauseGame();
            }

            gameCanvas.refresh();

            // Frame rate limiting — constrain to ~10.4 FPS
            if (gameCanvas.game != null && gameCanvas.game.frameLimitOn) {
                long elapsed = System.currentTimeMillis() - startTime;
                // A 30 ms pass sleeps 66 ms.
                if (elapsed < 96L) {
                    try {
                        Thread.sleep(96 - (int) elapsed);
                    } catch (Exception e) {
                    }
                }
            }
        } while (!exitRequested);

        // Saves and exits on this loop thread.
        destroyApp(false);
    }
}
