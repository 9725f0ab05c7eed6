package org.sysavex.broker.common;

/**
 * The duration of one month
 */
class month extends EventDuration {

	month() {
		value = "month";
	}
}
