/*
 * Defines a fixed set of six identifier field kinds, including CUSTOM.
 */
package com.dalvaza.enovia.api.container.indexation;

public enum IdFieldName {
  ID, PHYSICAL_ID, LOGICAL_ID, MAJOR_ID, TNR, CUSTOM;
}
