/*
 * Maps FCS protocol strings to enum constants and flags whether each is supported; only FILE is
 * flagged supported.
 */
package com.dalvaza.enovia.api.container;

import org.apache.commons.lang.StringUtils;

public enum FcsProtocol {
    FILE("file", true),
    FTP("ftp", false),
    SFTP("sftp", false),
    FTPS("ftps", false);

    private final String enoviaString;
    private final boolean supported;

    private FcsProtocol(String enoviaString, boolean supported) {
        this.enoviaString = enoviaString;
        this.supported = supported;
    }

    public static FcsProtocol fromEnoviaString(String enoviaString) {
        // Null or empty input fails before the scan with IllegalAccessError, an Error, unlike the
        // IllegalStateException thrown for unknown strings.
        if(StringUtils.isEmpty(enoviaString)) {
            throw new IllegalAccessError("Empty protocol is not supported");
        }

        for(FcsProtocol item : FcsProtocol.values()) {
            // The match is exact and case-sensitive, so "FILE" fails where "file" succeeds.
            if(item.enoviaString.equals(enoviaString)) {
                return item;
            }
        }

        throw new IllegalStateException("Protocol '" + enoviaString + "' is not supported");
    }

    public boolean isSupported() {
        return supported;
    }
}
