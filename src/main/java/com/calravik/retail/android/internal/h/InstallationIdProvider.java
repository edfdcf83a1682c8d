/*
 * Keeps a persistent installation identifier: the first call creates a token and stores it, and
 * later calls return the stored value.
 */
package com.calravik.retail.android.internal.h;

import com.calravik.retail.android.internal.services.Identifiable;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.TokenProvider;
import com.calravik.retail.android.internal.util.Option;

public final class InstallationIdProvider implements Identifiable {
    private final TokenProvider idFactory;
    private final Preferences idStorage;

    public InstallationIdProvider(final TokenProvider idFactory, final Preferences idStorage) {
        this.idFactory = idFactory;
        this.idStorage = idStorage;
    }

    @Override
    public final String getIdentifier() {
        final Option<String> id = idStorage.getDeviceId();

        if (id.isNone()) {
            // no stored id yet: create one and keep it
            final String token = idFactory.getToken();
            idStorage.setDeviceId(token);

            return token;
        }

        return id.get();
    }

    @Override
    public final void reset() {
        // If this removes the stored id, the next getIdentifier call generates and stores a new
        // token.
        idStorage.clearDeviceInfo();
    }
}
