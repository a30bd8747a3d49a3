package com.dalvaza.enovia.api.rest.common.serialization.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.client.datamodel.DataModelBuilder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.RelationshipHolder;
import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

/** A small data model (type Part with attribute Weight, relationship EBOM) and the wire in both directions. */
final class Wire {

	static final String FORMAT = "M/d/yyyy h:mm:ss a";
	static final String DATE = "1/2/2024 10:00:00 AM";
	static final SimpleJsonSerializer JSON = new SimpleJsonSerializer();
	static final DataModelHolder HOLDER = new DataModelHolder(
			List.of(new AttributeHolder("a1", "Weight", DataType.REAL, DATE, null, null)), List.of(),
			List.of(new TypeHolder("Part", DATE, "t1", false, Set.of("a1"), null, Set.of("EC Part"), Set.of("r1"), Set.of("r1"))),
			List.of(new RelationshipHolder("EBOM", DATE, "r1", false, Set.of(), null, Set.of("t1"), Set.of("t1"))),
			List.of(), List.of(), FORMAT, List.of());
	static final DataModel MODEL;
	static {
		try {
			MODEL = new DataModelBuilder(EnoviaVersions.V6R2022x, FORMAT, HOLDER, "test", 0L).getDataModel();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	/** What the agent and the REST client hand to the serializer once a session exists. */
	static final SerializationContext CONTEXT = new SerializationContext() {
		@Override
		public DataModel getDataModel(long indexationId) {
			return MODEL;
		}

		@Override
		public EnoviaServerVersion getEnoviaVersion() {
			return EnoviaVersions.V6R2022x;
		}

		@Override
		public CVGraphManager<?> getCvGraphManager() {
			return null;
		}
	};

	private Wire() {
	}

	static String write(Object o) throws Exception {
		StringWriter w = new StringWriter();
		JSON.serialize(o, w);
		return w.toString();
	}

	/** A request as the client writes it and the agent reads it. */
	@SuppressWarnings("unchecked")
	static <P> P request(P payload) throws Exception {
		return (P) JSON.deSerialize(payload.getClass(), new StringReader(write(payload)), CONTEXT);
	}

	/** A response as the agent writes it (in an ApiResponse) and the client reads it. */
	@SuppressWarnings("unchecked")
	static <P extends Payload> P response(P payload) throws Exception {
		ApiResponse<P> r = JSON.deSerialize(ApiResponse.class, new StringReader(write(ApiResponse.ok(payload))), CONTEXT);
		assertEquals(ApiResponse.ResponseStatus.success, r.getStatus());
		return r.getPayload();
	}
}
