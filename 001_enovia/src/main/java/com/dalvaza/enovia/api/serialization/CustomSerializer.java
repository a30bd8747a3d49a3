package com.dalvaza.enovia.api.serialization;

import java.io.Reader;
import java.io.Writer;

/**
 * An interface following {@link Serializer} interface contract to delegate the serialization of a specific class
 *
 * @param <O> the class supported (the object to serialize)
 */
public interface CustomSerializer<O> {

    /**
     * The returned class is the exact map key, so instances of a subclass are not routed to this
     * serializer.
     */
    Class<O> getSupportedClass();

    void serialize(O obj, Writer output) throws Exception;

    void serialize(O obj, Writer output, SerializationContext context) throws Exception;

    O deSerialize(Reader input) throws Exception;

    O deSerialize(Reader input, SerializationContext context) throws Exception;

    String getFormatExtension();
}
