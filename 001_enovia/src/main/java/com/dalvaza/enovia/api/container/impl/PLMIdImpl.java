/*
 * Holds one element of a PLM path reference: its required raw string form plus kind, type,
 * physical, logical and major ids, an update stamp and a relevance flag. Every field except id is
 * final, and id can be replaced through setId. toJsonString writes all nine values as a JSON
 * object using Jakarta JSON, and toString gives a plain-text form. Static Functions map
 * collections of PLMId to physical ids, raw values or JSON strings.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.PLMId;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.StringWriter;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class PLMIdImpl implements PLMId{

   private final String raw;
   private final ObjectType kind;
   private final String type;
   private final String physicalId;
   private final String logicalid;
   private final String majorid;
   private final String proxystamp;
   private final boolean relevant;
   /**
    * The only non-final field; setId replaces it, and toJsonString and toString print the current
    * value.
    */
   private String id;
   
   public PLMIdImpl(
         String raw, 
         ObjectType kind, 
         String type, 
         String physicalId,
         String logicalid, 
         String majorid, 
         String id, 
         String proxystamp,
         boolean relevant) {
      super();
      // Only raw is required, and a null raw throws IllegalArgumentException; every other argument
      // may be null.
      Preconditions.checkArgument(raw != null, "The raw representation of a path element cannot be null (it is the string representation of it for metas)");
      this.raw = raw;
      this.kind = kind;
      this.type = type;
      this.physicalId = physicalId;
      this.logicalid = logicalid;
      this.majorid = majorid;
      this.id = id;
      this.proxystamp = proxystamp;
      this.relevant = relevant;
   }
   
   @Override
   public ObjectType getObjectType() {
      return kind;
   }

   @Override
   public String getPhysicalId() {
      return physicalId;
   }

   @Override
   public String getType() {
      return type;
   }

   @Override
   public String getLogicalId() {
      return logicalid;
   }

   @Override
   public String getMajorId() {
      return majorid;
   }
   
   @Override
   public String getId() {
      return id;
   }
   
   public void setId(String id){
      this.id = id;
   }

   /**
    * Returns the proxystamp given to the constructor.
    */
   @Override
   public String getUpdatestamp() {
      return proxystamp;
   }
   
   @Override
   public boolean isRelevant() {
      return relevant;
   }

   @Override
   public String getRawValue() {
      return raw;
   }
   
   /**
    * Guava Functions for Iterables.transform and similar; each calls the getter directly, so a
    * null element throws NullPointerException.
    */
   public static final Function<PLMId, String> GetPhysicalIdFun = new Function<PLMId, String>() {
      @Override
      public String apply(PLMId input) {
         return input.getPhysicalId();
      }};

   public static final Function<PLMId, String> GetRawValueFun = new Function<PLMId, String>() {
      @Override
      public String apply(PLMId input) {
         return input.getRawValue();
      }};

      public static final Function<PLMId, String> GetJsonValueFun = new Function<PLMId, String>() {
         @Override
         public String apply(PLMId input) {
            return input.toJsonString();
         }};
   @Override
   public String toJsonString() {
      // 512 is only the starting buffer size; the writer grows as needed.
      StringWriter writer = new StringWriter(512);
      JsonObjectBuilder objbuild = Json.createObjectBuilder();
      // JsonObjectBuilder.add throws NullPointerException for a null value, so each nullable field
      // goes through addNull and ends up as an explicit JSON null.
      if(kind == null)
         objbuild.addNull("kind");
      else
         objbuild.add("kind", kind.name());
      if(type == null)
         objbuild.addNull("type");
      else
         objbuild.add("type", type);
      if (physicalId == null)
         objbuild.addNull("physicalId");
      else
         objbuild.add("physicalId", physicalId);
      if (id == null)
         objbuild.addNull("id");
      else
         objbuild.add("id", id);
      if (logicalid == null)
         objbuild.addNull("logicalid");
      else
         objbuild.add("logicalid", logicalid);
      if (majorid == null)
         objbuild.addNull("majorid");
      else
         objbuild.add("majorid", majorid);
      if (proxystamp == null)
         objbuild.addNull("proxystamp");
      else
         objbuild.add("proxystamp", proxystamp);
      if (raw == null)
         objbuild.addNull("raw");
      else
         objbuild.add("raw", raw);
      objbuild.add("relevant", relevant);
      // Keys are added in the order kind, type, physicalId, id, logicalid, majorid, proxystamp,
      // raw, relevant. Example: kind BUSINESS_OBJECT with a null type gives output starting
      // {"kind":"BUSINESS_OBJECT","type":null.
      Json.createWriter(writer).writeObject(objbuild.build());
      return writer.toString();
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Uses kind's toString, not name(), unlike toJsonString.
      return "{kind:"+kind+", type:"+type+", physicalId:"+physicalId+", id:"+id+", logicalid:"+logicalid+", majorid:"+majorid+", proxystamp:"+proxystamp+", relevant:"+relevant+", raw:"+raw+"}";
   }
   
   
}
