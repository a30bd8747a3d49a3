package com.dalvaza.papi.enovia.commons.item;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One operation on the metas of an item, applied by {@link DynamicMetaKeyValueContainer}: copy the
 * values of a key to another key, delete a key, or set a key to an expression with {@code ${name}}
 * placeholders.
 */
public final class DynamicMeta {

    enum Operation {
        COPY, DELETE, CUSTOM
    }

    private final Operation operation;
    private final String key;
    /** Target key for COPY, expression for CUSTOM, null for DELETE. */
    private final String argument;

    private DynamicMeta(Operation operation, String key, String argument) {
        this.operation = operation;
        this.key = key;
        this.argument = argument;
    }

    Operation getOperation() {
        return operation;
    }

    String getKey() {
        return key;
    }

    String getArgument() {
        return argument;
    }

    public static DynamicMetasBuilder builder() {
        return new DynamicMetasBuilder();
    }

    @Override
    public String toString() {
        return operation + "(" + key + (argument != null ? ", " + argument : "") + ")";
    }

    /** Records the operations in call order. */
    public static final class DynamicMetasBuilder {
        private final ImmutableList.Builder<DynamicMeta> metas = ImmutableList.builder();

        private DynamicMetasBuilder() {
        }

        /** Copies the values of {@code fromKey} to {@code toKey}. */
        public DynamicMetasBuilder copy(String fromKey, String toKey) {
            metas.add(new DynamicMeta(Operation.COPY, fromKey, toKey));
            return this;
        }

        /** Hides {@code key}. */
        public DynamicMetasBuilder delete(String key) {
            metas.add(new DynamicMeta(Operation.DELETE, key, null));
            return this;
        }

        /** Sets {@code key} to the evaluated {@code expression}, e.g. {@code ${enovia.type.name}}. */
        public DynamicMetasBuilder custom(String key, String expression) {
            metas.add(new DynamicMeta(Operation.CUSTOM, key, expression));
            return this;
        }

        public List<DynamicMeta> build() {
            return metas.build();
        }
    }
}
