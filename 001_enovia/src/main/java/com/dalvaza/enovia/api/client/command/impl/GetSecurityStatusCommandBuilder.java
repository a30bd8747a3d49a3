/*
 * Fluent builder that gathers logical ids, physical ids, vaults, a page size and a checkout flag
 * for GetSecurityStatusCommand. Ids and vaults build up across calls instead of replacing each
 * other, while pageSize and the checkout flag keep the last value set. build picks one id list and
 * fails when neither list holds anything.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class GetSecurityStatusCommandBuilder implements CommandBuilder<MatrixObjectSecurityStatus, GetSecurityStatusCommandBuilder, GetSecurityStatusCommand> {

    private final List<Pair<ObjectType, String>> ids = Lists.newArrayList();

    private final List<Pair<ObjectType, String>> physicalIds = Lists.newArrayList();

    /**
     * Default page size when withPageSize is never called; withPageSize accepts any int, including
     * 0 or negative values.
     */
    private int pageSize = 50;

    private final List<String> vaults = Lists.newArrayList();

    private boolean verifyCheckouts = false;

    public GetSecurityStatusCommandBuilder withId(ObjectType objectType, String id) {
        ids.add(Pair.of(objectType, id));
        return this;
    }

    /**
     * Every id is paired with the same object type. Duplicates are kept, because an ArrayList does
     * not remove them.
     */
    public GetSecurityStatusCommandBuilder withIds(ObjectType objectType, Iterable<String> ids) {
        for (String id : ids) {
            this.ids.add(Pair.of(objectType, id));
        }
        return this;
    }

    public GetSecurityStatusCommandBuilder withPhysicalId(ObjectType objectType, String id) {
        physicalIds.add(Pair.of(objectType, id));
        return this;
    }

    public GetSecurityStatusCommandBuilder withPhysicalIds(ObjectType objectType, Iterable<String> ids) {
        for (String id : ids) {
            this.physicalIds.add(Pair.of(objectType, id));
        }
        return this;
    }

    public GetSecurityStatusCommandBuilder withVault(String vaultName) {
        vaults.add(vaultName);
        return this;
    }

    public GetSecurityStatusCommandBuilder withVaults(Iterable<String> vaults) {
        Iterables.addAll(this.vaults, vaults);
        return this;
    }

    public GetSecurityStatusCommandBuilder withPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * This method and withDoNotVerifyCheckout overwrite one flag, so the later call decides; the
     * default is false.
     */
    public GetSecurityStatusCommandBuilder withDoVerifyCheckout() {
        this.verifyCheckouts = true;
        return this;
    }

    public GetSecurityStatusCommandBuilder withDoNotVerifyCheckout() {
        this.verifyCheckouts = false;
        return this;
    }

    @Override
    public GetSecurityStatusCommand build() {
        // Logical ids win: if both lists hold entries, the physical ids are dropped. For example,
        // withId(t, "a") plus withPhysicalId(t, "b") builds a command whose physical list is
        // empty.
        if (CollectionUtils.isNotEmpty(ids)) {
            // The command copies the builder's lists, so reusing this builder afterwards does not
            // change commands already built.
            return new GetSecurityStatusCommand(ids, false, pageSize, vaults, verifyCheckouts);
        }
        if (CollectionUtils.isNotEmpty((physicalIds))) {
            return new GetSecurityStatusCommand(physicalIds, true, pageSize, vaults, verifyCheckouts);
        }
        // Reached only when neither id list reports entries; vaults alone are not enough to build.
        throw new IllegalStateException("Cannot build a security command without ids, please add ids before building the command");
    }
}
