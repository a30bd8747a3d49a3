/*
 * Holds one file container for a request typed to yield a CheckoutResult, and identifies itself by
 * a fixed command name.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.CheckoutResult;
import com.dalvaza.enovia.api.container.FileContainer;

public class GetCheckoutResultCommand implements Command<CheckoutResult> {

  /**
   * Stored as given, null included, since the constructor does no check.
   */
  private final FileContainer fileContainer;

  public GetCheckoutResultCommand(FileContainer fileContainer) {
    this.fileContainer = fileContainer;
  }

  public FileContainer getFileContainer() {
    return this.fileContainer;
  }

  @Override
  public String getName() {
    return "GetCheckoutResult";
  }
}
