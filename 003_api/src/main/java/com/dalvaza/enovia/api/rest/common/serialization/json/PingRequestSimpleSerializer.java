/*
 * Encodes a PingRequest as a fixed marker field and decodes any JSON object into a new, empty
 * PingRequest; both context-aware overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.PingRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class PingRequestSimpleSerializer extends AbstractSimpleTypeSerializer<PingRequest> {
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, PingRequest o) throws Exception {
		// The output is the same PING entry whatever request is passed, since o is never read.
		jsonGenerator.write("PING", "PING");
	}

	@Override
	protected PingRequest deSerializeInternal(JsonObject jsonObject) throws Exception {
		// The JSON content is ignored, so {} or any other object decodes successfully.
		return new PingRequest();
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, PingRequest o,
									 SerializationContext serializationContext) throws Exception {
		this.serializeInternal(jsonGenerator, o);
	}

	@Override
	protected PingRequest deSerializeInternal(JsonObject jsonObject,
											  SerializationContext serializationContext) throws Exception {
		return this.deSerializeInternal(jsonObject);
	}

	@Override
	protected Class<PingRequest> getSupportedClass() {
		return PingRequest.class;
	}
}
