package com.dalvaza.papi.enovia.commons.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.google.common.base.Optional;

public final class ThrowableUtils {

	private ThrowableUtils() {
	}

	/** The non-null one of the two, or the first with the second attached as suppressed. */
	public static Throwable chainExceptions(Throwable first, Throwable second) {
		if (first == null) {
			return second;
		}
		if (second != null && second != first) {
			first.addSuppressed(second);
		}
		return first;
	}

	public static Exception generateException(String message, Throwable cause) {
		return new Exception(message, cause);
	}

	/** First throwable of the cause chain that is an instance of the type. */
	public static <T extends Throwable> Optional<T> getThrowableOfTypeInStack(Throwable t, Class<T> type) {
		return Optional.fromNullable(ExceptionUtils.throwableOfType(t, type));
	}
}
