/** Saved copy of a link (undo, save and simulation snapshot). */
final class LinkState {
	/** First node */
	int from;
	/** Second node */
	int to;
	/** Link flags */
	int state;
	/** Link removed */
	boolean removed;
}
