/*
 * Models one node of a single-inheritance type tree and exposes it both as a typed object and as a
 * generic key/value item. The constructor fixes the parent link, the child list and the attributes
 * declared on this node. Attribute lookup, the parent hierarchy and the pipe-separated lineage are
 * all computed on demand by walking parent links up to the root. The item view answers the six
 * keys in ITEM_KEYS: getFirstValue resolves the scalar keys and forwards interface and attributes
 * to getValues, while getValues resolves those two and forwards every other key back, so each key
 * is settled by exactly one of them and the pair never loops.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The self-referencing bound lets parent and children carry the concrete subclass type, so
 * getParent and getChildren need no casts.
 */
public abstract class AbstractType<T extends AbstractType<T>> implements  Type {

    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String TYPE_LINEAGE_KEY = "type.lineage";
    private static final String INTERFACE_KEY = "interface";
    private static final String ABSTRACT_KEY = "abstract";
    private static final String ATTRIBUTES_KEY = "attributes";

    /**
     * Guava's ImmutableSet keeps insertion order, so getKeys reports the keys in the order listed
     * here.
     */
    protected static final ImmutableSet<String> ITEM_KEYS =  ImmutableSet.of(
        ID_KEY,
        NAME_KEY,
        TYPE_LINEAGE_KEY,
        INTERFACE_KEY,
        ABSTRACT_KEY,
        ATTRIBUTES_KEY);

    private final EnoviaServerVersion version;
    private final String id;
    private final String name;
    private final ENOVIADateTime modified;
    private final String source;
    private final boolean isAbstract;
    /**
     * Null marks a root type; getAttributes, getParentHierarchy, getTypeLineage and getLinks all
     * stop at it.
     */
    private final T parent;
    private final Collection<T> children;
    /**
     * Only the attributes declared on this type; inherited ones are gathered from the parent chain
     * at call time.
     */
    private final Collection<Attribute> immediateAttributes;

    public AbstractType(EnoviaServerVersion version,
                        String id,
                        String name,
                        ENOVIADateTime modified,
                        String source,
                        boolean isAbstract,
                        T parent,
                        Iterable<T> children,
                        Collection<Attribute> immediateAttributes) {

        // Id and name must be non-empty and modified non-null, else IllegalArgumentException;
        // version, source and parent are not checked and may be null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "An id must be provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "A name must be provided");
        Preconditions.checkArgument(modified != null, "A modified date must be provided");

        this.id = id;
        this.name = name;
        this.modified = modified;
        this.source = source;
        this.isAbstract = isAbstract;
        this.parent = parent;

        // The children iterable is read once into a fresh list here, so later changes to the
        // caller's iterable are not seen.
        this.children = Lists.newArrayList(children);
        // Stored as given rather than copied, unlike children, so getAttributes and getValues read
        // the caller's collection.
        this.immediateAttributes = immediateAttributes;
        this.version = version;
    }

    /**
     * Function for Iterables.transform that maps a type to its name; getTypeLineage uses it to
     * join ancestor names.
     */
    public static <T extends Type> Function<T, String> name() {
        return new Function<T, String>() {
            @Override
            public String apply(T input) {
                return input.getName();
            }
        };
    }

    public static <T extends Type> Function<T, String> id() {
        return new Function<T, String>() {
            @Override
            public String apply(T input) {
                return input.getId();
            }
        };
    }

