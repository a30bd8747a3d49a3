/*
 * Builds an indexation config with one business-object query holding a selectable, an MQL field
 * and a program field. It walks the config with the visitor from ToJsonString.newVisitor into a
 * StringWriter and checks the compact JSON that comes out. The checks pin the spelling and order
 * of the keys, the global defaults written first, and the trailing flags written last.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.visitor.EnoviaIndexationConfigVisitor;
import com.google.common.collect.ImmutableList;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ToJsonVisitorsTest {

	@Test
	void writesConfigAsJson() {
		EnoviaIndexationConfig config = new EnoviaIndexationConfig();
		ObjectQuery query = new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", true, false, QueryIndexationScope.TOP, true,
				false, FileIndexationMode.NONE, null, "current==Release", ImmutableList.of("part"), false);
		query.getSelectables().add(new SelectableQuery("description", true, DataType.STRING, false));
		query.getMqlFields().add(new ProgramField("parents", "to[EBOM].from.id"));
		query.getProgramFields().add(new ProgramField("weight", "program[testJPO -method test ${OBJECTID}]"));
		config.getObjectQueries().add(query);

		StringWriter out = new StringWriter();
		EnoviaIndexationConfigVisitor visitor = ToJsonString.newVisitor(out);
		config.accept(visitor);
		// The output is read only after close, and the endsWith check below expects the closing
		// brace of the document to be there by then.
		visitor.close();

		String json = out.toString();
		// A new config writes null for the unset global where clause and false for its flags, and
		// writes the enum mode as its name string.
		assertTrue(json.startsWith("{\"globalBusinessObjectConfig\":{\"indexBasics\":false,\"indexAttributes\":false,\"whereClause\":null,\"fileIndexationMode\":\"NONE\"},"), json);
		// ProgramField entries serialize as name then code, the order accept visits them, in both
		// mqlFields and programFields; targetMetaNames is written as an empty array rather than
		// left out.
		assertTrue(json.contains("\"objectQueries\":[{\"objectType\":\"BUSINESS_OBJECT\",\"name\":\"Part\",\"indexationScope\":\"TOP\","
				+ "\"indexBasics\":true,\"indexAttributes\":false,\"fileIndexationMode\":\"NONE\",\"whereClause\":\"current==Release\","
				+ "\"cloudViewTypes\":[\"part\"],\"selectables\":[{\"name\":\"description\",\"indexed\":true,\"translated\":false,"
				+ "\"dataType\":\"STRING\",\"targetMetaNames\":[]}],\"mqlFields\":[{\"name\":\"parents\",\"code\":\"to[EBOM].from.id\"}],"
				+ "\"programFields\":[{\"name\":\"weight\",\"code\":\"program[testJPO -method test ${OBJECTID}]\"}],"), json);
		assertTrue(json.endsWith("\"translateAllSelects\":false,\"isDatamodelMetanameConformant\":false}"), json);
	}
}
