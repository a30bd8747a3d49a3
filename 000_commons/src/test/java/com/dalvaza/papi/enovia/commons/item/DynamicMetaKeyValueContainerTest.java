/*
 * Checks that DynamicMetaKeyValueContainer applies dynamic metas to an item's keys in the order
 * they are declared. The metas are a copy, then a delete of the copied source, then a custom value
 * whose placeholders are filled from custom variables and from item metas.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DynamicMetaKeyValueContainerTest {

    @Test
    void appliesCopyDeleteAndCustomInOrder() {
        final Map<String, List<String>> metas = ImmutableMap.of("Weight[3]", List.of("12"), "name", List.of("P-1"));
        // Minimal Item holding two metas; the members the container should not need throw
        // IllegalAccessError, so the test fails if the container reaches them.
        Item base = new Item() {
            public Collection<String> getKeys() { return metas.keySet(); }
            public Iterable<String> getValues(String key) { return metas.getOrDefault(key, List.of()); }
            public Optional<String> getFirstValue(String key) { return Optional.fromNullable(Iterables.getFirst(getValues(key), null)); }
            public boolean containsKey(String key) { return metas.containsKey(key); }
            public String getId() { return null; }
            public String getURI() { throw new IllegalAccessError(); }
            public List<String> getTypes() { throw new IllegalAccessError(); }
            public String getStamp() { throw new IllegalAccessError(); }
            public String getSource() { throw new IllegalAccessError(); }
            public Iterable<ItemLink> getLinks() { return List.of(); }
            public Iterable<BinaryContainer> getBinaryContainers() { return List.of(); }
            public void addBinaryContainers(BinaryContainer binaryContainer) { }
            public Set<String> getSecurity() { return Set.of(); }
        };
        // The copy runs before the delete, so w[3] still receives 12 once Weight[3] is gone. In
        // label, enovia.type.name comes from the custom variables, name comes from the item's own
        // meta, and missing comes from neither.
        DynamicMetaKeyValueContainer container = DynamicMetaKeyValueContainer.builder(base)
                .withDynamicMetas(DynamicMeta.builder().copy("Weight[3]", "w[3]").delete("Weight[3]")
                        .custom("label", "${enovia.type.name}:${name}:${missing}").build())
                .withCustomVariables(ImmutableMap.of("enovia.type.name", "Part")).build();

        assertFalse(container.containsKey("Weight[3]"));
        assertEquals(List.of("12"), container.getValues("w[3]"));
        // An unresolved placeholder yields an empty string, giving Part:P-1: with a trailing
        // colon.
        assertEquals(List.of("Part:P-1:"), container.getValues("label"));
        assertEquals(Set.of("name", "w[3]", "label"), Set.copyOf(container.getKeys()));
    }
}
