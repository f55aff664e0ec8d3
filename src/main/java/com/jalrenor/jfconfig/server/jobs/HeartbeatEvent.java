/*
 * Carries the epoch-millisecond time when a heartbeat tick published it.
 */
package com.jalrenor.jfconfig.server.jobs;

import lombok.Getter;

@Getter
public class HeartbeatEvent {
	private final long timestamp;

	public HeartbeatEvent(long timestamp) {
		this.timestamp = timestamp;
	}
}
