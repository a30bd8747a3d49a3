/*
 * Round-trips data payloads through Wire against its small model: type Part (t1), attribute Weight
 * (a1) and relationship EBOM (r1). request writes the bare payload and reads it back as its own
 * class. response wraps the payload in ApiResponse.ok, reads the envelope back and asserts success
 * first. Each test builds a payload, sends it through one direction and checks that its fields
 * survive: the data model, a paged object query, a fetch by ids, and an event monitor request with
 * its events.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.DATE;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.FORMAT;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.MODEL;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.request;
import static com.dalvaza.enovia.api.rest.common.serialization.json.Wire.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.client.eventmonitor.EventType;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryContainerImpl;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectProgram;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.impl.EnoviaMonitorEventImpl;
import com.dalvaza.enovia.api.client.eventmonitor.impl.EventObjectWithSelect;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.rest.common.json.DataModelRequest;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse.EnoviaObjectMetaResponse;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectQueryRef;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest.ObjectSelect;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaObjectSelect;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEventsResponse;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Data model, object queries with a page, fetch by ids, and events. */
class DataPayloadsTest {

	@Test
	void dataModel() throws Exception {
		// Both the lightweight flag and the start time 7 must survive the trip.
		DataModelRequest in = request(new DataModelRequest(true, 7L));
		assertTrue(in.isLightWeight());
		assertEquals(7L, in.startTime());

		// The response carries the same holder that built MODEL, so the expected values below come
		// from Wire.HOLDER.
		DataModelResponse out = response(new DataModelResponse(EnoviaVersions.V6R2022x, FORMAT, MODEL.getLastModified(), Wire.HOLDER));
		// The version is checked by ordering, so it only has to compare equal to V6R2022x.
		assertEquals(0, EnoviaVersions.V6R2022x.compareTo(out.getVersion()));
		assertEquals(FORMAT, out.getEnoviaDateTimeFormat());
		DataModelHolder holder = out.getDataModelHolder();
		// The holder has exactly one type, so getOnlyElement fails if the trip adds or drops one.
		TypeHolder part = Iterables.getOnlyElement(holder.getTypes());
		// The modified date comes back as the same text it was given, not reformatted.
		assertEquals(List.of("Part", "t1", DATE), List.of(part.getName(), part.getId(), part.getModified()));
		// Immediate attributes are held by id ("a1"), not by name ("Weight").
		assertEquals(List.of("a1"), List.copyOf(part.getImmediateAttributes()));
		assertEquals(List.of("EC Part"), List.copyOf(part.getPolicies()));
		assertEquals("Weight", Iterables.getOnlyElement(holder.getAttributes()).getName());
		// The REAL data type of Weight must survive as an enum value.
		assertEquals(DataType.REAL, Iterables.getOnlyElement(holder.getAttributes()).getDataType());
		assertEquals("EBOM", Iterables.getOnlyElement(holder.getRelationships()).getName());
	}

	@Test
	void objectQueryWithPage() throws Exception {
		// First page request for business objects of type t1 with the where clause
		// current==Release. It has two selects: the basic "name" and the attribute Weight,
		// referenced by its id a1.
		GetEnoviaObjectRequest first = new GetEnoviaObjectRequest(ObjectType.BUSINESS_OBJECT, "t1", FileIndexationMode.NONE, null,
				"current==Release", List.of(), "name", false, false, "plm", true, IdFieldName.PHYSICAL_ID,
				List.of(new EnoviaObjectSelect("name", SelectableType.BASIC, null, null, false, List.of()),
						new EnoviaObjectSelect("Weight", SelectableType.ATTRIBUTE, "a1", null, false, List.of())),
				List.of(), List.of(), List.of(), null, 0L);
		// Builds the next-page request from the first one plus the page id "page-2". The
		// deserialized copy is expected to equal it.
		GetEnoviaObjectRequest next = new GetEnoviaObjectRequest(first, "page-2", 0L);
		assertEquals(next, request(next));

		// A page that points on to "page-3" and says more pages follow.
		GetEnoviaObjectResponse page = new GetEnoviaObjectResponse("page-3", true, "running", 1, 0L);
		EnoviaObjectMetaResponse weight = new EnoviaObjectMetaResponse("Weight");
		// The values list is filled after construction, so the getter hands back a list the caller
		// can add to.
		weight.getValues().add("2.5");
		// The modified date is parsed with the model's own parser, which keeps the original DATE
		// text for the check below.
		page.getEnoviaObjects().add(new EnoviaObjectResponse("1.2.3.4", "PID1", null, null, "t1",
				MODEL.getENOVIADateTimeParser().parseFromEnoviaString(DATE), "stamp", "t1", ObjectType.BUSINESS_OBJECT,
				List.of(weight), List.of(), List.of(), List.of(), null));
		GetEnoviaObjectResponse out = response(page);
		assertEquals("page-3", out.getNextPageId());
		assertTrue(out.hasNextPage());
		EnoviaObjectResponse o = Iterables.getOnlyElement(out.getEnoviaObjects());
		// The object id, physical id, type id, original date text and item stamp must all come
		// back unchanged.
		assertEquals(List.of("1.2.3.4", "PID1", "t1", DATE, "stamp"),
				List.of(o.getId(), o.getPhysicalId(), o.getTypeId(), o.getModified().getOriginalDateTime(), o.getItemStamp()));
		// The meta built above is compared by value with the one read back.
		assertEquals(List.of(weight), List.copyOf(o.getMetas()));
	}

