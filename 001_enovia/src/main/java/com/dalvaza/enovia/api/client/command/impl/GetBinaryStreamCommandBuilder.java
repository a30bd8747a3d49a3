/*
 * Collects file containers through chained calls and turns them into one GetBinaryStreamCommand
 * typed to yield a BinaryResult; each with-method returns this same builder so calls can be
 * chained before build.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class GetBinaryStreamCommandBuilder implements CommandBuilder<BinaryResult, GetBinaryStreamCommandBuilder, GetBinaryStreamCommand> {
  /**
   * Guava's list builder keeps containers in call order and rejects null, so a null container
   * fails at the add call rather than at build.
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
    // The command checks out exactly one container: none or several make build fail.
    return new GetBinaryStreamCommand(Iterables.getOnlyElement(this.fileContainers.build()));
  }
}
