package com.enterprise.alcosystems.utility;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog shown while the backend is asked.
 */
public class ALProgressCircleDialog extends ProgressDialog {

    public ALProgressCircleDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
