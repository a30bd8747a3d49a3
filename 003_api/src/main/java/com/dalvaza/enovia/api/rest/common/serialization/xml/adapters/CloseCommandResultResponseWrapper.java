/*
 * Wraps the single ok flag of a close-command response for XML binding.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultResponse;

public class CloseCommandResultResponseWrapper extends PayloadWrapper<CloseCommandResultResponse> {

    /**
     * Stays false until load is called.
     */
    private boolean ok;

    @Override
    public CloseCommandResultResponse get() {
        return new CloseCommandResultResponse(this.ok);
    }


    @Override
    public void load(final CloseCommandResultResponse payload) {
        this.ok = payload.isOk();
    }
}
