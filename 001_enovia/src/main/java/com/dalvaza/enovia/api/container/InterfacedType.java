/*
 * Base for types that carry a list of interfaces and expose their names under the extra item key
 * "interface", on top of the keys AbstractType serves. getValues, getFirstValue and containsKey
 * check for that key first and otherwise delegate to the superclass.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public abstract class InterfacedType<T extends InterfacedType<T>> extends AbstractType<T> {

    private static final String INTERFACE_KEY = "interface";
    /**
     * Parent keys plus "interface", built once; getKeys returns this shared list for every
     * instance.
     */
    private static final Collection<String> ITEM_KEYS = ImmutableList.<String>builder()
            .addAll(AbstractType.ITEM_KEYS)
            .add(INTERFACE_KEY)
            .build();

    private final List<InterfaceType> interfaces;

    public InterfacedType(EnoviaServerVersion version, String id, String name, ENOVIADateTime modified, String cvTypeName,
            boolean isAbstract, T parent, Collection<T> children, Collection<Attribute> attributes,
            Collection<InterfaceType> interfaces) {
        super(version, id, name, modified, cvTypeName, isAbstract, parent, children, attributes);
        // Lists.newArrayList copies the given collection, so later changes to the caller's
        // collection do not show here; a null collection throws.
        this.interfaces = Lists.newArrayList(interfaces);
    }

    /**
     * @return the interfaces
     */
    public Collection<InterfaceType> getInterfaces() {
        return interfaces;
    }

    @Override
    public Optional<String> getFirstValue(final String key) {
        if (INTERFACE_KEY.equals(key)) {
            // For the interface key the first interface name is returned; with no interfaces it
            // falls through to super.getFirstValue.
            final Iterable<String> values = getValues(key);
            if (!Iterables.isEmpty(values)) {
                return Optional.of(Iterables.getFirst(values, null));
            }
        }
        return super.getFirstValue(key);
    }

    @Override
    public Iterable<String> getValues(final String key) {
        if (INTERFACE_KEY.equals(key)) {
            // Lazy view: names are read from the current interface list each time the result is
            // iterated.
            return Iterables.transform(getInterfaces(), new Function<InterfaceType, String>() {
                @Override
                public String apply(final InterfaceType type) {
                    return type.getName();
                }
            });
        }
        return super.getValues(key);
    }

    @Override
    public Collection<String> getKeys() {
        return ITEM_KEYS;
    }

    @Override
    public boolean containsKey(final String key) {
        return INTERFACE_KEY.equals(key) || super.containsKey(key);
    }
}
