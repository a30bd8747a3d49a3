/*
 * Holds a checkout's outcome as a serializable value: a done flag, file name, zip flag and file
 * bytes, all fixed by the constructor and only read afterwards.
 */
package com.dalvaza.enovia.api.container;

import java.io.Serializable;

public class CheckoutResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean checkoutDone;
    private final String fileName;
    private final boolean zip;
    /**
     * Stored and returned as the same array, without copying.
     */
    private final byte[] datas;

    public CheckoutResult(boolean checkoutDone, String fileName, boolean zip, byte [] datas) {
        this.checkoutDone = checkoutDone;
        this.fileName = fileName;
        this.zip = zip;
        this.datas = datas;
    }   

    public boolean isCheckoutDone() {
        return checkoutDone;
    }

    public byte [] getDatas() {
        return datas;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isZip() {
        return zip;
    }
}
