package tv.zalvetra.tacograveyard.duplicity;

/**
 * The settings a new game reads, set from the launcher and options screens. Kept in memory only.
 */
public class Options {

	/**
	 * The length of a full step in ms; a mini step is half of it.
	 */
	public enum GameSpeed {
		DEFAULT(3 * GameRenderer.MIN_STEP_SIZE),
		FAST(2 * GameRenderer.MIN_STEP_SIZE),
		REALLY_FAST(3 * GameRenderer.MIN_STEP_SIZE / 2),
		ON_FIRE(GameRenderer.MIN_STEP_SIZE);

		private final long timeStepSize;

		GameSpeed(long timeStepSize) {
			this.timeStepSize = timeStepSize;
		}

		public long getTimeStepSize() {
			return timeStepSize;
		}
	}

	/**
	 * How many columns the starting border moves toward team 1's side. Nothing offers a choice,
	 * so it stays at none.
	 */
	public enum Handicap {
		NONE(0);

		private final int handicapValue;

		Handicap(int handicapValue) {
			this.handicapValue = handicapValue;
		}

		public int getHandicapValue() {
			return handicapValue;
		}
	}

	private static Options s_instance = null;

	private boolean isSinglePlayer = false;
	private GameSpeed gameSpeed = GameSpeed.DEFAULT;
	private Handicap handicap = Handicap.NONE;

	public static Options getInstance() {
		if (s_instance == null) {
			s_instance = new Options();
		}
		return s_instance;
	}

	public boolean getIsSinglePlayer() {
		return isSinglePlayer;
	}

	public void setIsSinglePlayer(boolean isSinglePlayer) {
		this.isSinglePlayer = isSinglePlayer;
	}

	public GameSpeed getGameSpeed() {
		return gameSpeed;
	}

	public void setGameSpeed(GameSpeed gameSpeed) {
		this.gameSpeed = gameSpeed;
	}

	public Handicap getHandicap() {
		return handicap;
	}
}
