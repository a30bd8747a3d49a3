/*
 * A named location with URL, user, host, port, path, description and modified date.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public interface FcsLocation {
    public String getName();
    public String getURL();
    public String getUser();
    public String getHost();
    public int    getPort();
    public String getPath();
    public String getDescription();
    public ENOVIADateTime getModified();
}
