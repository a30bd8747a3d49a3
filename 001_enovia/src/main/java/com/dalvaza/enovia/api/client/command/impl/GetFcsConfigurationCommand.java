/*
 * Describes a request for the FcsConfiguration of one source, keeping that source as fixed state
 * and putting it into the command name.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.FcsConfiguration;

public class GetFcsConfigurationCommand
	implements Command<FcsConfiguration> {

	private final String source;

	public GetFcsConfigurationCommand(String source){
		this.source = source;
	}

	public String getSource() {
		return this.source;
	}

	@Override
	public String getName() {
		// A source of "main" gives "GetFcsConfiguration-main".
		return "GetFcsConfiguration-" + this.source;
	}

}
