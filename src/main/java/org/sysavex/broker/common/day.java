package org.sysavex.broker.common;

/**
 * The duration of one day
 */
class day extends EventDuration {

	day() {
		value = "day";
	}
}
