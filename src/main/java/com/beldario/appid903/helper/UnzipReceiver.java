/*
 * Broadcast receiver that, on the download-finished action, makes the same completion calls on a
 * DownloadActivity host as UnZipHelper makes after extracting. An instance built with the
 * no-argument constructor has no activity, so it only logs the action.
 */
package com.beldario.appid903.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid903.activities.DownloadActivity;

public class UnzipReceiver extends BroadcastReceiver {
    static final String TAG = "UnzipReceiver";

    public UnzipReceiver() {}
    Activity activity;

    public UnzipReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "action = " + action);
        // Any other action is only logged.
        if(action.equals("com.beldario.supermap.downloadfinished")) {
            if(activity instanceof DownloadActivity) {
                ((DownloadActivity) activity).enable();
                ((DownloadActivity) activity).applyState(((DownloadActivity) activity).getState());
                ((DownloadActivity) activity).onUnzipFinished();
            }
        }
    }
}
