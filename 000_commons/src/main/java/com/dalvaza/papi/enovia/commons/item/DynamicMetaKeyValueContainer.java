/*
 * Builds a snapshot of an item's metas, then applies copy, delete and custom operations in the
 * order they were recorded, and serves key/value reads from the result. Each custom expression
 * sees the metas as they stand after the operations before it.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read view over the metas of a base {@link Item} with {@link DynamicMeta} operations applied, in
 * the order they were recorded. Only the key/value methods of the base item are used.
 */
public final class DynamicMetaKeyValueContainer {
    /**
     * This captures the text between "${" and the first "}" as the variable name. "${}" gives an
     * empty name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Map<String, List<String>> metas;
    private final List<BinaryContainer> binaryContainers = Lists.newArrayList();

    private DynamicMetaKeyValueContainer(Item base, List<DynamicMeta> dynamicMetas, Map<String, String> variables) {
        // A LinkedHashMap keeps the base key order. Keys added by COPY or CUSTOM go at the end
        // unless they already exist.
        metas = Maps.newLinkedHashMap();
        for (String key : base.getKeys()) {
            // The values are copied when the object is built, so later changes to the base item
            // are not seen.
            metas.put(key, ImmutableList.copyOf(base.getValues(key)));
        }
        for (DynamicMeta meta : dynamicMetas) {
            switch (meta.getOperation()) {
                case COPY:
                    // COPY is skipped when the source key is absent, for example after an earlier
                    // DELETE. Otherwise the target shares the source's immutable list and replaces
                    // any values it had.
                    List<String> values = metas.get(meta.getKey());
                    if (values != null) {
                        metas.put(meta.getArgument(), values);
                    }
                    break;
                case DELETE:
                    metas.remove(meta.getKey());
                    break;
                case CUSTOM:
                    // CUSTOM always stores a single value, even when the expression resolves to
                    // "".
                    metas.put(meta.getKey(), Collections.singletonList(evaluate(meta.getArgument(), variables, base)));
                    break;
            }
        }
    }

    /** Replaces each ${name} by the custom variable, else the first value of the meta; else by "". */
    private String evaluate(String expression, Map<String, String> variables, Item base) {
        Matcher m = VARIABLE.matcher(expression);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            // Custom variables take priority over metas. For example, with variables {} and a meta
            // type=["Part"], the expression "${type}-x" gives "Part-x".
            String value = variables.get(name);
            if (value == null) {
                List<String> values = metas.get(name);
                if (values != null && !values.isEmpty()) {
                    value = values.get(0);
                } else {
                    // A key that an earlier DELETE removed is still resolved here from the base
                    // item.
                    value = base.getFirstValue(name).orNull();
                }
            }
            // quoteReplacement makes "$" and "\" in values literal. Text outside placeholders is
            // copied as is, and appendTail adds whatever follows the last match.
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(result);
        return result.toString();
    }

    public static DynamicMetaKeyValueContainerBuilder builder(Item base) {
        return new DynamicMetaKeyValueContainerBuilder(base);
    }

    public Collection<String> getKeys() {
        // The key view is read-only and reflects later map changes, but the map never changes
        // after construction.
        return Collections.unmodifiableSet(metas.keySet());
    }

    public Iterable<String> getValues(String key) {
        List<String> values = metas.get(key);
        return values != null ? values : Collections.<String>emptyList();
    }

    /** False for deleted or unknown keys. */
    public boolean containsKey(String key) {
        return metas.containsKey(key);
    }

    /**
     * Attachments start empty; none are taken from the base item.
     */
    public Iterable<BinaryContainer> getBinaryContainers() {
        return binaryContainers;
    }

    public void addBinaryContainers(BinaryContainer binaryContainer) {
        binaryContainers.add(binaryContainer);
    }

    public static final class DynamicMetaKeyValueContainerBuilder {
        private final Item base;
        /**
         * The defaults are empty, so build() works without the with... calls. Passing null to
         * either setter would make construction or evaluation throw.
         */
        private List<DynamicMeta> dynamicMetas = Collections.emptyList();
        private Map<String, String> variables = Collections.emptyMap();

        private DynamicMetaKeyValueContainerBuilder(Item base) {
            this.base = base;
        }

        public DynamicMetaKeyValueContainerBuilder withDynamicMetas(List<DynamicMeta> dynamicMetas) {
            this.dynamicMetas = dynamicMetas;
            return this;
        }

        public DynamicMetaKeyValueContainerBuilder withCustomVariables(Map<String, String> variables) {
            this.variables = variables;
            return this;
        }

        public DynamicMetaKeyValueContainer build() {
            return new DynamicMetaKeyValueContainer(base, dynamicMetas, variables);
        }
    }
}
