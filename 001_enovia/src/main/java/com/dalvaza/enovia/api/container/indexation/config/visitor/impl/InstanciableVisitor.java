/*
 * Adds to ConfigVisitor a factory that builds a new visitor of type T writing through a given
 * JsonStreamWriter.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitor;

interface InstanciableVisitor<T extends ConfigVisitor>
	extends ConfigVisitor
{
	public T newInstance(JsonStreamWriter jsonStreamWriter);
}
