/*
 * Configures indexation of interfaces found by name pattern. The found interfaces can be narrowed
 * by a selectable pattern and a type pattern, and sub-interfaces can be included. It also carries
 * explicit selectable queries and a translation flag. Values come only from the constructors and
 * are read through getters or handed to an InterfaceQueryVisitor by accept.
 */
package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.InterfaceQueryVisitor;
import com.google.common.collect.Lists;

import java.util.Collection;

public class InterfaceQuery implements ConfigVisitable<InterfaceQueryVisitor> {
    /**
     * Patterns are null and flags false when the no-argument constructor is used.
     */
    private String namePattern;
    private String selectablePattern;
    private boolean indexSubInterfaces = false;
    private String typePattern;
    /**
     * Starts as an empty list, but the full constructor replaces it with the caller's collection
     * itself, which may be null and stays shared with the caller.
     */
    private Collection<SelectableQuery> selectables = Lists.newArrayList();
    private boolean translated = false;
    
    public InterfaceQuery() {
        super();
    }
    
    public InterfaceQuery(String namePattern, String selectablePattern, boolean indexSubInterfaces, String typePattern, Collection<SelectableQuery> selectables, boolean translated) {
        super();
        this.namePattern = namePattern;
        this.selectablePattern = selectablePattern;
        this.indexSubInterfaces = indexSubInterfaces;
        this.typePattern = typePattern;
        // Stores the reference without copying.
        this.selectables = selectables;
        this.translated = translated;
    }



    /**
     * Pattern that search for interfaces based on name.
     * @return
     */
    public String getNamePattern() {
        return namePattern;
    }
    

    /**
     * Pattern that may filter the searched interfaces by looking one selectable of this interfaces that match the given pattern.
     * @return
     */
    public String getSelectablePattern() {
        return selectablePattern;
    }

    /**
     * When true, interfaces derived from those matching the name pattern are included as well.
     */
    public boolean isIndexSubInterfaces() {
        return indexSubInterfaces;
    }
    

    public String getTypePattern() {
        return typePattern;
    }

    /**
     * Returns the stored collection directly, so callers can add to the default list and the
     * changes are visible to accept.
     */
    public Collection<SelectableQuery> getSelectables() {
        return selectables;
    }
    
    public boolean isTranslated() {
        return translated;
    }

    /**
     * Visits in declaration order, from the name pattern through the translated flag.
     */
    @Override
    public void accept(InterfaceQueryVisitor visitor) {
        visitor.visitNamePattern(namePattern);
        visitor.visitSelectablePattern(selectablePattern);
        visitor.visitIndexSubInterfaces(indexSubInterfaces);
        visitor.visitTypePattern(typePattern);
        visitor.visitSelectables(selectables);
        visitor.visitTranslated(translated);
    }

}
