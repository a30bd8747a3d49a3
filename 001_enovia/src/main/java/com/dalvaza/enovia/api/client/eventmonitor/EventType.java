/*
 * Two kinds of monitor event, written and parsed by constant name in EventSerializer.
 */
package com.dalvaza.enovia.api.client.eventmonitor;

public enum EventType {
	ADD,DELETE
}
