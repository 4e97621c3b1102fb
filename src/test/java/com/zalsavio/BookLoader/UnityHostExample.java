/*
 * Acts as the Unity host for a real download: it starts one task with settings from system
 * properties, then keeps idling Robolectric's main looper while it reads UnityPlayer.messages in
 * order. Progress updates may trigger cancelTask once their argument reaches cancelAt. The first
 * message that is not an update ends the loop, and the last state of the notification is then
 * printed. The loop has no time limit, so the run lasts as long as the download.
 */
package com.zalsavio.BookLoader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.unity3d.player.UnityPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, with Robolectric as the Android host: starts one download and runs the main
 * looper until Unity hears how it ended. Run it with
 * mvn -q test -Dtest=UnityHostExample -Durl=URL -Ddest=FOLDER [-DlastModified=DATE] [-DcancelAt=N]
 * where cancelAt cancels the task once an update of at least N % arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadManager manager = new LoadManager(activity, "Main Camera");
        // The default of 101 is above any percentage, so without -DcancelAt no update triggers a
        // cancel.
        int cancelAt = Integer.parseInt(System.getProperty("cancelAt", "101"));
        manager.startTask(0, "Book", "Ready to read", "Download failed",
                System.getProperty("url"), System.getProperty("dest"), System.getProperty("lastModified", ""));
        boolean ended = false;
        // seen counts the messages already handled, so each pass looks only at the ones that
        // arrived since the last pass.
        for (int seen = 0; !ended; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            for (; seen < UnityPlayer.messages.size(); seen++) {
                String[] message = UnityPlayer.messages.get(seen);
                if (!message[1].equals("OnUpdateLoadingBroadCast")) {
                    // Any message other than an update, whether complete, error or cancelled,
                    // marks the end.
                    ended = true;
                } else if (Integer.parseInt(message[2]) >= cancelAt) {
                    // Each later update at or above the threshold calls cancelTask again, until an
                    // end message arrives.
                    manager.cancelTask();
                }
            }
        }
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(LoadManager.notifyId);
        // A null notification means the task removed it, as cancelling does.
        System.out.println("Notification: "
                + (notification == null ? "removed" : shadowOf(notification).getContentText()));
    }
}
