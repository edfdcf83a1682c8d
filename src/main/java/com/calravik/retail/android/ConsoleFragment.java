/*
 * Shows a debug status page in a WebView, both as an AndroidX fragment and as a platform fragment,
 * and both build their view through the shared createView. createView inflates the layout, ties
 * swipe-to-refresh to a reload, turns the spinner on and starts the first load. loadConsole asks
 * the notification reporter for status asynchronously and renders it to HTML. It then switches to
 * the UI thread to load the page and hide the spinner. Each pull-to-refresh repeats the same
 * fetch.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.status.LocationStatus;
import com.calravik.retail.android.internal.console.StatusReport;
import com.calravik.retail.android.internal.reporting.NotificationReporter;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.DateFormats;

import java.util.Date;

/**
 * A {@link Fragment} subclass that provides a console for debugging.
 *
 * Use {@link #newInstance()} to get an instance of this fragment for a
 * {@link androidx.fragment.app.FragmentManager}.
 */
public final class ConsoleFragment extends Fragment {
    public static ConsoleFragment newInstance() {
        return new ConsoleFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The hosting activity is passed through so the status callback can post its results back
        // to that activity's UI thread.
        return NativeFragment.createView(inflater, container, getActivity());
    }

    /**
     * A {@link android.app.Fragment} subclass that provides a console for debugging.
     *
     * Use {@link #newInstance()} to get an instance of this fragment for a
     * {@link android.app.FragmentManager}.
     */
    public static final class NativeFragment extends android.app.Fragment {
        public static NativeFragment newInstance() {
            return new NativeFragment();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            return createView(inflater, container, getActivity());
        }

        public static void registerRefreshListener(
                final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout
        ) {
            // Each swipe re-fetches status and redraws the whole page, and it reuses the same
            // WebView and layout captured here.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadConsole(webView, activity, refreshLayout);
                }
            });
        }

        private static View createView(
                final LayoutInflater inflater, final ViewGroup container, final Activity activity
        ) {
            final View fragmentView = inflater.inflate(R.layout.plot_console_fragment, container, false);
            final WebView webView = (WebView) fragmentView.findViewById(R.id.plot_console_web_view);
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh);

            registerRefreshListener(webView, activity, refreshLayout);
            // The spinner is switched on by hand for the first load, because no swipe started it,
            // and loadConsole's callback switches it off.
            refreshLayout.setRefreshing(true);
            loadConsole(webView, activity, refreshLayout);

            webView.setWebChromeClient(new WebChromeClient());
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            webView.setWebViewClient(new WebViewClient());

            return fragmentView;
        }

        private static void loadConsole(
                final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout
        ) {
            PlotManager.get(activity).getNotificationReporter().fetchStatus(new NotificationReporter.Callback() {
                @Override
                public void onStatus(final LocationStatus status) {
                    final String html;
                    // When there are no status items, the status name alone becomes the page in
                    // place of the full report.
                    if (status.items.isNone()) {
                        html = status.name.get();
                    } else {
                        final String lastGeofenceCheckAt = formatDate(status.lastGeofenceCheck);
                        final String lastBeaconCheckAt = formatDate(status.lastBeaconCheck);
                        final String lastExternalTriggersCheckAt = formatDate(status.lastExternalCheck);
                        final String lastFullUpdateAt = formatDate(status.lastFullUpdate);
                        final String lastQuickUpdateAt = formatDate(status.lastQuickUpdate);
                        // Location is shown as "latitude,longitude" and its accuracy is rounded to
                        // whole metres, so 12.6 becomes "13m". Both are empty strings when no
                        // location is known.
                        final String currentLocation = status.location.isNone() ? "" : status.location.get().getLatitude() + "," + status.location.get().getLongitude();
                        final String currentLocationRadius = status.location.isNone() ? "" : Math.round(status.location.get().accuracy) + "m";

                        html = StatusReport.buildPage(
                                status.items.get(), lastGeofenceCheckAt, lastBeaconCheckAt,
                                lastExternalTriggersCheckAt, currentLocation, currentLocationRadius,
                                lastFullUpdateAt, lastQuickUpdateAt
                        );
                    }

                    // The status callback may arrive off the main thread, and the WebView and
                    // SwipeRefreshLayout must only be touched on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The HTML is loaded as inline data with no base URL and no history
                            // URL.
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            });
        }

        /**
         * A missing time becomes an empty string, so the report shows a blank for it. A present
         * time is shown as 24-hour time followed by the abbreviated month, the day and the
         * four-digit year.
         */
        private static String formatDate(final Option<Date> date) {
            if (date.isNone()) {
                return "";
            }

            return DateFormats.formatFor("HH:mm:ss MMM d yyyy").format(date.get());
        }
    }
}
