/*
 * Enumerates eight feature constants with no fields or methods.
 */
package com.dalvaza.enovia.api.container;

public enum EnoviaFeatures {
  EVENT_MONITOR,
  DELETE_LOG,
  PHYSICAL_ID,
  LOGICAL_ID,
  MAJOR_ID,
  PATH,
  SECURITY_V2,
  EVENT_MONITOR_FILTER
}
