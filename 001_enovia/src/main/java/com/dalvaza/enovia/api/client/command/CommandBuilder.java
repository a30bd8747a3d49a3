/*
 * Contract for builders that each produce one command of a result type.
 */
package com.dalvaza.enovia.api.client.command;

public interface CommandBuilder<R, B extends CommandBuilder<R, B, C>, C extends Command<R>> {
    C build();
}
