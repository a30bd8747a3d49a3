/*
 * Lists the attribute data types, maps each to the server's type name for parsing, and defines
 * which types a value may be cast to. DATE and LONG have no server name, so fromENOVIAName never
 * returns them.
 */
package com.dalvaza.enovia.api.container;

import org.apache.commons.lang3.StringUtils;

public enum DataType {

    STRING("string"),
    TIMESTAMP("timestamp"),
    REAL("real"),
    DATE(null),
    INTEGER("integer"),
    LONG(null),
    DOUBLE("double"),
    FLOAT("float"),
    SHORTBINARY("shortbinary"),
    BINARY("binary"),
    BOOLEAN("boolean"),
    PARAMETRIC("parametric");

    private final String enoviaTypeName;

    DataType(final String enoviaTypeName) {
        this.enoviaTypeName = enoviaTypeName;
    }

    public String getEnoviaTypeName() {
        return enoviaTypeName;
    }

    /**
     * Any type casts to STRING and to itself; otherwise the target's case lists the allowed
     * sources, so INTEGER.castableTo(BOOLEAN) is true while BOOLEAN.castableTo(INTEGER) is false.
     * Targets SHORTBINARY, BINARY and PARAMETRIC reach default and accept only themselves.
     */
    public boolean castableTo(final DataType toType) {

        if (toType == STRING) {
            return true;
        } else if (this == toType) {
            return true;
        }

        switch (toType) {
            case BOOLEAN:
                return this == BOOLEAN ||
                    this == INTEGER;

            case INTEGER:
                return this == DOUBLE ||
                    this == FLOAT ||
                    this == REAL;

            case LONG:
                return this == DOUBLE ||
                    this == FLOAT ||
                    this == REAL ||
                    this == LONG ||
                    this == INTEGER;

            case FLOAT:
                return this == DOUBLE ||
                    this == INTEGER ||
                    this == REAL ||
                    this == LONG;

            case REAL:
                return this == DOUBLE ||
                    this == INTEGER ||
                    this == REAL ||
                    this == LONG;

            case DOUBLE:
                return this == FLOAT ||
                    this == INTEGER ||
                    this == REAL ||
                    this == LONG;

            // DATE and TIMESTAMP accept each other as well as LONG and STRING.
            case DATE:
            case TIMESTAMP:
                return this == LONG
                    || this == STRING
                    || this == DATE
                    || this == TIMESTAMP;

            default:
                return false;
        }
    }

    /**
     * Returns null for null or empty input, otherwise the first constant whose server name matches
     * ignoring case, so "Integer" gives INTEGER; any other name throws IllegalArgumentException.
     */
    public static DataType fromENOVIAName(String enoviaName) {
        if (StringUtils.isEmpty(enoviaName)) {
            return null;
        }

        for (DataType d : DataType.values()) {
            if (StringUtils.isNotEmpty(d.getEnoviaTypeName())) {
                if (d.getEnoviaTypeName().equalsIgnoreCase(enoviaName)) {
                    return d;
                }
            } else if ("enum".equals(enoviaName)) {
                // enum => DataType.STRING
                return DataType.STRING;
            }
        }

        throw new IllegalArgumentException("ENOVIA type '" + enoviaName + "' is not supported");
    }
}
