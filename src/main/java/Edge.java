/** One of the 50 links of the structure. */
final class Edge {
	/** First node */
	int from;
	/** Second node */
	int to;
	/** Rest length squared, -1 if unset */
	int lengthSq;
	/** Removed or broken */
	boolean removed;
	/** currentTime when placed */
	int createTime;
	/** Bit 1 = unbreakable, bit 2 = level link */
	int flags;
	/** Stress accumulated in the current physics step */
	int stress;
	/** Stress of the last physics step */
	int lastStress;
	/** Fade-out time left after breaking, in ms */
	int fadeTimer;
}
