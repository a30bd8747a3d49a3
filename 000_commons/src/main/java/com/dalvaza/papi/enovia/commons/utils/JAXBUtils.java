/*
 * Converts objects to XML and back with jakarta JAXB. Each marshal or unmarshal call takes the
 * JAXBContext for its class from a shared concurrent cache, and the context is built on first use.
 * Marshalling sets UTF-8 as the encoding and indents on request. Objects whose class lacks
 * @XmlRootElement are wrapped in an element named after that class.
 */
package com.dalvaza.papi.enovia.commons.utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlRootElement;

import javax.xml.namespace.QName;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.transform.stream.StreamSource;

/** Reads and writes XML with jakarta JAXB; one context per class, kept for later calls. */
public final class JAXBUtils {
    /**
     * Shared by all threads and keyed by the class passed to JAXBContext.newInstance; nothing here
     * ever removes an entry.
     */
    private static final ConcurrentMap<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private JAXBUtils() {
    }

    private static JAXBContext getContext(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        // Two threads missing at once may each build a context; putIfAbsent keeps the first one
        // stored, while each caller goes on with the context it built.
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.putIfAbsent(type, context);
        }
        return context;
    }

    /** A class without @XmlRootElement is written in an element named after the class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toRoot(Object o) {
        if (o instanceof JAXBElement || o.getClass().isAnnotationPresent(XmlRootElement.class)) {
            return o;
        }
        // The element takes the simple class name with its first letter lowered and no namespace,
        // e.g. a PartInfo instance is written as a partInfo element.
        return new JAXBElement(new QName(decapitalize(o.getClass().getSimpleName())), o.getClass(), o);
    }

    private static String decapitalize(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static void marshal(Object o, Writer writer, boolean formatted) throws JAXBException {
        Marshaller marshaller = getContext(o.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        marshaller.marshal(toRoot(o), writer);
    }

    public static String marshal(Object o, boolean formatted) throws JAXBException {
        StringWriter writer = new StringWriter();
        marshal(o, writer, formatted);
        return writer.toString();
    }

    /** Writes the XML in UTF-8, creating the parent folders; JAXB errors come as IOException. */
    public static void marshal(Object o, File f, boolean formatted) throws IOException {
        // getAbsoluteFile gives a bare name such as out.xml a parent folder to create; without it
        // getParentFile would return null.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer writer = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            marshal(o, writer, formatted);
        } catch (JAXBException e) {
            throw new IOException("Cannot write '" + f + "'", e);
        }
    }

    public static <T> T unmarshal(Class<T> type, File f) throws JAXBException, IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            return unmarshal(type, in);
        }
    }

    /** A null stream (a missing resource) gives an IOException. */
    public static <T> T unmarshal(Class<T> type, InputStream in) throws JAXBException, IOException {
        if (in == null) {
            throw new IOException("No XML stream to read a " + type.getName() + " from");
        }
        // Unmarshalling by declared type returns a JAXBElement whatever the root element's name,
        // so classes without @XmlRootElement can be read too; getValue drops the wrapper.
        return getContext(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
    }

    public static <T> T unmarshal(Class<T> type, String xml) throws JAXBException {
        return getContext(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
    }
}
