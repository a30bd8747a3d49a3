/*
 * Declares how ENOVIA objects, access lists and deletions map to URI strings, type names and links
 * in the indexed graph, and how a URI is parsed back into object identifiers. Setup comes in two
 * forms: setContext takes plain values, and init takes a context of the generic type C. The
 * tenant, vault and date-time format can be read back through getters.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.error.ConfigurationException;
import com.dalvaza.papi.enovia.commons.item.ItemLink;

import java.util.Collection;
import java.util.List;

/**
 * Builds CloudView URIs, types and links for ENOVIA objects
 * 
 */
public interface CVGraphManager<C> {
  /**
   * Takes the server version, tenant, vault and time format as plain values, separate from the
   * typed context that init receives.
   */
  public void setContext(EnoviaServerVersion serverVersion, String tenant, String vault, String timeFormat);
  public void init(C context);
  
  public <T extends Type, I extends TypeQuery<T>> String getURI(MatrixObject<T, I> obj);
  /**
   * Bulk form of the single-id getURI4Delete below: it gives one URI string for a whole list of
   * ids of the given object type.
   */
  public <T extends Type, I extends TypeQuery<T>> String getURI4Delete(ObjectType objType, List<String> ids);
  public String getAllPathsPrefix();
  public <T extends Type, I extends TypeQuery<T>> String getURI4Delete(ObjectType objType, String objId);
  public IdFieldName getStandardIdFieldName();
  public String getACLURI(AccessList acl);
  /**
   * Works from names rather than ids and can yield several URIs, returned as an Iterable.
   */
  public <T extends Type, I extends TypeQuery<T>> Iterable<String> getScalarURIs4Delete(ObjectType objType, Collection<String> nameList);
  
  public <T extends Type, I extends TypeQuery<T>> Iterable<String> getCVTypes(MatrixObject<T, I> obj);
  /**
   * The boolean chooses whether the generated name is for an interface rather than a type.
   */
  public <T extends Type> String generateCVType(T objectType, boolean isForInterface);

  public <T extends Type, I extends TypeQuery<T>> List<String> getExtendedCVTypes(MatrixObject<T, I> obj);
  public <T extends Type> Iterable<Selectable> getCustomSelectables(T xtendedClazz);

  /**
   * From and to links are read from an object, while the two link-name methods below take a link
   * query instead.
   */
  public <T extends Type, I extends TypeQuery<T>> Iterable<ItemLink> getFromLinks(MatrixObject<T, I> obj);
  public <T extends Type, I extends TypeQuery<T>> Iterable<ItemLink> getToLinks(MatrixObject<T, I> obj);
  public <T extends Type, I extends TypeQuery<T>> String getFromLinkName(I linkQuery);
  public <T extends Type, I extends TypeQuery<T>> String getToLinkName(I linkQuery);
  
  
  public CvPathInGraph getCvPathInGraph();

  public String getAggregatedMetaName(String metaName);

  /**
   * Can fail in two ways: by returning false or by throwing ConfigurationException, and callers
   * must handle both.
   */
  public boolean checkConfig() throws ConfigurationException;
  /**
   * The reverse direction of getURI: a URI string goes in and ObjectIdentifiers come out.
   */
  public ObjectIdentifiers parse(String uri);

  public String getTenant();
  public String getVault();
  public String getCloudViewDateTimeFormat();
}
