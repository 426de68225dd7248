/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist file
 * and keeps it only if it is recent enough, an expand intent builds a fuller playlist from the
 * current one plus four string-array resources, and a save intent writes a playlist to a named
 * file. Each step records a Status in a field and in private SharedPreferences, so other
 * components can poll progress through the static getStatus helpers without binding to the
 * service. Results go out as local broadcasts carrying a filename, playlist id or status name, and
 * each loaded or expanded playlist becomes the shared static current playlist. A cancel intent is
 * handled on the main thread in onStartCommand, setting flags and states that the worker checks
 * after each operation.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, reporting results through local broadcasts.
 */
public class Audioplayer_1604732004_321ba09c82_PlaylistManager extends IntentService {
    /**
     * Actions
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    /**
     * Receivers register for these action strings; each is the action prefix plus "broadcast."
     * plus a name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Bundle extras
     */
    private static final String EXTRA_PREFIX = "com.example.sholawathabibsyechoffline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, a load treats files older than one day as stale; a value of zero
     * or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Ignored when the filename extra is an empty string, so an expansion without a usable target
     * file is never saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds Status.name(), sent only on the not-loaded and error broadcasts so receivers can tell
     * stale, missing, failed and cancelled apart.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * SharedPreferences values
     */
    private static final String PREFS_FOR_PLAYLIST_MANAGER = "com.example.sholawathabibsyechoffline.Audioplayer_1604732004_321ba09c82.PlaylistManager";
    /**
     * The status is stored by enum name so getStatus can restore it with Status.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";


    /**
     * The action and broadcast constants are built from this during static initialisation, and
     * callers can use it to build or match the same strings.
     */
    public static String getActionPrefix() {
        return "com.example.sholawathabibsyechoffline.Audioplayer_1604732004_321ba09c82.PlaylistManager.";
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcast methods read it to fill the status
     * extra.
     */
    private volatile Status status = Status.UNKNOWN;
    /**
     * The file object of the load or save in progress, kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the latest expansion, kept so a cancel or onDestroy can stop it while it is
     * downloading or parsing.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared across service instances: an expand reads it as its base, a save writes it out, and
     * the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor of the IntentService class
     */
    public Audioplayer_1604732004_321ba09c82_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1604732004_321ba09c82_PlaylistManager");
    }


