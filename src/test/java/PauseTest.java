/*
 * Checks what happens when play on island 1 is interrupted: the Back key's pause menu, the action
 * key's in-run menu during a run, restart and quit behind a confirm box, a pause sent by the
 * platform, and a relaunch that returns to the level. Most tests start from a prepared ropt record
 * and reach the build phase by keys. They then place a small tower through GameScreen's own
 * methods rather than by keys. tower() turns the links in use into a string, so a tower can be
 * compared before and after a menu, a restart or a relaunch.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause menu, in-run menu, leaving and resuming a level, resume on relaunch. */
public class PauseTest {
	private MidletHarness phone;
	private File rms;

	/**
	 * phone is null when a test fails inside relaunchIntoLevel1 after the old harness was
	 * destroyed and before the new one started.
	 */
	@After public void stop() throws Exception { if (phone != null) phone.destroy(); }

	static int i(String f) throws Exception { return ((Integer) MidletHarness.field(f)).intValue(); }
	static boolean b(String f) throws Exception { return Boolean.TRUE.equals(MidletHarness.field(f)); }
	static byte[] save() throws Exception { return (byte[]) MidletHarness.field("saveData"); }

	/** Tutorial of level 1-1 (saveData[19]) and the first-run tip (saveData[15]) already seen. */
	private void launch() throws Exception {
		phone = MidletHarness.startGame(rms, new String[0][]);
		// Only the sound prompt is answered. With the resume byte set, the relaunch test expects
		// the game to go straight back into the level, not to the main menu.
		phone.tap(-7); // sound: No
	}

