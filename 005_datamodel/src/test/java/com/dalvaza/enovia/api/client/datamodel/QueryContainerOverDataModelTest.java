/*
 * Tests how ParentQueryContainerBuilder turns an EnoviaIndexationConfig into typed queries over a
 * small data model that DataModelBuilder builds from holders. smallModel supplies the types,
 * attribute and relationship, and builder fixes the server version and the graph config. Each test
 * adds ObjectQuery entries to a fresh config and then builds the container. One test reads back
 * the generated business object and relationship queries; the other expects every invalid entry to
 * be reported in a single ConfigurationException.
 */
package com.dalvaza.enovia.api.client.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.ParentQueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.QueryContainerBuilder;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class QueryContainerOverDataModelTest {

	/**
	 * Every holder is stamped with this value, which is written in the M/d/yyyy h:mm:ss a pattern
	 * passed to both the holder and the builder.
	 */
	private static final String DATE = "3/1/2024 9:00:00 AM";

	/**
	 * Part (attribute Weight) with child type Screw, and relationship EBOM from Part to Part.
	 */
	private static DataModel smallModel() throws Exception {
		// Holders refer to each other by id: Part is t1 and carries attribute a1, Screw names t1
		// as its parent, and EBOM (r1) lists t1 in both of its type sets, while Part lists r1 in
		// two sets.
		DataModelHolder holder = new DataModelHolder(
				ImmutableList.of(new AttributeHolder("a1", "Weight", DataType.REAL, DATE, null, null)),
				Collections.emptyList(),
				ImmutableList.of(
						new TypeHolder("Part", DATE, "t1", false, ImmutableSet.of("a1"), null, ImmutableSet.of("EC Part"), ImmutableSet.of("r1"), ImmutableSet.of("r1")),
						new TypeHolder("Screw", DATE, "t2", false, ImmutableSet.of(), "t1", ImmutableSet.of("EC Part"), null, null)),
				ImmutableList.of(new RelationshipHolder("EBOM", DATE, "r1", false, ImmutableSet.of(), null, ImmutableSet.of("t1"), ImmutableSet.of("t1"))),
				Collections.emptyList(), Collections.emptyList(), "M/d/yyyy h:mm:ss a", Lists.newArrayList());
		// The model is built for V6R2015x, the same version that builder passes to the query
		// container.
		return new DataModelBuilder(EnoviaVersions.V6R2015x, "M/d/yyyy h:mm:ss a", holder, "test", 0L).getDataModel();
	}

	private static QueryContainerBuilder builder(EnoviaIndexationConfig config) {
		return new ParentQueryContainerBuilder().withEnoviaIndexationConfig(config)
				.withEnoviaServerVersion(EnoviaVersions.V6R2015x).withCVGraphManager(DefaultCVGraphManager.defaultAvailableConfig());
	}

	@Test
	void buildsTypedQueriesFromConfig() throws Exception {
		EnoviaIndexationConfig config = new EnoviaIndexationConfig();
		ObjectQuery part = new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", false, false, QueryIndexationScope.TOP, true, false,
				FileIndexationMode.NONE, null, "current==Release", ImmutableList.of("part"), false);
		// Weight is the name of attribute a1, which is declared on Part, so this selectable is
		// accepted.
		part.getSelectables().add(new SelectableQuery("Weight", true, DataType.REAL, false));
		config.getObjectQueries().add(part);
		config.getObjectQueries().add(new ObjectQuery(ObjectType.RELATIONSHIP, "EBOM", false, false, QueryIndexationScope.TOP, true, false,
				FileIndexationMode.NONE, null, null, ImmutableList.of("ebom"), false));

		DataModel model = smallModel();
		QueryContainer container = builder(config).build(model, 0);

		// getOnlyElement also asserts that Part and its child Screw yield one query, not one query
		// per type.
		BusinessObjectTypeQuery bus = Iterables.getOnlyElement(container.getIndexedTypes(BusinessObjectTypeQuery.class));
		assertEquals("Part", bus.getName());
		assertEquals("current==Release", bus.getWhereClause());
		// Only Part's id t1 is listed; Screw is not, yet the next checks show it is reached
		// through child-type indexing and resolves to the Part query.
		assertEquals(ImmutableList.of("t1"), ImmutableList.copyOf(bus.getTypeIds()));
		assertTrue(bus.isIndexChildrenTypes());
		assertEquals("Part", container.getQueryOfBus().getQueryForTypeName("Screw").getName());
		Collection<String> selects = Lists.newArrayList(Iterables.transform(bus.getSelectables(), Selectable::getName));
		// Besides the configured Weight, the basic selects id, type and name are added to the
		// query.
		assertTrue(selects.containsAll(ImmutableList.of("Weight", "id", "type", "name")), selects.toString());
		assertEquals(ImmutableList.of("part"), ImmutableList.copyOf(bus.getAllCVTypeNames()));

		RelationshipTypeQuery rel = Iterables.getOnlyElement(container.getIndexedTypes(RelationshipTypeQuery.class));
		assertEquals("EBOM", rel.getName());
		// Configuring EBOM marks the relationship kind as indexed.
		assertTrue(container.getQueryOfRel().isKindIndexed());
	}

	@Test
	void rejectsConfigOnUnknownTypeOrSelectable() throws Exception {
		EnoviaIndexationConfig config = new EnoviaIndexationConfig();
		// Document is not a type in smallModel.
		ObjectQuery unknown = new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Document", false, false, QueryIndexationScope.TOP, true, false,
				FileIndexationMode.NONE, null, null, ImmutableList.of("doc"), false);
		ObjectQuery badSelect = new ObjectQuery(ObjectType.BUSINESS_OBJECT, "Part", false, false, QueryIndexationScope.TOP, false, false,
				FileIndexationMode.NONE, null, null, ImmutableList.of("part"), false);
		// Colour is not an attribute of Part, whose only attribute is Weight.
		badSelect.getSelectables().add(new SelectableQuery("Colour", true, DataType.STRING, false));
		config.getObjectQueries().add(unknown);
		config.getObjectQueries().add(badSelect);

		// Both errors must appear in one exception, so the builder has to check every query before
		// it throws.
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> builder(config).build(smallModel(), 0));
		assertTrue(e.getMessage().contains("a type 'Document' that does not exist"), e.getMessage());
		assertTrue(e.getMessage().contains("selectable with name 'Colour' that does not exist"), e.getMessage());
	}
}
