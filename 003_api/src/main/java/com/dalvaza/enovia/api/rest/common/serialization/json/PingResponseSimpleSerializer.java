/*
 * Encodes a PingResponse as a single boolean status field and reads it back; both context-aware
 * overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.PingResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class PingResponseSimpleSerializer extends AbstractSimpleTypeSerializer<PingResponse> {
	
	private static final String STATUS = "status";
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, PingResponse o) throws Exception {
		// status is always present in the output, written as a JSON true or false.
		jsonGenerator.write(STATUS, o.isStatus());
	}

	@Override
	protected PingResponse deSerializeInternal(JsonObject jsonObject) throws Exception {
		// A missing status decodes as false, and a present one must be a JSON boolean, since
		// getBoolean throws ClassCastException otherwise.
		if (jsonObject.containsKey(STATUS)) {
			return new PingResponse(jsonObject.getBoolean(STATUS));
		} else {
			return new PingResponse(false);
		}
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, PingResponse o,
									 SerializationContext serializationContext) throws Exception {
		this.serializeInternal(jsonGenerator, o);
	}

	@Override
	protected PingResponse deSerializeInternal(JsonObject jsonObject,
											   SerializationContext serializationContext) throws Exception {
		return this.deSerializeInternal(jsonObject);
	}

	@Override
	protected Class<PingResponse> getSupportedClass() {
		return PingResponse.class;
	}
}
