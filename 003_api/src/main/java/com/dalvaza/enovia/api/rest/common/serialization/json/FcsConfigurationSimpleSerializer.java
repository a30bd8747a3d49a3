/*
 * Converts FcsConfiguration to and from JSON: a configuration becomes an object with a "stores"
 * array, each store an object with "name", a "locations" array and a "storeLocalLocation" object,
 * and each location an object of optional strings plus "modified" and "port". Writing skips empty
 * strings, null dates and local locations, non-positive ports and lists that
 * CollectionUtils.isNotEmpty rejects; reading turns each missing key back into null, an empty list
 * or a port of -1. Reading needs a SerializationContext, because the date parser comes from the
 * context's data model, so the context-less reader throws. Deserialized stores and configurations
 * are anonymous objects over immutable lists.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.FcsLocation;
import com.dalvaza.enovia.api.container.FcsStore;
import com.dalvaza.enovia.api.container.impl.FcsLocationImpl;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class FcsConfigurationSimpleSerializer extends AbstractSimpleTypeSerializer<FcsConfiguration> {

    /**
     * Key of the top-level store array; it is written only when the configuration has stores, and
     * a missing key reads back as an empty store list.
     */
    private static final String FCS_CONFIGURATION_STORE_ARRAY = "stores";

    private static final String FCS_STORE_NAME_ATTRIBUTE = "name";

    private static final String FCS_STORE_LOCATIONS_ARRAY = "locations";

    private static final String FCS_STORE_LOCAL_LOCATION_ATTRIBUTE = "storeLocalLocation";

    private static final String FCS_LOCATION_NAME_ATTRIBUTE = "name";

    private static final String FCS_LOCATION_DESCRIPTION_ATTRIBUTE = "description";

    private static final String FCS_LOCATION_MODIFIED_ATTRIBUTE = "modified";

    private static final String FCS_LOCATION_FCSURL_ATTRIBUTE = "fcsURL";

    private static final String FCS_LOCATION_USER_ATTRIBUTE = "user";

    private static final String FCS_LOCATION_HOST_ATTRIBUTE = "host";

    private static final String FCS_LOCATION_PORT_ATTRIBUTE = "port";

    private static final String FCS_LOCATION_PATH_ATTRIBUTE = "path";

    
    /**
     * Builds the object that the context-based reader expects;
     * GetFcsConfigurationResponseSimpleSerializer calls this overload directly to nest a
     * configuration. With no stores the result is {}, which reads back as an empty store list.
     */
    protected JsonObject serializeInternal(FcsConfiguration fcsConfiguration) throws Exception {
        final jakarta.json.JsonObjectBuilder builder = createObjectBuilder();
        
        if(CollectionUtils.isNotEmpty(fcsConfiguration.getStores())){
            
            final jakarta.json.JsonArrayBuilder objectArrayBuilder = createArrayBuilder();
            
            for(FcsStore store : fcsConfiguration.getStores()){
                objectArrayBuilder.add(serializeFcsStore(store));    
            }
            
            builder.add(FCS_CONFIGURATION_STORE_ARRAY, objectArrayBuilder);
        }
        
        return builder.build();
    }
    
    /**
     * Each part of a store is optional: a null or empty name, an empty location list and a null
     * local location are all left out, so a bare store serializes to {}.
     */
    private JsonObject serializeFcsStore(final FcsStore fcsStore){
        final jakarta.json.JsonObjectBuilder builder = createObjectBuilder();
        
        if(StringUtils.isNotEmpty(fcsStore.getName())){
            builder.add(FCS_STORE_NAME_ATTRIBUTE, fcsStore.getName());
        }
        
        if(CollectionUtils.isNotEmpty(fcsStore.getLocations())){
            
            final jakarta.json.JsonArrayBuilder locationArrayBuilder = createArrayBuilder();
            
            for(FcsLocation  fcsLocation : fcsStore.getLocations()){
                locationArrayBuilder.add(serializeFcsLocation(fcsLocation));
            }
            
            builder.add(FCS_STORE_LOCATIONS_ARRAY, locationArrayBuilder);
        }
        
        // Stores built by newFcsStore never return null here, so re-serializing a deserialized
        // store that had no local location writes the placeholder location built from the store
        // name.
        if(fcsStore.getLocalStoreLocation() != null){
            builder.add(FCS_STORE_LOCAL_LOCATION_ATTRIBUTE, serializeFcsLocation(fcsStore.getLocalStoreLocation()));
        }
              
        return builder.build();
    }
    
    /**
     * Rebuilds one store from a JSON object; each key is optional, and getString throws
     * ClassCastException when "name" is present but not a JSON string.
     */
    private FcsStore deSerializeFcsStore(final JsonObject serializedFcsStore, final ENOVIADateTimeFactory factory){
        
        final String name;
        if(serializedFcsStore.containsKey(FCS_STORE_NAME_ATTRIBUTE)){
            name = serializedFcsStore.getString(FCS_STORE_NAME_ATTRIBUTE);
        }
        else{
            name = null;
        }      
        
        // The builder's entries are copied into an immutable list held by the returned store.
        final ImmutableList.Builder<FcsLocation> fcsLocations = ImmutableList.builder();        
        if(serializedFcsStore.containsKey(FCS_STORE_LOCATIONS_ARRAY)){
            final JsonArray serializedFcsLocation = serializedFcsStore.getJsonArray(FCS_STORE_LOCATIONS_ARRAY);
            // Every element of "locations" must be a JSON object, since getJsonObject casts it;
            // the locations keep their array order.
            for(int index =0 ; index < serializedFcsLocation.size() ; index ++){
                fcsLocations.add(deSerializeFcsLocation(serializedFcsLocation.getJsonObject(index), factory));
            }
        }
        
        final FcsLocation storeLocalLocation;
        if(serializedFcsStore.containsKey(FCS_STORE_LOCAL_LOCATION_ATTRIBUTE)){
            storeLocalLocation = deSerializeFcsLocation(serializedFcsStore.getJsonObject(FCS_STORE_LOCAL_LOCATION_ATTRIBUTE), factory);
        }
        else{
            storeLocalLocation = null;
        }
        
     
        return newFcsStore(name, fcsLocations.build(), storeLocalLocation);
    }

    /**
     * Captures the parsed values in an anonymous FcsStore without copying or validating them, so a
     * null name stays null.
     */
    private static FcsStore newFcsStore(final String name, final ImmutableList<FcsLocation> fcsLocations, final FcsLocation storeLocalLocation){
        return new FcsStore() {
            
            private static final long serialVersionUID = 1L;
            
            @Override
            public String getName() {
                return name;
            }
            
            @Override
            public Collection<FcsLocation> getLocations() {
                // The same immutable list is returned on every call.
                return fcsLocations;
            }
            
            @Override
            public FcsLocation getLocalStoreLocation() {
                // Instead of null, each call builds a new location carrying the store name with
                // every other field null and port 0, so two calls return distinct objects.
                if(storeLocalLocation == null){
                    return new FcsLocationImpl(name, null, null, null, 0, null, null, null);
                }
                else{
                    return storeLocalLocation;
                }
            }
        };
    }
    
    /**
     * Serializes a single FcsLocation 
     * @param fcsLocation
     * @return Instance of JsonObjectBuilder allowing to add custom attributes again FcsLocation
     */
    protected JsonObjectBuilder serializeFcsLocation(final FcsLocation fcsLocation){
        // Returns the unbuilt builder so subclasses can add fields; the Jakarta JSON add overloads
        // that take a JsonObjectBuilder at the call sites build it when it is added.
        final jakarta.json.JsonObjectBuilder builder = createObjectBuilder();

        if(StringUtils.isNotEmpty(fcsLocation.getName())){
            builder.add(FCS_LOCATION_NAME_ATTRIBUTE, fcsLocation.getName());
        }

        if(StringUtils.isNotEmpty(fcsLocation.getDescription())){
            builder.add(FCS_LOCATION_DESCRIPTION_ATTRIBUTE, fcsLocation.getDescription());
        }

        if(fcsLocation.getModified() != null){
            // deSerializeFcsLocation reads this key with getString and hands it to
            // parseFromEnoviaString, so the value written here must be a string that parser
            // accepts.
            builder.add(FCS_LOCATION_MODIFIED_ATTRIBUTE, fcsLocation.getModified().getOriginalDateTime());
        }

        if(StringUtils.isNotEmpty(fcsLocation.getURL())){
            builder.add(FCS_LOCATION_FCSURL_ATTRIBUTE, fcsLocation.getURL());
        }

        if(StringUtils.isNotEmpty(fcsLocation.getUser())){
            builder.add(FCS_LOCATION_USER_ATTRIBUTE, fcsLocation.getUser());
        }

        if(StringUtils.isNotEmpty(fcsLocation.getHost())){
            builder.add(FCS_LOCATION_HOST_ATTRIBUTE, fcsLocation.getHost());
        }

        // Zero and negative ports are skipped, and a missing port reads back as -1; for example
        // port 0 is written as nothing and returns as -1, not 0.
        if(fcsLocation.getPort() > 0){
            builder.add(FCS_LOCATION_PORT_ATTRIBUTE, fcsLocation.getPort());
        }

        if(StringUtils.isNotEmpty(fcsLocation.getPath())){
            builder.add(FCS_LOCATION_PATH_ATTRIBUTE, fcsLocation.getPath());
        }

        return builder;
    }
    
    /**
     * De-serializes a single FcsLocation
     * @param serializedFcsLocation
     * @param factory
     */
    protected FcsLocation deSerializeFcsLocation(JsonObject serializedFcsLocation, ENOVIADateTimeFactory factory) {
        // Each absent string key becomes null, matching the fields serializeFcsLocation skips; a
        // present key holding JSON null or a non-string makes getString throw ClassCastException.
        final String name;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_NAME_ATTRIBUTE)){
            name = serializedFcsLocation.getString(FCS_LOCATION_NAME_ATTRIBUTE);
        }
        else{
            name = null;
        }

        final String description;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_DESCRIPTION_ATTRIBUTE)){
            description = serializedFcsLocation.getString(FCS_LOCATION_DESCRIPTION_ATTRIBUTE);
        }
        else{
            description = null;
        }

        final String fcsURL;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_FCSURL_ATTRIBUTE)){
            fcsURL = serializedFcsLocation.getString(FCS_LOCATION_FCSURL_ATTRIBUTE);
        }
        else{
            fcsURL = null;
        }

        final ENOVIADateTime modified;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_MODIFIED_ATTRIBUTE)){
            try {
                // A parse failure is rethrown as IllegalStateException, which nothing in this
                // class catches, so it aborts deserialization of the whole configuration.
                modified = factory.parseFromEnoviaString(serializedFcsLocation.getString(FCS_LOCATION_MODIFIED_ATTRIBUTE));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to parse ENOVIADateTime", e);
            }
        } else {
            modified = null;
        }

        final String user;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_USER_ATTRIBUTE)){
            user = serializedFcsLocation.getString(FCS_LOCATION_USER_ATTRIBUTE);
        }
        else{
            user = null;
        }

        final String host;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_HOST_ATTRIBUTE)){
            host = serializedFcsLocation.getString(FCS_LOCATION_HOST_ATTRIBUTE);
        }
        else{
            host = null;
        }

        final int port;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_PORT_ATTRIBUTE)){
            port = serializedFcsLocation.getInt(FCS_LOCATION_PORT_ATTRIBUTE);
        }
        else{
            port = -1;
        }

        final String path;
        if(serializedFcsLocation.containsKey(FCS_LOCATION_PATH_ATTRIBUTE)){
            path = serializedFcsLocation.getString(FCS_LOCATION_PATH_ATTRIBUTE);
        }
        else{
            path = null;
        }

        // The constructor takes URL, user, host and port before path, description and modified,
        // which differs from the order the keys are read above.
        return new FcsLocationImpl(name, fcsURL, user, host, port, path, description, modified);
    }
    

    @Override
    protected FcsConfiguration deSerializeInternal(JsonObject payload) throws Exception {

        // IllegalAccessError is an Error, so catch blocks for Exception do not stop it; callers
        // must use the overload that takes a SerializationContext.
        throw new IllegalAccessError("Context is required to deserialize FCSConfiguration");
    }

    @Override
    protected Class<FcsConfiguration> getSupportedClass() {
        return FcsConfiguration.class;
    }
    
    @Override
    protected void serializeInternal(JsonGenerator jsonGen, FcsConfiguration entity) throws Exception {
        // The whole configuration is built as a JsonObject first and then passed to writeFields,
        // rather than streamed store by store.
        writeFields(jsonGen, serializeInternal(entity));
    }

    @Override
    protected void serializeInternal(JsonGenerator jsonGen, FcsConfiguration entity, SerializationContext context) throws Exception {
        serializeInternal(jsonGen, entity);
    }

    @Override
    protected FcsConfiguration deSerializeInternal(JsonObject payload, final SerializationContext context) throws Exception {     
         
        final ImmutableList.Builder<FcsStore> fcsStores = ImmutableList.builder();    
        if(payload.containsKey(FCS_CONFIGURATION_STORE_ARRAY)){
            final JsonArray serializedFcsStore = payload.getJsonArray(FCS_CONFIGURATION_STORE_ARRAY);
            for(int index =0 ; index < serializedFcsStore.size() ; index ++){
                // The date parser comes from context.getDataModel(0L) and is fetched again for
                // every store, so the context is only touched when the array has elements; an
                // empty or missing array never calls it.
                fcsStores.add(deSerializeFcsStore(serializedFcsStore.getJsonObject(index), context.getDataModel(0L).getENOVIADateTimeParser()));
            }
        }        
        
        // A payload without "stores" yields a configuration whose store list is empty rather than
        // null.
        return newFcsConfiguration(fcsStores.build());
    }

    private static FcsConfiguration newFcsConfiguration(final ImmutableList<FcsStore> fcsStores){
        return new FcsConfiguration() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public Collection<FcsStore> getStores() {
                // The same immutable list is returned on every call; the store objects are shared.
                return fcsStores;
            }
        };
    }
}
