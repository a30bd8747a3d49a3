/*
 * Builds an indented XML text dump of the indexing queries that a concrete subclass exposes.
 * Subclasses supply the query collections through getIndexedTypes, along with query helpers and a
 * data model. toXML writes the business-object queries first and then the relationship queries;
 * for each it writes the name, type ids, getAllCVTypeNames entries, selects and programs.
 * Indentation comes from a local tab counter that goes up after each opening tag and down before
 * each closing tag. No state is kept between calls, so every call rebuilds the text from whatever
 * collections the subclass returns at that moment.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public abstract class QueryContainer implements HasTimestamp {

    /**
     * toXML calls this with BusinessObjectTypeQuery.class and RelationshipTypeQuery.class and
     * loops over the result directly, so a null return would throw NullPointerException there.
     */
    public abstract <T extends Type, I extends TypeQuery<T>> Collection<I> getIndexedTypes(Class<I> clazz) throws IllegalArgumentException;

    public abstract QueryOfTypeHelper<BusinessObjectType, BusinessObjectTypeQuery> getQueryOfBus();

    public abstract QueryOfTypeHelper<RelationshipType, RelationshipTypeQuery> getQueryOfRel();

    public abstract QueryOfTypeHelper<PathType, PathQuery> getQueryOfPath();

    public abstract DataModel getDataModel();

    public String toXML() throws Exception {
        // tabCount is the current nesting depth. Inside a business-object query it is 3, so the
        // name line gets three tabs and each id line gets four.
        int tabCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("<query-container>\n");
        tabCount++;
        
        sb.append(getTabs(tabCount)).append("<businessobject-queries>\n");
        tabCount++;

        Collection<BusinessObjectTypeQuery> bussobjQueries = getIndexedTypes(BusinessObjectTypeQuery.class);
        for (BusinessObjectTypeQuery busQuery : bussobjQueries) {
            sb.append(getTabs(tabCount)).append("<businessobject-query>\n");
            // Raising the depth right after an opening tag indents its children one level deeper.
            // The matching decrement before the closing tag keeps both tags aligned.
            tabCount++;

            sb.append(getTabs(tabCount)).append("<name>").append(busQuery.getName()).append("</name>\n");
            sb.append(getTabs(tabCount)).append("<type-ids>\n");
            tabCount++;
            for (String tId : busQuery.getTypeIds()) {
                sb.append(getTabs(tabCount)).append("<id>").append(tId).append("</id>\n");
            }
            tabCount--;
            sb.append(getTabs(tabCount)).append("</type-ids>\n");
            
            sb.append(getTabs(tabCount)).append("<cloudview-types>\n");
            tabCount++;
            for (String tName : busQuery.getAllCVTypeNames()) {
                sb.append(getTabs(tabCount)).append("<type>").append(tName).append("</type>\n");
            }
            tabCount--;
            sb.append(getTabs(tabCount)).append("</cloudview-types>\n");
            
            // Only business-object queries write this element. If getFileIndexationMode returns
            // null, the name() call throws.
            sb.append(getTabs(tabCount)).append("<file-indexation-mode>").append(busQuery.getFileIndexationMode().name())
                    .append("</file-indexation-mode>\n");

            // The helpers receive tabCount by value, so their own increments and decrements never
            // change the caller's depth.
            appendSelects(busQuery.getSelectables(), sb, tabCount);
            appendPrograms(busQuery.getPrograms(), sb, tabCount);
            
            tabCount--;
            sb.append(getTabs(tabCount)).append("</businessobject-query>\n");
        }
                
        // The depth drops back to 1 here, so the closing tag lines up with its opening tag and the
        // relationship section starts at the same indentation.
        tabCount--;
        sb.append(getTabs(tabCount)).append("</businessobject-queries>\n");

        // RELATIONSHIPS
        sb.append(getTabs(tabCount)).append("<relationship-queries>\n");
        tabCount++;

        Collection<RelationshipTypeQuery> relQueries = getIndexedTypes(RelationshipTypeQuery.class);
        for (RelationshipTypeQuery relQuery : relQueries) {
            sb.append(getTabs(tabCount)).append("<relationship-query>\n");
            tabCount++;

            sb.append(getTabs(tabCount)).append("<name>").append(relQuery.getName()).append("</name>\n");
            sb.append(getTabs(tabCount)).append("<type-ids>\n");
            tabCount++;
            for (String tId : relQuery.getTypeIds()) {
                sb.append(getTabs(tabCount)).append("<id>").append(tId).append("</id>\n");
            }
            tabCount--;
            sb.append(getTabs(tabCount)).append("</type-ids>\n");

            sb.append(getTabs(tabCount)).append("<cloudview-types>\n");
            tabCount++;
            for (String tName : relQuery.getAllCVTypeNames()) {
                sb.append(getTabs(tabCount)).append("<type>").append(tName).append("</type>\n");
            }
            tabCount--;
            sb.append(getTabs(tabCount)).append("</cloudview-types>\n");

            appendSelects(relQuery.getSelectables(), sb, tabCount);
            appendPrograms(relQuery.getPrograms(), sb, tabCount);

            tabCount--;
            sb.append(getTabs(tabCount)).append("</relationship-query>\n");
        }

        tabCount--;
        sb.append(getTabs(tabCount)).append("</relationship-queries>\n");

        // The root closing tag is written without tabs because the depth is back to 0 at this
        // point.
        sb.append("</query-container>\n");
        return sb.toString();
    }

    /**
     * Despite its parameter name, this method writes CodeField programs. A null or empty iterable
     * yields a single self-closing programs element. Otherwise each field becomes a self-closing
     * program element carrying its code and meta-name attributes.
     */
    private void appendPrograms(Iterable<CodeField> selectables, StringBuilder sb, int currentTabCount) {
        if (selectables == null || Iterables.isEmpty(selectables)) {
            sb.append(getTabs(currentTabCount)).append("<programs/>\n");
            return;
        }

        sb.append(getTabs(currentTabCount)).append("<programs>\n");
        currentTabCount++;
        for (CodeField slb : selectables) {
            sb.append(getTabs(currentTabCount)).append("<program code=\"").append(slb.getCode()).append("\" meta-name=\"").append(slb.getName()).append("\"/>\n");
        }

        currentTabCount--;
        sb.append(getTabs(currentTabCount)).append("</programs>\n");
    }

    /**
     * Writes each Selectable as a select element. default-name appears only for a non-empty name,
     * source-type only when getSourceDataType is non-null (via string conversion), and target-type
     * only when getTargetDataType is non-null (via name()). A null or empty iterable gives a
     * self-closing selects element.
     */
    private <T extends Type> void appendSelects(Iterable<Selectable> selectables, StringBuilder sb, int currentTabCount) {
        if (selectables == null || Iterables.isEmpty(selectables)) {
            sb.append(getTabs(currentTabCount)).append("<selects/>\n");
            return;
        }

        sb.append(getTabs(currentTabCount)).append("<selects>\n");
        currentTabCount++;
        for (Selectable slb : selectables) {
            sb.append(getTabs(currentTabCount)).append("<select");

            if (StringUtils.isNotEmpty(slb.getName())) {
                sb.append(" default-name=\"").append(slb.getName()).append("\"");
            }

            if (slb.getSourceDataType() != null) {
                sb.append(" source-type=\"").append(slb.getSourceDataType()).append("\"");
            }

            if (slb.getTargetDataType() != null) {
                sb.append(" target-type=\"").append(slb.getTargetDataType().name()).append("\"");
            }
            // The indexed attribute is always written, even when none of the optional attributes
            // above were added.
            sb.append(" indexed=\"").append(slb.isIndexed()).append("\"");

            sb.append(">\n");
            currentTabCount++;

            sb.append(getTabs(currentTabCount)).append("<target-metas>\n");
            currentTabCount++;
            // getTargetMetas must not be null. An empty result still writes an open and close
            // target-metas pair, and a meta with an empty name and expression is written as a bare
            // self-closing meta element.
            for (MetaDefinition selLabMeta : slb.getTargetMetas()) {
                sb.append(getTabs(currentTabCount)).append("<meta");
                if (StringUtils.isNotEmpty(selLabMeta.getName())) {
                    sb.append(" name=\"").append(selLabMeta.getName()).append("\"");
                }
                if (StringUtils.isNotEmpty(selLabMeta.getExpression())) {
                    sb.append(" expression=\"").append(selLabMeta.getExpression()).append("\"");
                }
                sb.append("/>\n");
            }
            currentTabCount--;
            sb.append(getTabs(currentTabCount)).append("</target-metas>\n");

            currentTabCount--;
            sb.append(getTabs(currentTabCount)).append("</select>\n");
        }

        currentTabCount--;
        sb.append(getTabs(currentTabCount)).append("</selects>\n");
    }

    /**
     * Returns count tab characters: 3 gives three tabs, and 0 or any negative count gives an empty
     * string because the loop never runs.
     */
    private String getTabs(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("\t");
        }

        return sb.toString();
    }
}
