/*
 * Implements the client contract with fixed answers and no connection. Commands are refused, and
 * the feature checks, user assignments, connected login, tenant, vault and agent UID return false,
 * null or an empty collection. Authentication always reports success with no tokens, and
 * validate() also succeeds, so code that checks it before use goes on and fails only when it calls
 * run.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.Authenticator;
import com.dalvaza.enovia.api.client.Client;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.RichAuthenticationResult;
import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.QueryFeatures;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class EmptyEnoviaClient implements Client {


	@Override
	public <R, C extends Command<R>, B extends CommandBuilder<R, B, C>> CommandResult<R> run(C command)
			throws Exception {
		// Any command fails with UnsupportedOperationException, whatever its type.
		throw new UnsupportedOperationException("This client is not capable of anything");
	}

	@Override
	public String getAgentUID() {
		return null;
	}

	@Override
	public EnoviaServerVersion getEnoviaVersion() {
		// A fixed version is reported without contacting a server, yet the feature methods below
		// still report no features.
		return EnoviaVersions.V6R2020x;
	}

	@Override
	public List<String> getUserAssignments() {
		return Collections.emptyList();
	}

	@Override
	public EnumSet<EnoviaFeatures> getSuppportedFeatures() {
		return EnumSet.noneOf(EnoviaFeatures.class);
	}

	@Override
	public boolean isSupportedQueryFeature(QueryFeatures feature) {
		return false;
	}

	@Override
	public boolean isSupportedFeature(EnoviaFeatures feature) {
		return false;
	}

	@Override
	public boolean validate() throws Exception {
		return true;
	}

	@Override
	public String getTenant() {
		return null;
	}

	@Override
	public String getVault() {
		return null;
	}

	@Override
	public ClientStatus getStatus() {
		// A new anonymous status is built on each call, so getLastActiveDateTime gives the time it
		// is read rather than a stored time, and every counter stays zero.
		return new ClientStatus() {

			@Override
			public String getConnectedUser() {
				return null;
			}

			@Override
			public DateTimeWrapper getLastActiveDateTime() {
				return DateTimeWrapper.now();
			}

			@Override
			public int getTotalQueryCount() {
				return 0;
			}

			@Override
			public int getActiveConnectionCount() {
				return 0;
			}

			@Override
			public int getTotalAPICalls() {
				return 0;
			}

		};
	}

	/**
	 * One shared result for all logins: success true, error false, no message, and empty token,
	 * context and assignment sets.
	 */
	private final static RichAuthenticationResult alwaysAuthentified = new RichAuthenticationResult() {

		@Override
		public boolean isSuccess() {
			return true;
		}

		@Override
		public boolean isError() {
			return false;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public Collection<String> getSecurityTokens() {
			return Collections.emptySet();
		}

		@Override
		public Collection<String> getProjectSecurityTokens() {
			return Collections.emptySet();
		}

		@Override
		public Collection<String> getSecurityV2Context() {
			return Collections.emptySet();
		}

		@Override
		public Collection<String> getAssignments() {
			return Collections.emptySet();
		}
	};

	@Override
	public Authenticator getAuthenticator() {
		// Each call returns a new authenticator whose three methods ignore their arguments and
		// return the shared successful result.
		return new Authenticator() {

			@Override
			public RichAuthenticationResult authenticateTrustedUser(String user) {
				return alwaysAuthentified;
			}

			@Override
			public RichAuthenticationResult authenticate(String login, String password) {
				return alwaysAuthentified;
			}

			@Override
			public RichAuthenticationResult authenticate(String login, String password, String sessionContext) {
				return alwaysAuthentified;
			}
		};
	}

	@Override
	public Iterable<ConnectivityStatus> getConnectivityStatus() throws Exception {
		// No connectivity entries, so loops over the statuses do nothing.
		return Collections.emptyList();
	}

	@Override
	public String getConnectedUserLogin() {
		return null;
	}

}
