/*
 * Lists three aggregation choices as plain constants, with no fields or behavior.
 */
package com.dalvaza.enovia.api.client;

public enum AggregationMode {
    SDC, CONSOLIDATIONBOX_GROOVY, CONSOLIDATIONBOX_PROCESSORS
}
