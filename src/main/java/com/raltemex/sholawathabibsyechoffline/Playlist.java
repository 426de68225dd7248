/*
 * Holds a playlist in memory and moves it to and from a private JSON file. PlaylistFile pairs one
 * playlist with its save time and a volatile state. load and save move that state through LOADING
 * or SAVING to LOADED, SAVED or FAILED, and a cancel that arrives mid-run is never replaced by a
 * success state. PlaylistExpander gathers header fields and tracks, then builds a new Playlist, or
 * null once cancelled. The Playlist(PlaylistFile, Context) constructor copies a loaded file's
 * playlist, so a load must have succeeded first.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: where it comes from, what it is called, and its tracks.
 */
class Playlist {
    String id;
    String source;
    String title;
    String artist;
    String description;
    String coverArt;
    /**
     * Filled once by the constructor or builder that makes the playlist; the Track objects are
     * shared with their source, not copied.
     */
    final List<Track> tracks = new ArrayList<>();


    /**
     * One track of a playlist
     */
    static class Track {
        /**
         * Any of these may be null, as load reads a missing key as null.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }


    /**
     * Sets only id and source; the other fields stay null until the caller fills them.
     */
    private Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }


    /**
     * The playlist that a loaded file holds. The file already holds all of it, so the context is
     * not read.
     * @param playlistFile
     * @param context
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        // A PlaylistFile made with no playlist and never loaded has a null playlist, and this line
        // then throws NullPointerException.
        this(playlistFile.playlist.id, playlistFile.playlist.source);
        title = playlistFile.playlist.title;
        artist = playlistFile.playlist.artist;
        description = playlistFile.playlist.description;
        coverArt = playlistFile.playlist.coverArt;
        // A new list holding the same Track objects as the file's playlist.
        tracks.addAll(playlistFile.playlist.tracks);
    }


    /**
     * A playlist saved as JSON in one of the app's private files, with the time it was saved.
     */
    static class PlaylistFile {
        enum LoadState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile because the playlist manager cancels it from the main thread while its worker
         * thread loads or saves.
         */
        volatile LoadState state = LoadState.NEW;
        /**
         * When the playlist was saved, in milliseconds since the epoch
         */
        long timestamp;
        /**
         * Null for a file made with the no-argument constructor until a load succeeds; save reads
         * it.
         */
        private Playlist playlist;


        PlaylistFile() {
        }


        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }


        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }


        /**
         * load() - read the playlist from the app's private file of that name
         * @param context
         * @param filename
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or is not a saved playlist
         */
        void load(Context context, String filename) throws IOException {
            // A file cancelled beforehand returns with no exception, keeping its playlist and
            // timestamp.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            // A missing file makes openFileInput throw inside this try, so the catch below covers
            // it too: the state becomes FAILED and the FileNotFoundException is rethrown as it is.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined back with newlines, which the JSON parser treats as
                    // whitespace.
                    text.append(line).append('\n');
                }

                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("source", null));
                loaded.title = json.optString("title", null);
                loaded.artist = json.optString("artist", null);
                loaded.description = json.optString("description", null);
                loaded.coverArt = json.optString("coverArt", null);
                // tracks here and timestamp below are required: without either, getJSONArray or
                // getLong throws and the file fails as not a saved playlist.
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    JSONObject jsonTrack = jsonTracks.getJSONObject(i);
                    loaded.tracks.add(new Track(jsonTrack.optString("file", null),
                            jsonTrack.optString("title", null),
                            jsonTrack.optString("description", null),
                            jsonTrack.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // timestamp and playlist change only after every field has parsed, so a failed
                // load keeps the earlier values.
                playlist = loaded;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSONException is a checked exception outside the IOException signature, so it is
                // wrapped with the file name; an IOException passes through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel that came while reading stays in place
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }


        /**
         * save() - write the playlist, stamped with the time now, to the app's private file of
         * that name
         * @param context
         * @param filename
         * @throws IOException
         */
        void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for a cancel first and overwrites CANCELLED with
            // SAVING, so the check at the end sees only a cancel that came while writing.
            state = LoadState.SAVING;
            // Taken before writing and kept even when the write fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // put() leaves out null values, and load() reads a left out value as null
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // playlist must be set by now, by the constructor or a successful load.
                json.put("id", playlist.id);
                json.put("source", playlist.source);
                json.put("title", playlist.title);
                json.put("artist", playlist.artist);
                json.put("description", playlist.description);
                json.put("coverArt", playlist.coverArt);
                JSONArray jsonTracks = new JSONArray();
                // Tracks are written in list order, which load keeps when it reads them back.
                for (Track track : playlist.tracks) {
                    JSONObject jsonTrack = new JSONObject();
                    jsonTrack.put("file", track.file);
                    jsonTrack.put("title", track.title);
                    jsonTrack.put("description", track.description);
                    jsonTrack.put("type", track.type);
                    jsonTracks.put(jsonTrack);
                }
                json.put("tracks", jsonTracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unable to save playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = LoadState.SAVED;
            }
        }
    }


    /**
     * Builds a playlist from a base playlist's id and source and tracks given as parallel arrays.
     * The source is carried over as it is; no feed is downloaded or parsed.
     */
    static class PlaylistExpander {
        /**
         * addTracks moves to ADDING_TRACKS and build to BUILT, unless cancel has set CANCELLED,
         * which neither of them replaces.
         */
        enum ExpanderState { NEW, DOWNLOADING, PARSING, ADDING_TRACKS, BUILT, CANCELLED }

        private final String id;
        private final String source;
        /**
         * Set directly by the caller before build, which copies them into the playlist.
         */
        String title;
        String artist;
        String description;
        String coverArt;
        /**
         * Volatile because the playlist manager cancels it from the main thread while its worker
         * thread builds.
         */
        volatile ExpanderState state = ExpanderState.NEW;
        /**
         * Collects tracks over any number of addTracks calls; each build copies its current
         * contents.
         */
        private final List<Track> tracks = new ArrayList<>();


        PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }


        /**
         * A cancel that comes while addTracks is looping does not stop that loop; it takes effect
         * at the next addTracks or build.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }


        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }


        /**
         * addTracks() - add one track for each file; the other arrays give its title, description
         * and type at the same index
         * @return this expander
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpanderState.ADDING_TRACKS;
                // files decides the count, and the other arrays need at least as many entries:
                // with three files and two titles, two tracks are added before
                // ArrayIndexOutOfBoundsException is thrown at the third.
                for (int i = 0; i < files.length; i++) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            // Returned for chaining, also when cancelled and nothing was added.
            return this;
        }


        /**
         * build() - the playlist built so far, or null once cancelled
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // BUILT does not block a later call, so build can run more than once; every playlist
            // it returns has its own list holding the same Track objects.
            state = ExpanderState.BUILT;
            Playlist playlist = new Playlist(id, source);
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
