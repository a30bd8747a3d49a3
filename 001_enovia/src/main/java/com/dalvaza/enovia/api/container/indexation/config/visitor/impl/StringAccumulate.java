/*
 * Holds one JsonStreamWriter for subclass use; the constructor sets it and it is never reassigned.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

class StringAccumulate
{

	protected final JsonStreamWriter writer;

	protected StringAccumulate(JsonStreamWriter writer)
	{
		this.writer = writer;
	}


}
