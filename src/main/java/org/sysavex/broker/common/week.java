package org.sysavex.broker.common;

/**
 * The duration of one week
 */
class week extends EventDuration {

	week() {
		value = "week";
	}
}
