/*
 * Converts an AuditReport to and from JSON for the project's simple-type serializer base class.
 * Writing emits objectType and a typeCounts array of objects holding id, name, totalCount and the
 * two string arrays, and skips absent or empty values. Reading rebuilds the report from the same
 * keys and turns each missing key into null, an empty list or -1. The overloads that take a
 * SerializationContext only delegate to the plain ones, so the context has no effect on the
 * output.
 */
package com.dalvaza.enovia.api.beans.serialization.json;

import com.dalvaza.enovia.api.beans.AuditReport;
import com.dalvaza.enovia.api.beans.AuditReport.TypeCounts;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.rest.common.serialization.json.AbstractSimpleTypeSerializer;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class AuditReportSimpleSerializer extends AbstractSimpleTypeSerializer<AuditReport> {
	private static final String AUDIT_REPORT_OBJECT_TYPE_ATTRIBUTE = "objectType";
	private static final String AUDIT_REPORT_TYPE_COUNTS_ARRAY = "typeCounts";
	
	private static final String TYPE_COUNTS_TYPE_ID_ATTRIBUTE = "id";
	private static final String TYPE_COUNTS_TYPE_NAME_ATTRIBUTE = "name";
	private static final String TYPE_COUNTS_TOTAL_COUNT_ATTRIBUTE = "totalCount";
	private static final String TYPE_COUNTS_FILE_EXTENSIONS_ARRAY = "fileExtensions";
	private static final String TYPE_COUNTS_FCS_SYNC_ARRAY = "fcsOnWichFilesAreSynchronized";
	
	@Override
	protected void serializeInternal(JsonGenerator generator, AuditReport auditReport, SerializationContext context) throws Exception {
		this.serializeInternal(generator, auditReport);
	}

	@Override
	protected void serializeInternal(JsonGenerator generator, AuditReport auditReport) throws Exception {
		// The type is written with toString and read back with ObjectType.valueOf, so the round
		// trip depends on toString giving a string valueOf accepts.
		if (auditReport.getObjectType() != null) {
			generator.write(AUDIT_REPORT_OBJECT_TYPE_ATTRIBUTE, auditReport.getObjectType().toString());
		}
		
		// When there are no entries, the typeCounts key is left out entirely, and reading then
		// leaves the report's list empty.
		if (CollectionUtils.isNotEmpty(auditReport.getTypeCounts())) {
			generator.writeStartArray(AUDIT_REPORT_TYPE_COUNTS_ARRAY);
			for (TypeCounts typeCount : auditReport.getTypeCounts()) {
				generator.writeStartObject();

				if (StringUtils.isNotEmpty(typeCount.getId())) {
					generator.write(TYPE_COUNTS_TYPE_ID_ATTRIBUTE, typeCount.getId());
				}
				if (StringUtils.isNotEmpty(typeCount.getName())){
					generator.write(TYPE_COUNTS_TYPE_NAME_ATTRIBUTE, typeCount.getName());
				}
				// totalCount is always written, even the -1 that reading assigns when the key is
				// missing. id and name are skipped when null or empty, so a name of "" comes back
				// as null.
				generator.write(TYPE_COUNTS_TOTAL_COUNT_ATTRIBUTE, typeCount.getTotalCount());
				if (CollectionUtils.isNotEmpty(typeCount.getFileExtensions())) {
					emitStringArray(generator, TYPE_COUNTS_FILE_EXTENSIONS_ARRAY, typeCount.getFileExtensions());
				}
				if (CollectionUtils.isNotEmpty(typeCount.getFcsOnWichFilesAreSynchronized())) {
					emitStringArray(generator, TYPE_COUNTS_FCS_SYNC_ARRAY, typeCount.getFcsOnWichFilesAreSynchronized());
				}
				// Closes this entry's object; the writeEnd after the loop closes the typeCounts
				// array.
				generator.writeEnd();
			}
			generator.writeEnd();
		}
	}

	@Override
	protected AuditReport deSerializeInternal(JsonObject object) throws Exception {
		ObjectType objectType = null;
		if (object.containsKey(AUDIT_REPORT_OBJECT_TYPE_ATTRIBUTE)) {
			objectType = ObjectType.valueOf(object.getString(AUDIT_REPORT_OBJECT_TYPE_ATTRIBUTE));
		}
		AuditReport auditReport = new AuditReport(objectType);
		
		if (object.containsKey(AUDIT_REPORT_TYPE_COUNTS_ARRAY)) {
			JsonArray typeCountArray = object.getJsonArray(AUDIT_REPORT_TYPE_COUNTS_ARRAY);
			if (typeCountArray.size() > 0) {
				for (int i = 0 ; i < typeCountArray.size(); i++) {
					
					// JsonArray.getJsonObject throws ClassCastException if an element is not a
					// JSON object.
					JsonObject typeCount = typeCountArray.getJsonObject(i);
					String id = null;
					if (typeCount.containsKey(TYPE_COUNTS_TYPE_ID_ATTRIBUTE)) {
						id = typeCount.getString(TYPE_COUNTS_TYPE_ID_ATTRIBUTE);
					}

					String name = null;
					if (typeCount.containsKey(TYPE_COUNTS_TYPE_NAME_ATTRIBUTE)) {
						name = typeCount.getString(TYPE_COUNTS_TYPE_NAME_ATTRIBUTE);
					}

					// -1 marks a missing count. For example, {"id":"a"} reads as id a, name null,
					// totalCount -1 with empty lists, and writing it again gives
					// {"id":"a","totalCount":-1}.
					int totalCount = -1;
					if (typeCount.containsKey(TYPE_COUNTS_TOTAL_COUNT_ATTRIBUTE)) {
						totalCount = typeCount.getInt(TYPE_COUNTS_TOTAL_COUNT_ATTRIBUTE);
					}

					// The constructor takes only id, name and count, so the two string lists are
					// filled afterwards through the getters.
					TypeCounts tc = new TypeCounts(id, name, totalCount);
					if (typeCount.containsKey(TYPE_COUNTS_FILE_EXTENSIONS_ARRAY)) {
						JsonArray fileExtensionsArray = typeCount.getJsonArray(TYPE_COUNTS_FILE_EXTENSIONS_ARRAY);
						for (int j = 0 ; j < fileExtensionsArray.size(); j++) {
							tc.getFileExtensions().add(fileExtensionsArray.getString(j));
						}
					}

					if (typeCount.containsKey(TYPE_COUNTS_FCS_SYNC_ARRAY)) {
						JsonArray fcsOnWichFilesAreSynchronizedArray = typeCount.getJsonArray(TYPE_COUNTS_FCS_SYNC_ARRAY);
						for (int j = 0 ; j < fcsOnWichFilesAreSynchronizedArray.size(); j++) {
							tc.getFcsOnWichFilesAreSynchronized().add(fcsOnWichFilesAreSynchronizedArray.getString(j));
						}
					}
					// Entries are appended in index order, so the report keeps the JSON array's
					// order.
					auditReport.getTypeCounts().add(tc);

				}
			}
		}
		return auditReport;
	}

	@Override
	protected AuditReport deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
		return this.deSerializeInternal(object);
	}

	@Override
	protected Class<AuditReport> getSupportedClass() {
		return AuditReport.class;
	}
}
