package com.dalvaza.papi.enovia.commons.logging;

/**
 * Logger of the library's own classes; behaves as {@link LoggerWrapper#getLogger(Class)}.
 */
public class FrameWorkLoggerWrapper extends LoggerWrapper {

	protected FrameWorkLoggerWrapper(String name) {
		super(name);
	}

	public static LoggerWrapper getFrameWorkLoggerWrapper(Class<?> c) {
		return new FrameWorkLoggerWrapper(c.getName());
	}
}
