/*
 * Response payload bundling the server version, the latest modification date, the date-time format
 * string and a DataModelHolder; all four are stored as given and read back through getters. The
 * short description lists only the date and the format, leaving out the version and the holder.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

public class DataModelResponse implements Payload {

    private final EnoviaServerVersion version;

    private final ENOVIADateTime maxModified;
    
    /**
     * Format text sent alongside maxModified; nothing in this class applies it, it is passed
     * through as a plain string.
     */
    private final String enoviaDateTimeFormat;

    private final DataModelHolder dataModelHolder;

    /**
     * @param version
     * @param enoviaDateTimeFormat
     * @param maxModifiedDate
     * @param dataModelHolder
     */
    public DataModelResponse(final EnoviaServerVersion version, final String enoviaDateTimeFormat, final ENOVIADateTime maxModifiedDate, final DataModelHolder dataModelHolder) {
        // The constructor takes its arguments in the order version, format, date, holder, which
        // differs from the field order; the two middle arguments have different types, so swapping
        // them would not compile.
        this.version = version;
        this.maxModified = maxModifiedDate;
        this.dataModelHolder = dataModelHolder;
        this.enoviaDateTimeFormat = enoviaDateTimeFormat;
    }

    /**
     * @return the version
     */
    public EnoviaServerVersion getVersion() {
        return this.version;
    }

    /**
     * @return the maxModifiedDate
     */
    public ENOVIADateTime getMaxModified() {
        return this.maxModified;
    }

    /**
     * @return the data model holder
     */
    public DataModelHolder getDataModelHolder() {
        return this.dataModelHolder;
    }

    /**
     * @return the enoviaDateTimeFormat
     */
    public String getEnoviaDateTimeFormat() {
        return this.enoviaDateTimeFormat;
    }

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        return "DataModelResponse: {maxModified: " + maxModified + ", enoviaDateTimeFormat: " + enoviaDateTimeFormat + "}";
    }
}
