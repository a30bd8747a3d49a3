/*
 * Provides a static factory for a CommandResult that yields no elements; the class itself cannot
 * be instantiated, and its private constructor throws even if reached by reflection.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.command.CommandResult;

import java.io.Serializable;
import java.util.NoSuchElementException;

public abstract class CommandResults {

  private CommandResults() {
    throw new IllegalAccessError("Not allowed");
  }

  public static <R extends Serializable> CommandResult<R> EmptyCommandResult() {
    return new CommandResult<R>() {

      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public R next() {
        // Callers should test hasNext first; since hasNext is always false here, any call to next
        // throws.
        throw new NoSuchElementException("Result is empty");
      }

      @Override
      public void close() throws Exception {
        return;
      }

      @Override
      public String getStatus() {
        return null;
      }
    };
  }
}
