package com.dalvaza.enovia.api;

/**
 * Holds constants only. MINOR_VERSION has the same text as Version.productVersion, so change both
 * together.
 */
public final class ApiConstants {

    private ApiConstants()
    {
    }

    /** The major API version number */
    public static int MAJOR_VERSION = 3;

    /** The minor API version name */
    public static String MINOR_VERSION = "V6R2023x.FD01.V11";

}
