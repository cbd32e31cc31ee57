/*
 * Callback that ends a song-info lookup: it removes the downloading dialog, clears the pending
 * track, copies the item and song info into the owner's six track fields, refreshes the views and
 * shows the track-info dialog.
 */
package com.mivorio.dev459376.app768917;

/**
 * Fills the owner's track fields from the song info, then replaces the downloading dialog with
 * the track-info dialog.
 */
final class Podcast31018_SongInfoListener implements SongInfoListener {
    final Podcast31018 owner;
    final AudioItem item;

    Podcast31018_SongInfoListener(Podcast31018 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onSongInfo(SongInfo songInfo) {
        owner.removeDialog(Podcast31018.DIALOG_DOWNLOADING_TRACK_INFO);
        Podcast31018.clearPendingTrack(owner);
        owner.trackInfoTitle = item.title;
        // A null song info sets artist, album and year to empty strings, so the owner's fields are
        // overwritten either way.
        if (songInfo != null) {
            owner.trackInfoArtist = songInfo.artist;
            owner.trackInfoAlbum = songInfo.album;
            owner.trackInfoYear = songInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast31018.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        Podcast31018.prepareTrackDialog(owner);
        owner.showDialog(Podcast31018.DIALOG_TRACK_INFO);
    }
}
