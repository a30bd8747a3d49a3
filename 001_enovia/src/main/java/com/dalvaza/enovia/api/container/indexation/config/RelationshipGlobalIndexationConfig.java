/*
 * Global configuration for relationships. It keeps only the shared basics, attributes and
 * where-clause settings of its parent and adds no values of its own. accept therefore visits
 * exactly the three inherited values.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.RelationshipGlobalIndexationConfigVisitor;

/**
 * Indexation config applied on objects when globally selected in configuration.
 */
public class RelationshipGlobalIndexationConfig extends AbstractGlobalObjectIndexationConfig<RelationshipGlobalIndexationConfigVisitor> {

	/**
	 * All params default to false
	 */
	public RelationshipGlobalIndexationConfig() {
		// Also leaves the where clause null.
		super(false, false, null);
	}
	
	public RelationshipGlobalIndexationConfig(
			final boolean indexBasics,
			final boolean indexAttributes,
			String whereClause) {
		super(indexBasics, indexAttributes, whereClause);
	}
	
    @Override
    public void accept(RelationshipGlobalIndexationConfigVisitor visitor) {
        // Nothing follows the parent's visits because this class has no fields of its own.
        super.accept(visitor);
    }
}
