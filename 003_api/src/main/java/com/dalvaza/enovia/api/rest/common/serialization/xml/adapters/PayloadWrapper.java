/*
 * Chooses how each Payload is represented inside an XML response. wrapp looks up the payload's
 * concrete class in a fixed table and, when it finds one, builds that wrapper reflectively and
 * loads the payload into it. Any other payload goes into a SimplePayloadWrapper. Subclasses
 * rebuild the payload in get.
 */
package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.rest.common.json.CheckoutResponse;
import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultRequest;
import com.dalvaza.enovia.api.rest.common.json.CloseCommandResultResponse;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.google.common.collect.ImmutableMap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Map;

/**
 * Tells the binder about these subclasses so it can recognise them when it meets this abstract
 * type.
 */
@XmlSeeAlso({
    CheckoutResponseWrapper.class,
    SimplePayloadWrapper.class
})
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PayloadWrapper<P extends Payload> {

    // Keys are exact classes, so a subclass of a listed payload type does not match and falls back
    // to SimplePayloadWrapper.
    private static Map<Class<? extends Payload>, Class<? extends PayloadWrapper<? extends Payload>>> WRAPPERS =
        ImmutableMap.<Class<? extends Payload>, Class<? extends PayloadWrapper<? extends Payload>>>builder()
            .put(CheckoutResponse.class, CheckoutResponseWrapper.class)
            .put(CloseCommandResultRequest.class, CloseCommandResultRequestWrapper.class)
            .put(CloseCommandResultResponse.class, CloseCommandResultResponseWrapper.class)
            .put(DataModelResponse.class, DataModelResponseWrapper.class)
            .build();

    public abstract P get();


    public abstract void load(P payload);


    public static <P extends Payload> PayloadWrapper<P> wrapp(final P payload) {

        if (payload == null) {
            return null;
        }

        // getClass gives the runtime class, which the lookup must match exactly.
        if (WRAPPERS.containsKey(payload.getClass())) {
            PayloadWrapper<P> wrapper;
            try {
                // Needs an accessible no-argument constructor on the wrapper class.
                wrapper = (PayloadWrapper<P>) WRAPPERS.get(payload.getClass()).getDeclaredConstructor().newInstance();
            } catch (Exception e) { // NOSONAR
                // Any reflective failure becomes an unchecked exception that names the wrapper
                // class.
                throw new IllegalStateException("Cannot instanciate PayloadWrapper of type '" + WRAPPERS.get(payload.getClass()) + "'", e);
            }
            wrapper.load(payload);
            return wrapper;
        } else {
            // The payload is stored as it is, with no conversion.
            return new SimplePayloadWrapper<>(payload);
        }
    }


}
