/*
 * Holds the settings read by a DMP client factory as an XML-bound bean that JAXB can load, a
 * Builder can copy and change, and writeConfigFile can write back to disk. JAXB creates the object
 * with the no-argument constructor and then fills the private annotated fields directly, so any
 * element missing from the XML keeps its field initializer as the default. The Builder starts from
 * an existing instance's values, and build() makes a new instance, so the source object is left
 * unchanged.
 */
package com.dalvaza.enovia.api.client.config.impl;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Holder for the configuration of a DMP client factory.
 */
@XmlRootElement(name = "dmp-client-factory-config")
public class DmpClientFactoryConfig {

  /**
   * Each field below maps to the XML element named in its annotation. The initializers are the
   * defaults used both by new DmpClientFactoryConfig() and when unmarshalling a document that
   * omits that element.
   */
  @XmlElement(name = "metadata-pool-size")
  private int metaDataPoolSize = 10;

  /**
   * No getter exposes this value or numTestsPerEvictionRun. Both are carried only through the full
   * constructor, the Builder and the XML form.
   */
  @XmlElement(name = "time-between-eviction-runs-millis")
  private long timeBetweenEvictionRunsMillis = -1L;

  @XmlElement(name = "num-tests-per-eviction-run")
  private int numTestsPerEvictionRun = 1;

  @XmlElement(name = "mintime-millis-between-query")
  private long minTimeMillisBetweenQuery = 0L;

  @XmlElement(name = "wait-for-commandresult-end-millis")
  private long waitForCommandResultEndMillis = 0L;

  @XmlElement(name = "iterator-page-size")
  private int iteratorPageSize = 100;

  @XmlElement(name = "event-iterator-page-size")
  private int eventIteratorPageSize = 1000;

  @XmlElement(name = "eventmonitor-purge-timeout-millis")
  private long eventMonitorPurgeTimeoutMillis = 60000L;

  @XmlElement(name = "eventmonitor-send-buffer")
  private int eventBufferSize = 25000;

  /**
   * Null by default. JAXB omits a null element when marshalling, so an unset login or password
   * does not appear in a written file.
   */
  @XmlElement(name = "sso-user-account-login")
  private String ssoUserAccountLogin;

  @XmlElement(name = "sso-user-account-password")
  private String ssoUserAccountPassword;

  @XmlElement(name = "event-invalid-value-retry")
  private boolean isEventReFetchInvalidValue = true;

  /**
   * Both shutdown periods are in milliseconds, per their element names, although their getters
   * drop the Ms suffix. This class passes the -1 default through unchanged.
   */
  @XmlElement(name = "parent-context-shutdown-check-period-millis")
  private long parentContextShutdownCheckMs = -1L;

  @XmlElement(name = "parent-context-shutdown-grace-period-millis")
  private long parentContextShutdownGraceMs = -1L;

  /**
   * Needed by JAXB to create the instance before it sets fields. It leaves every field at its
   * initializer.
   */
  public DmpClientFactoryConfig() {}

  /**
   * Takes every field in declaration order, and build() depends on that exact positional order.
   * Adding a setting therefore means updating this signature, the Builder fields, the Builder copy
   * constructor and the build() call together. No value is checked, so zero or negative sizes are
   * stored as given.
   */
  public DmpClientFactoryConfig(int metaDataPoolSize, long timeBetweenEvictionRunsMillis, int numTestsPerEvictionRun,
                                long minTimeMillisBetweenQuery, long waitForCommandResultEndMillis,
                                int iteratorPageSize, int eventIteratorPageSize, long eventMonitorPurgeTimeoutMillis,
                                int eventBufferSize, String ssoUserAccountLogin, String ssoUserAccountPassword,
                                boolean isEventReFetchInvalidValue, long parentContextShutdownCheckMs,
                                long parentContextShutdownGraceMs) {
    this.metaDataPoolSize = metaDataPoolSize;
    this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    this.minTimeMillisBetweenQuery = minTimeMillisBetweenQuery;
    this.waitForCommandResultEndMillis = waitForCommandResultEndMillis;
    this.iteratorPageSize = iteratorPageSize;
    this.eventIteratorPageSize = eventIteratorPageSize;
    this.eventMonitorPurgeTimeoutMillis = eventMonitorPurgeTimeoutMillis;
    this.eventBufferSize = eventBufferSize;
    this.ssoUserAccountLogin = ssoUserAccountLogin;
    this.ssoUserAccountPassword = ssoUserAccountPassword;
    this.isEventReFetchInvalidValue = isEventReFetchInvalidValue;
    this.parentContextShutdownCheckMs = parentContextShutdownCheckMs;
    this.parentContextShutdownGraceMs = parentContextShutdownGraceMs;
  }

