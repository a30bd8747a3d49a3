/*
 * Wraps one object returned by a matrix query (business object, relationship or path) as an
 * indexable item. The constructor resolves the object's concrete type from its "type.id" values.
 * It then runs each raw meta value through the formatter of the selectable whose alias matches the
 * key, or renames the key when it matches a program code, and stores the result in moMetas. Next
 * it plans copies, deletes and custom variables over those metas and builds a
 * DynamicMetaKeyValueContainer on top of the MOItem view, which reads moMetas. Lookups try that
 * container first, then the target metas of a selectable with the key's name, then moMetas; links,
 * URI and extended types are delegated to the query type's graph manager.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.MetaDefinitions;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.DynamicMeta;
import com.dalvaza.papi.enovia.commons.item.DynamicMetaKeyValueContainer;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMatrixObject<T extends Type, I extends TypeQuery<T>> implements MatrixObject<T, I> {
    private final static LoggerWrapper logger=FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractMatrixObject.class);
    /**
     * Names of the custom variables handed to the dynamic meta container at the end of the
     * constructor; the tenant entry is added only when the graph manager reports a non-empty
     * tenant.
     */
    private static final String TYPE_LINEAGE_CUSTOM_META = "enovia.type.lineage";
    private static final String ENOVIA_OBJECT_QUERY_TYPE_NAME_CUSTOM_META = "enovia.query.type.name";
    private static final String ENOVIA_OBJECT_TYPE_NAME_CUSTOM_META = "enovia.type.name";
    private static final String ENOVIA_OBJECT_TYPE_ID_CUSTOM_META = "enovia.type.id";
    private static final String TENANT_ID_CUSTOM_META = "tenant";
    public static final Set<String> SECURITY = Collections.singleton("Everybody") ;

    /**
     * Keys whose array pattern failed to compile, so getPattern returns null for them at once
     * instead of trying again.
     */
    private static final Set<String> IGNORED_PATTERNS = Sets.newHashSet();
    /**
     * Compiled 'key[...]' patterns shared by all instances, filled lazily by getPattern and never
     * emptied.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = Maps.newHashMap();

    protected final String id;
    protected final String physicalId;
    protected final String logicalId;
    protected final String majorId;
    protected final ENOVIADateTime modified;
    protected final String source;
    protected final String itemStamp;
    /**
     * Metas after formatting and program renaming, keyed by selectable alias, program name or the
     * raw key; MOItem reads this map live.
     */
    protected final Map<String, List<String>> moMetas;

    /**
     * Read-only view over moMetas; it is the base item wrapped by dynamicMetaItem and the last
     * fallback in getValuesIncludingSourceSelects.
     */
    protected final Item moItem;
    /**
     * Applies the planned copies, deletes and custom metas plus the custom variables over moItem;
     * getKeys and most lookups go through it.
     */
    protected final DynamicMetaKeyValueContainer dynamicMetaItem;

    protected final I indexedObjectType;
    protected final T objectType;

    protected final EnoviaServerVersion enoviaServerVersion;

    /**
     * Filled from the files argument in the constructor; getFiles hands out this same list.
     */
    protected final List<FileContainer> fileContainers = Lists.newArrayList();

    protected final Throwable error;

    /**
     * Throws InvalidDataModelType when the type cannot be resolved from the metas; a null metas
     * map or null files fails before any mapping is done.
     */
    public AbstractMatrixObject(String id, String physicalId,String logicalId,String majorId, ENOVIADateTime modified, String source, String itemStamp, final Map<String, List<String>> metas, final I indexedObjectType, EnoviaServerVersion enoviaServerVersion, final Iterable<FileContainer> files, final Throwable error) throws InvalidDataModelType {
        this.id = id;
        this.physicalId = physicalId;
        this.logicalId=logicalId;
        this.majorId=majorId;
        this.modified = modified;
        this.source = source;
        this.itemStamp = itemStamp;

        Iterables.addAll(this.fileContainers,files);

        this.indexedObjectType = indexedObjectType;
        this.enoviaServerVersion = enoviaServerVersion;

        // Must follow the assignment of indexedObjectType, which getObjectTypeInternal reads; it
        // runs before error and moMetas are set, so it can rely only on the metas argument and the
        // query type.
        this.objectType = getObjectTypeInternal(metas);

        this.error = error;

        this.moMetas = Maps.newHashMap();

        if (logger.isVerboseEnabled()) {

            String objectKind = null;

            // The object kind is computed only to label the verbose messages below.
            if (indexedObjectType.getRef().getObjectType() == ObjectType.BUSINESS_OBJECT) {
                objectKind = "BusinessObject";

            } else if (indexedObjectType.getRef().getObjectType() == ObjectType.RELATIONSHIP) {
                objectKind = "Relationship";

            } else if (indexedObjectType.getRef().getObjectType() == ObjectType.PATH) {
                objectKind = "Path";

            } else {
                objectKind = "Unknown";
            }

            if (logger.isVerboseEnabled()) {
                logger.verbose("[{}]({}) has the following metas returned by matrix api '{}'", objectKind, id, Joiner.on("', '").join(metas.keySet()));
            }

            if (logger.isVerboseEnabled()) {
                logger.verbose("[{}]({}) has the following meta mappings '{}'", objectKind, id, Joiner.on("', '").join(Iterables.transform(indexedObjectType.getSelectables(), Selectables.SELECTABLE_TO_HUMAN_READABLE)));
            }
        }

        // Maps every name alias to its selectable; when two selectables share an alias, the one
        // later in getSelectables order wins and a warning is logged.
        final Map<String, Selectable> selMap = Maps.newHashMap();

        for (final Selectable selectable : indexedObjectType.getSelectables()) {

            for (final String selectableLabel : selectable.getNameAliases()) {
                final Selectable previous = selMap.put(selectableLabel, selectable);

                if (previous != null) {
                    logger.warn("The selectable entry {} is already referenced. It was {} and is replaced by {}", selectableLabel, previous.toString(), selectable.toString());
                }
            }
        }

        // Program code fields keyed by code, so a raw meta key equal to a code can be stored under
        // the program's name; with duplicate codes the last one wins.
        final Map<String, CodeField> c = Maps.newHashMap();
        for (CodeField p : indexedObjectType.getPrograms()) {
            c.put(p.getCode(), p);
        }

        final LoggerWrapper log = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(this.getClass());

        final List<String> formatterErrors = Lists.newArrayList();

        // Each raw entry takes one of three paths: formatted under its own key when it is a
        // selectable alias, renamed when it is a program code, or copied unchanged otherwise.
        for (Map.Entry<String, List<String>> metaValues : metas.entrySet()) {

            final Selectable selectable = selMap.get(metaValues.getKey());

            if (selectable != null) {

                List<String> v = Lists.newArrayListWithCapacity(metaValues.getValue().size());

                for (final String m : metaValues.getValue()) {

                    // Null or empty values of indexed attribute selectables bypass the formatter
                    // and are kept as they are when the query type preserves empty values; every
                    // other value goes through the formatter.
                    if ((Strings.isNullOrEmpty(m)) & selectable.isIndexed() & selectable.getType() == SelectableType.ATTRIBUTE & indexedObjectType.isPreserveEmptyValues()) {
                        v.add(m);
                        continue;
                    }

                    // A value the formatter rejects is logged and dropped instead of failing
                    // construction, so the stored list can be shorter than the input: three values
                    // with one failure leave two.
                    try {
                        final String formatted = selectable.getFormatter().format(m);
                        v.add(formatted);

                    } catch (Throwable e) {
                        log.error("[{}({})]({}) Formatting error on selectable '{}' for value '{}'", e, this.objectType.getObjectType(), this.objectType.getName(), this.getId(), selectable.getName(), m);
                        formatterErrors.add(String.format("Failed to convert value '%s' from '%s' to '%s' on selectable '%s' on object type '%s [%s]", m, selectable.getSourceDataType(), selectable.getTargetDataType(), selectable.getName(), objectType.getObjectType(), objectType.getName()));
                    }
                }

                // Stored under the alias that came in, not under the selectable's own name.
                this.moMetas.put(metaValues.getKey(), v);
            } else {
                // Keys with no selectable alias keep their values unformatted.
                CodeField p = c.get(metaValues.getKey());

                if (p != null) {
                    this.moMetas.put(p.getName(), metaValues.getValue());
                } else {
                    this.moMetas.put(metaValues.getKey(), metaValues.getValue());
                }
            }

        }

        // All formatting failures of this object are also reported together in a single message.
        if (CollectionUtils.isNotEmpty(formatterErrors)) {
            log.error("[{}({})]Formatting error(s) : {}", this.objectType.getObjectType(), this.objectType.getName(), Joiner.on(", ").join(formatterErrors));
        }

        // MOItem reads moMetas directly, so it sees the formatted and renamed values built above.
        this.moItem = new MOItem();

        final DynamicMetaKeyValueContainer.DynamicMetaKeyValueContainerBuilder metaItemContainerBuilder = DynamicMetaKeyValueContainer.builder(moItem);

        final DynamicMeta.DynamicMetasBuilder dynamicMetasBuilder = DynamicMeta.builder();

        // Second pass over the selectables plans the operations that the dynamic meta container
        // applies on top of moMetas.
        for (final Selectable selectable : indexedObjectType.getSelectables()) {
            String selectableName;

            // The source key is 'owner.attribute' when the attribute has an owner, the attribute
            // name alone when it has none, and the selectable name for non-attribute selectables;
            // for example, attribute 'Weight' owned by 'Part' gives 'Part.Weight'.
            if (selectable.getAttribute() != null) {
                if (selectable.getAttribute().getOwner() != null) {
                    selectableName = selectable.getAttribute().getOwner().getName() + '.' + selectable.getAttribute().getName();
                } else {
                    selectableName = selectable.getAttribute().getName();
                }
            } else {
                selectableName = selectable.getName();
            }

            //########################################################################################################
            // Taking care of the targets.
            //########################################################################################################

            if (selectable.isIndexed()) {
                // Names of all target metas, used below to keep the source key when it is itself
                // one of the targets.
                final Set<String> possibleTargets = Sets.newHashSet(Iterables.transform(selectable.getTargetMetas(),MetaDefinitions.METADEF_NAME));
                final List<String> mv = moMetas.get(selectableName);
                boolean copied = false;

                // If the user has provided some meta
                for (final MetaDefinition metaTarget : selectable.getTargetMetas()) {
                    // A target with an expression becomes a custom meta computed from that
                    // expression, whether or not the source key has values; a target without one
                    // receives a copy of the source values only when moMetas holds the source key
                    // and that key is non-empty.
                    if (StringUtils.isNotEmpty(metaTarget.getExpression())) {
                        dynamicMetasBuilder.custom(metaTarget.getName(), metaTarget.getExpression());
                    } else if (mv != null) {
                        if (!Strings.isNullOrEmpty(selectableName)) {

                            if (log.isVerboseEnabled()) {
                                log.verbose("Moving meta name from '{}' to '{}'", selectableName, metaTarget.getName());
                            }

                            dynamicMetasBuilder.copy(selectableName, metaTarget.getName());
                            copied = true;
                        }
                    }
                }

                // The source key is deleted once copied unless a target has the same name: copying
                // 'a' to 'b' leaves only 'b', while copying 'a' to both 'a' and 'b' keeps both.
                if (copied && !possibleTargets.contains(selectableName)) {
                    dynamicMetasBuilder.delete(selectableName);
                }
            }

            // Array entries ("name[index]") of non-indexed selectables are removed from the container,
            // those of indexed selectables are moved to their target metas, keeping the index
            final Pattern arrayPattern = getPattern(selectableName);

            // A null pattern means the key could not be compiled, and array handling is skipped
            // for this selectable.
            if (arrayPattern != null) {
                // Only keys present in moMetas are matched, so keys that exist only through
                // planned copies are never seen here.
                for (final String key : this.moMetas.keySet()) {
                    Matcher m = arrayPattern.matcher(key);

                    if (m.matches()) {
                        // Non-indexed selectables are deleted
                        if (!selectable.isIndexed()) {
                            dynamicMetasBuilder.delete(key);
                            continue;
                        }

                        // Array entries of indexed selectables without target metas are left in
                        // place.
                        if (!Iterables.isEmpty(selectable.getTargetMetas())) {

                            // Group 1 is the text between the first '[' after the key and the last
                            // ']'; for example, key 'Part.Weight[2]' with target 'weight' is
                            // copied to 'weight[2]'.
                            final String arrayIndex = m.group(1);

                            for (final MetaDefinition metaDefinition : selectable.getTargetMetas()) {

                                final String targetKey;

                                // Capacity covers the target name, the two brackets and the index
                                // text.
                                final StringBuilder targetKeyBuilder = new StringBuilder(2 + metaDefinition.getName().length() + ((arrayIndex != null) ? arrayIndex.length() : 0));
                                targetKeyBuilder.append(metaDefinition.getName());

                                if (arrayIndex != null) {
                                    targetKeyBuilder.append('[').append(arrayIndex).append(']');
                                }

                                targetKey = targetKeyBuilder.toString();

                                dynamicMetasBuilder.copy(key, targetKey);

                            }

                            // Each array key is removed once it has been copied to every target.
                            dynamicMetasBuilder.delete(key);
                        }

                    }
                }
            }
        }

        // The id variable is also filled with the resolved type's name, and the query type's name
        // is recorded separately from the object's own type name.
        Map<String, String> customMetas = Maps.newHashMap();

        Type type = getObjectType();

        if (type != null) {
            customMetas.put(TYPE_LINEAGE_CUSTOM_META, type.getTypeLineage());
            customMetas.put(ENOVIA_OBJECT_TYPE_ID_CUSTOM_META, type.getName());
        }

        customMetas.put(ENOVIA_OBJECT_QUERY_TYPE_NAME_CUSTOM_META, getIndexedObjectType().getName());
        customMetas.put(ENOVIA_OBJECT_TYPE_NAME_CUSTOM_META, getObjectType().getName());

        if (StringUtils.isNotEmpty(this.indexedObjectType.getGraphManager().getTenant())) {
            customMetas.put(TENANT_ID_CUSTOM_META, this.indexedObjectType.getGraphManager().getTenant());
        }

        // Built only after every copy, delete and custom meta has been planned; operations added
        // to the builder afterwards would not reach the container.
        this.dynamicMetaItem = metaItemContainerBuilder.withDynamicMetas(dynamicMetasBuilder.build()).withCustomVariables(customMetas).build();
    }

    /**
     * Builds a pattern matching the key taken literally, followed by '[...]'. For example, key
     * 'a.b' matches 'a.b[3]' with group 1 '3' but not 'axb[3]', and 'a.b[1][2]' gives group '1][2'
     * because the match is greedy. A key whose pattern fails to compile is logged once and then
     * ignored.
     */
    private static Pattern getPattern(final String key) {
        if (IGNORED_PATTERNS.contains(key)) {
            return null;
        }

        if (!PATTERN_CACHE.containsKey(key)) {
            final String patternString = "\\Q" + key + "\\E" + "\\[(.*)\\]";

            try {
                PATTERN_CACHE.put(key, Pattern.compile(patternString));
            } catch (Throwable e) {
                logger.error("Cannot parse pattern '{}'", e, patternString);
                IGNORED_PATTERNS.add(key);
                return null;
            }
        }

        return PATTERN_CACHE.get(key);
    }

    @Override
    public String getURI() {
        // The graph manager builds the URI from this object.
        return this.indexedObjectType.getGraphManager().getURI(this);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getPhysicalId() {
        return this.physicalId;
    }

    @Override
    public String getLogicalId() {
        return this.logicalId;
    }

    @Override
    public String getMajoridId() {
        return this.majorId;
    }

    @Override
    public ENOVIADateTime getModified() {
        return this.modified;
    }

    @Override
    public List<String> getTypes() {
        // Lists the type names for the resolved type's id first, then the graph manager's extended
        // types; duplicates across the two are kept.
        final Collection<String> typeIds = this.indexedObjectType.getCVTypeNames(this.objectType.getId());
        final Collection<String> extendedTypeIds = this.indexedObjectType.getGraphManager().getExtendedCVTypes(this);

        final List<String> result = Lists.newArrayListWithCapacity(typeIds.size() + extendedTypeIds.size());
        result.addAll(typeIds);
        result.addAll(extendedTypeIds);

        return result;
    }

    @Override
    public String getStamp() {
        return this.itemStamp;
    }

    @Override
    public Collection<String> getKeys() {
        return this.dynamicMetaItem.getKeys();
    }

    @Override
    public Optional<String> getFirstValue(String key) {
        final Iterable<String> values = getValues(key);
        if(!Iterables.isEmpty(values)) {
            final String firstValue=Iterables.getFirst(values,null);
            if(firstValue!=null) {
                return Optional.of(firstValue);
            }
        }
        return Optional.absent();
    }

    @Override
    public Iterable<String> getValues(String key) {
        // An unknown key gives an empty list rather than null.
        final Optional<Iterable<String>> values = getValuesIncludingSourceSelects(key);

        if (values.isPresent()) {
            return values.get();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean containsKey(String key) {
        // True only when one of the lookup steps found the key; at the MOItem step, a key whose
        // value list is empty counts as missing.
        final Optional<Iterable<String>> values = getValuesIncludingSourceSelects(key);
        return values.isPresent();
    }


    /**
     * BEWARE: This method may return values *out* of the index
     *
     * @param key The key to look for
     * @return A collection of values.
     */
    protected Optional<Iterable<String>> getValuesIncludingSourceSelects(String key) {
        // Looking for a dynamicMeta
        if (dynamicMetaItem.containsKey(key)) {
            // A key the dynamic meta container knows wins over the later lookup steps.
            return Optional.<Iterable<String>>of(dynamicMetaItem.getValues(key));
        } else {
            // Looking in the list of metas targeted by the selectable
            for (Selectable selectable : this.getIndexedObjectType().getSelectables()) {
                // A selectable whose name equals the key redirects to its first named target meta
                // that the container holds, so target order decides when several are present.
                if (selectable.getName().equals(key)) {
                    for (MetaDefinition metaDefinition : selectable.getTargetMetas()) {
                        if (StringUtils.isNotEmpty(metaDefinition.getName()) && dynamicMetaItem.containsKey(metaDefinition.getName())) {
                            return Optional.<Iterable<String>>of(dynamicMetaItem.getValues(metaDefinition.getName()));
                        }
                    }
                }
            }
        }

        // Looking in the item
        final Iterable<String> values = moItem.getValues(key);
        // Reads moMetas directly through MOItem, reaching keys that the container does not report;
        // empty value lists still count as absent.
        if (values != null && !Iterables.isEmpty(values)) {
            return Optional.of(values);
        }

        return Optional.absent();
    }

    public Iterable<BinaryContainer> getBinaryContainers() {
        // Binary containers are kept by the dynamic container; MOItem's own versions hold none and
        // ignore additions.
        return this.dynamicMetaItem.getBinaryContainers();
    }

    public void addBinaryContainers(BinaryContainer binaryContainer) {
        this.dynamicMetaItem.addBinaryContainers(binaryContainer);
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public T getObjectType() {
        return this.objectType;
    }

    @Override
    public Throwable getError() {
        return this.error;
    }

    /**
     * Resolves the type from the 'type.id' meta. For each source type of the query, in order, it
     * runs Types' ParentVisitor and then its ChildrenVisitor and returns the first type whose id
     * is among the values, so a type reachable only through the children visitor is used only when
     * the parent search found nothing. A missing 'type.id' entry, a null query type or an empty
     * source-type list each throw their own InvalidDataModelType.
     */
    protected T getObjectTypeInternal(final Map<String, List<String>> metas) throws InvalidDataModelType {

        if (!metas.containsKey("type.id")) {
            throw InvalidDataModelType.missingTypeIdEntry(this, metas);
        }

        if (this.indexedObjectType == null) {
            throw InvalidDataModelType.noIndexedObjectType(this);
        }

        if (Iterables.isEmpty(this.indexedObjectType.getSourceTypes())) {
            throw InvalidDataModelType.emptyIndexedObjectType(this);
        }

        // Duplicate ids collapse into one; a null list or a null element makes the builder throw.
        final Set<String> typeIds = ImmutableSet.<String>builder().addAll(metas.get("type.id")).build();


        for (Type type : this.indexedObjectType.getSourceTypes()) {
            // Business-object and relationship source types use the same two-step search with
            // their own class; a source type of any other kind is skipped.
            if (type instanceof BusinessObjectType) {
                {
                    final Types.FinderVisitor<BusinessObjectType> finderVisitor = Types.ParentVisitor(getFinderPredicate(typeIds), BusinessObjectType.class);
                    type.accept(finderVisitor);

                    if (!Iterables.isEmpty(finderVisitor.getMatchingTypes())) {
                        //noinspection unchecked
                        return (T) Iterables.getFirst(finderVisitor.getMatchingTypes(), null);
                    }
                }

                {
                    final Types.FinderVisitor<BusinessObjectType> finderVisitor = Types.ChildrenVisitor(getFinderPredicate(typeIds), BusinessObjectType.class);
                    type.accept(finderVisitor);

                    if (!Iterables.isEmpty(finderVisitor.getMatchingTypes())) {
                        return (T) Iterables.getFirst(finderVisitor.getMatchingTypes(), null);
                    }
                }
            }

            if (type instanceof RelationshipType) {
                {
                    final Types.FinderVisitor<RelationshipType> finderVisitor = Types.ParentVisitor(getFinderPredicate(typeIds), RelationshipType.class);
                    type.accept(finderVisitor);

                    if (!Iterables.isEmpty(finderVisitor.getMatchingTypes())) {
                        return (T) Iterables.getFirst(finderVisitor.getMatchingTypes(), null);
                    }
                }

                {
                    final Types.FinderVisitor<RelationshipType> finderVisitor = Types.ChildrenVisitor(getFinderPredicate(typeIds), RelationshipType.class);
                    type.accept(finderVisitor);

                    if (!Iterables.isEmpty(finderVisitor.getMatchingTypes())) {
                        return (T) Iterables.getFirst(finderVisitor.getMatchingTypes(), null);
                    }
                }
            }
        }

        // Reached when no source type yields a match; the exception carries the ids that were
        // tried.
        throw new InvalidDataModelType((AbstractMatrixObject<Type, ?>) this, typeIds);
    }

    /**
     * Accepts a type whose id is among typeIds; the id is compared by equals.
     */
    private <TT extends Type> Predicate<TT> getFinderPredicate(final Iterable<String> typeIds) {
        return new Predicate<TT>() {
            @Override
            public boolean apply(TT input) {
                return Iterables.contains(typeIds, input.getId());
            }
        };
    }

    @Override
    public I getIndexedObjectType() {
        return this.indexedObjectType;
    }

    @Override
    public Iterable<FileContainer> getFiles() {

        return this.fileContainers;
    }

    @Override
    public Iterable<ItemLink> getLinks() {
        // Lists from-links before to-links, each in the order the graph manager returns them; the
        // result is immutable.
        final ImmutableList.Builder<ItemLink> builder = ImmutableList.builder();
        builder.addAll(this.indexedObjectType.getGraphManager().getFromLinks(this));
        builder.addAll(this.indexedObjectType.getGraphManager().getToLinks(this));
        return builder.build();
    }

    public Set<String> getSecurity() {
        return Collections.emptySet();
    }

    /**
     * Item view over moMetas used as the base of dynamicMetaItem; the URI, types, stamp and source
     * methods throw IllegalAccessError, and keys with empty value lists are treated as absent.
     */
    private class MOItem implements Item {
        @Override
        public String getURI() {
            throw new IllegalAccessError("Not allowed");
        }

        @Override
        public List<String> getTypes() {
            throw new IllegalAccessError("Not allowed");
        }

        @Override
        public String getStamp() {
            throw new IllegalAccessError("Not allowed");
        }

        @Override
        public Collection<String> getKeys() {
            // Takes a snapshot of the keys at call time, so later changes to moMetas do not show
            // in the returned set.
            return ImmutableSet.<String>builder().addAll(moMetas.keySet()).build();
        }

        @Override
        public Optional<String> getFirstValue(String key) {
            if (moMetas.containsKey(key) && !Iterables.isEmpty(moMetas.get(key))) {
                // A null first value becomes absent through fromNullable.
                return Optional.fromNullable(Iterables.getFirst(moMetas.get(key), null));
            } else {
                return Optional.absent();
            }
        }

        @Override
        public Iterable<String> getValues(String key) {
            final Iterable<String> value = moMetas.get(key);

            if (value != null && !Iterables.isEmpty(value)) {
                return value;
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        public boolean containsKey(String key) {
            return moMetas.containsKey(key) && !Iterables.isEmpty(moMetas.get(key));
        }

        public Iterable<BinaryContainer> getBinaryContainers() {
            return Collections.emptyList();
        }

        public void addBinaryContainers(BinaryContainer binaryContainer) {
        }

        @Override
        public Iterable<ItemLink> getLinks() {
            return Collections.emptyList();
        }

        @Override
        public String getSource() {
            throw new IllegalAccessError("Not allowed");
        }

		public Set<String> getSecurity() {
			return Collections.emptySet();
		}

        /**
         * Reports the enclosing object's id.
         */
        public String getId() {
            return id;
        }

		
    }

    @Override
    public String toString() {
        // Prints the kind and type, then the id, and adds the physical id only when the server
        // version's features include PHYSICAL_ID; for example, a business object on such a version
        // gives "BusinessObject={type={T}, id='x', physicalid='y'".
        StringBuilder result=new StringBuilder();

        if (getObjectType() != null) {
            switch (getObjectType().getObjectType()) {

                case BUSINESS_OBJECT:
                    result.append("BusinessObject={type={").append(getObjectType().toString()).append("}");
                    break;

                case RELATIONSHIP:
                    result.append("Relationship={type={").append(getObjectType().toString()).append("}");
                    break;

                // Paths and any other kind are printed as UnsupportedType.
                default:
                    result.append("UnsupportedType={type={").append(getObjectType().toString()).append("}");
            }
        }

        result.append(", id='").append(getId());

        if(EnoviaVersions.getFeaturesOnVersion(enoviaServerVersion).contains(EnoviaFeatures.PHYSICAL_ID)) {
            result.append("', physicalid='").append(getPhysicalId()).append("'");
        }
        else {
            result.append("'");
        }
        return result.toString();
    }
}
