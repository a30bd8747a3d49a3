/*
 * Read-only view of a named code snippet, with the CodeType it is written in.
 */
package com.dalvaza.enovia.api.container.indexation;

public interface CodeField {

    public CodeType getType();
    public String getName();
    public String getCode();
}
