/*
 * Top-level indexation configuration combining the global business object and relationship
 * settings, per-interface and per-object queries, and translation options. The constructors
 * replace missing global configs with all-false defaults, so both global getters always return
 * non-null. The interface and object query lists are created empty and exposed as the live
 * collections, which callers fill through the getters. accept hands every part to an
 * EnoviaIndexationConfigVisitor in a fixed order.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.EnoviaIndexationConfigVisitor;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

public class EnoviaIndexationConfig implements ConfigVisitable<EnoviaIndexationConfigVisitor> {
	// Global configs
	private final BusinessObjectGlobalIndexationConfig globalBusinessObjectConfig;
	private final RelationshipGlobalIndexationConfig globalRelationConfig;
	
    /**
     * No constructor takes these queries; they are added through getAllTypesInterfaceQueries(),
     * which returns this same list.
     */
    private final Collection<InterfaceQuery> allTypesInterfaceQueries = Lists.newArrayList();
	// Specific indexation configs
	private final Collection<ObjectQuery> objectQueries = Lists.newArrayList();
	
	private final BasicFileFilter globalFileFilter = null;
	private final String translationLocale;
	/**
	 * Only the four-argument constructor fills this list; the other constructors leave it empty.
	 */
	private final Collection<String> translationBundleNames = Lists.newArrayList();
	private final boolean translateAllSelects;
	private final boolean isDatamodelMetanameConformant;
	
	/**
	 * The locale stays a raw string here, and null is accepted and passed through as is.
	 */
	public EnoviaIndexationConfig(
			final BusinessObjectGlobalIndexationConfig globalBusinessObjectConfig,
			final RelationshipGlobalIndexationConfig globalRelationConfig, 
			String translationLocale,
			boolean translateAllSelects,
			boolean isDatamodelMetanameConformant) {
		super();
		// Substituting all-false defaults means visitors and callers never see a null global
		// config, even through the no-argument constructor.
		this.globalBusinessObjectConfig = globalBusinessObjectConfig != null ? globalBusinessObjectConfig : new BusinessObjectGlobalIndexationConfig(false, false, null, FileIndexationMode.NONE);
		this.globalRelationConfig = globalRelationConfig != null ? globalRelationConfig : new RelationshipGlobalIndexationConfig(false, false, null);
		this.translationLocale = translationLocale;
		this.translateAllSelects = translateAllSelects;
		this.isDatamodelMetanameConformant = isDatamodelMetanameConformant;
	}
	
	/**
	 * Delegates with all-false global configs, then appends the bundle names into the internal
	 * list, so later changes to bundleNames do not show up here.
	 */
	public EnoviaIndexationConfig(final String translationLocale, final boolean translateAllSelects, final Iterable<String> bundleNames, boolean isDatamodelMetanameConformant) {
	    this(new BusinessObjectGlobalIndexationConfig(false, false, null, FileIndexationMode.NONE), new RelationshipGlobalIndexationConfig(false, false, null), translationLocale, translateAllSelects, isDatamodelMetanameConformant);
	    Iterables.addAll(this.translationBundleNames, bundleNames);
	}
	
	/**
	 * Yields all-false global configs, no locale, translation of all selects off, and
	 * non-conformant meta names.
	 */
	public EnoviaIndexationConfig() {
		this(null, null, null, false, false);
	}

	public BusinessObjectGlobalIndexationConfig getGlobalBusinessObjectConfig() {
		return globalBusinessObjectConfig;
	}

	public RelationshipGlobalIndexationConfig getGlobalRelationConfig() {
		return globalRelationConfig;
	}

	
	/**
	 * Returns the internal mutable list, not a copy, so additions through it become part of the
	 * config and of what accept visits.
	 */
	public Collection<InterfaceQuery> getAllTypesInterfaceQueries() {
		return allTypesInterfaceQueries;
	}

	/**
	 * Also the internal mutable list; this is the only way object queries are added.
	 */
	public Collection<ObjectQuery> getObjectQueries() {
		return objectQueries;
	}
	
	public BasicFileFilter getGlobalFileFilter() {
		return globalFileFilter;
	}

	public String getTranslationLocale()
	{
	    return translationLocale;
	}
	
	public boolean isTranslateAllSelects() {
        return translateAllSelects;
    }

    /**
     * Live list: changes made through it change the configuration.
     */
    public Collection<String> getTranslationBundleNames() {
	    return translationBundleNames;
	}

    /**
     * Default is false.
     * 
     * When set, the names of datamodel metas look like the ones generated from the data model:
     *  * Attribute meta = "attr_" + name
     *  * Basic meta = name
     * 
     * @return true if datamodel compliant else false (Default)
     */
	public boolean isDatamodelMetanameConformant() {
	    return isDatamodelMetanameConformant;
	}

    @Override
    public void accept(EnoviaIndexationConfigVisitor visitor) {
        // The order is global configs, query lists, file filter, translation settings, and finally
        // the meta-name conformance flag.
        visitor.visitGlobalBusinessObjectConfig(globalBusinessObjectConfig);
        visitor.visitGlobalRelationConfig(globalRelationConfig);
        visitor.visitAllTypesInterfaceQueries(allTypesInterfaceQueries);
        visitor.visitObjectQueries(objectQueries);
        visitor.visitGlobalFileFilter(globalFileFilter);
        visitor.visitTranslationLocale(translationLocale);
        visitor.visitTranslationBundleNames(translationBundleNames);
        visitor.visitTranslateAllSelects(translateAllSelects);
        visitor.visitIsDatamodelMetanameConformant(isDatamodelMetanameConformant);
    }

    
	
}
