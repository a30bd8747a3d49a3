/*
 * Converts a request to close a session command result to and from a flat JSON object holding the
 * result id, an option and a cancelled flag. Both context-taking overrides ignore the context and
 * delegate to the plain methods, so the type is written and read the same way with or without a
 * context. Writing requires a non-empty id, whereas reading accepts a missing one.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Preconditions;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class CloseCommandResultRequestSimpleSerializer extends AbstractSimpleTypeSerializer<CloseCommandResultRequest> {

	private static final String COMMAND_RESULT_ID_ATTRIBUTE = "sessionCommandResultId";
	private static final String COMMAND_RESULT_OPTION_ATTRIBUTE = "option";
	private static final String COMMAND_RESULT_CANCELLED_ATTRIBUTE = "cancelled";

	@Override
	protected void serializeInternal(JsonGenerator generator, CloseCommandResultRequest object) throws Exception {
		// Fails with IllegalArgumentException before anything is written when the id is null or
		// "", so no partial entry reaches the generator.
		Preconditions.checkArgument(!StringUtils.isEmpty(object.getSessionCommandResultId()), "No session command result id provided");
		generator.write(COMMAND_RESULT_ID_ATTRIBUTE, object.getSessionCommandResultId());
		generator.write(COMMAND_RESULT_OPTION_ATTRIBUTE, object.getOption());
		generator.write(COMMAND_RESULT_CANCELLED_ATTRIBUTE, object.isCancelled());
	}

	@Override
	protected CloseCommandResultRequest deSerializeInternal(JsonObject json) throws Exception {
		// getString with a default yields null when the key is missing or its value is not a JSON
		// string; a missing id is accepted here and is rejected only if this object is serialized
		// again.
		String sessionCommandResultId = json.getString(COMMAND_RESULT_ID_ATTRIBUTE, null);
		String option = json.getString(COMMAND_RESULT_OPTION_ATTRIBUTE, null);
		// A missing or non-boolean value reads as not cancelled.
		boolean cancelled = json.getBoolean(COMMAND_RESULT_CANCELLED_ATTRIBUTE, false);

		return new CloseCommandResultRequest(sessionCommandResultId, option, cancelled);
	}

	@Override
	protected void serializeInternal(JsonGenerator generator, CloseCommandResultRequest object, SerializationContext context)
			throws Exception {
		// The context is not used; output is identical to the context-free call.
		this.serializeInternal(generator, object);
	}

	@Override
	protected CloseCommandResultRequest deSerializeInternal(JsonObject json, SerializationContext context) throws Exception {
		return this.deSerializeInternal(json);
	}

	@Override
	protected Class<CloseCommandResultRequest> getSupportedClass() {
		return CloseCommandResultRequest.class;
	}
}
