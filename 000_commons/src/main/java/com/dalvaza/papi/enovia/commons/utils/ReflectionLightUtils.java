package com.dalvaza.papi.enovia.commons.utils;

public final class ReflectionLightUtils {

	private ReflectionLightUtils() {
	}

	/** True if a value of cls can be assigned to toClass. */
	public static boolean isAssignable(Class<?> cls, Class<?> toClass) {
		return cls != null && toClass != null && toClass.isAssignableFrom(cls);
	}
}
