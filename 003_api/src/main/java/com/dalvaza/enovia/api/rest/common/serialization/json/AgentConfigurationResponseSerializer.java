/*
 * Converts an AgentConfigurationResponse to and from a flat JSON object holding security and
 * deployment modes, the 3DSpace flag, API version numbers and three string arrays. Serialization
 * leaves out null modes, an empty minor version and empty arrays. Deserialization supplies a
 * default for every absent key, so a sparse object still yields a response. Feature names this
 * side does not know are dropped on reading. The context variants delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.rest.common.json.AgentConfigurationResponse;
import com.dalvaza.enovia.api.rest.common.json.DeploymentMode;
import com.dalvaza.enovia.api.rest.common.json.SecurityMode;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AgentConfigurationResponseSerializer extends AbstractSimpleTypeSerializer<AgentConfigurationResponse> {

	private static final String SECURITY_MODE_ATTRIBUTE = "SecurityMode";
	private static final String DEPLOYMENT_MODE_ATTRIBUTE = "DeploymentMode";
	private static final String THREE_D_SPACE_ATTRIBUTE = "3DSpace";
	private static final String API_MAJOR_VERSION_ATTRIBUTE = "ApiMajorVersion";
	private static final String API_MINOR_VERSION_ATTRIBUTE = "ApiMinorVersion";
	private static final String AGENT_SOURCE_VERSIONS_ARRAY = "AgentSourceVersion";
	private static final String AVAILABLE_COMMAND_CLASSES = "AvailableCommandClasses";
	private static final String SUPPORTED_FEATURES = "SupportedFeatures";


	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AgentConfigurationResponse typeObj) throws Exception {
		// Null modes are left out; on reading, their absence turns back into null.
		if(typeObj.getSecurityMode() != null)
			jsonGen.write(SECURITY_MODE_ATTRIBUTE, typeObj.getSecurityMode().name());

		if(typeObj.getDeploymentMode() != null)
			jsonGen.write(DEPLOYMENT_MODE_ATTRIBUTE, typeObj.getDeploymentMode().name());

		jsonGen.write(THREE_D_SPACE_ATTRIBUTE, typeObj.isThreeDSpace());
		// The major version is always written, as a JSON number.
		jsonGen.write(API_MAJOR_VERSION_ATTRIBUTE, typeObj.getApiMajorVersion());
		if(StringUtils.isNotEmpty(typeObj.getApiMinorVersion()))
			jsonGen.write(API_MINOR_VERSION_ATTRIBUTE, typeObj.getApiMinorVersion());

		if(!Iterables.isEmpty(typeObj.getAgentSourceVersions())) {
			// Written inline rather than through emitStringArray, but the output has the same
			// shape: "AgentSourceVersion": [...].
			jsonGen.writeStartArray(AGENT_SOURCE_VERSIONS_ARRAY);
			for(final String sourceVersion : typeObj.getAgentSourceVersions()) {
				jsonGen.write(sourceVersion);
			}
			jsonGen.writeEnd();
		}

		if(!Iterables.isEmpty(typeObj.getAvailableCommandClasses())) {
			emitStringArray(jsonGen, AVAILABLE_COMMAND_CLASSES, typeObj.getAvailableCommandClasses());
		}
		
		// Features are written by enum name: an empty set writes nothing, and a set of two
		// constants writes a two-string array.
		if(!typeObj.getSupportedFeatures().isEmpty()) {
			emitStringArray(jsonGen, SUPPORTED_FEATURES, 
					Iterables.transform(typeObj.getSupportedFeatures(), new Function<QueryFeatures, String>(){
						public String apply(final QueryFeatures input) { return input.name(); }
					}
			));
		}
	}
	

	@Override
	protected AgentConfigurationResponse deSerializeInternal(JsonObject jsonObj) throws Exception {
		List<String> agentSourceVersions = Lists.newArrayList();
		EnumSet<QueryFeatures> supportedFeatures = EnumSet.noneOf(QueryFeatures.class);


		// Each key is probed with containsKey first, because getString, getInt and getBoolean
		// throw when the key is absent.
		final SecurityMode securityMode = jsonObj.containsKey(SECURITY_MODE_ATTRIBUTE) ? 
				SecurityMode.valueOf(jsonObj.getString(SECURITY_MODE_ATTRIBUTE)) : null;

		final DeploymentMode deploymentMode = jsonObj.containsKey(DEPLOYMENT_MODE_ATTRIBUTE) ? 
				DeploymentMode.valueOf(jsonObj.getString(DEPLOYMENT_MODE_ATTRIBUTE)) : null;

		// An absent flag reads back as false.
		final boolean threeDs = jsonObj.containsKey(THREE_D_SPACE_ATTRIBUTE) ? 
				jsonObj.getBoolean(THREE_D_SPACE_ATTRIBUTE) : false;

		// An absent major version reads back as -1.
		final int apiMajorVersion = jsonObj.containsKey(API_MAJOR_VERSION_ATTRIBUTE) ? 
				jsonObj.getInt(API_MAJOR_VERSION_ATTRIBUTE) : -1;

		final String apiMinorVersion =  jsonObj.containsKey(API_MINOR_VERSION_ATTRIBUTE) ?
				jsonObj.getString(API_MINOR_VERSION_ATTRIBUTE) : null;

		if(jsonObj.containsKey(AGENT_SOURCE_VERSIONS_ARRAY)) {
			final JsonArray sourceVersionArray = jsonObj.getJsonArray(AGENT_SOURCE_VERSIONS_ARRAY);
			for(int i = 0; i < sourceVersionArray.size(); i++) {
				agentSourceVersions.add(sourceVersionArray.getString(i));
			}
		}

		// Duplicate command class names collapse in the HashSet; an absent key gives an immutable
		// empty set.
		final Set<String> commandClasses = jsonObj.containsKey(AVAILABLE_COMMAND_CLASSES) ?
				Sets.newHashSet(receiveStringArray(jsonObj, AVAILABLE_COMMAND_CLASSES)) : Collections.<String>emptySet();

		if(jsonObj.containsKey(SUPPORTED_FEATURES)) {
			for(final String feature: receiveStringArray(jsonObj, SUPPORTED_FEATURES)) {
				try{
					// valueOf throws IllegalArgumentException for a name missing from
					// QueryFeatures. Catching it skips that one name instead of failing the whole
					// parse.
					supportedFeatures.add(QueryFeatures.valueOf(feature));
				}catch(final IllegalArgumentException iae) {
					// unknown features are ignored
				}
			}
		}

		return new AgentConfigurationResponse(securityMode, deploymentMode, threeDs, 
				apiMajorVersion, apiMinorVersion, agentSourceVersions, commandClasses, supportedFeatures);
	}


	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AgentConfigurationResponse typeObj, SerializationContext context) throws Exception {
		serializeInternal(jsonGen, typeObj);
	}

	@Override
	protected AgentConfigurationResponse deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception {
		return deSerializeInternal(jsonObj);
	}

	@Override
	protected Class<AgentConfigurationResponse> getSupportedClass() {
		return AgentConfigurationResponse.class;
	}
}
