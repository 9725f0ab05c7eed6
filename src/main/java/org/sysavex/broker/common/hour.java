package org.sysavex.broker.common;

/**
 * The duration of one hour
 */
class hour extends EventDuration {

	hour() {
		value = "hour";
	}
}
