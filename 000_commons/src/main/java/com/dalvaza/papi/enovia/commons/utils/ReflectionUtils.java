package com.dalvaza.papi.enovia.commons.utils;

import org.apache.commons.lang3.ClassUtils;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** True if a value of cls can be assigned to toClass, with or without (un)boxing. */
	public static boolean isAssignable(Class<?> cls, Class<?> toClass, boolean autoboxing) {
		return ClassUtils.isAssignable(cls, toClass, autoboxing);
	}
}
