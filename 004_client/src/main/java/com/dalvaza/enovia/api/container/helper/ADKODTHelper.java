/*
 * Serves code running inside an ODT session: each call to the returned factory's
 * getEnoviaConnection wraps the one context given to the constructor in a new SafeContextImpl,
 * returnConnection and destroy leave that context open, MQL runners are built through MQLCommands
 * on such a wrapper, and FCS checkout is refused.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.ClientConfig;
import com.dalvaza.enovia.api.client.impl.AbstractEnoviaConnectionFactory;
import com.dalvaza.enovia.api.client.impl.FCSHelper;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.client.impl.SafeContextImpl;

import matrix.db.Context;

/**
 * ODT helper for code running inside an ENOVIA ODT session: every connection is the ODT's own
 * context, which the ODT opens and closes itself.
 */
public class ADKODTHelper extends ODTHelper<ADKODTHelper> {

	private final Context odtContext;

	public ADKODTHelper(Context odtContext) {
		this.odtContext = odtContext;
		setInstance(this);
	}

	@Override
	public boolean isODTContext() {
		// A null context passed to the constructor makes this helper report that it is not running
		// in an ODT.
		return odtContext != null;
	}

	public AbstractEnoviaConnectionFactory getEnoviaConnectionFactory(final ClientConfig config) {
		return new AbstractEnoviaConnectionFactory(config, null) {

			@Override
			public SafeContext getEnoviaConnection(String description) throws Exception {
				return new SafeContextImpl(odtContext, config.getTenant(), version, description);
			}

			@Override
			public void returnConnection(SafeContext connection) {
				// The ODT context stays open: the ODT owns it.
			}

			@Override
			public void destroy() throws Exception {
			}

			@Override
			public int getActiveConnectionCount() {
				// Always one, since every connection shares the single ODT context.
				return 1;
			}

			@Override
			public FCSHelper getFCSHelper(String login) throws IllegalStateException {
				throw new IllegalStateException("File checkout through FCS is not available in an ODT context");
			}

			@Override
			public MQLCommandRunner getCommandRunner(String login) throws Exception {
				// The login becomes the connection's description here; it does not switch the
				// user.
				return MQLCommands.getCommandRunner(getEnoviaConnection(login));
			}

			@Override
			public String getTenant() {
				return config.getTenant();
			}
		};
	}
}
