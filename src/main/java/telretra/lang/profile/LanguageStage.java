package telretra.lang.profile;

/** A stage of the language. Each feature is assigned to the stage that introduces it. */
public enum LanguageStage {

	L1(1),

	L2(2),

	L3(3),

	L4(4),

	L5(5);

	/** The plain stage number. */
	private final int number;

	LanguageStage(int number) {

		this.number = number;
	}

	/**
	 * Equals ordinal() + 1 for every constant, from 1 for L1 to 5 for L5.
	 */
	public int number() {

		return number;
	}
}
