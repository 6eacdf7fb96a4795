/*
 * Tests the island map, level grid, trophy pages and progress reset through MidletHarness: each
 * test makes a fresh record-store directory, seeds it with store() before start() launches the
 * game, then drives it with key codes and checks game fields read by name. missions() and level()
 * build the 45 x 8 missiondata record, ropt() a 27-byte ropt record. rms must be set before
 * start(), and stop() destroys the harness after each test.
 */
import static org.junit.Assert.*;
import java.io.*;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

public class IslandMapTest {
	private MidletHarness phone;
	private File rms;

	/** One-record store file as MicroEmulator's FileRecordStoreManager writes it. */
	static void store(File dir, String name, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, name + ".rs")));
		// The header values after the name are fixed; the single record's length precedes its
		// bytes.
		d.writeUTF(name); d.writeInt(0); d.writeLong(0); d.writeInt(2);
		d.writeInt(1); d.writeInt(data.length); d.write(data); d.close();
	}
	/** 45 x 8 bytes: flags(bit0 completed, bit1 visited), paramA, paramB, bestCollected, bestRemaining, played, perfect, bonusCleared. */
	static byte[] missions() { return new byte[360]; }
	/**
	 * marks sets played, perfect and bonusCleared together and bytes 1 and 2 stay 0; flags 3 means
	 * completed and visited.
	 */
	static void level(byte[] m, int i, int flags, int collected, int remaining, int marks) {
		m[i*8] = (byte) flags; m[i*8+3] = (byte) collected; m[i*8+4] = (byte) remaining;
		m[i*8+5] = m[i*8+6] = m[i*8+7] = (byte) marks;
	}
	/**
	 * Only bytes 0, 1 and 4 are 1; tests set further bytes themselves.
	 */
	static byte[] ropt() { byte[] b = new byte[27]; b[0] = 1; b[1] = 1; b[4] = 1; return b; }

	private void start() throws Exception {
		phone = MidletHarness.startGame(rms, new String[0][]);
		phone.toMainMenu(-7); // sound: No
	}
	static int i(String f) throws Exception { return ((Integer) MidletHarness.field(f)).intValue(); }
	static byte[] save() throws Exception { return (byte[]) MidletHarness.field("saveData"); }

	@After public void stop() throws Exception { if (phone != null) phone.destroy(); }

	@Test public void islandMap() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		byte[] m = missions();
		// The three levels of island 1: won, visited, 3 collected, all marks 2.
		for (int k = 0; k < 3; k++) level(m, k, 3, 3, 0, 2); // island 1: 3 levels with all bananas
		store(rms, "missiondata", m);
		start();
		phone.tap(-5); // Play
		assertTrue(MidletHarness.waitFor(3000, () -> MidletHarness.topMenu() == 12));
		boolean[] open = (boolean[]) MidletHarness.field("islandUnlocked");
		// Island 2 opens from island 1's results while islands 3 to 5 stay locked.
		assertArrayEquals(new boolean[] {true, true, false, false, false}, open);
		assertEquals(3, i("menuMode")); // reveal of island 2
		assertTrue(MidletHarness.waitFor(6000, () -> i("menuMode") == 0));
		assertEquals(1, save()[5]);
		assertEquals(1, i("selectedIsland"));
		// Holding right (-4) for 1.5 s must step the selection repeatedly, from 1 to at least 3.
		phone.press(-4, 1500); Thread.sleep(300);
		assertTrue(i("selectedIsland") >= 3); // held keeps turning
	}

	@Test public void levelGridNoticeAndStart() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		byte[] m = missions();
		level(m, 0, 3, 1, 0, 0); // won with its banana, not yet revealed
		level(m, 1, 3, 0, 0, 0); // won without bananas, not yet revealed
		store(rms, "missiondata", m);
		start();
		phone.toLevelGrid(0);
		assertTrue(MidletHarness.waitFor(4000, () -> Boolean.TRUE.equals(MidletHarness.field("messageVisible"))));
		assertEquals(1, save()[12]); // strings[81] notice
		Object[] lv = (Object[]) MidletHarness.field("levels");
		// Opening the grid moves the shown marks from 0 to 2.
		assertEquals(2, ((Level) lv[0]).played); assertEquals(2, ((Level) lv[0]).perfect); assertEquals(2, ((Level) lv[1]).played);
		Thread.sleep(800);
		phone.tap(-5); // dismisses the notice, does not start a level
		assertEquals(Boolean.FALSE, MidletHarness.field("messageVisible"));
		assertEquals(Boolean.FALSE, MidletHarness.field("inGame"));
		// Right, down, left, up, down from row 0, column 0 ends at row 1, column 0.
		phone.tap(-4); phone.tap(-2); phone.tap(-3); phone.tap(-1); phone.tap(-2);
		assertEquals(1, i("cursorRow")); assertEquals(0, i("cursorCol"));
		phone.tap(-5);
		assertTrue(MidletHarness.waitFor(3000, () -> Boolean.TRUE.equals(MidletHarness.field("inGame"))));
		assertEquals(0, i("islandIndex")); assertEquals(1, i("levelRow")); assertEquals(0, i("levelCol"));
	}

	@Test public void notice36OnlyForWonLevels() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		byte[] m = missions();
		// 36 levels started but not won and level 0 won: byte 18 stays 0 because only won levels
		// count, while level 0 sets byte 12.
		for (int k = 0; k < 36; k++) level(m, k, 2, 0, 0, 0); // started, not won
		level(m, 0, 3, 1, 0, 0);
		store(rms, "missiondata", m);
		start();
		phone.toLevelGrid(0);
		assertTrue(MidletHarness.waitFor(4000, () -> Boolean.TRUE.equals(MidletHarness.field("messageVisible"))));
		assertEquals(0, save()[18]);
		assertEquals(1, save()[12]);
	}

	/** Pixels of the frame's colour (images.txt 130-135) inside the page's text view. */
	private int frameOverText() throws Exception {
		// Counts pixels of that colour inside the text box; the test expects none.
		int left = i("textBoxX"), top = i("textBoxY");
		return phone.pixels(0x8c5c2c, left, top, left + i("textBoxWidth"), top + i("textBoxHeight"));
	}

	@Test public void trophies() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		// With bytes 21 and 23 set, pages 0 and 2 read as unlocked and page 1 as locked.
		byte[] r = ropt(); r[21] = 1; r[23] = 1;
		store(rms, "ropt", r);
		start();
		phone.tap(-2);
		assertTrue(MidletHarness.waitFor(2000, () -> i("cursor") == 1));
		phone.tap(-5);
		assertTrue(MidletHarness.waitFor(3000, () -> MidletHarness.topMenu() == 11));
		Thread.sleep(400);
		assertEquals(0, i("currentPage")); assertEquals(Boolean.TRUE, MidletHarness.field("pageUnlocked"));
		assertEquals("frame over the text", 0, frameOverText());
		// Right (-4) turns to the next page, left (-3) back.
		phone.tap(-4); Thread.sleep(400);
		assertEquals(1, i("currentPage")); assertEquals(Boolean.FALSE, MidletHarness.field("pageUnlocked"));
		assertEquals("frame over the text", 0, frameOverText());
		phone.tap(-4); Thread.sleep(400);
		assertEquals(2, i("currentPage")); assertEquals(Boolean.TRUE, MidletHarness.field("pageUnlocked"));
		assertEquals("frame over the text", 0, frameOverText());
		phone.tap(-3); Thread.sleep(400);
		assertEquals(1, i("currentPage"));
		phone.tap(-7);
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 0));
	}

	@Test public void resetProgress() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		// Option bytes 2, 3, 11 and 5..23 set; after the reset bytes 1, 3 and 11 keep their values
		// and 5..26 except 11 are 0.
		byte[] r = ropt(); for (int k = 5; k < 24; k++) r[k] = 1; r[2] = 40; r[3] = 3; r[11] = 2;
		store(rms, "ropt", r);
		byte[] m = missions(); for (int k = 0; k < 45; k++) level(m, k, 3, 9, 9, 2);
		store(rms, "missiondata", m);
		// Building stores the reset must delete.
		store(rms, "tik_building_000", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0});
		store(rms, "tik_building_422", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0});
		start();
		phone.tap(-2); phone.tap(-2); phone.tap(-5); // Options
		Thread.sleep(800);
		// One step up from the first item reaches the last one.
		phone.tap(-1); phone.tap(-5); // Reset progress, the last item
		assertTrue(MidletHarness.waitFor(2000, () -> Boolean.TRUE.equals(MidletHarness.field("confirmOpen"))));
		phone.tap(-5); // Yes
		assertTrue(MidletHarness.waitFor(2000, () -> Boolean.FALSE.equals(MidletHarness.field("confirmOpen"))));
		byte[] s = save();
		assertEquals(1, s[1]); assertEquals(3, s[3]); assertEquals(2, s[11]);
		for (int k = 5; k < 27; k++) if (k != 11) assertEquals("saveData[" + k + "]", 0, s[k]);
		assertFalse(new File(rms, "tik_building_000.rs").exists());
		assertFalse(new File(rms, "tik_building_422.rs").exists());
		for (Object o : (Object[]) MidletHarness.field("levels")) { Level l = (Level) o; assertFalse(l.completed); assertFalse(l.visited); assertEquals(0, l.bestCollected); }
		// Back, up twice and select open the island map (menu 12), where only island 1 is open
		// again.
		phone.tap(-7); Thread.sleep(600); phone.tap(-1); phone.tap(-1); phone.tap(-5);
		assertTrue(MidletHarness.waitFor(3000, () -> MidletHarness.topMenu() == 12));
		assertArrayEquals(new boolean[] {true, false, false, false, false}, (boolean[]) MidletHarness.field("islandUnlocked"));
	}
}
