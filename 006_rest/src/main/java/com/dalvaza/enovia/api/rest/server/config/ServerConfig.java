package com.dalvaza.enovia.api.rest.server.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Simple POJO for the server configuration.
 *
 */
@XmlRootElement(name = "enovia-rest-server-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerConfig {
  
  @XmlElement(name = "http-port")
  private int httpPort;
  @XmlElement(name = "log-dir")
  private String logDir;
  @XmlElement(name = "log-level")
  private String logLevel;
  @XmlElement(name = "log-to-console")
  private boolean log2Console;
  @XmlElement(name = "enovia-version")
  private String enoviaVersion;
  @XmlElement(name = "basic-http-authentication")
  private boolean useBasicHttpAuthentication;

  
  /**
   * Constructor used internally by JAXB.
   */
  public ServerConfig() {
    
  }
  
  /**
   * Constructor, not used by JAXB
   * @param httpPort
   * @param logDir
   * @param logLevel
   * @param log2Console
   * @param useBasicHttpAuthentication
   */
  public ServerConfig(final int httpPort,
                      final String logDir,
                      final String logLevel,
                      final boolean log2Console,
                      final boolean useBasicHttpAuthentication) {
    this.httpPort = httpPort;
    this.logDir = logDir;
    this.logLevel = logLevel;
    this.log2Console = log2Console;
    this.useBasicHttpAuthentication = useBasicHttpAuthentication;
  }

  /**
   * Getter 
   * @return default http port.
   */
  public int getHttpPort() {
    return httpPort;
  }

  /**
   * Getter
   * @return default log directory.
   */
  public String getLogDir() {
    return logDir;
  }

  /**
   * Getter
   * @return default log level.
   */
  public String getLogLevel() {
    return logLevel;
  }

  /**
   * Getter
   * @return redirect the log to the console.
   */
  public boolean isLog2Console() {
    return log2Console;
  }

  /**
   * Getter
   * @return enovia version.
   */
  public String getEnoviaVersion() {
    return enoviaVersion;
  }

  /**
   * Getter
   * @return use Basic Authentication only
   */
  public boolean isUseBasicHttpAuthentication() {
    return useBasicHttpAuthentication;
  }

}
