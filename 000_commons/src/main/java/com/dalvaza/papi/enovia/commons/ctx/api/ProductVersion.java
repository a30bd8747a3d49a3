package com.dalvaza.papi.enovia.commons.ctx.api;

/** Version of a product, comparable with the versions of the same product. */
public interface ProductVersion<T extends ProductVersion<T>> {

	String getProductVersion();
}
