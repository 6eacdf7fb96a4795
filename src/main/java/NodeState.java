/** Saved copy of a node (undo, save and simulation snapshot). */
final class NodeState {
	/** Position */
	int x;
	/** Position */
	int y;
	/** Node flags */
	int flags;
	/** Node removed */
	boolean removed;
}
