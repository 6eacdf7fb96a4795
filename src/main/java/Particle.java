/** One entry of the 250-entry particle pool. */
final class Particle {
	/** Particle type */
	int type;
	/** Position */
	int x;
	/** Position */
	int y;
	/** Previous position (Verlet) */
	int prevX;
	/** Previous position (Verlet) */
	int prevY;
	/** Spawn position */
	int startX;
	/** Spawn position */
	int startY;
	/** Acceleration */
	int accelX;
	/** Acceleration */
	int accelY;
	/** Age in ms */
	int age;
	/** Lifetime in ms */
	int lifetime;
	/** Effect spawned on expiry */
	int trailEffect;
	/** Slot is free */
	boolean free;
	/** Does not scroll with the view */
	boolean screenFixed;
	/** Spawn trailEffect on expiry */
	boolean trailing;
}
