package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

import java.util.List;
import java.util.Map;

/**
 * A connection together with its owner's identity: name, ids, type, kind and modification date.
 */
public interface LinkEnovia extends MatrixObject<LinkType, LinkQuery>, Item, HasId {

  @Override
  String getId();

  String getName();

  String getOwnerName();

  String getOwnerPhysicalId();

  String getOwnerId();

  /**
   * Method to know the owner object's {@link ObjectType}
   *
   * @return the {@link ObjectType} object of the owner of the connection.
   */
  ObjectType getOwnerKind();

  public String getOwnerType();

  public ENOVIADateTime getOwnerModified();

  public String getUri();

  public String getService();

  public String getAppdata();

  /**
   * @return the object meta data.
   */
  Map<String, List<String>> getMoMetas();
}
