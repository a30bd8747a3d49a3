/*
 * Loads a JAXB-bound type from a reloadable XML file, with parsing done by JAXBUtils.
 */
package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

/** A {@link ReloadableConfigFile} holding the XML of a JAXB class. */
public class XmlReloadableConfigFile<T> extends ReloadableConfigFile<T> {

    public XmlReloadableConfigFile(ReloadableFile file, final Class<T> type) {
        // get() in the base class uses only deserialize, which unmarshals the file text as the
        // given type. A parse failure leaves the file unread, so the next call tries again.
        super(file, new Serializer<T>() {
            @Override
            public String serialize(T object) throws Exception {
                return JAXBUtils.marshal(object, true);
            }

            @Override
            public T deserialize(String content) throws Exception {
                return JAXBUtils.unmarshal(type, content);
            }
        });
    }
}