	@Test
	void fetchByIds() throws Exception {
		// A reference for Part (t1) with two selects: the attribute Weight, and the basic
		// "current" with the French locale and its flag set. It also carries one program named
		// "revs" that holds a print command.
		ObjectQueryRef ref = new ObjectQueryRef(ObjectType.BUSINESS_OBJECT, "Part", "t1", List.of("Part"), Map.of("t1", List.of("Part")),
				true, false, false, FileIndexationMode.NONE, null, List.of("t1"),
				// a translation locale with a country comes back whole
				List.of(new ObjectSelect("Weight", "a1", "t1", SelectableType.ATTRIBUTE, null, false, List.of()),
						new ObjectSelect("current", null, null, SelectableType.BASIC, Locale.FRANCE, true, List.of())),
				List.of(new ObjectProgram("revs", "print bus $1 select revisions")), List.of(), List.of(), List.of());
		// One object is named by its object id and one by its physical id, so both kinds of
		// identifier are exercised.
		List<ObjectIdentifiers> ids = List.of(ObjectIdentifiers.businessObjectFromId("1.2.3.4"),
				ObjectIdentifiers.businessObjectFromPhysicalId("PID2"));
		// The request is built with MODEL and the version, and is read back through the Wire
		// context.
		FetchObjectRequest fetch = request(new FetchObjectRequest(MODEL, null, EnoviaVersions.V6R2022x, ids, ref));
		// The getters return iterables, which are copied into lists so the order and content can
		// be compared.
		assertEquals(ids, Lists.newArrayList(fetch.getIds()));
		assertEquals(List.of(ref), Lists.newArrayList(fetch.getObjectQueryRefs()));
	}

	@Test
	void events() throws Exception {
		// The type, the attribute and the date parser come from MODEL itself, so the deserialized
		// query can be compared against those same objects.
		BusinessObjectType part = MODEL.getTypeById("t1");
		Attribute weight = MODEL.getAttributes().get("a1");
		ENOVIADateTimeFactory dates = MODEL.getENOVIADateTimeParser();
		// A query on type t1 with one selectable on Weight and the where clause current==Release.
		// The other arguments are empty lists, nulls or flags.
		BusinessObjectTypeQuery query = new BusinessObjectTypeQueryImpl(List.of("t1"), "Part", List.of("Part"),
				new TypeQueryImpl.MapOfCvTypeNamesById(Map.of("t1", List.of("Part"))), List.of(part),
				List.of(new BasicSelectableImpl(weight, weight.getType(), part, true, List.of(), dates, null, false, List.of())),
				List.of(), List.of(), part, "current==Release", null, null, dates, true, false, false, FileIndexationMode.NONE, null, true);
		// The events request names the source plm, the vault vplm and the monitor monitor-1. Its
		// query container wraps MODEL and the single query.
		GetEventsRequest in = request(new GetEventsRequest(null, "plm", "vplm", "monitor-1",
				new QueryContainerImpl(MODEL, List.of(query), List.of(), List.of(), 0L)));
		assertEquals(List.of("plm", "vplm", "monitor-1"), List.of(in.getSource(), in.getVault(), in.getEventMonitorName()));
		// The query is fetched back by its class from the container. getOnlyElement checks that
		// exactly one query was rebuilt.
		BusinessObjectTypeQuery q = Iterables.getOnlyElement(in.getQueryContainer().getIndexedTypes(BusinessObjectTypeQuery.class));
		// Source types resolve against the model and must compare equal to the Part type taken
		// from it.
		assertEquals(List.of(part), List.copyOf(q.getSourceTypes()));
		assertEquals("current==Release", q.getWhereClause());
		assertEquals(weight, Iterables.getOnlyElement(q.getSelectables()).getAttribute());

		// An ADD event on a Part business object, with a time string and one select entry Weight =
		// 2.5 of type REAL.
		EnoviaMonitorEventImpl event = new EnoviaMonitorEventImpl(EventType.ADD, ObjectType.BUSINESS_OBJECT, "Part", "1700000000",
				new EventObjectWithSelect(List.of(new EventObjectWithSelect.EventObjectEntry("Weight", List.of("2.5"), DataType.REAL))),
				"1.2.3.4", "PID1");
		// The flag is false even though a next page id is set, so the two fields travel
		// independently.
		GetEventsResponse events = response(new GetEventsResponse("page-2", false, "done", 1, List.of(event)));
		assertEquals("page-2", events.getNextPageId());
		assertFalse(events.hasNextPage());
		// The event must compare equal after the trip.
		assertEquals(List.of(event), List.copyOf(events.getEvents()));
	}
}
