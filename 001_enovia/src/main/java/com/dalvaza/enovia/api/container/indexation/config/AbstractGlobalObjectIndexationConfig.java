/*
 * Holds the settings shared by the global business object and relationship configurations: whether
 * to index basics, whether to index attributes, and a where clause. Subclasses feed these values
 * to a visitor through accept, then add their own values.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.AbstractGlobalObjectIndexationConfigVisitor;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;

/**
 * Indexation config applied on objects when globally selected in configuration.
 */
public abstract class AbstractGlobalObjectIndexationConfig<T extends AbstractGlobalObjectIndexationConfigVisitor> implements ConfigVisitable<T> {
	/**
	 * Keep these defaults of false with a null where clause when the no-argument constructor is
	 * used.
	 */
	private boolean indexBasics = false;
	private boolean indexAttributes = false;
	private String whereClause;
	
	public AbstractGlobalObjectIndexationConfig() {
		super();
	}
	
	public AbstractGlobalObjectIndexationConfig(
			final boolean indexBasics,
			final boolean indexAttributes,
			String whereClause) {
		super();
		this.indexBasics = indexBasics;
		this.indexAttributes = indexAttributes;
		this.whereClause = whereClause;
	}

	
	public boolean isIndexBasics() {
		return indexBasics;
	}

	public boolean isIndexAttributes() {
		return indexAttributes;
	}

	public String getWhereClause() {
		return whereClause;
	}

    /**
     * Visits in a fixed order, basics, attributes, then where clause; subclasses call this first
     * so their own values come last.
     */
    @Override
    public void accept(T visitor) {
        visitor.visitIndexBasics(indexBasics);
        visitor.visitIndexAttributes(indexAttributes);
        visitor.visitWhereClause(whereClause);
    }
}
