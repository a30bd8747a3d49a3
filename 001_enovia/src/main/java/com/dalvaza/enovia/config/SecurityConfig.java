/*
 * Binds one XML element, encryption-key, to a read-only field.
 */
package com.dalvaza.enovia.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SecurityConfig {
    /**
     * Bound as an element despite lacking a setter, because the annotation sits on the field.
     */
    @XmlElement(name = "encryption-key")
    private String encryptionKey;

    public SecurityConfig() {

    }

    public SecurityConfig(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
