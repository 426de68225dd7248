/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server. Every broadcast sent
 * through LocalBroadcastManager is flattened into a string in events, and the tests wait for these
 * by prefix while idling the main looper. Commands go straight to onStartCommand. Services the
 * code starts through the platform are taken from Robolectric's started-service queue and run one
 * per runNext call, so each test decides when queued work runs.
 */
package com.raltemex.sholawathabibsyechoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service sends or reads.
     */
    private static final String P = "com.appmaker.sholawathabibsyechoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each AudioCache broadcast as its action's last part and its STATUS, FILE, FROM_URI, FILENAME and ERROR_MESSAGE. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a STATUS_CHANGE with STATUS DOWNLOADING and FROM_URI u is recorded as
            // "STATUS_CHANGE DOWNLOADING u"; extras are appended in the fixed order below.
            StringBuilder event = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            for (String extra : new String[]{"STATUS", "FILE", "FROM_URI", "FILENAME", "ERROR_MESSAGE"}) {
                // Only extras that are present are appended, so an event holds as many words after
                // the action as it has extras.
                if (intent.hasExtra(P + "extra." + extra)) {
                    event.append(' ').append(intent.getStringExtra(P + "extra." + extra));
                }
            }
            events.add(event.toString());
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves its own path as the body, or 404 for paths with "missing".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // For a found path the length is exact, e.g. 6 bytes for /a.mp3; -1 tells the server
            // to send no body, so a 404 sends only headers.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        // Port 0 at creation left the choice of a free port to the system; it is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category match only if the filter lists it; broadcasts
        // without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private void command(String action, String extra, String value) {
        // Calls onStartCommand directly instead of startService, so the command itself never
        // enters the started-service queue that runNext reads.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Waits for the next service started through the platform and starts it with its intent. */
    @SuppressWarnings("unchecked")
    private void runNext() throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled; getNextStartedService
        // removes it from the queue.
        await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next[0].getComponent().getClassName());
        // Each run gets a new instance of the class named in the intent, created and then started
        // once.
        Robolectric.buildService(cls, next[0]).create().startCommand(0, 1);
    }

    /** Waits, idling the main looper, until an event starting with prefix arrives, and takes it. */
    private void await(String prefix) throws Exception {
        // removeIf takes every matching event, not only the first, and returns true once any was
        // removed.
        await(() -> events.removeIf(event -> event.startsWith(prefix)));
    }

    private void await(BooleanSupplier done) throws Exception {
        // 1000 rounds with 10 ms sleeps allow a little over ten seconds before the test fails,
        // listing the events seen so far.
        for (int i = 0; i < 1000; i++) {
            // Idling first lets broadcasts and callbacks posted to the main thread arrive before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out; events: " + events);
    }

    @Test
    public void downloadsIntoCacheThenAnswersAlreadyInCacheAndDeletes() throws Exception {
        // b shares a's last path segment in another directory, and bad hits the server's 404 path.
        String a = base + "a.mp3", b = base + "dir/a.mp3", bad = base + "missing.mp3";
        for (String uri : new String[]{a, b, bad}) {
            command("DOWNLOAD", "FROM_URI", uri);
            // Each DOWNLOAD leads to one platform-started service, which is run before the next
            // command.
            runNext();
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        await("DOWNLOADED " + a);
        await("DOWNLOADED " + b);
        // ERROR events list FROM_URI then ERROR_MESSAGE, so this matches a message starting with
        // HTTP 404.
        await("ERROR " + bad + " HTTP 404");
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(bad).status);
        for (String uri : new String[]{a, b}) {
            for (String status : new String[]{"QUEUED", "DOWNLOADING", "DOWNLOADED"}) {
                // These events are still in the list, as await removed only the DOWNLOADED ones.
                assertTrue(events.contains("STATUS_CHANGE " + status + " " + uri));
            }
            File file = new File(service.getItemPath(uri));
            // Both files lie directly in the cache directory, not in a subdirectory following the
            // URI path.
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertTrue(file.exists());
        }
        // Gone once all three downloads, the failed one included, have finished.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        command("DOWNLOAD", "FROM_URI", a);
        await("ALREADY_IN_CACHE " + a);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Read while a is still cached, so the file can be checked afterwards.
        String path = service.getItemPath(a);
        command("DELETE", "FROM_URI", a);
        await("DELETED " + a);
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(a));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savesLoadsAndRecordsDownloadsOfAnotherCacheFile() throws Exception {
        // The cast is unchecked because the binder's type argument is erased at run time.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String a = base + "a.mp3", b = base + "b.mp3";
        command("DOWNLOAD", "FROM_URI", a);
        runNext();
        await("DOWNLOADED " + a);
        command("SAVE_CACHE", "FILENAME", "saved");
        runNext();
        await("SAVED saved");

        // Only the loader brings the saved items back.
        AudioCacheService.putCacheMap("saved", null);
        bound.switchCache("saved", false);
        // Right after the switch the item is not yet loaded; the service run next is awaited until
        // LOADED saved arrives.
        assertFalse(bound.isItemLoaded(a));
        runNext();
        await("LOADED saved");
        assertTrue(bound.isItemCached(a));
        assertTrue(new File(bound.getItemPath(a)).exists());
        // A null FILENAME reloads the active cache, which is saved here.
        command("LOAD_CACHE", "FILENAME", null);
        runNext();
        await("LOADED saved");

        // b is queued for "saved" but finishes while "other" is active: the updater records it.
        command("DOWNLOAD", "FROM_URI", b);
        bound.switchCache("other", false);
        // Three platform-started services are run in queue order before b's download is awaited.
        runNext();
        runNext();
        runNext();
        await("DOWNLOADED " + b);
        // b finished after the switch, so the other cache does not hold it.
        assertFalse(bound.isItemLoaded(b));
        runNext();
        AudioCacheService.putCacheMap("saved", null);
        bound.switchCache("saved", false);
        runNext();
        await("LOADED saved");
        assertTrue(bound.isItemCached(a));
        // b's path is its file name inside the cache directory of the reloaded saved cache.
        assertEquals(new File(bound.getCacheDirectory(), bound.getItemFileName(b)).getPath(), bound.getItemPath(b));
        assertTrue(bound.isItemCached(b) && new File(bound.getItemPath(b)).exists());

        // A failed download for "saved" is released while "other", which lacks it, is active.
        String bad = base + "missing.mp3";
        command("DOWNLOAD", "FROM_URI", bad);
        bound.switchCache("other", false);
        runNext();
        // No event is awaited here; the test polls until the service stops tracking the failed
        // download.
        await(() -> !bound.isTrackedDownload(bad));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void mapPastMaxSizeDropsOldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Max size 1; the listener records each deletion as "key success".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(map.getCacheDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // old gets a file name and is marked cached, so the map holds one item with a file on
        // disk.
        map.setFileName("old", "old.mp3");
        map.setCached("old", true);
        // A second key takes the map past its size of one, so the older item, old, is dropped at
        // once.
        map.setStatus("new", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(map.hasItem("old"));
        assertTrue(map.hasItem("new"));
        // The listener may be called later, so the test polls; "old true" means old's file was
        // deleted.
        await(() -> deleted.contains("old true"));
        assertFalse(file.exists());
    }
}
