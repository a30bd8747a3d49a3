/*
 * Describes the runner's settings as a JAXB-bound XML document whose root element is "runner";
 * each field maps to a child element, with the hyphenated names given in the annotations. Values
 * are read through getters only, since there are no setters.
 */
package com.dalvaza.enovia.config;

import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the private fields directly, which is why no setters are
 * needed for unmarshalling.
 */
@XmlRootElement(name = "runner")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class RunnerConfig {

    @XmlElement(name = "api-url")
    private String apiURL;
    @XmlElement
    private String login;
    @XmlElement
    private String password;
    @XmlElement
    private String vault;
    @XmlElement
    private String tenant;
    @XmlElement(name = "enovia-indexation-config")
    private EnoviaIndexationConfig enoviaIndexationConfig;
    @XmlElement(name = "cloudview-host")
    private String cloudViewHost;
    @XmlElement(name = "papi-port")
    private String papiPort;

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields.
     */
    public RunnerConfig() {
    }

    /**
     * Leaves apiURL, cloudViewHost and papiPort null; apiURL is set by neither constructor, only
     * by unmarshalling.
     */
    public RunnerConfig(String login, String password, String vault, String tenant,
            EnoviaIndexationConfig enoviaIndexationConfig) {
        this.login = login;
        this.password = password;
        this.vault = vault;
        this.tenant = tenant;
        this.enoviaIndexationConfig = enoviaIndexationConfig;
    }

    /**
     * Same as the shorter constructor but also sets cloudViewHost and papiPort, the latter kept as
     * a string.
     */
    public RunnerConfig(String login, String password, String vault, String tenant,
            EnoviaIndexationConfig enoviaIndexationConfig, String cloudViewHost, String papiPort) {
        this.login = login;
        this.password = password;
        this.vault = vault;
        this.tenant = tenant;
        this.enoviaIndexationConfig = enoviaIndexationConfig;
        this.cloudViewHost = cloudViewHost;
        this.papiPort = papiPort;
    }

    public String getApiURL() {
        return apiURL;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getVault() {
        return vault;
    }

    public String getTenant() {
        return tenant;
    }

    public EnoviaIndexationConfig getEnoviaIndexationConfig() {
        return enoviaIndexationConfig;
    }

    public String getCloudViewHost() {
        return cloudViewHost;
    }

    public String getPapiPort() {
        return papiPort;
    }
}
