/*
 * Converts a ClientStatus into the XML-bound ClientStatusImpl when marshalling. Counts and the
 * user are copied as they are, and the last-active time is printed as text next to the pattern
 * used to print it. Unmarshalling hands back the bound object itself.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * The Class ClientStatusAdapter.
 */
public class ClientStatusAdapter extends XmlAdapter<ClientStatusImpl, ClientStatus> {
    
    /** The Constant DATETIME_FORMAT. */
    private static final DateTimeDisplay DATETIME_FORMAT = new DateTimeDisplay();
    
    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public ClientStatusImpl marshal(final ClientStatus v) throws Exception {
        // This stays null when there is no last-active time, and ClientStatusImpl then reports no
        // time.
        String dateTimeString = null;
        if (v.getLastActiveDateTime() != null) {
            dateTimeString = v.getLastActiveDateTime().print(DATETIME_FORMAT);
        }
        // The pattern is sent with the text so the reading side can parse it with the same format.
        return new ClientStatusImpl(v.getPoolAvailableConnectionCount(), 
                                    v.getPoolIdleConnectionCount(), 
                                    v.getPoolSize(), 
                                    v.getConnectedUser(), 
                                    v.getTotalQueryCount(), 
                                    v.getTotalAPICalls(),
                                    DATETIME_FORMAT.getDateTimeFormat(),
                                    dateTimeString);
    }

    /* (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public ClientStatus unmarshal(final ClientStatusImpl v) throws Exception {
        // No conversion is needed because ClientStatusImpl already implements ClientStatus and
        // parses its date only when asked.
        return v;
    }

}
