/*
 * Plain name/value Property with converters to and from PropertyHolder: a Guava function maps one
 * Property to a holder, and toHolderProperties maps a holder collection back to Property
 * instances.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.enovia.api.client.datamodel.PropertyHolder;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

public class PropertyImpl implements Property {

    private final String name;
    private final String value;

      public final static Function<Property, PropertyHolder> toPropertyHolder = new Function<Property, PropertyHolder>(){
          @Override
          public PropertyHolder apply(Property from) {
              return new PropertyHolder(from.getName(),from.getValue());
          }
      };

    public final static Collection<Property> toHolderProperties(Collection<PropertyHolder> holderProperties) {
        // Null or empty input yields an immutable empty list, so callers must not add to that
        // result; otherwise a new list sized to the input receives one PropertyImpl per holder, in
        // iteration order.
        if (CollectionUtils.isEmpty(holderProperties)){
            return Collections.emptyList();
        }
        final Collection<Property> properties=Lists.newArrayListWithCapacity(holderProperties.size());
        for (PropertyHolder propertyHolder:holderProperties){
            properties.add(new PropertyImpl(propertyHolder));
        }
        return properties;
    }

    public PropertyImpl(final String name,final String value) {
        this.name=name;
        this.value=value;
    }

    public PropertyImpl(final PropertyHolder propertyHolder) {
        // Copies name and value at construction; later holder changes are not reflected.
        this.name=propertyHolder.getName();
        this.value=propertyHolder.getValue();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

}