    /**
     * The name is checked once when the predicate is built; each input then matches only on an
     * exact, case-sensitive equals with its name.
     */
    public static final <T extends Type> Predicate<T> isOfName(final String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Cannot compare against an empty name");
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                return name.equals(input.getName());
            }
        };
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ENOVIADateTime getModified() {
        return modified;
    }

    @Override
    public Collection<T> getChildren() {
        return this.children;
    }

    @Override
    public Collection<Attribute> getImmediateAttributes() {
        // Builds a new immutable copy on every call, so callers cannot change this type's
        // attribute list through it.
        return ImmutableList.copyOf(this.immediateAttributes);
    }

    /**
     * Puts inherited attributes before this type's own, recursing up to the root: parent [a, b]
     * and own [c] give [a, b, c]. When one side is empty the other collection is returned as is
     * rather than merged into a copy. Names are not merged, so an attribute declared both here and
     * on an ancestor appears twice.
     */
    @Override
    public Collection<Attribute> getAttributes() {

        // No inheritance if none defined at this level
        if (parent == null) {
            return this.immediateAttributes;
        } else {
            Collection<Attribute> inheritedAttributes = parent.getAttributes();

            if (inheritedAttributes.isEmpty()) {
                return this.immediateAttributes;
            } else if (this.immediateAttributes.isEmpty()) {
                return inheritedAttributes;
            } else {
                // Sized for both lists up front so the two addAll calls never resize it.
                Collection<Attribute> result = Lists.newArrayListWithCapacity(this.immediateAttributes.size() + inheritedAttributes.size());
                result.addAll(inheritedAttributes);
                result.addAll(this.immediateAttributes);
                return result;
            }
        }
    }

    @Override
    public Attribute getAttributeByName(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Cannot look up empty attribute name");

        // Walks from this type up through each parent and returns the first attribute whose name
        // equals the argument, so a declaration on a subtype wins over one on an ancestor; null
        // comes back only when no type in the chain has it.
        for (AbstractType pointer = this; pointer != null; pointer = pointer.getParent()) {
            for (Attribute candidate : (Collection<Attribute>) pointer.getImmediateAttributes()) {
                if (name.equals(candidate.getName())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isAbstract() {
        return isAbstract;
    }

    @Override
    public Iterable<T> getParentHierarchy() {
        if (parent == null) {
            return Collections.emptyList();
        } else {

            // Using a linked list to make insertion of new parents trivial and efficient.
            LinkedList<T> hierarchy = Lists.newLinkedList();

            // Each parent is pushed onto the front while walking upward, so the result runs root
            // first and excludes this type: for A ← B ← C, C yields [A, B].
            for (AbstractType<T> pointer = this; pointer.parent != null; pointer = pointer.parent) {
                hierarchy.addFirst(pointer.parent);
            }
            return hierarchy;
        }
    }

    @Override
    public String getTypeLineage() {

        StringBuilder sb = new StringBuilder();
        // Ancestor names are joined with '|' and this type's name is appended: C in A ← B ← C
        // gives "A|B|C", while a root has an empty join and returns just its own name.
        Joiner.on('|').appendTo(sb, Iterables.transform(getParentHierarchy(), name()));

        if (sb.length() == 0) {
            return getName();
        }

        return sb.append('|').append(getName()).toString();
    }

    /**
     * Delegate to provide a valid ENOVIA type.
     */
    @Override
    public List<String> getTypes() {
        // A single entry made of "eno:type:" followed by the lowercased text of getObjectType().
        return Collections.singletonList("eno:type:" + getObjectType().toString().toLowerCase());
    }

    @Override
    public String getStamp() {
        return null;
    }

    @Override
    public Collection<String> getKeys() {
        return ITEM_KEYS;
    }

    @Override
    public EnoviaServerVersion getEnoviaVersion() {
        return version;
    }

    @Override
    public Optional<String> getFirstValue(String key) {

        // A null or unknown key fails every equals test below and ends as absent.
        if (ID_KEY.equals(key)) {
            return Optional.of(getId());
        } else if (NAME_KEY.equals(key)) {
            return Optional.of(getName());
        } else if (TYPE_LINEAGE_KEY.equals(key)) {
            return Optional.of(getTypeLineage());
        } else if (ABSTRACT_KEY.equals(key)) {
            return Optional.of(Boolean.toString(isAbstract()));
        } else if (INTERFACE_KEY.equals(key)) {
            // getValues returns an empty list for interface, so this branch always ends as absent.
            Iterable<String> table = getValues(key);
            if (!Iterables.isEmpty(table)) {
                return Optional.of(Iterables.getFirst(table, null));
            }
        } else if (ATTRIBUTES_KEY.equals(key)) {
            // The first string of the flattened attribute values, or absent when this type
            // declares no attributes.
            Iterable<String> table = getValues(key);
            if(!Iterables.isEmpty(table)) {
                return Optional.of(Iterables.getFirst(table, null));
            }
        }

        return Optional.absent();
    }

    @Override
    public Iterable<String> getValues(String key) {

        if (ATTRIBUTES_KEY.equals(key)) {

            Function<Attribute, Iterable<String>> f = Types.AttributeToStrings();
            // Each immediate attribute is expanded into strings by Types.AttributeToStrings and
            // the results are flattened into one sequence; inherited attributes are not included.
            return IterableHelper.flatten(Iterables.transform(immediateAttributes, f));
        } else if (INTERFACE_KEY.equals(key)) {

            // This type holds no interface values of its own.
            return Collections.emptyList();
        } else {

            // Every other key is resolved by getFirstValue and wrapped as a one-element list, or
            // an empty list when absent.
            Optional<String> first = getFirstValue(key);
            if (!first.isPresent()) {
                return Collections.emptyList();
            } else {
                return Lists.newArrayList(first.get());
            }
        }
    }

    @Override
    public boolean containsKey(String key) {
        // Membership in ITEM_KEYS only, so interface counts as present even though its values are
        // always empty.
        return ITEM_KEYS.contains(key);
    }

    /**
     * Always empty; addBinaryContainers below keeps nothing, so containers passed to it never show
     * up here.
     */
    public Iterable<BinaryContainer> getBinaryContainers() {
        return Collections.emptyList();
    }

    public void addBinaryContainers(BinaryContainer binaryContainer) {
        // Do nothing
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public Iterable<ItemLink> getLinks() {

        // A root has no links; any other type has one link to its parent's URI labelled
        // sub_type_of.
        if (parent == null) {
            return Collections.emptyList();
        } else {
            return ImmutableList.<ItemLink>builder().add(ItemLink.to(parent.getURI(), "sub_type_of")).build();
        }
    }

    @Override
    public T getParent() {
        return parent;
    }

    @Override
    public String toString() {
        // Calls getTypeLineage, so printing a type walks its whole parent chain.
        return "{" +
            "kind: '" + getObjectType() + '\'' +
            ", name='" + getName() + '\'' +
            ", id='" + getId() + '\'' +
            ", typeLineage='" + getTypeLineage() + '\'' +
            '}';
    }
}
