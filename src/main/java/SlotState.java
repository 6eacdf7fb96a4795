/** State of one of the 5 HUD unit-status icons. */
final class SlotState {
	/** Icon state 0..7, 0 = empty */
	int state;
	/** State before the last change, -1 after a reset */
	int previousState;
	/** currentTime of the last change */
	int changeTime;
	/** Horizontal shake offset */
	int offsetX;
	/** Vertical slide/shake offset */
	int offsetY;
}
