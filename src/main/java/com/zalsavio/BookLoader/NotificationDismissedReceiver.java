/*
 * Forwards every broadcast it gets to LoadManager.instance.cancelTask(), without looking at the
 * intent's action or extras.
 */
package com.zalsavio.BookLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the progress notification's delete intent, sent when the user swipes it away, and
 * cancels the download that it shows.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // In the tests, this leads Unity to hear OnCancelledLoadingBroadCast.
        LoadManager.instance.cancelTask();
    }
}
