package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.builder.LinkTypeQueryBuilder;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Basic projection of an enovia link type.
 */
public class LinkQueryImpl extends TypeQueryImpl<LinkType> implements LinkQuery {

    /**
     * The identifier used when the link is to be identified.
     */
    private IdFieldName idFieldName;

    /**
     * Constructs a new instance copying the values.
     *
     * @param typeIds
     *            the type ids. Should only define one element.
     * @param typeName
     *            the cvType name. Should only define one element.
     * @param allTypeName
     *            the full definition of cvType names. Subtypes will search
     *            using this one.
     * @param selectedTypes
     *            the type definitions. Only one should be provided.
     * @param selectables
     *            the list of selectables.
     * @param codePrograms
     *            the list of programs to be executed to the object projection
     *            results. May be <code>null</code> or empty..
     * @param ref
     *            the reference type from which the definition comes from. May
     *            not match one of the provided selected types.
     * @param whereClause
     *            the where clause to be used. May be <code>null</code> if no
     *            filter applied.
     * @param timestamps
     *            the timestamp manage considerations. May be <code>null</code>
     *            or empty.
     * @param cvGraphManager
     *            the graph manager to obtain the mql options, requests, etc.
     * @param enoviaDateTimeParser
     *            the parsers to use when a date is parsed.
     * @param preserveEmptyValues
     *            for the preserve empty values flag.
     * @param idFieldName
     *            the identifier, for the id of this link.
     * @param stepInDateRange
     *            Step in range selectables.
     */
    public LinkQueryImpl(final Collection<String> typeIds,
            final String typeName, final Collection<String> allTypeName,
            final Collection<LinkType> selectedTypes,
            final Collection<Selectable> selectables,
            final Collection<CodeField> codePrograms, final LinkType ref,
            final String whereClause,
            final Collection<ManageTimestamp> timestamps,
            final CVGraphManager<?> cvGraphManager,
            final ENOVIADateTimeFactory enoviaDateTimeParser,
            final boolean preserveEmptyValues,
            final IdFieldName idFieldName,
            final List<StepInDateRange> stepInDateRange) {
        // The two literal false flags are the same for every link query, whatever the caller
        // passes.
        super(typeIds, typeName, AllCVTypeNamesById,
                allTypeName, selectedTypes, selectables, codePrograms,
                ref, whereClause, timestamps, cvGraphManager,
                enoviaDateTimeParser,
                false,
                preserveEmptyValues,
                false,
                stepInDateRange);
        // Assigned after super returns, so the field is still null while the superclass
        // constructor runs.
        this.idFieldName = idFieldName;
    }

    /**
     * Constructor with all query parts to populate. New builders based objects
     * will be stored.
     *
     * @param linkType
     *            the link type used to identify this link.
     * @param allCvTypeNames
     *            the cv type names for those subtypes that need to be queried.
     *            This type may also be defined in this list.
     * @param selectables
     *            the selectables to be retrieved.
     * @param whereClause
     *            the where clause query to be performed.
     * @param timestamps
     *            timestamp options. May be <code>null</code> or empty.
     * @param cvGraphManager
     *            the cloudview access for the server where the query is
     *            performed.
     * @param enoviaDateTimeParser
     *            the parsers for dates. May be <code>null</code> or empty.
     * @param preserveEmptyValues
     *            for the preserve empty values flag.
     * @param idFieldName
     *            the identifier to use for this link type.
     */
    public LinkQueryImpl(final LinkType linkType,
            final Collection<String> allCvTypeNames,
            final Collection<Selectable> selectables,
            final String whereClause,
            final Collection<ManageTimestamp> timestamps,
            final CVGraphManager<?> cvGraphManager,
            final ENOVIADateTimeFactory enoviaDateTimeParser,
            final boolean preserveEmptyValues,
            final IdFieldName idFieldName) {
        // Single-type form: the link type's id is the only type id and its name is the type name.
        // The link type is both the sole selected type and the ref. Code programs and step ranges
        // start empty. A null linkType throws NullPointerException.
        this(Collections.singleton(linkType.getId()),
                linkType.getName(), allCvTypeNames, Collections.singleton(linkType),
                selectables, Collections.<CodeField> emptySet(), linkType,
                whereClause, timestamps,
                cvGraphManager, enoviaDateTimeParser, preserveEmptyValues,
                idFieldName, Collections.<StepInDateRange> emptyList());
    }

    /** {@inheritDoc} */
    @Override
    public IdFieldName getIdentifier() {
        // May be null; neither constructor nor builder checks it.
        return idFieldName;
    }

    /** {@inheritDoc} */
    @Override
    public LinkTypeQueryBuilder copyBuilder() {
        // Changes made through the builder leave this instance untouched; build returns a new
        // query.
        return builder(this);
    }

    /**
     * Creates a builder initialized from the given implementation.
     *
     * @param impl
     *            the implementation to be copied.
     * @return the builder.
     */
    public static Builder builder(final LinkQueryImpl impl) {
        return new Builder(impl);
    }

    /**
     * Builder to create link type query.
     */
    private static final class Builder
    extends TypeQueryImpl.TypeQueryBuilderImpl<LinkType, LinkQuery, LinkTypeQueryBuilder>
    implements LinkTypeQueryBuilder {

        /** Id name. */
        private IdFieldName idFieldName;

        /**
         * Constructor.
         *
         * @param impl
         *            the defualt value object.
         */
        private Builder(final LinkQueryImpl impl) {
            super(impl);
            // The identifier is carried over, so a rebuilt query keeps it unless withIdentifier
            // replaces it.
            this.idFieldName = impl.idFieldName;
        }

        /** {@inheritDoc} */
        @Override
        protected Builder getThis() {
            // Returning the concrete builder keeps chained calls typed as a link query builder.
            return this;
        }

        @Override
        public LinkTypeQueryBuilder withIdentifier(
                final IdFieldName idFieldName) {
            // Null is accepted and passed unchanged to build.
            this.idFieldName = idFieldName;
            return this;
        }

        @Override
        public LinkQueryImpl build() {
            // Goes through the full constructor, so code programs, timestamps and step ranges held
            // by the builder are kept in the new query.
            return new LinkQueryImpl(typeIds, name, allCVTypeNames, sourceTypes, selectables,
                    programs, ref, whereClause, timestamp, cvGraphManager, enoviaDateTimeParser,
                    preserveEmptyValues, idFieldName, stepInDateRanges);
        }
    }
}
