import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The midlet class.
 */
public final class MainMidlet extends MIDlet {

	/** Game screen instance */
	private static GameScreen gameScreen;
	/** Used to save display object */
	private static Display display;

	/**
	 * Constructor of midlet class.
	 */
	public MainMidlet() {
		// get display
		display = Display.getDisplay(this);
		// create screen
		try {
			gameScreen = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the game screen and marks it as visible.
	 */
	public final void startApp() {
		if (display.getCurrent() != gameScreen) {
			display.setCurrent(gameScreen);
		}
		GameScreen.hidden = false;
	}

	public final void pauseApp() {
		if (gameScreen != null) {
			gameScreen.hideNotify();
		}
		notifyPaused();
		GameScreen.hidden = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			GameScreen.stopGame();
		}
		gameScreen = null;
		if (display != null) display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}
}
