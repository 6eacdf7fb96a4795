/** Progress record of one of the 45 levels (5 worlds x 3 x 3), saved as "tik_missData_" records. */
final class Level {
	/** Level solved at least once (saved flag bit 0) */
	boolean completed;
	/** Level started at least once (saved flag bit 1) */
	boolean visited;
	/** Best number of collectibles gathered (saved) */
	int bestCollected;
	/** Best number of links left over with all collectibles gathered (saved) */
	int bestRemaining;
	/** First-clear mark: 0 new, 1 result shown, 2 map reveal shown (saved) */
	int played;
	/** All-collected mark: 0 new, 1 result shown, 2 map reveal shown (saved) */
	int perfect;
	/** Bonus mark: 0 new, 1 result shown, 2 map reveal shown (saved) */
	int bonusCleared;
	/** Designer value from missionDefaults[3L + 1] (saved) */
	int paramA;
	/** Designer value from missionDefaults[3L] (saved) */
	int paramB;
	/** Designer value from missionDefaults[3L + 2]; 5 after a load (not saved) */
	int paramC;
	/** Number of collectible spawns (tile type 12) in the level file */
	int requiredCollected;
	/** Links that must be left over for the bonus (level header byte 4) */
	int bonusTarget;
	/** Link budget of the level (level header byte 2) */
	int linkBudget;
	/** Non-zero: a won level opens result menu 9 instead of 8 */
	int status;
	/** Cleared when the level is first started */
	int age;
}
