/*
 * Reports the agent's configuration without requiring authentication: security mode, deployment
 * mode, the 3DSpace flag, the API major and minor version, a one-element set holding a fixed
 * version string, the class name of every available command and every QueryFeatures constant. The
 * security mode and the 3DSpace flag are set in init from servlet init parameters, but a security
 * mode given to the constructor is kept. process reads neither the request nor the session, so
 * every call returns the same values once init has run.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.ApiConstants;
import com.dalvaza.enovia.api.client.command.Commands;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.rest.common.json.AgentConfigurationResponse;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.rest.common.json.VoidObject;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Servlet to retrieve agent configuration.
 */
@WebServlet("/enovia-agent/configuration")
public class AgentConfigurationServlet extends JsonServlet<VoidObject, 
                                      AgentConfigurationResponse> {

  private static final long serialVersionUID = 1L;

  private static final LoggerWrapper logger =
    FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AgentConfigurationServlet.class);

  private static final String SECURITY_MODE_INIT_PARAMETER = "SecurityMode";
  private static final String THREE_D_SPACE_INIT_PARAMETER = "3DSpace";

  /**
   * Null means no mode chosen yet; init then fills it from the init parameter or falls back to
   * INTERNAL.
   */
  private SecurityMode securityMode = null;
  /**
   * The default constructor keeps APP_SERVER; only the two-argument constructor sets a different
   * deployment mode.
   */
  private DeploymentMode deploymentMode = DeploymentMode.APP_SERVER;
  private boolean threeDSpace;
  
  /**
   * Default constructor.
   */
  public AgentConfigurationServlet() {
    super();
  }
  
  /**
   * Constructor.
   * @param securityMode
   */
  public AgentConfigurationServlet(final SecurityMode securityMode, final DeploymentMode deploymentMode) {
    this.securityMode = securityMode;
    this.deploymentMode = deploymentMode;
    // init overwrites this with the value of the "3DSpace" init parameter once the container calls
    // it.
    this.threeDSpace = false;
  }
  
  @Override
  protected ApiResponse<AgentConfigurationResponse> process(final VoidObject request, 
                                                                     final SessionManager sessionManager) {
    SecurityMode usedSecurityMode = this.securityMode;

    // The list is sized from the number of available commands; each Class is mapped to its fully
    // qualified name, so a class Foo in package a.b becomes "a.b.Foo".
    final ArrayList<String> availableCommandClassNames =
         Lists.newArrayListWithCapacity(Commands.getAllAvailableCommands().size());
    Iterables.addAll(availableCommandClassNames,
       Iterables.transform(Commands.getAllAvailableCommands(), new Function<Class<?>, String>() {
        
        @Override
        public String apply(final Class<?> input) {
          return input.getName();
        }
      }));

    // EnumSet.allOf advertises every QueryFeatures constant, and Collections.singleton gives a set
    // holding exactly one version string.
    return ApiResponse.ok(new AgentConfigurationResponse(
      usedSecurityMode, this.deploymentMode, this.threeDSpace, 
      ApiConstants.MAJOR_VERSION, ApiConstants.MINOR_VERSION, 
      Collections.singleton("V6R2024x.FD05.V2"), availableCommandClassNames, EnumSet.allOf(QueryFeatures.class)));
  }

  @Override
  protected Class<?> getInputClassMapping() {
    return VoidObject.class;
  }

  @Override
  protected boolean isGet() {
    return true;
  }

  @Override
  protected boolean isPost() {
    return false;
  }

  @Override
  protected boolean isAuthenticationRequired() {
    // No session is needed here; process never reads sessionManager.
    return false;
  }
  
  @Override
  public void init(final ServletConfig config) throws ServletException {
    // A mode passed to the constructor takes precedence; the init parameter is read only while the
    // mode is still null.
    if (this.securityMode == null) {
      String configurationMode = config.getInitParameter(SECURITY_MODE_INIT_PARAMETER);
      if (StringUtils.isNotEmpty(configurationMode)) {
        // valueOf needs the exact enum constant name; an unknown or differently cased value throws
        // IllegalArgumentException out of init.
        this.securityMode = SecurityMode.valueOf(configurationMode);
      } else {
        logger.warn("No security mode init parameter '{}'", SECURITY_MODE_INIT_PARAMETER);
        this.securityMode = SecurityMode.INTERNAL;
        
      }
    }
    // Only the exact string "true" enables the flag; "TRUE", "yes" or an absent parameter (null)
    // give false, replacing any value set by the constructor.
    this.threeDSpace = "true".equals(config.getInitParameter(THREE_D_SPACE_INIT_PARAMETER));
  }
  
  @Override
  protected VoidObject parseRequestParameters(final Map<String, String> queryParameters) {
    // Query parameters are ignored; the request carries no data.
    return new VoidObject();
  }

}
