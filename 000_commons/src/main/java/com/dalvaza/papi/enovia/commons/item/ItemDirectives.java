package com.dalvaza.papi.enovia.commons.item;

/**
 * Directives an item may give to the index. The project sets none; only the type is used, as the
 * key type of {@link Item#getDirectives()}.
 */
public enum ItemDirectives {
}
