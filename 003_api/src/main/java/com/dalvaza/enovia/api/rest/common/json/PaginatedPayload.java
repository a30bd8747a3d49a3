/*
 * Shared contract of paged responses: whether another page exists, a status string and a producer
 * count.
 */
package com.dalvaza.enovia.api.rest.common.json;

public interface PaginatedPayload extends Payload{
    boolean hasNextPage();
    String getStatus();
    int getProducerCount();
}
