package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;
import com.google.common.collect.ImmutableList;

public class GetBinaryStreamCommandBuilder implements CommandBuilder<BinaryResult, GetBinaryStreamCommandBuilder, GetBinaryStreamCommand> {
  /**
   * Adding a null container throws NullPointerException immediately. build can be called more than
   * once.
   */
  private final ImmutableList.Builder<FileContainer> fileContainers = ImmutableList.builder();

  public GetBinaryStreamCommandBuilder withFileContainer(FileContainer fc) {
    this.fileContainers.add(fc);
    return this;
  }

  public GetBinaryStreamCommandBuilder withFileContainers(FileContainer... fcs) {
    for (FileContainer fc : fcs) {
      this.withFileContainer(fc);
    }
    return this;
  }

  @Override
  public GetBinaryStreamCommand build() {
    // No container is required; an empty builder yields a command with an empty list.
    return new GetBinaryStreamCommand(this.fileContainers.build());
  }
}
