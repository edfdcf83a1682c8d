/*
 * Stand-in for Awareness' FenceClient: keeps the registered fences and their PendingIntents by key. A fence's
 * state is evaluated by the Awareness service on the device, which this stand-in does not rebuild.
 */
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Awareness.API", new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
    }, new Api.ClientKey<Api.Client>());

    private static final Map<String, FenceUpdateRequest.Registration> fences = new HashMap<>();

    FenceClient(Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * The task is always already successful here. The real client's task completes later and can
     * fail.
     */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (fences) {
            for (String key : request.removals) {
                fences.remove(key);
            }
            for (FenceUpdateRequest.Registration registration : request.additions) {
                fences.put(registration.key, registration);
            }
        }
        return Tasks.forResult(null);
    }
}
