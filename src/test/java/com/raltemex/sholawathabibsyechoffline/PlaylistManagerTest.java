/*
 * Drives the Audioplayer_1604732004_321ba09c82_PlaylistManager service under Robolectric by
 * sending action intents built from the A and X prefixes and reading back what it broadcasts. run
 * delivers one intent, idles the service's worker looper and then the main looper so that both the
 * work and its local broadcasts complete, and folds everything into a single string: each
 * broadcast's short action and status, then getStatus. setUp clears the static current playlist
 * and AudioService.playlist because both outlive a single test. Playlists are compared through
 * describe, which flattens every field into one string.
 */
package com.raltemex.sholawathabibsyechoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    // The manager's own names are private; these are the same strings
    private static final String A = "com.example.sholawathabibsyechoffline.Audioplayer_1604732004_321ba09c82.PlaylistManager.";
    private static final String X = "com.example.sholawathabibsyechoffline.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private ServiceController<Audioplayer_1604732004_321ba09c82_PlaylistManager> service;
    private Looper worker;
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(A + "broadcast.ERROR");
        for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(A + "broadcast.PLAYLIST_" + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(Audioplayer_1604732004_321ba09c82_PlaylistManager.class).create();
        // The service does its work on the looper held in this field, and run idles it to process
        // the queued requests.
        worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        // Both statics outlive a test, so they are cleared before each one.
        Audioplayer_1604732004_321ba09c82_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action, String filename) {
        return new Intent(A + "action." + action, null, app, Audioplayer_1604732004_321ba09c82_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /** Delivers the intent, waits for the worker and the broadcasts; gives each broadcast and its status, then the stored status. */
    private String run(Intent intent) {
        got.clear();
        // Each delivery gets a new, increasing start id.
        service.withIntent(intent).startCommand(0, ++startId);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (Intent b : got) {
            // Adding 10 skips "broadcast." after the prefix, so for example A plus
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            s.append(b.getAction().substring(A.length() + 10));
            s.append(b.hasExtra(X + "STATUS") ? "/" + b.getStringExtra(X + "STATUS") + " " : " ");
        }
        return s + Audioplayer_1604732004_321ba09c82_PlaylistManager.getStatus(app).name();
    }

    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "," + p.source + "," + p.title + "," + p.artist);
        for (Playlist.Track t : p.tracks) {
            s.append(";").append(t.file).append(",").append(t.title).append(",").append(t.description).append(",").append(t.type);
        }
        return s.toString();
    }

    /**
     * A one-track playlist with no artist, so describe shows "null" for the artist.
     */
    private static Playlist base() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "feed");
        expander.title = "Songs";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    @Test
    public void loadsSavedPlaylistFreshElseSaysWhy() throws Exception {
        Audioplayer_1604732004_321ba09c82_PlaylistManager.setCurrentPlaylist(base());
        // Saving broadcasts no status extra, so only the action appears before the stored status.
        assertEquals("PLAYLIST_SAVED SAVED", run(intent("SAVE", "p.json")));
        Audioplayer_1604732004_321ba09c82_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED FRESH", run(Audioplayer_1604732004_321ba09c82_PlaylistManager.createLoadIntent(app, "p.json")));
        Playlist loaded = Audioplayer_1604732004_321ba09c82_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1,feed,Songs,null;a.mp3,A,first,audio", describe(loaded));
        // A load also sets the loaded playlist as AudioService.playlist, as the same object.
        assertSame(loaded, AudioService.playlist);

        // The file is now at least 30 ms old, which is past the 10 ms max age given next, so that
        // load reports STALE.
        Thread.sleep(30);
        assertEquals("PLAYLIST_NOT_LOADED/STALE STALE", run(intent("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND NOT_FOUND", run(intent("LOAD", "none.json")));
        // An empty file name is reported as an ERROR broadcast, while a missing file is reported
        // as NOT_LOADED.
        assertEquals("ERROR/ERROR_LOADING ERROR_LOADING", run(intent("LOAD", "")));
        // A file holding only an id is found but cannot be read as a playlist, so the load reports
        // ERROR_LOADING through NOT_LOADED.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":\"p1\"}".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING ERROR_LOADING", run(intent("LOAD", "bad.json")));
    }

    @Test
    public void expandsCurrentPlaylistWithArrayTracksAndSaves() {
        // With no current playlist, expanding fails.
        assertEquals("ERROR/ERROR_EXPANDING ERROR_EXPANDING", run(intent("EXPAND", null)));

        Audioplayer_1604732004_321ba09c82_PlaylistManager.setCurrentPlaylist(base());
        // Platform arrays stand in for the app's track arrays
        Intent expand = intent("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(X + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(expand));
        // The a.mp3 track is gone, so expanding replaces the tracks; there are three tracks, and
        // each takes the matching entry of every array.
        String expanded = "p1,feed,Songs,null;Work,Home,Home,AIM;Other,Work,Work,Windows Live;Custom,Other,Other,Yahoo";
        assertEquals(expanded, describe(Audioplayer_1604732004_321ba09c82_PlaylistManager.getCurrentPlaylist()));
        assertSame(Audioplayer_1604732004_321ba09c82_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // With the default max age of a day
        assertEquals("PLAYLIST_LOADED FRESH", run(intent("LOAD", "e.json")));
        assertEquals(expanded, describe(Audioplayer_1604732004_321ba09c82_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelBeforeQueuedLoadEndsItCancelled() {
        // Pausing the worker keeps the LOAD queued, so the CANCEL arrives before the load starts
        // and run then processes both.
        shadowOf(worker).pause();
        service.withIntent(intent("LOAD", "p.json")).startCommand(0, ++startId);
        assertEquals("ERROR/CANCELLED_LOADING CANCELLED_LOADING", run(intent("CANCEL", null)));
    }
}
