/** One of the 10 delayed-sound slots. */
final class EffectSlot {
	/** Sound index, -1 = free slot */
	int kind = -1;
	/** currentTime when queued */
	int startTime;
	/** Delay in ms */
	int duration;
	/** Sound priority */
	int value;
	/** True = loop forever */
	boolean flag;
}
