/*
 * Reports whether an object's id and physical id are available, whether it is viewable, and its
 * checkout right.
 */
package com.dalvaza.enovia.api.container;

public interface MatrixObjectSecurityStatus {

    public String getId();

    public boolean isIdAvailable();

    public String getPhysicalId();

    public boolean isPhysicalIdAvailable();

    public boolean isViewable();

    public boolean hasCheckoutRight();
}
