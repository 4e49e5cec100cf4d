package com.lannotro.android;

import android.app.Activity;
import android.app.ProgressDialog;

/** The loader shown while a request runs: one progress dialog at a time. */
public class Loading {
    private static final Loading instance = new Loading();
    private ProgressDialog dialog;

    public static Loading getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        hide();
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
