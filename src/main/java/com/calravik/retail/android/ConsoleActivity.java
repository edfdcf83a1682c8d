package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity which renders a web-console for debugging.
 * <p>
 * Add this activity to your AndroidManifest.xml like this:
 * <pre>
 *     &lt;activity android:name="com.calravik.retail.android.ConsoleActivity" android:label="Plot Console" /&gt;
 * </pre>
 */
public final class ConsoleActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is expected to host the console fragment.
        setContentView(R.layout.plot_console_activity);
    }
}
