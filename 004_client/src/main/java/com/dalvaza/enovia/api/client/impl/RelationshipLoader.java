/*
 * Builds one Relationship from a selected relationship row. load indexes the row's selects, passes
 * them through the inherited translateIfNeeded step, then checks each basic the server version
 * requires: absent or empty ones are collected, and multi-valued ones are collapsed in place to
 * one joined value. Missing basics stop the load only when no id can be found; otherwise the
 * failure travels with the built Relationship as its error.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.InvalidBasicsException;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.RelationshipWithSelect;

/**
 * Builds one Relationship from a selected row, after checking that every basic required for the
 * server version is present. The sibling of {@link BusinessObjectLoader}, without files.
 */
public class RelationshipLoader extends AbstractMatrixObjectLoader<RelationshipType, RelationshipTypeQuery, Relationship, RelationshipWithSelect> {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RelationshipLoader.class);
	/**
	 * Environment flag read only when basics are missing and no id exists; when true, such rows
	 * give null instead of an exception.
	 */
	private static final String RELATIONSHIP_INVALID_BASIC_IGNORE_ENVIRONMENT_PROPERTY = "relationship.invalid.basic.ignore";

	private final RelationshipTypeQuery relationshipTypeQuery;
	private final EnoviaServerVersion enoviaServerVersion;
	/**
	 * Filled once in the constructor from the names required for the given server version; being a
	 * set, duplicate names collapse.
	 */
	private final Collection<String> requiredRelationshipBasics = Sets.newHashSet();
	private final String source;

	public RelationshipLoader(final RelationshipTypeQuery relationshipTypeQuery, final String source, final EnoviaServerVersion enoviaServerVersion) {
		super(relationshipTypeQuery);
		this.relationshipTypeQuery = relationshipTypeQuery;
		this.source = source;
		this.enoviaServerVersion = enoviaServerVersion;
		Iterables.addAll(requiredRelationshipBasics, Selectables.getRelationshipInstanceRequiredBasicNames(enoviaServerVersion));
	}

	@Override
	public Relationship load(final SafeContext context, final RelationshipWithSelect item, final Collection<PathContainer> paths) throws InvalidBasicsException, InvalidDataModelType {
		// Empty values are kept or dropped according to the query's setting, and attribute names
		// pass through the inherited substitution function.
		final Map<String, List<String>> basics = translateIfNeeded(context, MatrixObjectHelper.index(item.getSelectKeys(), item.getSelectValues(), relationshipTypeQuery.isPreserveEmptyValues(), attrNameSubstitutionFun));
		// A sorted set, so the log line and the exception list the missing names in alphabetical
		// order.
		final Set<String> missingBasics = Sets.newTreeSet();
		for (final String basicName : requiredRelationshipBasics) {
			final List<String> basicValue = basics.get(basicName);
			if (basicValue == null || basicValue.isEmpty()) {
				missingBasics.add(basicName);
			} else if (basicValue.size() != 1) {
				// multi-valued basics are joined into a single value
				final String value = Joiner.on("").join(Iterables.filter(basicValue, Predicates.notNull())).trim();
				// The list inside basics is changed in place, so the Relationship below sees the
				// joined value: ["ab", null, "c "] becomes ["abc"].
				basicValue.clear();
				basicValue.add(value);
			}
		}
		// The relationship id is also the row's name.
		String relationshipId = getValueOf(basics, "id");
		if (Strings.isNullOrEmpty(relationshipId)) {
			// The row name is used only when the "id" basic is absent or empty.
			relationshipId = item.getName();
		}
		InvalidBasicsException error = null;
		if (CollectionUtils.isNotEmpty(missingBasics)) {
			logger.error("Relationship[{}] : Missing required basics '{}'", relationshipTypeQuery.getName(), Joiner.on(',').join(missingBasics));
			// With no id from either source the row cannot be built, and the flag decides between
			// returning null and throwing.
			if (Strings.isNullOrEmpty(relationshipId)) {
				if (ConnectorsEnvironment.getInstance().getEnvironmentProperty(RELATIONSHIP_INVALID_BASIC_IGNORE_ENVIRONMENT_PROPERTY, false)) {
					return null;
				}
				throw new InvalidBasicsException(relationshipTypeQuery, missingBasics, basics);
			}
			// When an id exists the exception is not thrown but handed to the Relationship, so
			// callers get an object that carries its own validation error.
			error = new InvalidBasicsException(relationshipTypeQuery, missingBasics, basics);
		}
		// A null paths collection becomes empty; the physical, logical and major ids come from the
		// basics through the inherited getValueOf, and the modified time through getModified.
		return new Relationship(relationshipId, getValueOf(basics, "physicalid"), getValueOf(basics, "logicalid"), getValueOf(basics, "majorid"),
				getModified(basics), source, null, basics, CollectionUtils.orEmptyCollection(paths), relationshipTypeQuery, enoviaServerVersion, error);
	}
}
