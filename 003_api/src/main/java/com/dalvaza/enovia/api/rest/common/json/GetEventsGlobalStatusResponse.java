/*
 * Response holding a map of string keys to long values, copied into its own HashMap when it is
 * built.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class GetEventsGlobalStatusResponse implements Payload {
    private final Map<String, Long> entries = new HashMap<String, Long>();

    public GetEventsGlobalStatusResponse(Map<String, Long> map) {
        // putAll copies the entries, so later changes to the caller's map do not show here, but
        // entries() hands out the internal map itself.
        this.entries.putAll(map);
    }

    public Map<String, Long> entries() {
        return entries;
    }

    public String getShortDescription() {
        return "GetEventsGlobalStatusResponse{entries: " +  CollectionUtils.orEmptyMap(entries).size() + "}";
    }
}
