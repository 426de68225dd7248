/*
 * Exercises the FileDownloader service under Robolectric against a local HTTP server whose handler
 * picks the body, status and content type from the request path. Each test builds a download
 * intent with request, starts the service with start, then polls with await, which idles the main
 * looper until LocalBroadcastManager has put a broadcast of the wanted action into the shared
 * received list. Tests clear received between downloads so that await cannot match a broadcast
 * left by an earlier one. The release latch holds the slow.mp3 response after its first 10 bytes
 * until a test or tearDown counts it down.
 */
package com.raltemex.sholawathabibsyechoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final byte[] small = new byte[1000];
    /**
     * 5 MiB plus 7 bytes, so with 2 MiB chunks progress is reported at 2 MiB, at 4 MiB and at the
     * full length, three broadcasts in all.
     */
    private final byte[] large = new byte[5 * 1024 * 1024 + 7];
    /**
     * Counted down once, either by the cancel test or by tearDown, and it then lets the slow.mp3
     * handler finish writing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Fixed seeds make the bodies the same on every run, so the downloaded files can be
        // compared byte for byte.
        new Random(1).nextBytes(small);
        new Random(2).nextBytes(large);
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/large.mp3") || path.equals("/slow.mp3") ? large : small;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For missing.mp3 a length of -1 tells HttpServer that no body follows the 404; every
            // other path sends its full body length.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, path.equals("/missing.mp3") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10 bytes are flushed so the client gets data and reports DOWNLOADING,
                // then the handler blocks for up to 10 seconds waiting on release.
                if (path.equals("/slow.mp3")) {
                    out.write(body, 0, 10);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 10, body.length - 10);
                } else if (body.length > 0 && !path.equals("/missing.mp3")) {
                    out.write(body);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.BROADCAST_FILE_DOWNLOADING, FileDownloader.BROADCAST_FILE_PROGRESS,
                FileDownloader.BROADCAST_FILE_DOWNLOADED, FileDownloader.BROADCAST_FILE_DOWNLOAD_ERROR,
                FileDownloader.BROADCAST_FILE_DOWNLOAD_CANCELLED}) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Unblocks a slow.mp3 handler that is still waiting, so the server does not hang on it for
        // up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * A null target leaves EXTRA_TO_PATH out, which errorsCarryAMessage expects to be rejected as
     * invalid parameters; text/html is always listed as unacceptable.
     */
    private Intent request(String name, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + name);
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        }
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates a new service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper, where local broadcasts arrive, until one with the action is in. */
    private Intent await(String action) throws InterruptedException {
        // At most 1000 rounds of 10 ms, roughly 10 seconds, before the test fails; the first
        // matching broadcast in arrival order wins.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    @Test
    public void downloadsFilesOfDifferentSizesWithProgress() throws Exception {
        start(request("small.mp3", file("small.mp3")));
        assertEquals(file("small.mp3").getAbsolutePath(), await(FileDownloader.BROADCAST_FILE_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(small, Files.readAllBytes(file("small.mp3").toPath()));
        received.clear();

        // A folder as the target takes the file name from the address.
        start(request("small.mp3", context.getFilesDir()));
        assertEquals(file("small.mp3").getAbsolutePath(), await(FileDownloader.BROADCAST_FILE_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        received.clear();

        start(request("large.mp3", file("large.mp3")));
        await(FileDownloader.BROADCAST_FILE_DOWNLOADED);
        assertArrayEquals(large, Files.readAllBytes(file("large.mp3").toPath()));
        // The first broadcast of the large download is the start notice, which comes before any
        // progress.
        assertEquals(FileDownloader.BROADCAST_FILE_DOWNLOADING, received.get(0).getAction());
        // Chunks of 2 MiB: two in the middle, then the end.
        List<Long> progress = new ArrayList<>();
        for (Intent intent : received) {
            if (FileDownloader.BROADCAST_FILE_PROGRESS.equals(intent.getAction())) {
                progress.add(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
                assertEquals(large.length, intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
            }
        }
        // For 5 MiB plus 7 bytes the values are 2 MiB, 4 MiB and then 5 MiB plus 7.
        assertEquals(3, progress.size());
        assertEquals(large.length, (long) progress.get(2));
    }

    @Test
    public void errorsCarryAMessage() throws Exception {
        start(request("missing.mp3", file("missing.mp3")));
        assertTrue(await(FileDownloader.BROADCAST_FILE_DOWNLOAD_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        received.clear();

        // The server sends text/html for page.html, which request marks unacceptable, so the
        // download fails even though the target name ends in .mp3.
        start(request("page.html", file("page.mp3")));
        assertTrue(await(FileDownloader.BROADCAST_FILE_DOWNLOAD_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        received.clear();

        start(request("small.mp3", null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await(FileDownloader.BROADCAST_FILE_DOWNLOAD_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // The rejected text/html download leaves no file behind.
        assertFalse(file("page.mp3").exists());
    }

    @Test
    public void overwriteFalseKeepsTheExistingFile() throws Exception {
        Files.write(file("kept.mp3").toPath(), new byte[]{1, 2, 3});
        // With overwrite off, the existing file is kept and the service still reports the download
        // as done.
        start(request("small.mp3", file("kept.mp3")).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        await(FileDownloader.BROADCAST_FILE_DOWNLOADED);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file("kept.mp3").toPath()));
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        ServiceController<FileDownloader> controller = start(request("slow.mp3", file("slow.mp3")));
        // Waiting for DOWNLOADING makes sure slow.mp3 is running before the cancels are sent.
        await(FileDownloader.BROADCAST_FILE_DOWNLOADING);
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "other.mp3")).startCommand(0, 2);
        controller.withIntent(request("small.mp3", file("small.mp3"))).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the DOWNLOADING broadcast is in, so the cancel for another address did nothing and
        // small.mp3 waits behind slow.mp3.
        assertEquals(1, received.size());
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "slow.mp3")).startCommand(0, 4);
        // After the matching cancel the service has not stopped itself, since small.mp3 is still
        // queued.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // The handler must be released, because the download is still waiting for bytes after the
        // first 10.
        release.countDown();
        assertEquals(base + "slow.mp3", await(FileDownloader.BROADCAST_FILE_DOWNLOAD_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(base + "small.mp3", await(FileDownloader.BROADCAST_FILE_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Cancel requests are never taken for downloads.
        for (Intent intent : received) {
            assertNotEquals(FileDownloader.BROADCAST_FILE_DOWNLOAD_ERROR, intent.getAction());
        }
        // A cancel with no extras at all cancels whatever runs.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 5);
    }
}
