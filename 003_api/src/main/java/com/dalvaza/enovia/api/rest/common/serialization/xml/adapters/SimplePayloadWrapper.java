/*
 * Generic fallback wrapper that holds a payload object directly as one XML element. get and load
 * simply read and replace it.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.Payload;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class SimplePayloadWrapper<P extends Payload> extends PayloadWrapper<P> {

    @XmlElement
    private P payload;

    public SimplePayloadWrapper() {

    }


    public SimplePayloadWrapper(final P payload) {
        this.payload = payload;
    }


    @Override
    public P get() {
        return payload;
    }


    @Override
    public void load(final P payload) {
        // Replaces the held payload, so a null argument clears it.
        this.payload = payload;
    }
}
