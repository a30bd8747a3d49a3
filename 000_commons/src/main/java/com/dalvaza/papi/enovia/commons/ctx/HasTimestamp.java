package com.dalvaza.papi.enovia.commons.ctx;

public interface HasTimestamp {

	/** Start time in ms since the epoch; 0 when unset. */
	long startTime();
}
