/*
 * Lists directions a visit can take: parent, children, links, interfaces.
 */
package com.dalvaza.enovia.api.container;

public enum VistorStrategy {
    PARENT,
    CHILDREN,
    FROM_LINKS,
    TO_LINKS,
    INTERFACES
}
