/*
 * Bridges a Unity app to Downloader on Android: Unity calls startTask, cancelTask or stopTask, and
 * results return through UnityPlayer.UnitySendMessage to the game object named in fallbackObject.
 * startTask runs the download in an AsyncTask whose background thread drives
 * Downloader.downloadFile. Progress is published to the main thread, mirrored in a progress
 * notification and forwarded to Unity. A partial wake lock is taken and DownloaderObserver is
 * started before the download; the lock is released when the task finishes or is cancelled. One
 * Downloader is reused across tasks, so the Last-Modified it holds carries over from one run to
 * the next.
 */
package com.zalsavio.BookLoader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class LoadManager {


    private Context context;
    /**
     * Name of the Unity game object that receives every broadcast; the constructor replaces this
     * default.
     */
    private String fallbackObject = "Main Camera";
    /**
     * Shared by all tasks; its empty path is replaced in prepareDownload, and its status gates
     * startTask.
     */
    private Downloader mDownloader = new Downloader("", Downloader.PAUSE);
    private String urlStr;
    private String destPath;
    private String notifyTitle;
    private String notifyDesc;
    private String notifyAlert;

    /**
     * One fixed id, so each notify call replaces the same notification and cancel removes it.
     */
    public static int notifyId = 32145;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AsyncTask<URL, Integer, Downloader> asyncTask;
    /**
     * Set false when a task starts and back to true only in release, so startTask refuses while a
     * task is still winding down.
     */
    private boolean asyncTaskFinished = true;
    /**
     * Minimum gap between shown progress updates.
     */
    private  static int NOTIFY_DELAY_MS = 300;//ミリ秒間隔で

    /**
     * Method names invoked on the Unity object; they must match the receiving script's method
     * names exactly.
     */
    private static String UNITY_ON_CANCELLED_BROADCAST  = "OnCancelledLoadingBroadCast";
    private static String UNITY_ON_COMPLETE_BROADCAST  = "OnCompleteLoadingBroadCast";
    private static String UNITY_ON_ERROR_BROADCAST  = "OnErorLoadingBroadCast";
    private static String UNITY_ON_UPDATE_BROADCAST  = "OnUpdateLoadingBroadCast";

    /**
     * Set to the most recently constructed manager.
     */
    public static LoadManager instance;

    public LoadManager(Context ctx, String fallbackGameObject) {
        instance = this;

        context = ctx;
        fallbackObject=fallbackGameObject;

        notificationBuilder = new Notification.Builder(context);
        // Icons are looked up by resource name at run time; getIdentifier returns 0 when a name is
        // not found.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
        // Progress starts at 0 of 100; dismissing the notification fires the broadcast from
        // getDeleteIntent.
        notificationBuilder
                .setSmallIcon(context.getResources().getIdentifier("app_not", "drawable", context.getPackageName()))
                .setLargeIcon(bm)
                .setOngoing(false)
                .setAutoCancel(true)// スワイプで消えるようにする
                .setProgress(100, 0, false)
               .setDeleteIntent(getDeleteIntent())
                ;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected PendingIntent getDeleteIntent() {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        // The action string tags the dismissal broadcast; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with the same request code.
        intent.setAction("com.zalsavio.BookLoader.LoadManager.canceled");
       return PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }
    protected PendingIntent getActivationIntent() {
        Intent intent = new Intent(context, context.getClass());
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the context's activity forward
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * DL開始
     * @param urlStr
     * @param destPath
     */
    public void startTask(int progress, String title, String desc, String alert, String urlStr, String destPath,String lastModified){
        // Ignored while a task is running or still winding down.
        if(asyncTaskFinished && mDownloader.getStatus() != Downloader.DOWNLOADING ){
            this.urlStr = urlStr;
            this.destPath = destPath;

            notifyTitle = title;
            notifyDesc = desc;
            notifyAlert =alert;

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText("");
            notificationManager.notify(notifyId, getNotification()); // 通知

            // An empty lastModified means nothing to resume and keeps whatever date the downloader
            // already holds; otherwise prepareDownload can append when the server's date still
            // matches this one.
            if(!"".equals(lastModified)){
                mDownloader.setResume(lastModified,Downloader.PAUSE);
            }

            startDownload();
        }
    }

    private Notification getNotification() {
        Notification notification = notificationBuilder.build();
        // Tapping the notification opens the context's class as an activity.
        notification.contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, context.getClass()), PendingIntent.FLAG_UPDATE_CURRENT);

        return notification;
    }

    /**
     * DLキャンセル
     */
    public void cancelTask(){
        // Unity receives the Last-Modified so it can pass it back to startTask to resume later.
        String lastModified = stopTask();

       UnityPlayer.UnitySendMessage(fallbackObject, UNITY_ON_CANCELLED_BROADCAST, lastModified);
    }
    public String stopTask(){
        //進行中の場合は、リセットが必要。
        Log.d("Unity","Stopped task");
        // PAUSE makes the read loop in downloadFile stop, and downloadFile then ends as ERROR;
        // cancel(true) makes onProgressUpdate ignore the error update that follows.
        if(mDownloader.getStatus() == Downloader.DOWNLOADING) {
            mDownloader.setStatus(Downloader.PAUSE);
            asyncTask.cancel(true);
        }
        //BackGroundで実行されるタスクの終了を通知
        context.stopService(new Intent(context, DownloaderObserver.class));
        // 通知の削除
        notificationManager.cancel(notifyId);

        // The date of the file being fetched, which a later resumed request is checked against.
        return mDownloader.getLastModified();
    }


    private void startDownload() {
        asyncTaskFinished = false;
        // execute is given an empty URL array because doInBackground reads urlStr and destPath
        // from fields.
        asyncTask = new AsyncTask<URL, Integer, Downloader>() {
            PowerManager.WakeLock mWakeLock;
            int prevProgress = -1;
            Long prevTs;
            protected Downloader doInBackground(URL... params) {
                //BackGroundの実行と、ダウンロード
                    try {

                        mDownloader.downloadFile(urlStr, destPath, new DownloadListener() {
                            @Override
                            public void progressUpdate(int progress) {
                                // publishProgress queues onProgressUpdate on the main thread with
                                // this percentage.
                                publishProgress(progress);
                            }
                        });
                        // downloadFile sets ERROR without throwing, e.g. when the stream ends early.
                        if (mDownloader.getStatus() == Downloader.ERROR) {
                            publishProgress(-1);
                        }
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                        // Both catches set ERROR and publish -1; a non-positive value skips the
                        // progress branch and reaches the ERROR branch.
                        mDownloader.setStatus(Downloader.ERROR);
                        publishProgress(-1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mDownloader.setStatus(Downloader.ERROR);
                        publishProgress(-1);
                    }
                return mDownloader;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Starting at the task's start time means the first update must also wait
                // NOTIFY_DELAY_MS.
                prevTs = System.currentTimeMillis();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
                // The partial wake lock keeps the CPU running with the screen off. It is held
                // until release.
                mWakeLock.acquire();

                Log.d("Unity","DownloaderObserver");
                context.startService(new Intent(context, DownloaderObserver.class));
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // cancel(true) below ends the task, but updates already queued still arrive here.
                if (isCancelled()) {
                    return;
                }

                Long now = System.currentTimeMillis();
                int progress = values[0];
                // Read when the update is handled, not when it was published, so a late update may
                // already see COMPLETE or ERROR.
                int status = mDownloader.getStatus();

                // Only a positive, changed progress during download or extraction, at least 300 ms
                // after the last shown one, is shown; a 100 published with status COMPLETE falls
                // through to the next branch.
                if (progress > 0 && (status == Downloader.DOWNLOADING || status == Downloader.EXTRACT) && (now - prevTs) > NOTIFY_DELAY_MS && prevProgress != progress) {
                    notificationBuilder.setContentTitle(notifyTitle);
                    notificationBuilder.setContentText(progress + " %");
                    notificationBuilder.setProgress(100, progress, false); // 進捗の表示
                    notificationManager.notify(notifyId, getNotification());
                    prevTs = now;
                    prevProgress = progress;

                    //現在のProgress、送る
                    UnityPlayer.UnitySendMessage(fallbackObject, UNITY_ON_UPDATE_BROADCAST, String.valueOf(progress));

                } else if (status == Downloader.COMPLETE) {
                    Log.d("Unity","progress update COMPLETEs");
                    notificationBuilder.setProgress(0, 0, false); // 進捗の非表示
                    notificationBuilder.setContentTitle(notifyTitle);
                    notificationBuilder.setContentText(notifyDesc);
                    notificationManager.notify(notifyId, getNotification()); // 通知
                    // Unity receives the status number, 1 for COMPLETE.
                    UnityPlayer.UnitySendMessage(fallbackObject, UNITY_ON_COMPLETE_BROADCAST,String.valueOf(status));
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // release still runs.
                        cancel(true);
                } else if (status == Downloader.ERROR) {
                    Log.d("Unity","progress update ERRORs");
                    notificationBuilder.setProgress(0, 0, false); // 進捗の非表示
                    notificationBuilder.setContentTitle(notifyTitle);
                    notificationBuilder.setContentText(notifyAlert);
                    notificationManager.notify(notifyId, getNotification()); // 通知

                   UnityPlayer.UnitySendMessage(fallbackObject, UNITY_ON_ERROR_BROADCAST,"");
                  cancel(true);

                }

            }

            @Override
            protected void onPostExecute(Downloader downloader) {
                super.onPostExecute(downloader);
                // Runs only if the task was never cancelled, i.e. no update reached the COMPLETE
                // or ERROR branch.
                release();

                notificationBuilder.setContentText(notifyDesc);
                notificationBuilder.setProgress(0, 0, false); // 進捗の非表示
                notificationManager.notify(notifyId, getNotification());
            }

            @Override
            protected void onCancelled() {
                //キャンセルされた場合に、解放する
                release();
                super.onCancelled();
            }
            void release() {
                Log.d("Unity","RELEASED");
                // Called from onPostExecute or onCancelled, so the lock is released once per task;
                // setting asyncTaskFinished reopens startTask.
                mWakeLock.release();
                asyncTaskFinished = true;

            }

        }.execute( new URL[0] );
    }

}
