/*
 * Maps file-name modes as ENOVIA spells them to enum constants through an exact string match.
 */
package com.dalvaza.enovia.api.container;

import java.io.File;

public enum FcsFileName {
    HASHED("hashed");

    private final String enoviaName;

    private FcsFileName(String enoviaName) {
        this.enoviaName = enoviaName;
    }

    public String getEnoviaName() {
        return enoviaName;
    }

    /**
     * Compares every constant's stored name with equals, so a null or unknown name throws
     * IllegalStateException instead of returning null.
     */
    public static FcsFileName fromEnoviaName(String name) {
        for(FcsFileName item : FcsFileName.values()) {
            if(item.enoviaName.equals(name)) {
                return item;
            }
        }
        throw new IllegalStateException("ENOVIA file name '" + name + "' is not supported");
    }

    public File getFile(File dir, String fileName) {
        return null;
    }
}
