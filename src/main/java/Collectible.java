/** One of the up to 5 collectibles of a level, which units carry to the exit. */
final class Collectible {
	/** Position */
	int x;
	/** Position */
	int y;
	/** Previous position, for the heading */
	int prevX;
	/** Previous position, for the heading */
	int prevY;
	/** Spawn position */
	int startX;
	/** Spawn position */
	int startY;
	/** Taken or lost; the slot can be reused */
	boolean removed;
	/** Taken by a unit */
	boolean carried;
	/** Index of the carrying unit, -1 = none */
	int carrier = -1;
	/** Link it hangs on, -1 = free, -2 = never attach */
	int edgeIndex = -1;
	/** Position along the link, 0..32 */
	int edgePos;
	/** Smoothed sprite angle */
	int heading;
	/** Time of the last attach, take or drop */
	int orderTime;
}
