/*
 * Returns the session's data model in full or lightweight form. parseRequestParameters reads
 * lightWeight and startTime, and process fetches the data model for that start time. Unless the
 * request is lightweight, process wraps the model in a DataModelHolder with one page per business
 * object type that has custom selects. The response always carries the server version, the
 * date-time format and the last-modified time; the holder is null for lightweight requests.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.client.datamodel.PropertyHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.DataModelRequest;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.JsonServlet;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.servlet.annotation.WebServlet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@WebServlet("/enovia-agent/datamodel")
public class DataModelServlet extends JsonServlet<DataModelRequest, DataModelResponse> {

  private static final long serialVersionUID = 1L;

  private static final String LIGHTWEIGHT_PARAMETER = "lightWeight";
  private static final String STARTTIME_PARAMETER = "startTime";


  @Override
  protected boolean isAuthenticationRequired() {
    return true;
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
  protected Class<?> getInputClassMapping() {
    return DataModelRequest.class;
  }

  @Override
  protected ApiResponse<DataModelResponse> process(DataModelRequest request, SessionManager manager) {
    if (!manager.getSession().isPresent()) {
      logger.warn("Trying to get datamodel without session");
      return ApiResponse.authenticationRequired();
    }
    // The request's startTime is passed to the session when the data model is fetched.
    DataModel dataModel = manager.getSession().get().getDataModel(request.startTime());
    DataModelHolder holder = null;
    // For a lightweight request the holder stays null, so no pages are built and the response
    // carries no model body.
    if (!request.isLightWeight()) {
      holder = new DataModelHolder(dataModel);
    } else {
      if (logger.isVerboseEnabled()) {
        logger.verbose("DataModel request is lightweight");
      }
    }
    if (holder != null) {
      holder.addPages(getPageHolders(dataModel));
    }
    return ApiResponse.ok(new DataModelResponse(manager.getSession().get().getServerVersion(),
        dataModel.getENOVIADateTimeParser().getEnoviaDateTimeFormat(),
        dataModel.getLastModified(), holder));
  }

  /**
   * Types with no custom selects are skipped. Each remaining type gives one page named "ERC_" plus
   * the type name, stamped with the model's original last-modified time, with one property per
   * attribute mapped to its select. A type "Part" with one select gives a page "ERC_Part" with one
   * property.
   */
  private Iterable<PageHolder> getPageHolders(DataModel dataModel) {
    Collection<BusinessObjectType> types = dataModel.getTypes();
    // The capacity is sized to the number of types, an upper bound since some types may be
    // skipped.
    Collection<PageHolder> pages = Lists.newArrayListWithCapacity(types.size());
    for (BusinessObjectType type : types) {
      Map<Attribute, String> selects = dataModel.getCustomSelectsForType(type);
      if (selects != null && !selects.isEmpty()) {
        Set<Attribute> attributes = selects.keySet();
        Collection<PropertyHolder> props = Lists.newArrayListWithCapacity(attributes.size());
        for (Attribute attribute : attributes) {
          props.add(new PropertyHolder(attribute.getName(), selects.get(attribute)));
        }
        pages.add(new PageHolder("ERC_" + type.getName(), dataModel.getLastModified().getOriginalDateTime(), props));
      }
    }
    return pages;
  }

  @Override
  protected DataModelRequest parseRequestParameters(Map<String, String> parameters) {
    // Without a lightWeight key no request is built from the parameters.
    if (!parameters.containsKey(LIGHTWEIGHT_PARAMETER)) {
      return null;
    }

    long startTime;
    // A missing or empty startTime becomes 0 with a warning; a non-numeric value makes
    // Long.parseLong throw NumberFormatException out of this method.
    if (Strings.isNullOrEmpty(parameters.get(STARTTIME_PARAMETER))) {
      logger.warn("Parameter {} is not specified. Considers it to be 0", STARTTIME_PARAMETER);
      startTime = 0;
    } else {
      startTime = Long.parseLong(parameters.get(STARTTIME_PARAMETER));
    }

    // Boolean.parseBoolean treats only "true" in any case as true, so "yes" means a full request.
    return new DataModelRequest(Boolean.parseBoolean(parameters.get(LIGHTWEIGHT_PARAMETER)), startTime);
  }

}
