/*
 * Builds a GetCheckoutResultCommand from one file container set through a chained call.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.CheckoutResult;
import com.dalvaza.enovia.api.container.FileContainer;

public class GetCheckoutResultCommandBuilder implements CommandBuilder<CheckoutResult, GetCheckoutResultCommandBuilder, GetCheckoutResultCommand> {
  /**
   * Each withFileContainer call replaces the previous value, so the last one wins; if none was
   * set, build hands null to the command.
   */
  private FileContainer fileContainer;

  public GetCheckoutResultCommandBuilder withFileContainer(FileContainer fc) {
    this.fileContainer = fc;
    return this;
  }

  @Override
  public GetCheckoutResultCommand build() {
    return new GetCheckoutResultCommand(fileContainer);
  }
}
