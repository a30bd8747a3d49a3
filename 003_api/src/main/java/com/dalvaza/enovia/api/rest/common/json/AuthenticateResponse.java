package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Response format that contains all data related to an authentication
 * process
 *
 */
public class AuthenticateResponse implements Payload  {
	private final boolean success;
    private final String agentUID;
    private final String adminTenant;
    private final String login;
    private final String reason;
    private final String casValidationPassphrase;
	private final EnoviaServerVersion version;
    /**
     * The lists start empty in both constructors, so the getters never return null. A failed
     * response keeps all three empty.
     */
    private final List<String> assignments = Lists.newArrayList();
    private final List<String> securityV2Assignments = Lists.newArrayList();
    private final List<String> projectTokens = Lists.newArrayList();
    
    /**
     * Create a response from authentication data
     * @param agentUID the agent id
     * @param adminTenant the admin tenant
     * @param login the login
     * @param casValidationPassphrase the passphrase
     * @param success the success flag
     * @param version the version
     * @param assignments the list of assignments
     * @param securityV2Assignments the list of security v2 assignments
     * @param projectTokens the list of project tokens
     */
    public AuthenticateResponse(final String agentUID, final String adminTenant, final String login, final String casValidationPassphrase, boolean success,
    								final EnoviaServerVersion version, final Iterable<String> assignments, final Iterable<String> securityV2Assignments, 
    								final Iterable<String> projectTokens) {
    	// Success response: reason is always null here. The lists are filled by copying the
    	// elements of the given iterables, so later changes to those iterables do not show here.
    	this.agentUID = agentUID;
    	this.adminTenant = adminTenant;
    	this.login = login;
    	this.casValidationPassphrase = casValidationPassphrase;
    	this.success = success;
    	this.reason = null;
    	this.version = version;
    	Iterables.addAll(this.projectTokens, projectTokens);
    	Iterables.addAll(this.assignments, assignments);
    	Iterables.addAll(this.securityV2Assignments, securityV2Assignments);
    }
    
    /**
     * Create a failed response
     * @param reason the authentication failure reason
     */
    public AuthenticateResponse(final String reason) {
    	// Failure response: every identity field and the version are null, success is false, and
    	// only reason is set.
    	this.agentUID = null;
    	this.adminTenant = null;
    	this.login = null;
    	this.casValidationPassphrase = null;
    	this.success = false;
    	this.reason = reason;
    	this.version = null;
    }
    
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return this.success;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return this.reason;
	}

	/**
	 * @return the version
	 */
	public EnoviaServerVersion getVersion() {
		return this.version;
	}
	
	/**
	 * @return the login
	 */
	public String getLogin() {
		return this.login;
	}
	
	/**
	 * @return the assignments
	 */
	public List<String> getAssignments() {
		// Returns the internal mutable list, so anything a caller adds or removes changes this
		// response. The other list getters behave the same way.
		return this.assignments;
	}

	/**
	 * @return the security v2 assignments
	 */
	public List<String> getSecurityV2Assignments() {
		return this.securityV2Assignments;
	}
	
	/**
	 * @return the projectTokens
	 */
	public List<String> getProjectTokens() {
		return this.projectTokens;
	}
	

	/**
	 * @return the casValidationPassphrase
	 */
	public String getCasValidationPassphrase() {
		return this.casValidationPassphrase;
	}

	/**
	 * @return the agentUID
	 */
	public String getAgentUID() {
		return this.agentUID;
	}

	/**
	 * @return the adminTenant
	 */
	public String getAdminTenant() {
		return this.adminTenant;
	}

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        return "AuthenticateResponse";
    }

}