    /**
     * Static method for storing, and accessing, the currently loaded playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All result broadcasts go through this manager, so they reach only receivers registered
        // inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // if playlistFile exists and it's in the state of either being loaded or saved, set the state to cancelled
        if (status != Status.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.LoadState.LOADING
                    || playlistFile.state == Playlist.PlaylistFile.LoadState.SAVING) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // if playlistExpander exists and it's still running, cancel it
        if (playlistExpander != null) {
            // Only an expander still downloading or parsing is cancelled; finished or idle
            // expanders are left as they are.
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.DOWNLOADING
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PARSING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel has to be handled here because onHandleIntent runs queued intents one at a
            // time, so a cancel queued behind a long load would only be seen once that load had
            // finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Called without a start id, this stops the service even while other intents are
                // still queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then reaches the
        // empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // load action - load and parse a saved playlist
            if (ACTION_LOAD.equals(action)) {

                // Set before validation so pollers calling isLoadingOrExpanding see the load as
                // soon as it starts.
                setStatus(Status.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent always passes 0
                // instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null filename gives an error broadcast with no filename extra, while an empty
                // one is still sent as an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(Status.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation is checked before the result, so a load cancelled after parsing
                // still reports CANCELLED_LOADING rather than a loaded playlist.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(Status.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else if (playlist != null) {
                    // This broadcast also stores the playlist as the current playlist.
                    sendPlaylistLoadedBroadcast(playlist, filename);
                }
                else {
                    // Covers stale, not-found and failed loads; the status extra sent with it
                    // tells which one happened.
                    sendPlaylistNotLoadedBroadcast(playlist, filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(Status.EXPANDING);

                // Read into a local once, so the base stays the same for the whole expansion even
                // if the static field is replaced meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(Status.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Captured up front so every later error broadcast can name the playlist being
                // expanded.
                String playlistId = basePlaylist.id;
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes through here, but savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;


                // A cancel already received skips all resource and expander work.
                if (cancelled) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the base playlist's id and source; its title,
                        // artist, description and cover art are then copied so the built playlist
                        // keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.source);
                        if (playlistExpander != null) {
                            // The four arrays are read in the order files, titles, descriptions,
                            // track types, the same order addTracks takes them.
                            String[] defaultFiles = res.getStringArray(filesResourceId);
                            String[] defaultTitles = res.getStringArray(titlesResourceId);
                            String[] defaultDescriptions = res.getStringArray(descriptionsResourceId);
                            String[] defaultTrackTypes = res.getStringArray(trackTypesResourceId);

                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.artist = basePlaylist.artist;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.coverArt = basePlaylist.coverArt;
                            playlist = playlistExpander
                                    .addTracks(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes)
                                    .build();

                        }
                    }
                }

                // Cancellation wins over a built playlist here too, so a cancelled expansion is
                // never announced or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(Status.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

                else if (playlist != null) {
                    // EXPANDED is set before AudioService is told and the broadcast goes out; a
                    // save afterwards moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(Status.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Now send broadcast
                    sendPlaylistExpandedBroadcast(playlist);

                    // And save as instructed
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Also reached when getResources returned null, since playlist then stays
                    // null.
                    setStatus(Status.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING and an error broadcast.
                setStatus(Status.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * loadPlaylist() - load and parse playlist, returning it only if it is not stale
     * @param filename
     * @param maxAgeMilliseconds
     * @return
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null on cancel, failure, staleness, a missing file or an IO error; the status
        // set on the way tells the caller which.
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving mid-load can mark this exact
        // object.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Get time at start of loading for later comparison with saved timestamp
                long timeAtStartOfLoading = System.currentTimeMillis();

                // Load
                playlistFile.load(this, filename);

                // A cancelled load leaves the status at LOADING; the caller then sets
                // CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
                    if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
                        setStatus(Status.ERROR_LOADING);
                    }
                    return playlist;
                }

                // And convert to Playlist
                long ageMilliseconds = timeAtStartOfLoading - playlistFile.timestamp;
                // Example: with a max age of 86,400,000 and a file saved 1,000 ms before loading
                // began, the age is 1,000 and the playlist is fresh; a timestamp later than the
                // start time gives a negative age, which counts as stale unless the check is
                // turned off.
                if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                    playlist = new Playlist(playlistFile, this);

                    setStatus(Status.FRESH);

                    // AudioService is told only about fresh playlists; stale ones are dropped
                    // here.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(Status.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass, so a missing file gets
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(Status.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(Status.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * savePlaylist() - save playlist to named file specified
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not reach the return below falls through to ERROR_SAVING and an
        // error broadcast, including null or empty input and a failed write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(Status.SAVING);
            // Replacing the field points cancel and onDestroy at this save rather than at an
            // earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(Status.SAVED);
                sendPlaylistSavedBroadcast(filename);
                // Returning here is what skips the error status and broadcast at the end.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(Status.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * Status handling
     */

    private void setStatus(Status status) {
        // The field is set first because the broadcast methods read it, then the value is
        // persisted for other components.
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }


    private void putStatusPref(String prefName, Status prefValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FOR_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, prefValue.name());
                // commit writes synchronously, so on this worker thread the stored status is in
                // place before the next step runs.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Methods for use by the listener
     */

    static Status getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        Status status = Status.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FOR_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusValue = prefs.getString(PREF_STATUS, Status.UNKNOWN.name());
                status = Status.valueOf(statusValue);
            }
        }
        return status;
    }


    /**
     * Each of these helpers reads the persisted status, so it reflects the worker thread's last
     * setStatus call without needing the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == Status.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        Status status = getStatus(context);
        return status == Status.LOADING || status == Status.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        Status status = getStatus(context);
        return status == Status.SAVING || status == Status.EXPANDING;
    }


    /**
     * The intent names this class explicitly, so it starts this service in the load branch of
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604732004_321ba09c82_PlaylistManager.class);
        // a max age of zero means the loaded playlist is never treated as stale
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }


    /**
     * Broadcast methods, for returning the result of loading / expansion / save operations
     */

    private void sendPlaylistNotLoadedBroadcast(Playlist playlist, String filename) {
        // Carries the status and filename but not the playlist, which is null on this path.
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        bi.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bi);
    }


    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent bi = new Intent();
            bi.setAction(Audioplayer_1604732004_321ba09c82_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
            // this playlist.
            setCurrentPlaylist(playlist);
            bi.putExtra(EXTRA_FILENAME, filename);
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bi);
        }
    }


    /**
     * Only the filename is sent; receivers find the saved playlist through getCurrentPlaylist.
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent bi = new Intent();
        bi.setAction(Audioplayer_1604732004_321ba09c82_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bi);
    }


    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent bi = new Intent();
            bi.setAction(Audioplayer_1604732004_321ba09c82_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the current one before receivers
            // hear of it.
            setCurrentPlaylist(playlist);
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bi);
        }
    }


    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(Audioplayer_1604732004_321ba09c82_PlaylistManager.BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bi);
    }

}
