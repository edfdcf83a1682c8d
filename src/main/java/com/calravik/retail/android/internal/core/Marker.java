/*
 * An empty interface with no methods, so implementing it adds no behaviour.
 */
package com.calravik.retail.android.internal.core;

public interface Marker { }
