import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Island 1 level 1 played with the keys: level card, tutorial, build, run, win or lose, the record. */
public class LevelTest {

	private MidletHarness phone;
	private File rms;

	@After
	public void stop() throws Exception {
		phone.destroy();
	}

	/**
	 * Reads a GameScreen static as an int; a null or non-Integer field fails the cast rather than
	 * reading as 0.
	 */
	private static int i(String f) throws Exception { return ((Integer) MidletHarness.field(f)).intValue(); }
	private static boolean b(String f) throws Exception { return Boolean.TRUE.equals(MidletHarness.field(f)); }
	private static Level level1() throws Exception { return (Level) ((Object[]) MidletHarness.field("levels"))[0]; }
	/** Sticks left on the counter. */
	private static int left() throws Exception { return i("linkTotal") - i("sticksUsed"); }

	/** Waits for a message box, lets it settle, closes it with the action key. */
	private void closeMessage() throws Exception {
		// Waits up to 8 s for the box, then 900 ms more so the key is not sent while the box is
		// still settling.
		assertTrue("message", MidletHarness.waitFor(8000, () -> b("messageVisible")));
		Thread.sleep(900);
		assertTrue("message box on screen", i("textBoxX") >= 0); // text view not left off-screen by the level card
		phone.tap(-5);
	}

	/** Sound "No", skip the intro, Play, island 1, level 1, end the level card, the tutorial: build phase. */
	private void toBuild() throws Exception {
		// Keeps an rms the test has already filled with records, so toBuild starts on them instead
		// of a fresh store.
		if (rms == null) rms = Files.createTempDirectory("rms").toFile();
		phone = MidletHarness.startGame(rms, new String[0][]);
		phone.toMainMenu(-7);
		phone.toLevelCard(0);
		int cam = i("cameraX");
		// The level card is on screen once its fly-over moves the camera; a key sent before that
		// would miss the card.
		assertTrue("fly-over", MidletHarness.waitFor(3000, () -> i("cameraX") != cam));
		Thread.sleep(1500);
		phone.tap(-5); // any key ends the card
		// The level 1-1 tutorial is three message boxes, each closed in turn.
		for (int k = 0; k < 3; k++) {
			closeMessage(); // the tutorial, step by step
		}
		assertTrue("build phase", MidletHarness.waitFor(5000, () -> i("phase") == 0 && !b("messageVisible")));
	}

