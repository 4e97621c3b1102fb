/*
 * An Android service whose onTaskRemoved calls LoadManager.instance.stopTask(). The tests show
 * that this ends the download without any end message to Unity, unlike cancelTask.
 */
package com.zalsavio.BookLoader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a download task runs, so that removing the app's task stops the download.
 */
public class DownloaderObserver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null offers no binder, so this service can only be started and stopped, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LoadManager.instance.stopTask();
    }
}
