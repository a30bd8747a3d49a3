/*
 * Global configuration for business objects. It adds a file indexation mode to the shared basics,
 * attributes and where-clause settings. Its no-argument constructor yields nothing indexed, no
 * where clause and FileIndexationMode.NONE. accept lets the parent visit the shared values before
 * the file mode.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.visitor.BusinessObjectGlobalIndexationConfigVisitor;

/**
 * Indexation config applied on objects when globally selected in configuration.
 */
public class BusinessObjectGlobalIndexationConfig extends AbstractGlobalObjectIndexationConfig<BusinessObjectGlobalIndexationConfigVisitor> {
	/**
	 * Final and set only by the constructor; it is null only when a caller passes null explicitly.
	 */
	private final FileIndexationMode fileIndexationMode;


	/**
	 * All params default to false
	 */
	public BusinessObjectGlobalIndexationConfig() {
		// Also sets the where clause to null and the file mode to NONE, not just the flags to
		// false.
		this(false, false, null, FileIndexationMode.NONE);
	}
	
	public BusinessObjectGlobalIndexationConfig(
			final boolean indexBasics,
			final boolean indexAttributes,
			String whereClause,
			final FileIndexationMode fileIndexationMode) {
		super(indexBasics, indexAttributes, whereClause);
		this.fileIndexationMode = fileIndexationMode;
	}

	
	public FileIndexationMode getFileIndexationMode() {
		return fileIndexationMode;
	}

    @Override
    public void accept(BusinessObjectGlobalIndexationConfigVisitor visitor) {
        // Must run first so the visitor sees the three shared values before the file mode.
        super.accept(visitor);
        visitor.visitFileIndexationMode(fileIndexationMode);
    }
}