	private void startToLevel() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		// 27 bytes, the length of saveData. Bytes 15 and 19 mark the first-run tip and the level
		// 1-1 tutorial as seen, so no message box stands between the card and the build phase.
		byte[] ropt = new byte[27]; ropt[1] = 1; ropt[4] = 1; ropt[15] = 1; ropt[19] = 1;
		IslandMapTest.store(rms, "ropt", ropt);
		phone = MidletHarness.startGame(rms, new String[0][]);
		phone.toMainMenu(-7); // sound: No
		phone.toLevelCard(0);
		Thread.sleep(500);
		phone.tap(-5); // leave the level card
		assertTrue(MidletHarness.waitFor(3000, () -> i("phase") == 0));
	}

	/** A joint between anchors 2 and 3 of level 1-1 (2 sticks), as the build key makes it; LevelTest presses the keys. */
	static void buildTower() throws Exception {
		// x is 311296 / 32768 = 9.5 tiles, at the 32768 units per tile that LevelTest uses for the
		// cursor. addNode returns the new node's index, which is then joined to anchors 2 and 3.
		int n = ((Integer) MidletHarness.call("addNode", 311296, 120000)).intValue();
		MidletHarness.call("connectNodes", 2, n);
		MidletHarness.call("connectNodes", n, 3);
		// The stick count is set by hand to the two sticks just joined, so tests can check whether
		// it is kept or reset.
		MidletHarness.set("sticksUsed", Integer.valueOf(2));
	}

	/** Links in use, as "from-to" pairs. */
	static String tower() throws Exception {
		Object[] links = (Object[]) MidletHarness.field("links");
		StringBuilder s = new StringBuilder();
		// Only the first linkSlotCount slots are read. The string lists links in slot order, so
		// two towers compare equal only with the same links in the same slots.
		for (int k = 0; k < i("linkSlotCount"); k++) {
			Edge e = (Edge) links[k];
			if (!e.removed) s.append(e.from).append('-').append(e.to).append(' ');
		}
		return s.toString();
	}

	@Test public void backOpensPauseMenuAndResumeReturnsToTheLevel() throws Exception {
		startToLevel();
		// The camera position is recorded to show that Resume returns to the same view rather than
		// a reset one.
		int camX = i("cameraX"), camY = i("cameraY");
		phone.tap(-7); // Back
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 2 && !b("inGame")));
		phone.tap(-5); // Resume
		assertTrue(MidletHarness.waitFor(2000, () -> b("inGame")));
		assertEquals(0, i("phase"));
		assertEquals(camX, i("cameraX"));
		assertEquals(camY, i("cameraY"));
	}

	@Test public void actionKeyInRunOpensQuickMenuResumeAndBackToBuild() throws Exception {
		startToLevel();
		buildTower();
		String built = tower();
		phone.tap(-6); // Go
		assertTrue(MidletHarness.waitFor(2000, () -> i("phase") == 2));
		Thread.sleep(500);
		phone.tap(-5); // action key: in-run menu
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 14 && !b("inGame")));
		assertTrue(MidletHarness.waitFor(3000, () -> i("currentTime") - i("menuOpenTime") > 700)); // the rows have slid in
		// Counts black pixels in the strip x 162..175, y 40..199. Fewer than 20 means the run's
		// view was painted under the menu.
		int black = phone.pixels(0, 162, 40, 176, 200); // the rows' outlines left behind right of the box, if the run's view is not painted under it
		assertTrue("trails right of the box: " + black, black < 20);
		phone.tap(-5); // Resume
		assertTrue(MidletHarness.waitFor(2000, () -> b("inGame")));
		assertEquals(2, i("phase"));
		assertFalse(b("dialogActive"));
		int units = i("unitCount");
		assertTrue(units < 5);
		// With fewer than 5 monkeys out, a rise in unitCount within 6 s shows the run keeps
		// spawning after Resume.
		assertTrue("run goes on: next monkey", MidletHarness.waitFor(6000, () -> i("unitCount") > units));
		phone.tap(-5); // in-run menu again
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 14 && !b("inGame")));
		// DOWN moves to the second row, Keep building, which opens the level card (phase 4). The
		// next action key closes the card into the build phase, where the tower must stand as it
		// did before Go.
		phone.tap(-2);
		phone.tap(-5); // Keep building
		assertTrue(MidletHarness.waitFor(3000, () -> b("inGame") && i("phase") == 4));
		phone.tap(-5);
		assertTrue(MidletHarness.waitFor(3000, () -> i("phase") == 0));
		assertEquals(built, tower());
		assertEquals(2, i("sticksUsed"));
	}

	@Test public void restartAfterConfirmTakesTheTowerOff() throws Exception {
		startToLevel();
		// The level's own links are kept before building, so the restart can be shown to leave
		// exactly those.
		String preplaced = tower();
		buildTower();
		phone.tap(-7);
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 2));
		phone.tap(-2);
		phone.tap(-5); // Restart level
		assertTrue(MidletHarness.waitFor(2000, () -> b("confirmOpen"))); // strings[26] confirm
		phone.tap(-5); // Yes
		assertTrue(MidletHarness.waitFor(3000, () -> b("inGame")));
		assertEquals(0, i("phase"));
		assertEquals(preplaced, tower());
		assertEquals(0, i("sticksUsed"));
		// Schedules an effect after the restart and checks that its slot lies below emitterCount,
		// inside the effects that run.
		int slot = ((Integer) MidletHarness.call("scheduleScreenEffect", 15, 22, 20, 100, 1, 750)).intValue(); // the counter's sparkle, as removing a stick adds it
		assertTrue("effects added after the restart still run", slot < i("emitterCount"));
	}

	@Test public void quitLeavesToTheLevelGridAndClearsResume() throws Exception {
		startToLevel();
		buildTower();
		phone.tap(-7);
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 2));
		phone.tap(-1); // wraps to Quit level
		phone.tap(-5);
		assertTrue(MidletHarness.waitFor(2000, () -> b("confirmOpen")));
		phone.tap(-5); // Yes
		// Quitting lands on the level grid (menu 13) and unloads the level, which leaves nodes
		// null.
		assertTrue(MidletHarness.waitFor(5000, () -> MidletHarness.topMenu() == 13 && !b("inGame") && !b("levelLoaded")));
		assertNull(MidletHarness.field("nodes"));
		// Byte 26 is the resume flag that the relaunch test expects to be 1. Quitting clears it,
		// while the saved tower file stays on disk.
		assertEquals(0, save()[26]);
		assertTrue(new File(rms, "tik_building_000.rs").exists());
	}

	@Test public void pauseAppPausesTheRunAndStopsSound() throws Exception {
		startToLevel();
		phone.tap(-6); // Go
		assertTrue(MidletHarness.waitFor(2000, () -> i("phase") == 2));
		Thread.sleep(500);
		// pauseApp is called as the platform would call it. The game must open the pause menu, set
		// hidden and stop sound, shown by currentSound of -1.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 2 && !b("inGame")));
		assertTrue(b("hidden"));
		assertEquals(-1, i("currentSound"));
		// startApp clears hidden, but the run stays paused until Resume is chosen.
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(MidletHarness.waitFor(2000, () -> !b("hidden")));
		Thread.sleep(300);
		phone.tap(-5); // Resume
		assertTrue(MidletHarness.waitFor(2000, () -> b("inGame")));
		assertEquals(2, i("phase"));
	}

	private void relaunchIntoLevel1() throws Exception {
		phone.destroy();
		phone = null;
		launch();
		// The relaunch must land on the card (phase 4) of island 0, row 0, column 0, with the
		// resume byte still set.
		assertTrue("back in the level", MidletHarness.waitFor(10000, () -> b("inGame") && i("phase") == 4));
		assertEquals(0, i("islandIndex")); assertEquals(0, i("levelRow")); assertEquals(0, i("levelCol"));
		assertEquals(1, save()[26]);
	}

	@Test public void relaunchDuringARunBringsBackTheLevelAndTower() throws Exception {
		startToLevel();
		buildTower();
		String built = tower();
		// Go writes tik_building_000.rs. After the relaunch, both the links and the stick count
		// must come back as they were.
		phone.tap(-6); // Go: the tower is saved
		assertTrue(MidletHarness.waitFor(2000, () -> i("phase") == 2));
		assertTrue(new File(rms, "tik_building_000.rs").exists());
		relaunchIntoLevel1();
		assertEquals(built, tower());
		assertEquals(2, i("sticksUsed"));
	}
}
