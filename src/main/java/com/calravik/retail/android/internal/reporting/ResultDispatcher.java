/*
 * Contract for extracting a PlotContext from an intent, storing results with or without their
 * intent, finding stored results by trigger type and receiver class (optionally also by name) and
 * sending a result on.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Intent;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

public interface ResultDispatcher {
    Option<PlotContext> parseIntent(Intent intent);

    void storeIntentResult(Intent intent, Option<PlotContext> result);

    void storeResult(Option<PlotContext> result);

    Option<PlotContext> findResult(TriggerType2 type, Class<?> receiver);

    Option<PlotContext> findResultByName(TriggerType2 type, String name, Class<?> receiver);

    void sendResult(Option<PlotContext> result);
}
