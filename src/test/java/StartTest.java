import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator: constructor, startApp, the game screen shown, its thread started. */
public class StartTest {

	@Test
	public void midletStartsGameScreenAndThread() throws Exception {
		File rms = Files.createTempDirectory("rms").toFile();
		MidletHarness phone = new MidletHarness("MainMidlet", rms, new String[0][]);
		long end = System.currentTimeMillis() + 5000;
		while (phone.current() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(phone.current() instanceof GameScreen);
		assertNotNull(GameScreen.gameThread);
		assertNotEquals(Thread.State.NEW, GameScreen.gameThread.getState());
		phone.destroy();
	}
}
