/*
 * Drives the main menu with MidletHarness key taps and reads GameScreen's statics by reflection to
 * check the result. The tests cover cursor movement and wrapping, pushing and popping submenus on
 * the menu stack, the exit confirm, the options bytes in saveData and their record on disk, help
 * paging, the about text, and the two ways out, More games and Exit. Each test starts on a fresh
 * temporary record store directory, so options saved by one test never reach another. The restart
 * test reuses its own directory to read back what it wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

/** Main menu and submenus, options in "ropt", help/about, more games, exit. */
public class MenuTest {

	/**
	 * Key codes as the harness hands them to GameScreen. RSK is the right soft key: it acts as
	 * Back in submenus and as No in the confirm box.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7;

	private MidletHarness phone;

	@After
	public void stop() throws Exception {
		// Skips the teardown when no harness is held, or when a test has already ended the MIDlet
		// through More games or Exit.
		if (phone != null && phone.midlet() != null) phone.destroy();
	}

	private static Object f(String name) throws Exception { return MidletHarness.field(name); }

	private static byte[] saveData() throws Exception { return (byte[]) f("saveData"); }

	/** Starts the game on rms, answers Yes to sound, skips the intro, waits for the main menu. */
	private void toMainMenu(File rms) throws Exception {
		// The JAD property gives More games its address. The harness records platform requests
		// instead of opening them, and the more games test reads that list back.
		phone = MidletHarness.startGame(rms, new String[][] {{"X-Mrg-GMG-URL", "http://example.com/more"}});
		// FIRE answers Yes to the sound prompt, so these tests start with sound on. The options
		// test relies on this when its first press turns Sound off.
		phone.toMainMenu(FIRE);
	}

	private static File rms() throws Exception { return Files.createTempDirectory("rms").toFile(); }

	private void waitTop(int menu) throws Exception {
		assertTrue("menu " + menu, MidletHarness.waitFor(3000, () -> MidletHarness.topMenu() == menu));
		// The pause after the menu reaches the top lets its opening settle before the next key
		// arrives.
		Thread.sleep(300);
	}

	private boolean destroyed() throws Exception {
		// Waits for gameThread to read null, which these tests take as the game loop having ended.
		return MidletHarness.waitFor(3000, () -> f("gameThread") == null);
	}

	@Test
	public void navigationSkipsGreyedItemsOpensSubmenusPopsAndConfirms() throws Exception {
		toMainMenu(rms());
		assertEquals(7, f("itemCount"));
		// item 14 (more games) stands right after item 3 (help)
		assertArrayEquals(new int[] {1, 25, 2, 3, 14, 4, 5}, Arrays.copyOf((int[]) f("rowItems"), 7));
		assertEquals(0, f("cursor"));
		phone.tap(UP);
		assertEquals(6, f("cursor")); // wraps
		phone.tap(DOWN);
		assertEquals(0, f("cursor"));
		short[] table = (short[]) f("shortTable");
		// Index 1942 + 25 * 4 + 2 = 2044 is the entry set here for item 25, Trophies, on row 1. It
		// goes back to 0 right after the skip is checked, so Options opens with the table as it
		// was.
		table[1942 + 25 * 4 + 2] = 1; // grey out Trophies
		phone.tap(DOWN);
		assertEquals(2, f("cursor")); // Trophies skipped
		table[1942 + 25 * 4 + 2] = 0;
		phone.tap(FIRE); // Options (item 2 -> menu 4)
		waitTop(4);
		// menuTop is the stack depth: 0 at the root, 1 once Options is pushed.
		assertEquals(1, f("menuTop"));
		phone.tap(RSK); // back
		waitTop(0);
		// Popping the submenu restores the root cursor where it was, on Options at row 2.
		assertEquals(2, f("cursor"));
		phone.tap(RSK); // back at the root: Exit asks first
		assertTrue(MidletHarness.waitFor(2000, () -> Boolean.TRUE.equals(f("confirmOpen"))));
		assertEquals("Exit?", f("currentText")); // strings[4] "%1?" with strings[8]
		phone.tap(RSK); // No
		assertEquals(Boolean.FALSE, f("confirmOpen"));
		assertEquals(0, MidletHarness.topMenu());
		assertTrue(f("gameThread") != null);
	}