  public int getMetaDataPoolSize() {
    return metaDataPoolSize;
  }

  public long getMinTimeMillisBetweenQuery() {
    return minTimeMillisBetweenQuery;
  }

  public long getWaitForCommandResultEndMillis() {
    return waitForCommandResultEndMillis;
  }

  public int getIteratorPageSize() {
    return iteratorPageSize;
  }

  public int getEventIteratorPageSize() {
    return eventIteratorPageSize;
  }

  public long getEventMonitorPurgeTimeoutMillis() {
    return eventMonitorPurgeTimeoutMillis;
  }

  public int getEventBufferSize() {
    return eventBufferSize;
  }

  public String getSsoUserAccountLogin() {
    return ssoUserAccountLogin;
  }

  public String getSsoUserAccountPassword() {
    return ssoUserAccountPassword;
  }

  public boolean isEventReFetchInvalidValue() {
    return isEventReFetchInvalidValue;
  }

  public long getParentContextShutdownCheck() {
    return parentContextShutdownCheckMs;
  }

  public long getParentContextShutdownGrace() {
    return parentContextShutdownGraceMs;
  }

  /**
   * An instance method rather than a static one, because the Builder is seeded with this object's
   * current values. For example, config.builder().withIteratorPageSize(50).build() yields a copy
   * that differs only in page size, while config keeps its own value (100 if never changed).
   */
  public Builder builder() {
    return new Builder(this);
  }

  /**
   * A mutable staging copy of a configuration with no synchronization. Each with-method overwrites
   * one field and returns the same Builder, so calls chain before build().
   */
  public static class Builder {

    private int metaDataPoolSize;

    private long timeBetweenEvictionRunsMillis;

    private int numTestsPerEvictionRun;

    private long minTimeMillisBetweenQuery;

    private long waitForCommandResultEndMillis;

    private int iteratorPageSize;

    private int eventIteratorPageSize;

    private long eventMonitorPurgeTimeoutMillis;

    private int eventBufferSize;

    private String ssoUserAccountLogin;

    private String ssoUserAccountPassword;

    private boolean isEventReFetchInvalidValue;

    private long parentContextShutdownCheck;

    private long parentContextShutdownGrace;

    /**
     * Private, so a Builder can only come from builder(). It copies the primitives by value and
     * the two String references, which cannot change because Strings are immutable.
     */
    private Builder(DmpClientFactoryConfig config) {
      this.metaDataPoolSize = config.metaDataPoolSize;
      this.timeBetweenEvictionRunsMillis = config.timeBetweenEvictionRunsMillis;
      this.numTestsPerEvictionRun = config.numTestsPerEvictionRun;
      this.minTimeMillisBetweenQuery = config.minTimeMillisBetweenQuery;
      this.waitForCommandResultEndMillis = config.waitForCommandResultEndMillis;
      this.iteratorPageSize = config.iteratorPageSize;
      this.eventIteratorPageSize = config.eventIteratorPageSize;
      this.eventMonitorPurgeTimeoutMillis = config.eventMonitorPurgeTimeoutMillis;
      this.eventBufferSize = config.eventBufferSize;
      this.ssoUserAccountLogin = config.ssoUserAccountLogin;
      this.ssoUserAccountPassword = config.ssoUserAccountPassword;
      this.isEventReFetchInvalidValue = config.isEventReFetchInvalidValue;
      this.parentContextShutdownCheck = config.parentContextShutdownCheckMs;
      this.parentContextShutdownGrace = config.parentContextShutdownGraceMs;
    }

