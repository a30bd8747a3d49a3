/*
 * Holds the four CheckoutResponse values as XML elements so a checkout result can cross XML
 * binding. load copies them in from a response, and get builds a new CheckoutResponse from them.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.CheckoutResponse;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CheckoutResponseWrapper extends PayloadWrapper<CheckoutResponse> {

    @XmlElement
    private boolean checkoutDone;
    @XmlElement
    private String fileName;
    @XmlElement
    private boolean zip;
    /**
     * JAXB binds a byte array as base64 binary content.
     */
    @XmlElement
    private byte[] datas;


    public CheckoutResponseWrapper() {

    }


    public CheckoutResponseWrapper(final boolean checkoutDone, final String fileName, final boolean zip,
                                   final byte[] datas) {
        this.checkoutDone = checkoutDone;
        this.fileName     = fileName;
        this.zip          = zip;
        this.datas        = datas;
    }


    /**
     * @return the checkoutDone
     */
    public boolean isCheckoutDone() {
        return checkoutDone;
    }


    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * @return the zip
     */
    public boolean isZip() {
        return zip;
    }


    /**
     * @return the datas
     */
    public byte[] getDatas() {
        return datas;
    }


    @Override
    public CheckoutResponse get() {
        // Builds a fresh CheckoutResponse on each call, passing the same array reference that the
        // field holds.
        return new CheckoutResponse(checkoutDone, fileName, zip, datas);
    }


    @Override
    public void load(final CheckoutResponse response) {
        // Needs a non-null response, which wrapp guarantees because it returns early on null.
        this.checkoutDone = response.isCheckoutDone();
        this.datas        = response.getDatas();
        this.fileName     = response.getFileName();
        this.zip          = response.isZip();
    }
}
