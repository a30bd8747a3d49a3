/*
 * Turns a file container response into JSON entries for id, size, name, format, modification time
 * and ticket details, and rebuilds one from such JSON. Writing needs no context, but reading does:
 * the modification time is parsed by the parser of a data model obtained from the
 * SerializationContext, so the context-free read refuses to run. Optional string fields are
 * written only when non-empty and read back as null when their key is absent.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Strings;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class FileContainerSimpleSerializer extends AbstractSimpleTypeSerializer<FileContainerResponse>{

	private static final String OBJECT_ID_ATTRIBUTE = "objectId";
	private static final String SIZE_ATTRIBUTE = "size";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String FORMAT_ATTRIBUTE = "format";
	private static final String MODIFIED_ATTRIBUTE = "modified";
	private static final String TICKET_CREATION_DATETIME_ATTRIBUTE = "ticketCreationDateTime";
	private static final String TICKET_ACTION_URL_ATTRIBUTE = "ticketActionURL";
	private static final String TICKET_EXPORT_STRING_ATTRIBUTE = "ticketExportString";

	@Override
	protected void serializeInternal(JsonGenerator jg, FileContainerResponse fileContainer) throws Exception {
		// All entries come from the helper below, which emits straight into the generator and
		// returns nothing.
		this.getJsonObjectBuilder(jg, fileContainer);
	}

	protected void getJsonObjectBuilder(JsonGenerator jg, FileContainerResponse fileContainer) {
		if(!Strings.isNullOrEmpty(fileContainer.getObjectId())) {
			jg.write(OBJECT_ID_ATTRIBUTE, fileContainer.getObjectId());
		}
		// Size is written unconditionally, so a container that was read without a size goes out
		// again with -1.
		jg.write(SIZE_ATTRIBUTE, fileContainer.getSize());
		if(!Strings.isNullOrEmpty(fileContainer.getName())) {
			jg.write(NAME_ATTRIBUTE, fileContainer.getName());
		}
		if(!Strings.isNullOrEmpty(fileContainer.getFormat())) {
			jg.write(FORMAT_ATTRIBUTE, fileContainer.getFormat());
		}
		if(fileContainer.getModified() != null) {
			// The modified value is written in the ENOVIA date-time string form that the data
			// model parser on the reading side consumes.
			jg.write(MODIFIED_ATTRIBUTE, fileContainer.getModified().toENOVIADateTime());
		}
		if(fileContainer.getTicketCreationDateTime() != null) {
			// The ticket creation time is printed through a DateTimeDisplay and read back with
			// that same display's pattern, so both sides must keep one format.
			jg.write(TICKET_CREATION_DATETIME_ATTRIBUTE, fileContainer.getTicketCreationDateTime().print(new DateTimeDisplay()));
		}
		if(!Strings.isNullOrEmpty(fileContainer.getTicketActionURL())) {
			jg.write(TICKET_ACTION_URL_ATTRIBUTE, fileContainer.getTicketActionURL());
		}
		if(!Strings.isNullOrEmpty(fileContainer.getTicketExportString())) {
			jg.write(TICKET_EXPORT_STRING_ATTRIBUTE, fileContainer.getTicketExportString());
		}
	}

	@Override
	protected FileContainerResponse deSerializeInternal(JsonObject object) throws Exception {
		// Always throws IllegalAccessError, so callers must deserialize through the context
		// overload.
		throw new IllegalAccessError("Cannot deserialize FileContainer without context");
	}

	@Override
	protected void serializeInternal(JsonGenerator jg, FileContainerResponse file, SerializationContext context)
			throws Exception {
		this.serializeInternal(jg, file);
	}

	@Override
	protected FileContainerResponse deSerializeInternal(JsonObject object, SerializationContext context)
			throws Exception {
		// containsKey is true even for a JSON null value, in which case getString throws
		// ClassCastException instead of yielding null.
		String objectId = object.containsKey(OBJECT_ID_ATTRIBUTE) ? object.getString(OBJECT_ID_ATTRIBUTE) : null;
		// -1 marks an absent size; longValue truncates a fractional number.
		long size = object.containsKey(SIZE_ATTRIBUTE) ? object.getJsonNumber(SIZE_ATTRIBUTE).longValue() : -1;
		String name = object.containsKey(NAME_ATTRIBUTE) ? object.getString(NAME_ATTRIBUTE) : null;
		String format = object.containsKey(FORMAT_ATTRIBUTE) ? object.getString(FORMAT_ATTRIBUTE) : null;
		// Needs a non-null context whose getDataModel(0L) returns a model with a date-time parser;
		// when the key is absent the context is not touched at all.
		ENOVIADateTime modified = object.containsKey(MODIFIED_ATTRIBUTE) ? context.getDataModel(0L).getENOVIADateTimeParser().parseFromEnoviaString(object.getString(MODIFIED_ATTRIBUTE)) : null;
		DateTimeWrapper ticketCreationDateTime = null;
		if(object.containsKey(TICKET_CREATION_DATETIME_ATTRIBUTE)) {
			try {
				// An unparseable date leaves the ticket creation date unset
				ticketCreationDateTime = DateTimeWrapper.fromPattern(object.getString(TICKET_CREATION_DATETIME_ATTRIBUTE), new DateTimeDisplay().getDateTimeFormat());
			} catch (Exception e) {
				ticketCreationDateTime = null;
			}
		}
		String ticketActionURL = object.containsKey(TICKET_ACTION_URL_ATTRIBUTE) ? object.getString(TICKET_ACTION_URL_ATTRIBUTE) : null;
		String ticketExportString = object.containsKey(TICKET_EXPORT_STRING_ATTRIBUTE) ? object.getString(TICKET_EXPORT_STRING_ATTRIBUTE) : null;

		return new FileContainerResponse(objectId, size, name, format, modified, ticketCreationDateTime, ticketActionURL, ticketExportString);
	}



	@Override
	protected Class<FileContainerResponse> getSupportedClass() {
		return FileContainerResponse.class;
	}

}
