package com.dalvaza.enovia.api.container;

/**
 * InterfaceType extends Type directly, not this interface, so it has no getInterfaces of its own.
 */
public interface InstanciableType extends Type {
	
    /**
     * Retrieves the interfaces of the given instanciable type.
     * @return The set of interfaces.
     */
    public Iterable<InterfaceType> getInterfaces();

}
