/*
 * Callback that ends a song-info lookup: it removes the fetch dialog, clears the pending track,
 * copies the item and song info into the owner's six track fields, refreshes the views and shows
 * the track-info dialog.
 */
package com.mivorio.dev459376.app768917;

/**
 * Fills the owner's track fields from the song info, then replaces the fetch progress dialog with
 * the track-info dialog.
 */
final class Podcast31019_SongInfoListener implements SongInfoListener {
    final Podcast31019 owner;
    final AudioItem item;

    Podcast31019_SongInfoListener(Podcast31019 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onSongInfo(SongInfo songInfo) {
        owner.removeDialog(Podcast31019.DIALOG_TRACK_INFO_FETCH);
        Podcast31019.clearPendingTrack(owner);
        owner.trackTitle = item.title;
        // A null song info sets artist, album and year to empty strings, so the owner's fields are
        // overwritten either way.
        if (songInfo != null) {
            owner.trackArtist = songInfo.artist;
            owner.trackAlbum = songInfo.album;
            owner.trackYear = songInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast31019.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        Podcast31019.prepareTrackDialog(owner);
        owner.showDialog(Podcast31019.DIALOG_TRACK_INFO);
    }
}
