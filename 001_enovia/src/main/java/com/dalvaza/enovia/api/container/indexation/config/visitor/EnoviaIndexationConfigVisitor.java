/*
 * Receives the top-level parts of an indexation config through one callback per part. These are
 * the global business object and relationship configs, the interface queries for all types, the
 * object queries and the global file filter. The remaining callbacks take the translation locale,
 * the bundle names, and two flags: one for translating all selects and one for datamodel metaname
 * conformance.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

public interface EnoviaIndexationConfigVisitor extends AutoCloseable, ConfigVisitor {

    void visitGlobalBusinessObjectConfig(BusinessObjectGlobalIndexationConfig config);

    void visitGlobalRelationConfig(RelationshipGlobalIndexationConfig config);

    void visitAllTypesInterfaceQueries(Collection<InterfaceQuery> query);

    void visitObjectQueries(Collection<ObjectQuery> query);

    void visitGlobalFileFilter(BasicFileFilter fileFilter);

    void visitTranslationLocale(String translationLocale);

    void visitTranslationBundleNames(Collection<String> translationList);

    void visitTranslateAllSelects(boolean translateAllSelects);

    void visitIsDatamodelMetanameConformant(boolean isDatamodelMetanameConformant);

    @Override
    void close();

}
