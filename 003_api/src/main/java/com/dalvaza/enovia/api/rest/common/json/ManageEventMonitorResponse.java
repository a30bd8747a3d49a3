/*
 * Response wrapping the status of an event monitor management command, whose summary embeds that
 * status's toString value.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;

public class ManageEventMonitorResponse implements Payload {

    final private EventMonitorManagementStatus status;

    public ManageEventMonitorResponse(EventMonitorManagementStatus status) {
        this.status = status;
    }

    public EventMonitorManagementStatus getStatus() {
        return status;
    }

    @Override
    public String getShortDescription() {
        return "ManageEventMonitorResponse: {status: " + this.status + "}";
    }
}
