/*
 * Immutable value holder for one FCS location. The name, URL, user, host, port, path, description
 * and modification time are fixed in the constructor, and each getter returns its field unchanged.
 * The class is Serializable, so serialization succeeds only if the stored ENOVIADateTime is
 * serializable as well.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;

import java.io.Serializable;

public class FcsLocationImpl implements FcsLocation, Serializable {

   /**
    * Fixed stream version; if it changes, instances serialized under the old value fail to
    * deserialize with InvalidClassException.
    */
   private static final long serialVersionUID = 1L;

   protected final String name;
   protected final String url;
   protected final String user;
   protected final String host;
   protected final int port;
   protected final String path;
   protected final String desc;
   protected final ENOVIADateTime modified;
   /**
    * Stores every argument exactly as given, with no null checks; the port is not range-checked
    * either.
    */
   public FcsLocationImpl(String name, String url,
         String user, String host, int port, String path, String desc,
      ENOVIADateTime modified) {
      super();
      this.name = name;
      this.url = url;
      this.user = user;
      this.host = host;
      this.port = port;
      this.path = path;
      this.desc = desc;
      this.modified = modified;
   }
   
   /**
    * Guava Function that maps any FcsLocation to its name, for use with Iterables.transform and
    * similar. It calls getName directly, so a null element throws NullPointerException.
    */
   public static final Function<FcsLocation, String> GetNameFun = new Function<FcsLocation, String>() {
      @Override
      public String apply(FcsLocation input) {
         return input.getName();
      }};
   
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getName()
    */
   @Override
   public String getName() {
      return name;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getURL()
    */
   @Override
   public String getURL() {
      return url;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getUser()
    */
   @Override
   public String getUser() {
      return user;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getHost()
    */
   @Override
   public String getHost() {
      return host;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getPort()
    */
   @Override
   public int getPort() {
      return port;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getPath()
    */
   @Override
   public String getPath() {
      return path;
   }

   /* (non-Javadoc)
    * @see com.dalvaza.enovia.api.container.FcsLocation#getDescription()
    */
   @Override
   public String getDescription() {
      return desc;
   }

   @Override
   public ENOVIADateTime getModified() {
      return modified;
   }
   
   @Override
   public String toString(){
      // Only name and url are printed, and a null value shows as null. Example: name "a" and url
      // "u1" give FcsLocation:{name:'a', url:'u1'}.
      return new StringBuilder("FcsLocation:{name:'")
      .append(getName())
      .append("', url:'")
      .append(getURL())
      .append("'}")
      .toString();
   }
   
   
   
   
}
