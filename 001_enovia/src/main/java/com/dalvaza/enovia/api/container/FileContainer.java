/*
 * Read-only accessors for a file entry: an object id, size, name, format, modification time, and a
 * ticket's creation time, action URL and export string.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public interface FileContainer {
    public String getObjectId();

    public long getSize();

    public String getName();

    public String getFormat();

    public ENOVIADateTime getModified();

    public DateTimeWrapper getTicketCreationDateTime();

    public String getTicketActionURL();

    public String getTicketExportString();
}
