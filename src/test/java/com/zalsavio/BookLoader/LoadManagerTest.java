/*
 * Drives LoadManager end to end under Robolectric. A JDK HttpServer on a free local port serves a
 * zip built in memory, which the manager saves as dest + ".zip" and unpacks into dest, reporting
 * to Unity through the stub UnityPlayer's static message list. Each test shapes the server through
 * the fields hold, cut, sendLength and sendLastModified before calling start, and reads back the
 * Range headers recorded in ranges. awaitEnd pumps the main looper until the task's wake lock is
 * released, and startHeld parks the server halfway so a test can act on a download in flight. A
 * second start in one test clears UnityPlayer.messages first, because the list outlives each run.
 */
package com.zalsavio.BookLoader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Runs each job through LoadManager as the game joins it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoadManagerTest {
    /**
     * The server sends this as Last-Modified; cancelling reports it back, and passing the same
     * text to startTask allows a resume.
     */
    private static final String LAST_MODIFIED = "Wed, 16 Dec 2026 04:00:00 GMT";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /** The book that /book.zip serves. */
    private byte[] book;
    /** When set, /book.zip sends half the book and waits for it before sending the rest. */
    private CountDownLatch hold;
    /** When set, /book.zip closes the connection where it holds. */
    private boolean cut;
    /** Cleared to leave out the Content-Length or the Last-Modified header. */
    private boolean sendLength = true, sendLastModified = true;
    /** The Range header of each request, "null" where there was none. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private Activity activity;
    private LoadManager manager;
    private NotificationManager notifications;
    /**
     * The folder the book is unpacked into; the download itself goes to the sibling file dest +
     * ".zip".
     */
    private File dest;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a second request be served while the handler for a held request is still
        // waiting on its latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf turns a missing header into the text "null", which is why the tests
            // compare ranges to "[null, null]".
            ranges.add(String.valueOf(range));
            if (!exchange.getRequestURI().getPath().equals("/book.zip")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Keeps only the digits, so "bytes=100-" gives 100; no Range header means serving from
            // byte 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // With a hold set and a 300-byte book, half is 150: bytes 0 to 149 go out first and
            // 150 to 299 after the latch opens.
            int half = hold == null ? book.length : book.length / 2;
            if (sendLastModified) {
                exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            }
            // A resumed request gets 206 with the remaining length, e.g. 300 - 100 = 200; a length
            // of 0 makes HttpServer send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, sendLength ? book.length - from : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Without a hold, half equals the book length, so everything is written here and
                // the later write is empty.
                out.write(book, from, half - from);
                out.flush();
                if (hold != null) {
                    // The wait times out after 20 s so a forgotten latch cannot block a server
                    // thread for good; tearDown also opens it.
                    hold.await(20, TimeUnit.SECONDS);
                }
                if (cut) {
                    // This exception escapes the catch below, so the exchange ends with only the
                    // first half sent, and the client must treat that as a failed download.
                    throw new IllegalStateException("The server closes the connection.");
                }
                out.write(book, half, book.length - half);
            } catch (IOException | InterruptedException e) {
                // The client hung up.
            }
        });
        server.start();
        book = zip("book.txt", "Once upon a time", "pages/1.txt", "The end");
        // The list is static and shared by all tests, so it is emptied before each one.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "Main Camera" is the GameObject that every Unity message targets, as the first field of
        // each recorded message shows.
        manager = new LoadManager(activity, "Main Camera");
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        dest = new File(folder.getRoot(), "book");
    }

    @After
    public void tearDown() {
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    @Test
    public void downloadsAndExtractsTheBook() throws Exception {
        start("");

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        assertEquals("Once upon a time", read(new File(dest, "book.txt")));
        assertEquals("The end", read(new File(dest, "pages/1.txt")));
        // Once the book is unpacked, the downloaded zip is removed.
        assertFalse(new File(dest + ".zip").exists());
        assertEquals("Done", notificationText());

        // A new edition replaces the book that is there.
        book = zip("book.txt", "Second edition");
        UnityPlayer.messages.clear();
        start("");

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        assertEquals("Second edition", read(new File(dest, "book.txt")));
        // The pages folder from the first edition is gone, so a new download replaces dest rather
        // than merging into it.
        assertFalse(new File(dest, "pages").exists());
    }

    @Test
    public void bookOfUnknownLengthIsExtracted() throws Exception {
        sendLength = false;
        start("");

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        assertEquals("The end", read(new File(dest, "pages/1.txt")));
    }

    @Test
    public void failedDownloadsReportError() throws Exception {
        // The server answers 404 for any path but /book.zip.
        manager.startTask(0, "Book", "Done", "Failed", url("/missing.zip"), dest.getPath(), "");

        assertEquals(Arrays.asList("OnErorLoadingBroadCast"), awaitEnd());
        assertEquals("Failed", notificationText());

        UnityPlayer.messages.clear();
        startHeld();
        // Waiting and idling the looper lets the first half arrive and the task's posted work run,
        // so the failure happens mid-body rather than on connect.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        // cut is set before the latch opens, so the released handler already sees it.
        cut = true;
        hold.countDown();

        assertEquals(Arrays.asList("OnErorLoadingBroadCast"), awaitEnd());
        assertEquals("Failed", notificationText());
    }

    @Test
    public void cancelTellsUnityWhereToResume() throws Exception {
        startHeld();
        manager.cancelTask();

        // The last message carries LAST_MODIFIED as its argument, which Unity passes back as
        // lastModified to resume later.
        assertArrayEquals(new String[] {"Main Camera", "OnCancelledLoadingBroadCast", LAST_MODIFIED},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Cancelling also removes the progress notification and stops the DownloaderObserver
        // service.
        assertEquals(DownloaderObserver.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void resumesOnlyWhenLastModifiedMatches() throws Exception {
        // The first 100 bytes of the same book lie on disk as a partial download.
        Files.write(new File(dest + ".zip").toPath(), Arrays.copyOf(book, 100));
        start(LAST_MODIFIED);

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        // Two requests reach the server: the first has no Range, and only the second asks for the
        // rest after the 100 bytes on disk.
        assertEquals("bytes=100-", ranges.get(1));
        assertEquals("The end", read(new File(dest, "pages/1.txt")));

        // Appending to this would spoil the archive.
        dest = new File(folder.getRoot(), "other");
        Files.write(new File(dest + ".zip").toPath(), "junk".getBytes("UTF-8"));
        UnityPlayer.messages.clear();
        ranges.clear();
        // This date differs from the server's, so the junk on disk is not resumed from; neither
        // request carries a Range, and the whole book replaces it.
        start("Tue, 15 Dec 2026 04:00:00 GMT");

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        assertEquals("[null, null]", ranges.toString());
        assertEquals("The end", read(new File(dest, "pages/1.txt")));

        // Without a Last-Modified from the server, nothing shows the part on disk is of this book.
        dest = new File(folder.getRoot(), "third");
        Files.write(new File(dest + ".zip").toPath(), Arrays.copyOf(book, 100));
        sendLastModified = false;
        UnityPlayer.messages.clear();
        ranges.clear();
        start(LAST_MODIFIED);

        assertEquals(Arrays.asList("OnCompleteLoadingBroadCast"), awaitEnd());
        assertEquals("[null, null]", ranges.toString());
    }

    @Test
    public void dismissingTheNotificationCancels() throws Exception {
        startHeld();
        // Sending the delete intent acts like the user swiping the notification away; idling the
        // looper then delivers the broadcast.
        shadowOf(notifications).getNotification(LoadManager.notifyId).deleteIntent.send();
        shadowOf(getMainLooper()).idle();

        assertEquals("OnCancelledLoadingBroadCast", UnityPlayer.messages.get(0)[1]);
    }

    @Test
    public void removingTheTaskStopsTheDownload() throws Exception {
        startHeld();
        Robolectric.setupService(DownloaderObserver.class).onTaskRemoved(null);
        // The latch is opened only after the stop, so the handler is not left waiting out its
        // timeout.
        hold.countDown();

        // An empty list: stopping, unlike cancelling, sends Unity no end message.
        assertEquals(Arrays.asList(), awaitEnd());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void archiveReachingOutsideDestReportsError() throws Exception {
        // An entry named "../evil.txt" would resolve outside dest; the manager must reject the
        // archive, report an error and write nothing beside dest.
        book = zip("book.txt", "Once upon a time", "../evil.txt", "Gotcha");
        start("");

        assertEquals(Arrays.asList("OnErorLoadingBroadCast"), awaitEnd());
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    /** Starts a download that the server holds halfway, and waits until that half is on disk. */
    private void startHeld() throws InterruptedException {
        hold = new CountDownLatch(1);
        start("");
        // Polls for up to 500 × 20 ms = 10 s until the first bytes of the held half reach dest +
        // ".zip".
        for (int i = 0; i < 500 && new File(dest + ".zip").length() == 0; i++) {
            Thread.sleep(20);
        }
    }

    private void start(String lastModified) {
        // "Done" and "Failed" are the notification texts that notificationText() later reads for
        // success and failure.
        manager.startTask(0, "Book", "Done", "Failed", url("/book.zip"), dest.getPath(), lastModified);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the task lets its wake lock go; returns what Unity heard but updates. */
    private static List<String> awaitEnd() throws InterruptedException {
        // Each round advances the looper by 100 ms and sleeps 20 ms of real time, for at most
        // about 10 s; the wake lock is held only while the task runs.
        for (int i = 0; i < 500 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<String> heard = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // Update messages are dropped because how many arrive depends on timing; only the end
            // messages are compared.
            if (!message[1].equals("OnUpdateLoadingBroadCast")) {
                heard.add(message[1]);
            }
        }
        return heard;
    }

    private String notificationText() {
        // Reads the text of the notification posted under LoadManager.notifyId; this fails if the
        // task has removed it.
        return shadowOf(shadowOf(notifications).getNotification(LoadManager.notifyId)).getContentText().toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs of entry name and text, so an odd count throws on the last
            // name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }
}