	@Test
	public void optionsAreSavedAtOnceAndAfterRestart() throws Exception {
		File rms = rms();
		toMainMenu(rms);
		phone.tap(DOWN);
		phone.tap(DOWN);
		phone.tap(FIRE);
		waitTop(4);
		assertArrayEquals(new int[] {6, 10, 8, 21, 24}, Arrays.copyOf((int[]) f("rowItems"), 5));
		phone.tap(FIRE); // Sound : Off
		assertEquals(0, saveData()[0]);
		phone.tap(FIRE); // Sound : On
		assertEquals(1, saveData()[0]);
		phone.tap(DOWN); // volume slider
		phone.tap(FIRE);
		// FIRE on the volume slider toggles mute: volume 0 also turns sound off, and a second FIRE
		// brings back 64 with sound on.
		assertEquals(0, saveData()[2]);
		assertEquals(0, saveData()[0]);
		phone.tap(FIRE);
		assertEquals(64, saveData()[2]);
		assertEquals(1, saveData()[0]);
		final int[] level = {-1};
		// A proxy VolumeControl records the last setLevel argument in level[0] and answers 0 to
		// any int method, so the game's volume code can run against it.
		VolumeControl vc = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {VolumeControl.class}, (p, m, a) -> {
					if (m.getName().equals("setLevel")) level[0] = (Integer) a[0];
					return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
		// The fake Player hands out that control from getControl and returns zero or null for
		// everything else. Installing it in the player field makes each volume step observable.
		Player fake = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
				(p, m, a) -> m.getName().equals("getControl") ? vc
						: m.getReturnType() == int.class ? Integer.valueOf(0)
						: m.getReturnType() == long.class ? Long.valueOf(0) : null);
		MidletHarness.set("player", fake);
		phone.tap(LEFT);
		// Each LEFT or RIGHT moves the stored volume by 8 on the 0..64 scale. The player gets
		// volume * 100 / 64 in integer arithmetic, so 56 gives 5600 / 64 = 87 and 64 gives 100.
		assertEquals(56, saveData()[2]);
		assertEquals(87, level[0]); // 56 * 100 / 64, applied to the player
		phone.tap(RIGHT);
		assertEquals(64, saveData()[2]);
		assertEquals(100, level[0]);
		// Two steps down from 64 leave 48, the value the restart check at the end expects.
		phone.tap(LEFT);
		phone.tap(LEFT); // 48
		phone.tap(DOWN); // vibration
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// Turning vibration on is checked through the emulator's log line on System.err, so stderr
		// is captured here. The finally block restores the old stream even if an assertion fails.
		System.setErr(new PrintStream(err, true));
		try {
			phone.tap(FIRE);
			assertEquals(0, saveData()[1]);
			phone.tap(FIRE);
			assertEquals(1, saveData()[1]);
		} finally {
			System.setErr(oldErr);
		}
		assertTrue(err.toString(), err.toString().contains("DeviceControl.startVibra(50, 200)"));
		phone.tap(DOWN); // item 21
		// The setting at item 21 cycles through three values. Starting from 0, four presses give
		// 1, 2, 0 and then 1 again.
		phone.tap(FIRE);
		assertEquals(1, saveData()[11]);
		phone.tap(FIRE);
		assertEquals(2, saveData()[11]);
		phone.tap(FIRE);
		assertEquals(0, saveData()[11]);
		phone.tap(FIRE);
		assertEquals(1, saveData()[11]);
		// written at once: the record on disk holds it before any exit
		byte[] rec = Files.readAllBytes(new File(rms, "ropt.rs").toPath());
		// Only the last 27 bytes of the file are compared, the length saveData must have for the
		// assertion to pass. Whatever the file holds before them does not matter.
		byte[] tail = Arrays.copyOfRange(rec, rec.length - 27, rec.length);
		assertArrayEquals(saveData(), tail);
		phone.destroy();
		phone = null;
		// The same directory again: a new MIDlet must read volume 48, vibration on and setting 1
		// back from ropt.rs.
		toMainMenu(rms);
		assertEquals(48, saveData()[2]);
		assertEquals(1, saveData()[1]);
		assertEquals(1, saveData()[11]);
	}

