/*
 * Request for the security status of objects, each identified as a pair of object type and id,
 * paged by pageSize and optionally limited to vaults. Each constructor copies the given ids into
 * exactly one of two lists, chosen by isPhysical, and leaves the other list empty. So a command
 * holds either logical or physical ids, never both. A flag says whether checkouts should be
 * verified.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class GetSecurityStatusCommand implements Command<MatrixObjectSecurityStatus> {

    private final List<Pair<ObjectType, String>> ids = Lists.newArrayList();

    private final List<Pair<ObjectType, String>> physicalIds = Lists.newArrayList();

    /**
     * Stays empty when the four-argument constructor is used.
     */
    private final List<String> vaults = Lists.newArrayList();

    private final int pageSize;

    private final boolean verifyCheckouts;


    /**
     * Elements are copied into the command's own lists with Iterables.addAll, so later changes to
     * the passed Iterable do not reach this command.
     */
    protected GetSecurityStatusCommand(Iterable<Pair<ObjectType, String>> ids, boolean isPhysical, int pageSize, boolean verifyCheckouts) {
        if (!isPhysical) {
            Iterables.addAll(this.ids, ids);
        } else {
            Iterables.addAll(this.physicalIds, ids);
        }
        this.pageSize = pageSize;
        this.verifyCheckouts = verifyCheckouts;
    }

    protected GetSecurityStatusCommand(Iterable<Pair<ObjectType, String>> ids, boolean isPhysical, int pageSize,
                                       Iterable<String> vaults, boolean verifyCheckouts) {
        if (!isPhysical) {
            Iterables.addAll(this.ids, ids);
        } else {
            Iterables.addAll(this.physicalIds, ids);
        }
        this.pageSize = pageSize;
        Iterables.addAll(this.vaults, vaults);
        this.verifyCheckouts = verifyCheckouts;
    }

    public Iterable<Pair<ObjectType, String>> getIds() {
        return ids;
    }

    public Iterable<Pair<ObjectType, String>> getPhysicalIds() {
        return physicalIds;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<String> getVaults() {
        return vaults;
    }

    public boolean isVerifyCheckouts() {
        return verifyCheckouts;
    }

    @Override
    public String getName() {
        return "GetSecurityStatus";
    }
}
