/*
 * Returns a token string through a single getter.
 */
package com.calravik.retail.android.internal.services;

public interface TokenProvider {
    String getToken();
}
