/*
 * Writes a fixed placeholder member for a VoidObject and reads one back without looking at the
 * JSON content. The context overloads ignore the context and forward to the plain methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.VoidObject;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

/**
 * Simple serializer for the {@link VoidObject} POJO. <br/>
 * 
 */
public class VoidObjectSimpleSerializer extends AbstractSimpleTypeSerializer<VoidObject> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void serializeInternal(JsonGenerator jwriter, VoidObject obj) throws Exception {
        // The constant "VOID" pair is the whole body of the object; deserialization never checks
        // it.
        jwriter.write("VOID", "VOID");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected VoidObject deSerializeInternal(JsonObject reader) throws Exception {
        // Any JSON object, even one without "VOID", yields a new VoidObject.
        return new VoidObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void serializeInternal(JsonGenerator jwriter, VoidObject obj, SerializationContext ctx) throws Exception {
        // The context is ignored here.
        serializeInternal(jwriter, obj);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected VoidObject deSerializeInternal(JsonObject reader, SerializationContext ctx) throws Exception {
        return deSerializeInternal(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<VoidObject> getSupportedClass() {
        return VoidObject.class;
    }

}
