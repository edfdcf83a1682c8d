/*
 * Supplies tokens as new random UUID strings, so each getToken call returns a different value.
 */
package com.calravik.retail.android.internal.h;

import com.calravik.retail.android.internal.services.TokenProvider;

import java.util.UUID;

public final class UuidGenerator implements TokenProvider
{
    @Override
    public final String getToken()
    {
        return UUID.randomUUID().toString();
    }
}
