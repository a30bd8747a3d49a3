package com.dalvaza.papi.enovia.commons.ctx.api;

public interface AbortChecker {

	/** True when a paginated scan must stop fetching further pages. */
	boolean isScanAborting();
}
