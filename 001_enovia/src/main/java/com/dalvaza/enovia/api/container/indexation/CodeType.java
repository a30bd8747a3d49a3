/*
 * Kinds of code a CodeField reports through getType.
 */
package com.dalvaza.enovia.api.container.indexation;

public enum CodeType {
    MQL, JAVA, TCL
}
