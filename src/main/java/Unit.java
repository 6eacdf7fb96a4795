/** One of the 5 walking units. */
final class Unit {
	/** Position */
	int x;
	/** Position */
	int y;
	/** Previous position */
	int prevX;
	/** Previous position */
	int prevY;
	/** Movement state, 7 = spawning */
	int state;
	/** unitClock of the last state change */
	int stateTime;
	/** Row in the path table, equals the array index */
	int slot;
	/** Position on the path, -1 = off the path */
	int pathPos;
	/** Progress along the current step, 0..1024 */
	int progress;
	/** Progress on the previous tick */
	int tailProgress;
	/** Walking speed: progress per second along a step (3000 when it spawns) */
	int speed;
	/** Node it walks to */
	int targetNode;
	/** Collectible it goes for, -1 = none */
	int targetEntry;
	/** Previous target, -1 = none */
	int lastTarget;
	/** Path is up to date */
	boolean pathReady;
	/** Faces right */
	boolean facingRight;
	/** Carries a collectible */
	boolean carrying;
	/** Drawn in the front pass */
	boolean visible;
	/** Animation */
	int animState;
	/** currentTime when the animation started */
	int animStartTime;
	/** unitClock when the animation started */
	int animStartTick;
	/** Frame to blend from, -1 = none */
	int blendFrame = -1;
	/** Last frame drawn */
	int lastFrame;
	/** Ticks spent standing */
	int waitFrames;
	/** Load on the node it stands on (200 when it spawns) */
	int weight;
	/** Attempts counter */
	int attempts;
	/** Pending node, -1 = none */
	int pendingNode;
	/** Pending collectible, -1 = none */
	int pendingEntry;
	/** Waypoint, -1 = none */
	int waypoint;
}