	/** Taps direction keys until the build cursor is within 0.15 tile of (x, y) tiles. */
	private void moveTo(double x, double y) throws Exception {
		for (int n = 0; n < 200; n++) {
			// Cursor coordinates are fixed point, 32768 per tile: aimX 278528 is 8.5 tiles.
			double dx = x - i("aimX") / 32768.0, dy = y - i("aimY") / 32768.0;
			if (Math.abs(dx) < 0.15 && Math.abs(dy) < 0.15) return;
			// Picks the axis that is further off. y grows upward, so a goal above the cursor (dy >
			// 0) takes key -1.
			int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -1 : -2);
			double far = Math.max(Math.abs(dx), Math.abs(dy));
			phone.keyPressed(key); // the view glides on after the key: near the goal, hold it for one frame only
			// Long holds for far goals: over 1.5 tiles 250 ms, over 0.5 tile 100 ms, over 0.3 tile
			// 60 ms, else one frame so the glide does not overshoot.
			if (far > 0.3) Thread.sleep(far > 1.5 ? 250 : far > 0.5 ? 100 : 60); else MidletHarness.frames(1);
			phone.keyReleased(key);
			// Reads the cursor again only once the view has stopped, or the next step would aim
			// from a moving point.
			settle();
		}
		throw new AssertionError("cursor never reached " + x + "," + y);
	}

	/** Waits until the view, which glides on after a key, stands still under the build cursor. */
	private static void settle() throws Exception {
		// Two frames with no change in aimX and aimY count as still; gives up after 50 tries.
		for (int n = 0; n < 50; n++) {
			int x = i("aimX"), y = i("aimY");
			MidletHarness.frames(2);
			if (x == i("aimX") && y == i("aimY")) return;
		}
		throw new AssertionError("the view never stood still");
	}

	private void buildAt(double x, double y) throws Exception {
		moveTo(x, y);
		phone.tap(-5);
		Thread.sleep(300);
	}

	/** Go; the first-run tip pauses the run once. */
	private void go() throws Exception {
		phone.tap(-6);
		assertTrue(MidletHarness.waitFor(2000, () -> i("phase") == 2));
		closeMessage();
	}

	@Test
	public void buildWinningTowerRunAndRecordTheWin() throws Exception {
		toBuild();
		// Angles wrap at 512. With a lean of 500, the joint at (500 + 18) & 511 = 6 should snap to
		// (500 + 96) & 511 = 84.
		int lean = ((Integer) MidletHarness.call("angleOf", -32768, -327680)).intValue(); // a stick leaning up-left, just short of 512
		assertEquals("a joint 18 steps past it, across 0, is pushed off its line", (lean + 96) & 511, ((Integer) MidletHarness.call("snapAngle", (lean + 18) & 511, 96, -32768, -327680)).intValue());
		// Counts the purple pixels of the Go button and the menu button; more than 100 each means
		// both are drawn.
		assertTrue("Go and menu buttons", MidletHarness.waitFor(3000, () -> phone.pixels(0x7030b0, 9, 194, 33, 210) > 100 && phone.pixels(0x7030b0, 155, 204, 176, 220) > 100));
		int sticks = left();
		buildAt(8.5, 4.1); // a joint joined to two nodes: 2 sticks
		assertEquals(sticks - 2, left());
		buildAt(9.1, 2.8); // below the bank top (3.0) over the whole window: a joint above it could be joined straight to node 4
		buildAt(10.9, 4.4);
		// Only moves the cursor: buildAction 1 says the action key here would join two nodes with
		// one stick.
		moveTo(11.8, 3.6); // joins two nodes: 1 stick
		assertEquals(1, i("buildAction"));
		phone.tap(-5);
		Thread.sleep(300);
		// The builds so far used 7 sticks: 2 for the first joint, 4 for the next two, 1 for this
		// stick.
		assertEquals(sticks - 7, left());
		phone.tap(-5); // the same stick again: removed, 1 back
		Thread.sleep(300);
		assertEquals(sticks - 6, left());
		// Places the same stick again, so the count is back to sticks - 7 before the last joint.
		phone.tap(-5);
		Thread.sleep(300);
		buildAt(11.2, 2.5);
		assertEquals(9, i("sticksUsed"));
		go();
		assertTrue("all 5 arrive", MidletHarness.waitFor(120000, () -> i("phase") == 5));
		Level level = level1();
		assertTrue(level.completed);
		assertEquals(1, level.bestCollected);
		// The record keeps the sticks left over, as the counter shows them after the win.
		assertEquals(left(), level.bestRemaining);
		assertTrue(new File(rms, "missiondata.rs").exists());
		// saveData[19] set means the next toBuild would find no tutorial.
		assertEquals(1, ((byte[]) MidletHarness.field("saveData"))[19]); // the tutorial is not shown again
		Thread.sleep(2500);
		phone.tap(-5);
		closeMessage(); // the results count the bananas, then their menu
		assertTrue("results menu", MidletHarness.waitFor(8000, () -> MidletHarness.topMenu() == 8));
		assertEquals(1, level1().perfect);
	}

	@Test
	public void lastLevelWithItsBananasOpensBonusModeAndTheBadge() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		byte[] missions = new byte[45 * 8];
		// Starts at 1: every level but 1-1 is already won, so winning 1-1 completes the whole set.
		for (int k = 1; k < 45; k++) {
			IslandMapTest.level(missions, k, 3, 3, 0, 2); // won with all bananas, already shown
		}
		IslandMapTest.store(rms, "missiondata", missions);
		byte[] ropt = IslandMapTest.ropt();
		ropt[5] = ropt[6] = ropt[7] = ropt[8] = ropt[12] = ropt[18] = 1; // the islands' reveals and notices seen
		IslandMapTest.store(rms, "ropt", ropt);
		toBuild();
		buildAt(8.5, 4.1);
		buildAt(9.1, 2.8);
		buildAt(10.9, 4.4);
		buildAt(11.8, 3.6);
		buildAt(11.2, 2.5);
		go();
		assertTrue("all 5 arrive", MidletHarness.waitFor(120000, () -> i("phase") == 5));
		// Read at the win, to compare after the results with what the run leaves on disk.
		byte[] built = Files.readAllBytes(new File(rms, "tik_building_000.rs").toPath()); // saved at Go
		Thread.sleep(2500);
		phone.tap(-5);
		closeMessage();
		assertTrue("results menu", MidletHarness.waitFor(8000, () -> MidletHarness.topMenu() == 8));
		Thread.sleep(800);
		phone.tap(-1); // Level select, the last item
		phone.tap(-5);
		assertTrue("level grid", MidletHarness.waitFor(8000, () -> MidletHarness.topMenu() == 13));
		assertTrue("the tower as built, not as the run left it", java.util.Arrays.equals(built, Files.readAllBytes(new File(rms, "tik_building_000.rs").toPath())));
		assertTrue("bonus mode", MidletHarness.waitFor(8000, () -> ((byte[]) MidletHarness.field("saveData"))[10] == 1));
		assertTrue("badge", MidletHarness.waitFor(8000, () -> level1().bonusCleared == 2));
	}

	/** Island 2 level 1 over water: a joint that sags into it loses its sticks, the monkey on it drowns. */
	@Test
	public void jointSaggingIntoTheWaterLosesItsSticksAndTheMonkeyDrowns() throws Exception {
		rms = Files.createTempDirectory("rms").toFile();
		byte[] missions = new byte[45 * 8];
		// Levels 0 to 8 are island 1; all won opens island 2.
		for (int k = 0; k < 9; k++) {
			IslandMapTest.level(missions, k, 3, 3, 0, 2); // island 1 won: island 2 open
		}
		IslandMapTest.store(rms, "missiondata", missions);
		byte[] ropt = IslandMapTest.ropt();
		ropt[5] = ropt[12] = ropt[15] = 1; // island 2 revealed, its notice and the first-run tip seen
		IslandMapTest.store(rms, "ropt", ropt);
		phone = MidletHarness.startGame(rms, new String[0][]);
		phone.toMainMenu(-7);
		phone.toLevelCard(1);
		Thread.sleep(1500);
		phone.tap(-5);
		closeMessage(); // the island's note
		assertTrue("build phase", MidletHarness.waitFor(5000, () -> i("phase") == 0 && !b("messageVisible")));
		// Tile 10 across; y 52000 is about 1.6 tiles, under the water line of this level.
		int joint = ((Integer) MidletHarness.call("addNode", 10 * 32768, 52000)).intValue(); // low over the water
		MidletHarness.call("connectNodes", 2, joint);
		MidletHarness.call("connectNodes", joint, 3);
		phone.tap(-6);
		Node node = (Node) ((Object[]) MidletHarness.field("nodes"))[joint];
		assertTrue("in the water", MidletHarness.waitFor(60000, () -> node.removed));
		Object[] links = (Object[]) MidletHarness.field("links");
		for (int k = 0; k < i("linkSlotCount"); k++) {
			Edge e = (Edge) links[k];
			if (e.from == joint || e.to == joint) {
				assertTrue(e.removed);
				// Its sticks go with the drowned joint; a stress over 7500 would mean they broke
				// instead.
				assertTrue("not broken by its load", Math.abs(e.lastStress) <= 7500);
			}
		}
		Object[] units = (Object[]) MidletHarness.field("units");
		assertTrue("drowned", MidletHarness.waitFor(5000, () -> ((Unit) units[0]).state == 6 || ((Unit) units[1]).state == 6));
	}

	@Test
	public void runWithNoTowerFailsAndShowsTheReason() throws Exception {
		toBuild();
		go();
		phone.tap(-6); // Stop: the run's last frame, kept in image 1835, wipes off to the build phase
		assertTrue("build phase", MidletHarness.waitFor(3000, () -> i("phase") == 0));
		// Reads the stored image, not the screen: the wipe has already ended when this runs.
		int[] sky = new int[1];
		((javax.microedition.lcdui.Image[]) MidletHarness.field("images"))[1835].getRGB(sky, 0, 1, 88, 60, 1, 1);
		assertEquals("the wipe's sky", 0x7ec8ff, sky[0] & 0xffffff);
		phone.tap(-6);
		assertTrue(MidletHarness.waitFor(2000, () -> i("phase") == 2));
		assertTrue("stuck", MidletHarness.waitFor(120000, () -> i("phase") == 6));
		Thread.sleep(1000);
		phone.tap(-5);
		assertTrue("fail panel", MidletHarness.waitFor(5000, () -> MidletHarness.topMenu() == 10 && i("dialogType") == 10));
		assertFalse(level1().completed);
		phone.tap(-5); // Retry
		assertTrue("card", MidletHarness.waitFor(5000, () -> b("inGame") && i("phase") == 4 && b("dialogShown")));
		MidletHarness.frames(2);
		// Counts black pixels in the top 6 rows, full width; the card must show none.
		assertEquals("the run's bands are gone", 0, phone.pixels(0, 0, 0, 176, 6));
	}

	/** Keep building from the in-run menu after the tutorial and the tip: the level card lays out its own text again. */
	@Test
	public void keepBuildingShowsTheLevelCardWithItsOwnText() throws Exception {
		toBuild();
		go();
		Thread.sleep(500);
		phone.tap(-5); // the in-run menu
		assertTrue(MidletHarness.waitFor(2000, () -> MidletHarness.topMenu() == 14));
		phone.tap(-2);
		phone.tap(-5); // Keep building
		assertTrue("card", MidletHarness.waitFor(3000, () -> b("inGame") && i("phase") == 4 && b("dialogShown")));
		String text = (String) MidletHarness.field("pendingText"), body = ((String[]) MidletHarness.field("strings"))[107];
		// The card's text ends in strings[107], the level's own body, not a message left over from
		// the tutorial or the tip.
		assertTrue(text, text.endsWith(body));
	}
}
