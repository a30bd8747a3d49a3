/*
 * Builds a ManageEventMonitorCommand that creates or deletes a named event monitor. The caller
 * sets a name and exactly one of the create or delete flags, and build() checks both before
 * mapping the flag to the request enum.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.EventMonitorManagementResult;

import org.apache.commons.lang.StringUtils;

public class ManageEventMonitorCommandBuilder
	implements CommandBuilder<EventMonitorManagementResult,
							  ManageEventMonitorCommandBuilder,
							  ManageEventMonitorCommand>{

  /**
   * The flags can only be switched on, never back off, so calling both withCreate and withDelete
   * on one builder always makes build() fail.
   */
  private boolean create = false;
  private boolean delete = false;
  private String eventMonitorName;

  public ManageEventMonitorCommandBuilder withEventMonitorName(String eventMonitorName){
	this.eventMonitorName = eventMonitorName;
	return this;
  }

  public ManageEventMonitorCommandBuilder withCreate(){
	this.create = true;
	return this;
  }

  public ManageEventMonitorCommandBuilder withDelete(){
	this.delete = true;
	return this;
  }

  @Override
  public ManageEventMonitorCommand build() {

	// A null or "" name is rejected.
	if (StringUtils.isEmpty(eventMonitorName)) {
	  throw new IllegalArgumentException("Missing required event monitor name");
	}

	// Only one flag set is valid; both set or neither set throws.
	if ( (create && delete) || (!create && !delete)) {
	  throw new IllegalArgumentException("You must choose wether create or delete");
	}

	// Since exactly one flag is set at this point, create being false means delete. The last two
	// arguments are always null from this builder.
	return new ManageEventMonitorCommand(create ? ManageEventMonitorCommand.ManageEventMonitorRequestCommand.CREATE
			: ManageEventMonitorCommand.ManageEventMonitorRequestCommand.DELETE, eventMonitorName, null, null);
  }

}
