package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Type;

/**
 * Classes for TypeQuery.
 * @param <T> the class of Application Type
 * @param <I> the class of TypeQuery
 * @see TypeQuery
 */
public interface GetTypeQueryClasses<T extends Type, I extends TypeQuery<T>> {

	/**
	 * @return the class of the object type
	 */
	public Class<T> getObjectTypeClass();
	/**
	 * @return the class of the type Query
	 */
	public Class<I> getTypeQueryClass();
	
}
