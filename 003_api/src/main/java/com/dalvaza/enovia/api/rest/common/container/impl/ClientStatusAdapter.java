/*
 * JAXB adapter between the ClientStatus interface and the bindable ClientStatusImpl. Marshalling
 * copies the counters and the connected user, and prints the last-active time to a string. It
 * sends the pattern used for that string alongside it, so the receiving side can parse the time
 * back. Unmarshalling returns the bound object as it is, since ClientStatusImpl already implements
 * ClientStatus.
 */
package com.dalvaza.enovia.api.rest.common.container.impl;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class ClientStatusAdapter
        extends XmlAdapter<ClientStatusImpl, ClientStatus>
{
    /**
     * One shared formatter supplies both the printed string and the pattern sent with it, so the
     * two always match.
     */
    private static final DateTimeDisplay DATETIME_FORMAT = new DateTimeDisplay();

    @Override
    public ClientStatusImpl marshal(final ClientStatus status)
            throws Exception
    {
        final String dateTimeString;
        if (status.getLastActiveDateTime() != null) {
            dateTimeString = status.getLastActiveDateTime().print(ClientStatusAdapter.DATETIME_FORMAT);
        } else {
            dateTimeString = null;
        }
        return new ClientStatusImpl(status.getActiveConnectionCount(), status.getConnectedUser(), status.getTotalQueryCount(),
                                    status.getTotalAPICalls(), ClientStatusAdapter.DATETIME_FORMAT.getDateTimeFormat(), dateTimeString);
    }

    @Override
    public ClientStatus unmarshal(final ClientStatusImpl impl)
            throws Exception
    {
        return impl;
    }
}
