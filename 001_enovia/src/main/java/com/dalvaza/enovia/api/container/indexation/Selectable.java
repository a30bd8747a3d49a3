/*
 * Declares the read-only view of one value read from a source type during indexation. It exposes
 * the value's name and aliases, its source attribute and SelectableType, its source and target
 * data types, and the target metas it feeds. It also tells whether the value is indexed, which
 * formatter applies, and whether it is translated, with which locale and bundles.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.papi.enovia.commons.ctx.HasName;

import java.util.Locale;
import java.util.Set;

public interface Selectable extends HasName {
    @Override
    String getName();
    /**
     * Other names under which the same selectable can be referred to, besides getName().
     */
    Set<String> getNameAliases();
    Attribute getAttribute();
    SelectableType getType();
    DataType getTargetDataType();
    DataType getSourceDataType();
    Iterable<MetaDefinition> getTargetMetas();
    
    boolean isIndexed();
    Type getSourceType();
	Formatter getFormatter();
    Locale getTranslationLocale();
    boolean isTranslated();
    Iterable<String> getTranslationBundleNames();
}
