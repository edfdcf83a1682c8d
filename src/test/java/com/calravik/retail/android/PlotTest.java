package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.services.Preferences;
import com.selralio.kheni.nuktamember.Activity.MainActivity;
import com.selralio.kheni.nuktamember.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class PlotTest {

    @Test
    public void theAppsStartConfiguresTheSdkFromPlotconfig() {
        StandInRunner.server();
        Robolectric.setupActivity(MainActivity.class);
        Preferences settings = PlotManager.get(RuntimeEnvironment.getApplication()).settings;
        StandInRunner.waitFor(() -> settings.getProperties().containsKey("s_user_id"));
        assertEquals("nukta-member-public-token", settings.getPublicKey().get());
        assertTrue(Plot.isEnabled());
        assertEquals("member@members.example", settings.getProperties().get("s_user_id"));
    }
}
