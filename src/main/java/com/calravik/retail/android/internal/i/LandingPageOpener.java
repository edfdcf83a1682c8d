/*
 * Opens a URI inside the app's LandingPageActivity by handing an explicit intent to
 * IntentLauncher, which decides the back stack and task flags.
 */
package com.calravik.retail.android.internal.i;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.internal.h.UriOpener;

public final class LandingPageOpener implements UriOpener
{
    private final IntentLauncher launcher;

    private final Context context;

    public LandingPageOpener(IntentLauncher launcher, Context context)
    {
        this.launcher = launcher;
        this.context = context;
    }

    @Override
    public final void open(Uri uri)
    {
        // The action is null, the URI becomes the intent data, and the component is fixed to
        // LandingPageActivity.
        Intent intent = new Intent(null, uri, context, LandingPageActivity.class);
        launcher.launch(intent);

    }
}
