package com.dalvaza.enovia.api.client;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

/**
 * Counters and last activity for one client, gathered across all factories by
 * ClientFactory.getAllClientStatuses.
 */
public interface ClientStatus {

    /**
     * @return the active connection count
     */
    int getActiveConnectionCount();

    /**
     * @return the connected user
     */
    String getConnectedUser();

    /**
     * @return the total query count
     */
    int getTotalQueryCount();

    /**
     * @return total API calls
     */
    int getTotalAPICalls();

    /**
     * @return last active date
     */
    DateTimeWrapper getLastActiveDateTime();
}
