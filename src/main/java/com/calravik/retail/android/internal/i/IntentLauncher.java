/*
 * Starts activities from a plain Context, choosing how to build the task from the platform level
 * and a stored preference. launch picks BackStackLauncher on Jelly Bean or later and PlainLauncher
 * below that. It also passes a flag saying whether the app's own launch activity should sit
 * beneath the target. BackStackLauncher obtains that lower entry from getLaunchIntent.
 */
package com.calravik.retail.android.internal.i;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.internal.services.Preferences;

public final class IntentLauncher
{
    final Context context;

    private final Preferences settings;

    /** Provides the Intent to start the launch Activity of the app */
    public final Intent getLaunchIntent()
    {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public IntentLauncher(Context context, Preferences settings)
    {
        this.context = context;
        this.settings = settings;
    }

    public final void launch(Intent intent)
    {
        IntentStarter launcher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new BackStackLauncher() : new PlainLauncher();
        // The flag is true only when the preference is present and set to true, so an unset
        // preference behaves as false.
        launcher.start(intent, !settings.shouldAddMainActivityToBackStack().isNone() && settings.shouldAddMainActivityToBackStack().get());
    }

    interface IntentStarter
    {
        void start(Intent intent, boolean firstOpen);
    }

    final class BackStackLauncher implements IntentStarter
    {
        @Override
        public final void start(Intent intent, boolean firstOpen)
        {
            if (firstOpen)
            {
                // Put the app's launch activity beneath the intent
                TaskStackBuilder stack = TaskStackBuilder.create(context);
                Intent launchActivity = getLaunchIntent();
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and the target is then the only entry on the stack.
                if (launchActivity != null)
                {
                    stack.addNextIntent(launchActivity);
                }
                stack.addNextIntent(intent);
                stack.startActivities();
            }
            else
            {
                // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and
                // Android requires a new task when starting from one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    final class PlainLauncher implements IntentStarter
    {
        @Override
        public final void start(Intent intent, boolean firstOpen)
        {
            // Below Jelly Bean the back-stack flag is ignored and the target always starts alone
            // in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
