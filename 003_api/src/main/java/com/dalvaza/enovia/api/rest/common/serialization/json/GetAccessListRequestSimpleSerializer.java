/*
 * Serializes a request for an access list as optional "sinceDate" and "source" strings and reads
 * them back, with null standing for a missing key. The context overloads forward to the plain
 * methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetAccessListRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class GetAccessListRequestSimpleSerializer extends AbstractSimpleTypeSerializer<GetAccessListRequest> {

	private static final String SOURCE_ATTRIBUTE = "source";
	private static final String SINCE_DATE_ATTRIBUTE = "sinceDate";

	@Override
	protected void serializeInternal(JsonGenerator jg, GetAccessListRequest object) throws Exception {
		// Null or empty values are omitted, so an empty string written here comes back as null
		// after a round trip.
		if(StringUtils.isNotEmpty(object.getSinceDate())) {
			jg.write(SINCE_DATE_ATTRIBUTE, object.getSinceDate());
		}
		if(StringUtils.isNotEmpty(object.getSource())) {
			jg.write(SOURCE_ATTRIBUTE, object.getSource());
		}
	}

	@Override
	protected GetAccessListRequest deSerializeInternal(JsonObject json) throws Exception {
		// A key present with a null or non-string value makes getString throw ClassCastException.
		String source = json.containsKey(SOURCE_ATTRIBUTE) ? json.getString(SOURCE_ATTRIBUTE) : null;
		String sinceDate = json.containsKey(SINCE_DATE_ATTRIBUTE) ? json.getString(SINCE_DATE_ATTRIBUTE) : null;
		// The constructor takes sinceDate first and source second, the reverse of the order they
		// are read above; swapping the arguments would silently exchange the two fields.
		return new GetAccessListRequest(sinceDate, source);
	}

	@Override
	protected void serializeInternal(JsonGenerator jg, GetAccessListRequest object, SerializationContext context)
			throws Exception {
		// The context is ignored.
		this.serializeInternal(jg, object);
	}

	@Override
	protected GetAccessListRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
		return this.deSerializeInternal(object);
	}

	@Override
	protected Class<GetAccessListRequest> getSupportedClass() {
		return GetAccessListRequest.class;
	}
}
