package com.dalvaza.papi.enovia.commons.ctx.api;

public final class AbortCheckerUtils {

	private static final AbortChecker NEVER_ABORTS = new AbortChecker() {
		@Override
		public boolean isScanAborting() {
			return false;
		}
	};

	private AbortCheckerUtils() {
	}

	/** The checker itself, or a checker that never aborts when it is null. */
	public static AbortChecker orEmptyAbortChecker(AbortChecker checker) {
		return checker != null ? checker : NEVER_ABORTS;
	}
}
