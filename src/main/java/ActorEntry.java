/** One of the 30 timed effect emitters. */
final class ActorEntry {
	/** Effect or sprite type */
	int type;
	/** Position */
	int x;
	/** Position */
	int y;
	/** Remaining time in ms, <= 0 = free slot */
	int life;
	/** Emissions left, 0 = unlimited */
	int mode;
	/** Delay in ms before the first emission */
	int data;
	/** True = draw a world sprite, false = spawn an effect */
	boolean looping;
}
