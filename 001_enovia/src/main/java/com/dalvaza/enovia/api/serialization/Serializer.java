package com.dalvaza.enovia.api.serialization;

import java.io.Reader;
import java.io.Writer;

/**
 * Interface describing the whole serialization process in order to interpret objects from external inputs
 *
 */
public interface Serializer {

    /**
     * Basic method used to serialize the object
     *
     * @param obj The object to serialize
     * @param output The receiver where the serialized object will be put
     * @throws Exception If the serialization fails
     */
    <O> void serialize(O obj, Writer output) throws Exception;

    /**
     * Serializes the provided object using a {@link SerializationContext}
     *
     * @param obj The object to serialize
     * @param output The receiver where the serialized object will be put
     * @throws Exception If the serialization fails
     */
    <O> void serialize(O obj, Writer output, SerializationContext context) throws Exception;

    /**
     * Deserializer method, used to generate an object based on the provided expected class
     *
     * @param cls The expected class
     * @param input The object
     * @param <O> The expected class (T)
     * @return The generated object, using the provided {@link Reader}
     * @throws Exception
     */
    <O> O deSerialize(Class<O> cls, Reader input) throws Exception;

    /**
     * Deserialize the provided Reader into the desired object using a {@link SerializationContext}
     *
     * @param cls The expected class
     * @param input The object
     * @param <O> The expected class (T)
     * @return The generated object, using the provided {@link Reader}
     * @throws Exception
     */
    <O> O deSerialize(Class<O> cls, Reader input, SerializationContext context) throws Exception;

    /**
     * Returns the format's extension actually handled by the serializer
     *
     * @return the format's extension.
     */
    String getFormatExtension();
}
