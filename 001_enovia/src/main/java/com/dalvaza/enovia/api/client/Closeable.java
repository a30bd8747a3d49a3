/*
 * Declares a close action whose implementations may throw any checked Exception.
 */
package com.dalvaza.enovia.api.client;

public abstract interface Closeable
{
  public abstract void close()
    throws Exception;
}
