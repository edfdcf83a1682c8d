package com.selralio.kheni.nuktamember.Util;

import android.app.ProgressDialog;
import android.content.Context;

/** The "please wait" spinner shown while a service call runs. */
public class Prog_Dialog extends ProgressDialog {

    public Prog_Dialog(Context context) {
        super(context);
        setMessage("Please wait...");
        // The back key cannot dismiss it, so every caller must dismiss it when the call ends.
        setCancelable(false);
    }
}
