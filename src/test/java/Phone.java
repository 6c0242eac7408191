import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;

// The tests' phone host: runs Midlet headless in MicroEmulator, paints on demand and sends keys.
public class Phone {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 208;
    // Repaint requests that reached the display. They paint nothing: frames advance only by paint().
    public static volatile int repaints;
    public static Midlet midlet;
    public static LogoCanvas canvas;
    public static Image screen;

    // Headless's context, except that its display component only counts repaints.
    static class Host implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
                repaints++;
            }
        };
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return Midlet.class.getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    }

    // Stops the previous Midlet and starts one as Headless.main does: a new emulator with empty
    // in-memory record stores, a 176x208 screen and the jar manifest's properties. The system class
    // loader is kept, so Midlet, LogoCanvas and GameCanvas are the test's own classes.
    public static Midlet start() throws Exception {
        return start(false);
    }

    // As start(), but keepRecords hands the previous emulator's record stores to the new one, as a
    // phone keeps them from one run of the MIDlet to the next.
    public static Midlet start(boolean keepRecords) throws Exception {
        // Taken before stop(), because stop() clears the bridge that holds it.
        RecordStoreManager records = keepRecords ? MIDletBridge.getRecordStoreManager() : null;
        stop();
        // Fewer paint events narrow a race in the emulator's EventDispatcher that kills the loop.
        EventDispatcher.maxFps = 25;
        // The properties file initParams reads; deleted when the JVM exits.
        File jad = File.createTempFile("shooter", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Shooter\nMIDlet-Vendor: Shooter\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Shooter, , Midlet\nMicroEdition-Profile: MIDP-2.0\n"
                    + "MicroEdition-Configuration: CLDC-1.1\n");
        }
        Common emulator = new Common(new Host());
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "" + WIDTH, "" + HEIGHT, "--propertiesjad", jad.getPath(),
                "Midlet")), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true,
                false), J2SEDevice.class);
        // After initParams, so the kept manager replaces the new empty in-memory one.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        screen = Image.createImage(WIDTH, HEIGHT);
        // setCurrent takes effect on the event thread; then the loop's repaints must arrive.
        await("the canvas to be shown", () -> midlet.display.getCurrent() != null);
        canvas = (LogoCanvas) midlet.display.getCurrent();
        // Two repaints after showing prove the loop is running, not only started.
        int seen = repaints;
        await("the Midlet loop to repaint", () -> repaints >= seen + 2);
        return midlet;
    }

    // Ends the Midlet's loop as the game's own exit does, waits for its thread, then has the
    // emulator forget the Midlet, so that the next start neither destroys it again nor keeps it.
    public static void stop() throws Exception {
        if (midlet != null) {
            // Fields read by reflection because they are private; the thread is taken before
            // midlet is cleared.
            field("exitRequested").setBoolean(midlet, true);
            Thread loop = (Thread) field("gameThread").get(midlet);
            midlet = null;
            try {
                await("the Midlet loop to end", () -> !loop.isAlive());
            } finally {
                // In finally so the bridge is cleared even when the loop does not end in time.
                MIDletBridge.clear();
            }
        }
    }

    // One frame into the same screen image, as on the phone. Once the game exists, the loop's next
    // pass copies the app properties into it; that is awaited so that every run paints the same.
    public static Image paint() throws Exception {
        canvas.paint(screen.getGraphics());
        // Awaited each frame, since the loop sets this flag on its own thread.
        Field pending = field("propertiesPending");
        await("the Midlet loop to copy the properties",
                () -> canvas.game == null || !pending.getBoolean(midlet));
        return screen;
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha, so black reads as 0.
        return rgb[0] & 0xffffff;
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    // Press, one frame, release, as a menu sees a key.
    public static void key(int keyCode) throws Exception {
        press(keyCode);
        paint();
        release(keyCode);
    }

    // Polls for about a second.
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // 500 polls of 2 ms: a second plus sleep overhead.
        for (int i = 0; !condition.call(); i++) {
            if (i == 500) {
                throw new IllegalStateException("Timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    private static Field field(String name) throws Exception {
        Field field = Midlet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
