package com.lorsatia.timing;

/**
 * How a {@link Timer} counts time.
 */
public enum TimerMode {

	/** Adds up the time between each start and stop. */
	ELAPSED_ACCUMULATOR;

	private static boolean assertionState = false;

	public static boolean assertionState() {
		return assertionState;
	}

	public static void setAssertionState(boolean state) {
		assertionState = state;
	}
}
