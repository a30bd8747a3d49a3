/*
 * Wraps a caller-supplied StringWriter in a JsonStreamWriter and returns a
 * ToJsonEnoviaIndexationConfigVisitor over it.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import java.io.StringWriter;

public class ToJsonString {

	public static ToJsonEnoviaIndexationConfigVisitor newVisitor(StringWriter writer) {
		// Each call builds its own stream writer, so returned visitors never share one.
		JsonStreamWriter streamWriter = new JsonStreamWriter(writer);
		return new ToJsonEnoviaIndexationConfigVisitor(streamWriter);
	}
}
