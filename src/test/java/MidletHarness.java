import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts a MIDlet inside MicroEmulator in this JVM, headless (what org.microemu.app.Headless does, plus hooks). */
public final class MidletHarness {

    /** One for the JVM: MicroEmulator keeps the device of the first MIDlet, whose display paints into it. */
    private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            // Resources load through the current MIDlet's class, so they come from the test
            // classpath.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        // Only records the URL. Returning false tells the MIDlet it does not have to exit before
        // the request is served.
        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    };

    public final List<String> platformRequests = new ArrayList<String>();

    /** Common exposes its JAD properties as a protected field: fill them in. */
    private static final class Emulator extends Common {
        Emulator(EmulatorContext c) { super(c); }
        void setAppProperty(String key, String value) { jad.getMainAttributes().putValue(key, value); }
    }

    public MidletHarness(String midletClass, final File rmsDir, String[][] appProperties) throws Exception {
        // GameScreen's statics outlive the last MIDlet in this JVM: the flags the waits below watch start
        // as in a new process, so that no wait passes on what the last game left
        set("confirmOpen", Boolean.FALSE);
        set("initDone", Boolean.FALSE);
        Emulator emulator = new Emulator(context);
        // Each pair is a name and a value, added as JAD attributes the MIDlet can read.
        for (String[] p : appProperties) emulator.setAppProperty(p[0], p[1]);
        // RecordStore files go to rmsDir/<name>.rs instead of ~/.microemulator/suite-<name>/
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return rmsDir; }
        });
        List<String> params = new ArrayList<String>();
        params.add("--usesystemclassloader"); // MIDlet classes from the test classpath: tests see the same statics
        params.add(midletClass);
        emulator.initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        Launcher.setSuiteName("test-suite"); // only after initParams: Launcher's static init needs the device
        emulator.initMIDlet(true); // constructs the MIDlet, calls startApp()
        // Taken right after startApp, so destroy joins this MIDlet's loop even if a later one
        // replaces the static.
        gameLoop = GameScreen.gameThread;
    }

    private Thread gameLoop;

    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    private DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public Displayable current() { return display().getCurrent(); }

    /** Hands the key to GameScreen while its game loop waits for its frame to be painted. GameScreen's key
     *  queue has no lock (keyPressed appends, the loop's handleKeyEvents empties it), and MicroEmulator's
     *  event thread would deliver a key queued during the paint just as the loop wakes up and empties it. */
    private void deliver(int keyCode, boolean press) throws Exception {
        // Waits at most 500 ms; after that the key goes in anyway, and the wait's result is not
        // checked.
        waitFor(500, () -> Boolean.FALSE.equals(field("paintDone")));
        Displayable d = current();
        if (!(d instanceof GameScreen)) { // after an exit MicroEmulator's launcher list takes the keys
            if (press) display().keyPressed(keyCode); else display().keyReleased(keyCode);
            return;
        }
        GameScreen screen = (GameScreen) d;
        if (press) screen.keyPressed(keyCode); else screen.keyReleased(keyCode);
    }
    public void keyPressed(int keyCode) throws Exception { deliver(keyCode, true); }
    /** Sends the release again while the game still holds the key: the game empties its key queue when it
     *  changes state (clearKeys), and a release dropped so would leave an arrow held. */
    public void keyReleased(int keyCode) throws Exception {
        deliver(keyCode, false);
        // At most three resends, one frame apart; once the key is up, no more are sent.
        for (int k = 0; k < 3; k++) {
            frames(1);
            // Key codes are negative: index keyCode + 50 puts -1 to -7 at 49 down to 43.
            if (!((boolean[]) field("keysDown"))[keyCode + 50]) return;
            deliver(keyCode, false);
        }
    }
    public void press(int keyCode, long holdMs) throws Exception {
        keyPressed(keyCode); Thread.sleep(holdMs); keyReleased(keyCode);
    }

    /** What the phone screen shows now (176x220 default device). */
    public BufferedImage screenshot() {
        // Forces a paint first, so the image is the frame the game shows now.
        display().repaint();
        display().serviceRepaints();
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        if (img == null) return null;
        BufferedImage src = (BufferedImage) img.getImage();
        // A copy, so later paints do not change it; TYPE_INT_RGB drops alpha.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** How many pixels of the screen in [x0, x1) x [y0, y1) have the colour rgb (0xRRGGBB). */
    public int pixels(int rgb, int x0, int y0, int x1, int y1) {
        BufferedImage screen = screenshot();
        int n = 0;
        // x1 and y1 are exclusive: (0, 0, 176, 6) covers the top 6 full rows.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    public void saveScreenshot(File f) throws java.io.IOException { ImageIO.write(screenshot(), "png", f); }

    /** A private static field of GameScreen, as the game holds it now. */
    public static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a private static field of GameScreen. */
    public static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a private static GameScreen method of int parameters. */
    public static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int k = 0; k < args.length; k++) {
            types[k] = int.class;
            values[k] = args[k];
        }
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /** The menu on top of GameScreen's menu stack, -1 if none. */
    public static int topMenu() throws Exception {
        int depth = ((Integer) field("menuTop")).intValue();
        // menuTop is an index into menuStack; below 0 the stack is empty.
        return depth < 0 ? -1 : ((int[]) field("menuStack"))[depth];
    }

    /** Starts MainMidlet on the record stores in rms and waits for the sound prompt. */
    public static MidletHarness startGame(File rms, String[][] appProperties) throws Exception {
        final MidletHarness phone = new MidletHarness("MainMidlet", rms, appProperties);
        // Fails if, after 10 s, there is no sound prompt or GameScreen is not the current screen.
        if (!waitFor(10000, () -> Boolean.TRUE.equals(field("confirmOpen")) && phone.current() instanceof GameScreen))
            throw new AssertionError("sound prompt");
        return phone;
    }

    /** Answers the sound prompt with soundKey, skips the intro, waits for the main menu to settle. */
    public void toMainMenu(int soundKey) throws Exception {
        tap(soundKey);
        if (!waitFor(10000, () -> Boolean.TRUE.equals(field("initDone")))) throw new AssertionError("intro");
        tap(-5);
        // introShowing false as well, since the menu index can read 0 while the intro is still
        // drawn.
        if (!waitFor(5000, () -> topMenu() == 0 && Boolean.FALSE.equals(field("introShowing")))) throw new AssertionError("main menu");
        // Extra time for the menu to finish opening before the first key.
        Thread.sleep(800);
    }

    /** From the main menu: Play, turn the carousel right to the island, select it: the level grid. */
    public void toLevelGrid(int island) throws Exception {
        tap(-5);
        if (!waitFor(5000, () -> topMenu() == 12 && ((Integer) field("menuMode")).intValue() == 0)) throw new AssertionError("island map");
        // Each carousel turn gets 1.2 s to finish before the next key.
        Thread.sleep(1200);
        for (int k = 0; k < island; k++) {
            tap(-4);
            Thread.sleep(1200);
        }
        tap(-5);
        if (!waitFor(5000, () -> topMenu() == 13)) throw new AssertionError("level grid");
    }

    /** From the main menu to the card of the island's first level. */
    public void toLevelCard(int island) throws Exception {
        toLevelGrid(island);
        Thread.sleep(1200);
        tap(-5);
        if (!waitFor(5000, () -> Boolean.TRUE.equals(field("inGame")) && ((Integer) field("phase")).intValue() == 4
                && ((Integer) field("islandIndex")).intValue() == island)) throw new AssertionError("level card");
    }

    public interface Condition { boolean holds() throws Exception; }

    /** Waits up to ms for the condition; false if it never held. */
    public static boolean waitFor(long ms, Condition c) throws Exception {
        // The condition is checked before the deadline, so one that holds already returns true
        // even for ms 0.
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) return false;
            // Polls every 20 ms; an exception from the condition ends the wait and reaches the
            // caller.
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses and releases a key as a player would: held for two frames of the game loop, then two more frames. */
    public void tap(int keyCode) throws Exception {
        keyPressed(keyCode);
        // Two frames held so the game loop sees the key down before the release.
        frames(2);
        keyReleased(keyCode);
        frames(1);
    }

    /** Waits until the game loop has moved its clock n times (at most 2 s). */
    public static void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            final Object before = field("currentTime");
            Thread.sleep(40);
            // Waits up to 2 s for the clock and goes on either way: a stopped loop does not fail
            // here.
            waitFor(2000, () -> !before.equals(field("currentTime")));
        }
    }

    /** Ends the MIDlet and waits for its game loop to end: a phone ends the process, but here the next
     *  MIDlet shares GameScreen's statics, and a loop still waiting for a paint would run on with them.
     *  The interrupt wakes the loop from its waits (for a key, or in serviceRepaints for a paint that the
     *  stopped event thread will not deliver); the flag ends its spin until the frame is painted. */
    public void destroy() throws Exception {
        if (midlet() != null) MIDletBridge.getMIDletAccess().destroyApp(true);
        long end = System.currentTimeMillis() + 15000;
        // Fails after 15 s with the loop's stack trace in the message.
        while (gameLoop.isAlive()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("game loop did not end: " + java.util.Arrays.toString(gameLoop.getStackTrace()));
            set("paintDone", Boolean.TRUE);
            gameLoop.interrupt();
            gameLoop.join(50);
        }
    }
}
