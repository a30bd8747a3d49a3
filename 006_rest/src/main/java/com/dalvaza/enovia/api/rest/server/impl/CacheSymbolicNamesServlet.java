/*
 * Serves an endpoint that takes a language plus attribute names or a resource bundle name, runs
 * one cache command in the caller's session, and returns the command's first result as JSON. The
 * request arrives either as JSON mapped to CacheSymbolicNamesRequest or, when a "language" query
 * parameter is present, through parseRequestParameters. process validates the input before it
 * checks the session, so a malformed request gets an error rather than an authentication prompt.
 * The result's two-dimensional arrays are reshaped into a map of attribute names to values and a
 * map of resource bundle keys to lists.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.impl.CacheSymbolicNamesCommandBuilder;
import com.dalvaza.enovia.api.container.CacheSymbolicNamesResult;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesRequest;
import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesResponse;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@WebServlet("/enovia-agent/cachesymbolicnames")
public class CacheSymbolicNamesServlet extends JsonServlet<CacheSymbolicNamesRequest, CacheSymbolicNamesResponse> {

  private static final long serialVersionUID = 1L;
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CacheSymbolicNamesServlet.class);

  private static final String LANGUAGE_REQUEST_PARAMETER = "language";
  private static final String ATTRIBUTE_NAMES_REQUEST_PARAMETER = "attributeNames";
  private static final String RESOURCE_BUNDLE_NAME_PARAMETER = "resourceBundleName";

  @Override
  protected ApiResponse<CacheSymbolicNamesResponse> process(CacheSymbolicNamesRequest request, SessionManager manager) {
    CacheSymbolicNamesResult cacheResult;

    // A language is mandatory, and at least one of attribute names or bundle name must be given;
    // either one alone is enough.
    if(request.getLanguage() == null) {
      return ApiResponse.error("Missing language in request", "");
    } else if(IterableHelper.isEmpty(request.getAttributeNames()) && StringUtils.isEmpty(request.getResourceBundleName())) {
      return ApiResponse.error("You must send attribute names or resourcebundle name", "");
    }

    // The guard skips building the joined attribute-name string when verbose logging is off.
    if(logger.isVerboseEnabled()) {
      logger.verbose("Running command with language='{}', attributeNames='{}' and resourceBundleName='{}'",
        request.getLanguage(), Joiner.on("', '").join(request.getAttributeNames()), request.getResourceBundleName());
    }

    if (!manager.getSession().isPresent()) {
      return ApiResponse.authenticationRequired();
    }

    SessionCommandResult commandResult;
    try {
      // All three request values go to the builder even when one of them is empty, so the command
      // itself decides which lookups to perform.
      commandResult = manager.getSession().get().run(
        new CacheSymbolicNamesCommandBuilder().withAttributeNames(request.getAttributeNames()).withLanguage(request.getLanguage())
          .withResourceBundleName(request.getResourceBundleName()).build());
    } catch (Exception e) {
      logger.error("Cannot run translation command", e);
      return ApiResponse.error("Cannot run translation command", e);
    }

    try {
      // Only the first result is read; an empty result skips the block and ends at the "No
      // translations found" error below.
      if (commandResult.getCommandResult().hasNext()) {
        // translation must be the only one result of command then get first and uniq once
        cacheResult = (CacheSymbolicNamesResult) commandResult.getCommandResult().next();

        // Guava's ImmutableMap builders throw on duplicate keys at build time, and that exception
        // is turned into an error response by the catch below.
        ImmutableMap.Builder<String, String> attributeNamesBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<String, ImmutableList<String>> resourceBundleBuilder = ImmutableMap.builder();

        // Each attribute row is read as [name, value]. A row with fewer than two cells or an empty
        // value is dropped, so {"a","A"} gives a→A while {"b",""} and {"c"} add nothing.
        if (cacheResult.getAttributeNames() != null) {
          for (int i = 0; i < cacheResult.getAttributeNames().length; i++) {
            if(cacheResult.getAttributeNames()[i].length > 1 && StringUtils.isNotEmpty(cacheResult.getAttributeNames()[i][1])) {
              String attributeValue = cacheResult.getAttributeNames()[i][1];
              attributeNamesBuilder.put(cacheResult.getAttributeNames()[i][0], attributeValue);
            }
          }
        }

        if (cacheResult.getResourceBundleContent() != null) {
            for (int i = 0; i < cacheResult.getResourceBundleContent().length; i++) {
                // Each non-empty row is keyed by its first cell, and the whole row, key included,
                // becomes the list: {"k","x","y"} gives k→[k, x, y].
                if(cacheResult.getResourceBundleContent()[i].length > 0) {
                  ImmutableList.Builder<String> resourceBundleContentBuilder = ImmutableList.builder();
                  for (String listItem : cacheResult.getResourceBundleContent()[i]) {
                    resourceBundleContentBuilder.add(listItem);
                  }
                  resourceBundleBuilder.put(cacheResult.getResourceBundleContent()[i][0], resourceBundleContentBuilder.build());
                }
            }
          }
        CacheSymbolicNamesResponse resp = new CacheSymbolicNamesResponse(attributeNamesBuilder.build(), resourceBundleBuilder.build());
        return ApiResponse.ok(resp);
      }
    } catch (Exception e) {
      // Failures while iterating, casting or building the maps all end up here as a generic error.
      return ApiResponse.error(e);
    }

    return ApiResponse.error("No translations found", "");
  }

  @Override
  protected Class<?> getInputClassMapping() {
    return CacheSymbolicNamesRequest.class;
  }

  @Override
  protected CacheSymbolicNamesRequest parseRequestParameters(Map<String, String> parameters) {
    // Query parameters are used only when "language" is present; otherwise parsing is left to the
    // superclass.
    if (parameters.containsKey(LANGUAGE_REQUEST_PARAMETER)) {
      String language = parameters.get(LANGUAGE_REQUEST_PARAMETER);
      String resourceBundleName;
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      if(parameters.containsKey(ATTRIBUTE_NAMES_REQUEST_PARAMETER)) {
        // StringUtils.split drops empty tokens, so "a;;b" yields [a, b]. A missing attributeNames
        // parameter leaves an empty list rather than null.
        String[] attributeNames = StringUtils.split(parameters.get(ATTRIBUTE_NAMES_REQUEST_PARAMETER), ";");
        for(String str : attributeNames) {
          builder.add(str);
        }
      }
      if(parameters.containsKey(RESOURCE_BUNDLE_NAME_PARAMETER)) {
        resourceBundleName = parameters.get(RESOURCE_BUNDLE_NAME_PARAMETER);
      } else {
        // A missing bundle name is passed on as null, not as an empty string.
        resourceBundleName = null;
      }
      return new CacheSymbolicNamesRequest(language, builder.build(), resourceBundleName);
    } else {
      return super.parseRequestParameters(parameters);
    }
  }

  @Override
  protected boolean isGet() {
    return true;
  }

  @Override
  protected boolean isPost() {
    return true;
  }

  @Override
  protected boolean isAuthenticationRequired() {
    return true;
  }

}
