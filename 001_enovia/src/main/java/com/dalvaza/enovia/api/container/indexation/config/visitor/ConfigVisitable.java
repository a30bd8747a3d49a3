/*
 * Lets config elements accept a visitor of a specific type T.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor;

public interface ConfigVisitable<T extends ConfigVisitor>
{

	public void accept(T visitor);

}
