/*
 * Bindable form of ClientStatus used for XML transfer: plain counters and a user name, plus the
 * last-active time held as a string with its pattern. getLastActiveDateTime parses those two
 * strings on each call instead of storing a parsed time.
 */
package com.dalvaza.enovia.api.rest.common.container.impl;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * With FIELD access, JAXB binds the private fields directly and creates instances through the
 * no-argument constructor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStatusImpl
        implements ClientStatus
{
    @XmlElement
    private int activeConnectionCount;
    @XmlElement
    private String connectedUser;
    @XmlElement
    private int totalQueryCount;
    @XmlElement
    private int totalApiCalls;
    /**
     * The pattern and the string travel together. The time can be rebuilt only when both are
     * present.
     */
    @XmlElement
    private String dateTimeFormat;
    @XmlElement
    private String dateTimeString;

    public ClientStatusImpl() {
    }

    public ClientStatusImpl(final int activeConnectionCount, final String connectedUser, final int totalQueryCount, final int totalApiCalls, final String dateTimeFormat,
            final String dateTimeString) {
        this.activeConnectionCount = activeConnectionCount;
        this.connectedUser = connectedUser;
        this.totalQueryCount = totalQueryCount;
        this.totalApiCalls = totalApiCalls;
        this.dateTimeFormat = dateTimeFormat;
        this.dateTimeString = dateTimeString;
    }

    @Override
    public int getActiveConnectionCount() {
        return this.activeConnectionCount;
    }

    @Override
    public String getConnectedUser() {
        return this.connectedUser;
    }

    @Override
    public int getTotalQueryCount() {
        return this.totalQueryCount;
    }

    @Override
    public int getTotalAPICalls() {
        return this.totalApiCalls;
    }

    public String getDateTimeFormat() {
        return this.dateTimeFormat;
    }

    public String getDateTimeString() {
        return this.dateTimeString;
    }

    @Override
    public DateTimeWrapper getLastActiveDateTime() {
        // Returns null when either string is null or empty, as happens for a status marshalled
        // without a last-active time.
        if (!StringUtils.isEmpty(this.dateTimeString) && !StringUtils.isEmpty(this.dateTimeFormat)) {
            try {
                return DateTimeWrapper.fromPattern(this.dateTimeString, this.dateTimeFormat);
            }
            catch (ParseException e) {
                // A string that does not match its pattern is rethrown as an unchecked
                // IllegalStateException naming both values, so callers need no throws clause.
                throw new IllegalStateException("Failed to parse date '" + this.dateTimeString + "' with pattern '" + this.dateTimeFormat + "'", e);
            }
        }
        return null;
    }
}
