/*
 * Holds the source and an optional since date, kept as text, for an access list request whose
 * result is an AccessList.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.AccessList;

public class GetAccessListCommand implements Command<AccessList> {
    private final String sinceDate;
    private final String source;

    /**
     * Protected: code outside this package and its subclasses cannot call it and goes through
     * GetAccessListCommandBuilder instead.
     */
    protected GetAccessListCommand(String sinceDate, String source) {
        this.sinceDate = sinceDate;
        this.source = source;
    }

    public String getSinceDate() {
        return sinceDate;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String getName() {
        return "GetAccessList-" + source;
    }

}
