package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.text.ParseException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ClientStatusImpl.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStatusImpl implements ClientStatus {

    /** The pool available connection count. */
    @XmlElement
    private int poolAvailableConnectionCount;

    /** The pool idle connection count. */
    @XmlElement
    private int poolIdleConnectionCount;

    /** The pool size. */
    @XmlElement
    private int poolSize;

    /** The connected user. */
    @XmlElement
    private String connectedUser;

    /** The total query count. */
    @XmlElement
    private int totalQueryCount;

    /** The total api calls. */
    @XmlElement
    private int totalApiCalls;

    /** The date time format. */
    @XmlElement
    private String dateTimeFormat;

    /** The date time string. */
    @XmlElement
    private String dateTimeString;

    /**
     * Instantiates a new client status impl.
     */
    public ClientStatusImpl() {
    }

    /**
     * Instantiates a new client status impl.
     * 
     * @param poolAvailableConnectionCount
     *        the pool available connection count
     * @param poolIdleConnectionCount
     *        the pool idle connection count
     * @param poolSize
     *        the pool size
     * @param connectedUser
     *        the connected user
     * @param totalQueryCount
     *        the total query count
     * @param totalApiCalls
     *        the total api calls
     * @param dateTimeFormat
     *        the date time format
     * @param dateTimeString
     *        the date time string
     */
    public ClientStatusImpl(final int poolAvailableConnectionCount,
                            final int poolIdleConnectionCount,
                            final int poolSize,
                            final String connectedUser,
                            final int totalQueryCount,
                            final int totalApiCalls,
                            final String dateTimeFormat,
                            final String dateTimeString) {
        // Values are stored as given, without checks. JAXB instead fills the fields directly,
        // through the no-argument constructor and field access.
        this.poolAvailableConnectionCount = poolAvailableConnectionCount;
        this.poolIdleConnectionCount = poolIdleConnectionCount;
        this.poolSize = poolSize;
        this.connectedUser = connectedUser;
        this.totalQueryCount = totalQueryCount;
        this.totalApiCalls = totalApiCalls;
        this.dateTimeFormat = dateTimeFormat;
        this.dateTimeString = dateTimeString;
    }

    @Override
    public int getPoolAvailableConnectionCount() {
        return poolAvailableConnectionCount;
    }

    @Override
    public int getPoolIdleConnectionCount() {
        return poolIdleConnectionCount;
    }

    @Override
    public int getPoolSize() {
        return poolSize;
    }

    @Override
    public String getConnectedUser() {
        return connectedUser;
    }

    @Override
    public int getTotalQueryCount() {
        return totalQueryCount;
    }

    @Override
    public int getTotalAPICalls() {
        // With field access, the XML element is named after the field, totalApiCalls, not after
        // this getter.
        return totalApiCalls;
    }

    /**
     * Not part of ClientStatus. These getters expose the raw strings as they are carried in the
     * XML.
     */
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getDateTimeString() {
        return dateTimeString;
    }

    @Override
    public DateTimeWrapper getLastActiveDateTime() {
        // A null or empty value in either string means there is no last-active time. This matches
        // the null string that marshal writes when none exists.
        if (StringUtils.isEmpty(dateTimeString) || StringUtils.isEmpty(dateTimeFormat)) {
            return null;
        } else {
            try {
                // The date is parsed again on every call, and no result is kept.
                return DateTimeWrapper.fromPattern(dateTimeString, dateTimeFormat);
            } catch (ParseException e) {
                // A string that does not match the pattern is reported as an unchecked exception
                // that names both values and keeps the cause.
                throw new IllegalStateException("Failed to parse date '" + dateTimeString + "' with pattern '"
                        + dateTimeFormat + "'", e);
            }
        }
    }

}
