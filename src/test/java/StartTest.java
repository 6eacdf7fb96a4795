/*
 * Starts the game through MidletHarness, presses a key at the sound prompt, and waits for fields
 * to reach expected values. Each test calls start() for a fresh game; stop() destroys it
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** From the start to the main menu: loading, the sound prompt, the intro, the main menu. */
public class StartTest {

	private MidletHarness phone;

	private void start() throws Exception {
		// A new empty temporary directory per game means no saved records carry over between
		// tests.
		File rms = Files.createTempDirectory("rms").toFile();
		phone = MidletHarness.startGame(rms, new String[0][]);
	}

	@After
	public void stop() throws Exception {
		phone.destroy();
	}

	@Test
	public void yesPlaysTitleMusicThenSkippedIntroOpensMainMenu() throws Exception {
		start();
		phone.tap(-5);
		// Waits up to ten seconds for initDone before reading saveData and currentSound.
		assertTrue("intro", MidletHarness.waitFor(10000, () -> Boolean.TRUE.equals(MidletHarness.field("initDone"))));
		assertEquals(1, ((byte[]) MidletHarness.field("saveData"))[0]);
		assertEquals(8, MidletHarness.field("currentSound"));
		// The same key pressed again is expected to leave the intro and reach menu 0.
		phone.tap(-5);
		assertTrue("main menu", MidletHarness.waitFor(5000, () -> MidletHarness.topMenu() == 0
				&& Boolean.FALSE.equals(MidletHarness.field("introShowing"))));
	}

	@Test
	public void noLeavesSoundOff() throws Exception {
		start();
		phone.tap(-7);
		assertTrue("intro", MidletHarness.waitFor(10000, () -> Boolean.TRUE.equals(MidletHarness.field("initDone"))));
		assertEquals(0, ((byte[]) MidletHarness.field("saveData"))[0]);
		assertEquals(-1, MidletHarness.field("currentSound"));
	}
}
