package com.dalvaza.papi.enovia.commons.serialization;

/** Turns an object into text and back, e.g. the XML of a configuration file. */
public interface Serializer<T> {

    String serialize(T object) throws Exception;

    T deserialize(String content) throws Exception;
}