    public Builder withMetaDataPoolSize(int metaDataPoolSize) {
      this.metaDataPoolSize = metaDataPoolSize;
      return this;
    }

    public Builder withTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
      this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
      return this;
    }

    public Builder withNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
      this.numTestsPerEvictionRun = numTestsPerEvictionRun;
      return this;
    }

    public Builder withMinTimeMillisBetweenQuery(long minTimeMillisBetweenQuery) {
      this.minTimeMillisBetweenQuery = minTimeMillisBetweenQuery;
      return this;
    }

    public Builder withWaitForCommandResultEndMillis(long waitForCommandResultEndMillis) {
      this.waitForCommandResultEndMillis = waitForCommandResultEndMillis;
      return this;
    }

    public Builder withIteratorPageSize(int iteratorPageSize) {
      this.iteratorPageSize = iteratorPageSize;
      return this;
    }

    public Builder withEventIteratorPageSize(int eventIteratorPageSize) {
      this.eventIteratorPageSize = eventIteratorPageSize;
      return this;
    }

    public Builder withEventMonitorPurgeTimeoutMillis(long eventMonitorPurgeTimeoutMillis) {
      this.eventMonitorPurgeTimeoutMillis = eventMonitorPurgeTimeoutMillis;
      return this;
    }

    public Builder withEventBufferSize(int eventBufferSize) {
      this.eventBufferSize = eventBufferSize;
      return this;
    }

    public Builder withSsoUserAccountLogin(String ssoUserAccountLogin) {
      this.ssoUserAccountLogin = ssoUserAccountLogin;
      return this;
    }

    public Builder withSsoUserAccountPassword(String ssoUserAccountPassword) {
      this.ssoUserAccountPassword = ssoUserAccountPassword;
      return this;
    }

    /**
     * Sets the event-invalid-value-retry flag, which isEventReFetchInvalidValue() returns.
     */
    public Builder withEventRetryInvalidId(boolean isEventReFetchInvalidValue) {
      this.isEventReFetchInvalidValue = isEventReFetchInvalidValue;
      return this;
    }

    public Builder withParentContextShutdownCheck(long parentContextShutdownCheck) {
      this.parentContextShutdownCheck = parentContextShutdownCheck;
      return this;
    }

    public Builder withParentContextShutdownGrace(long parentContextShutdownGrace) {
      this.parentContextShutdownGrace = parentContextShutdownGrace;
      return this;
    }

    /**
     * Each call makes a fresh instance from the Builder's current fields. One Builder can
     * therefore produce several configs, and later with-calls do not touch configs already built.
     */
    public DmpClientFactoryConfig build() {
      return new DmpClientFactoryConfig(metaDataPoolSize, timeBetweenEvictionRunsMillis, numTestsPerEvictionRun,
                                        minTimeMillisBetweenQuery, waitForCommandResultEndMillis, iteratorPageSize,
                                        eventIteratorPageSize, eventMonitorPurgeTimeoutMillis, eventBufferSize,
                                        ssoUserAccountLogin, ssoUserAccountPassword, isEventReFetchInvalidValue,
                                        parentContextShutdownCheck, parentContextShutdownGrace);
    }
  }

  public void writeConfigFile(File outPath) throws JAXBException, IOException {
    // Removes any existing file first, and deleteQuietly raises nothing if the file is absent or
    // cannot be deleted. Because deletion comes before marshalling, a marshalling failure after a
    // successful delete leaves no file at outPath.
    FileUtils.deleteQuietly(outPath);
    // Serializes the annotated fields under the dmp-client-factory-config root element. A
    // JAXBException or IOException from this step reaches the caller.
    JAXBUtils.marshal(this, outPath, true);
  }
}
