import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Releases the sound player once its media has ended and it will not loop again. */
final class PlayerEventListener implements PlayerListener {
	/**
	 * Called on the MMAPI event thread for every event of the player it was added to.
	 */
	public void playerUpdate(Player p, String event, Object eventData) {
		if (!PlayerListener.END_OF_MEDIA.equals(event)) {
			return;
		}
		// END_OF_MEDIA comes at the end of every loop; a player that loops again
		// (loops 0 = forever, or loops left) is still STARTED, one that is done
		// has stopped. A CLOSED player was already released and replaced.
		int state = p.getState();
		if (state != Player.STARTED && state != Player.CLOSED) {
			GameScreen.releaseResources();
		}
	}
}
