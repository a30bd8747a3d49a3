/*
 * Maps a close-command-result response to a JSON object with a single boolean "ok" entry and back;
 * the context overloads just forward to the context-free methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class CloseCommandResultResponseSimpleSerializer extends AbstractSimpleTypeSerializer<CloseCommandResultResponse> {

	private static final String OK_ATTRIBUTE = "ok";

	@Override
	protected void serializeInternal(JsonGenerator generator, CloseCommandResultResponse object) throws Exception {
		generator.write(OK_ATTRIBUTE, object.isOk());
	}

	@Override
	protected CloseCommandResultResponse deSerializeInternal(JsonObject json) throws Exception {
		// An absent key reads as a failed close (ok false) instead of letting getBoolean throw on
		// the missing mapping.
		if (!json.containsKey(OK_ATTRIBUTE)) {
			return new CloseCommandResultResponse(false);
		}
		// A present key whose value is neither true nor false makes getBoolean throw
		// ClassCastException.
		return new CloseCommandResultResponse(json.getBoolean(OK_ATTRIBUTE));
	}

	@Override
	protected void serializeInternal(JsonGenerator generator, CloseCommandResultResponse object, SerializationContext context)
			throws Exception {
		// The context is ignored.
		this.serializeInternal(generator, object);
	}

	@Override
	protected CloseCommandResultResponse deSerializeInternal(JsonObject json, SerializationContext context) throws Exception {
		return this.deSerializeInternal(json);
	}

	@Override
	protected Class<CloseCommandResultResponse> getSupportedClass() {
		return CloseCommandResultResponse.class;
	}
}
