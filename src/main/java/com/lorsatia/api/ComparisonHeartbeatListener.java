package com.lorsatia.api;

/**
 * Listener that receives heartbeat events from a comparison.
 */
public interface ComparisonHeartbeatListener {
	/**
	 * Called on each heartbeat.
	 */
	public void heartbeatEvent();
	
}
