package com.lorsatia.timing;

/**
 * Keeps named timers: starts and stops them, reads them, and reports them all.
 */
public interface Profiler {

	void start(String name, TimerMode mode);

	void stop(String name);

	Snapshot snapshot(String name);

	/**
	 * @param indent how many tabs each line of the report starts with
	 * @return one entry a timer: its name, and below it its snapshot
	 */
	String report(int indent);
}
