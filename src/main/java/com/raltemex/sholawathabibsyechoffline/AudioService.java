package com.raltemex.sholawathabibsyechoffline;

/**
 * Receives the playlists that the playlist manager hands over, and keeps the last one for the
 * package to read. There is no playback.
 */
class AudioService {
    /**
     * Written on the playlist manager's worker thread, read on any other.
     */
    static volatile Playlist playlist;


    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }


    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
