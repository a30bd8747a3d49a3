/*
 * Collects optional settings step by step through chained setters, then checks the required ones
 * and builds a GetRelationshipCommand. Each setter overwrites the last value, so the builder holds
 * only the latest settings. build() may be called more than once; each call makes a new command
 * from the current fields.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;

import org.apache.commons.lang.StringUtils;

public class GetRelationshipCommandBuilder
	implements CommandBuilder<Relationship, GetRelationshipCommandBuilder, GetRelationshipCommand> {

	private RelationshipTypeQuery relationshipType;

	private String orderBy;
	private String source;

	/**
	 * Stays 0 unless withStartTime is called, and build() passes it on as is.
	 */
	private long startTime;

	public GetRelationshipCommandBuilder withRelationshipType(RelationshipTypeQuery relationshipType) {
		this.relationshipType = relationshipType;
		return this;
	}

	public GetRelationshipCommandBuilder withOrderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public GetRelationshipCommandBuilder withSource(String source) {
		this.source = source;
		return this;
	}

	public GetRelationshipCommandBuilder withStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	@Override
	public GetRelationshipCommand build() {
		// relationshipType and source are required; orderBy may stay null.
		if(relationshipType == null) throw new IllegalArgumentException("Missing required attribute 'relationshipType'");
		// StringUtils.isEmpty rejects both null and "", so a source of "" fails the same way as a
		// missing one.
		if(StringUtils.isEmpty(source)) throw new IllegalArgumentException("Missing required attribute 'source'");

		// The fourth constructor argument is always null when the command comes from this builder.
		return new GetRelationshipCommand(relationshipType, orderBy, source, null, startTime);
	}

}
