package com.lorsatia.timing;

/**
 * A timer that can be started and stopped, and read as a {@link Snapshot}.
 */
public interface Timer {

	TimerMode mode();

	void start();

	void stop();

	void reset();

	boolean isRunning();

	Snapshot snapshot();
}
