/** One of the 140 joints of the structure. */
final class Node {
	/** Position (fixed point) */
	int x;
	/** Position (fixed point, y up) */
	int y;
	/** Previous position (Verlet) */
	int prevX;
	/** Previous position (Verlet) */
	int prevY;
	/** Position when the simulation started */
	int restX;
	/** Position when the simulation started */
	int restY;
	/** Pending impulse */
	int velX;
	/** Pending impulse */
	int velY;
	/** Force of the current physics step */
	int forceX;
	/** Force of the current physics step */
	int forceY;
	/** Visual wobble offset */
	int offsetX;
	/** Visual wobble offset */
	int offsetY;
	/** Bit 1 = fixed */
	int flags;
	/** Number of links */
	int linkCount;
	/** Removed or collapsed */
	boolean removed;
	/** Contact count */
	int load;
	/** currentTime of the last change */
	int changeTime;
}