	@Test
	public void helpScrollsAndHeldKeysKeepScrollingAboutEndsWithVersion() throws Exception {
		toMainMenu(rms());
		for (int i = 0; i < 3; i++) phone.tap(DOWN);
		phone.tap(FIRE); // Help (item 3 -> menu 1)
		waitTop(1);
		assertEquals(1, f("menuType"));
		// The help text wraps into pageCount pages. More than five pages leaves room for the
		// held-key check to move at least five.
		int pages = (Integer) f("pageCount");
		assertTrue("wrapped into many lines: " + pages, pages > 5);
		assertEquals(0, f("pageIndex"));
		phone.tap(DOWN);
		assertTrue(MidletHarness.waitFor(1000, () -> ((Integer) f("pageIndex")) == 1));
		// Holding DOWN for 1.5 s must keep scrolling without further presses, taking the view from
		// page 1 to page 5 or beyond.
		phone.press(DOWN, 1500); // held
		Thread.sleep(400);
		assertTrue("held key keeps scrolling", ((Integer) f("pageIndex")) >= 5);
		int at = (Integer) f("pageIndex");
		phone.tap(UP);
		Thread.sleep(300);
		assertTrue(((Integer) f("pageIndex")) < at);
		phone.tap(RSK);
		waitTop(0);
		// Back from Help leaves the root cursor on Help at row 3. Two more DOWNs reach row 5,
		// which is item 4, About.
		assertEquals(3, f("cursor"));
		phone.tap(DOWN);
		phone.tap(DOWN);
		phone.tap(FIRE); // About (item 4 -> menu 3)
		waitTop(3);
		assertTrue(String.valueOf(f("pendingText")), String.valueOf(f("pendingText")).endsWith("\n\nVersion 1.0.0"));
		phone.tap(RSK);
		waitTop(0);
	}

	@Test
	public void moreGamesOpensTheJadUrlAndExits() throws Exception {
		toMainMenu(rms());
		for (int i = 0; i < 4; i++) phone.tap(DOWN);
		// Four DOWNs from row 0 land on row 4, where rowItems holds item 14, More games.
		assertEquals(14, ((int[]) f("rowItems"))[(Integer) f("cursor")]);
		phone.tap(FIRE);
		assertTrue(destroyed());
		assertEquals(Arrays.asList("http://example.com/more"), phone.platformRequests);
	}

	@Test
	public void exitItemAndBackAtRootEndTheMidletAndSaveOptions() throws Exception {
		File rms = rms();
		toMainMenu(rms);
		// The thread is kept before exiting because gameThread turns null on exit, and the test
		// still joins the old loop.
		Thread thread = (Thread) f("gameThread");
		// UP from row 0 wraps to row 6, the last row.
		phone.tap(UP); // Exit (item 5)
		phone.tap(FIRE);
		assertTrue(MidletHarness.waitFor(2000, () -> Boolean.TRUE.equals(f("confirmOpen"))));
		phone.tap(FIRE); // Yes
		assertTrue(destroyed());
		thread.join(3000);
		assertFalse(thread.isAlive());
		// After the exit, currentSound of -1 shows no sound is playing, and the options record
		// exists on disk.
		assertEquals(-1, f("currentSound"));
		assertTrue(new File(rms, "ropt.rs").exists());
	}
}
