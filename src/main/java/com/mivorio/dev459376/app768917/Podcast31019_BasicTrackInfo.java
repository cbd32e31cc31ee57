/*
 * Runnable that closes the fetch dialog, clears the owner's pending track, prepares the track
 * dialog, writes the six track fields on the owner and then shows the track-info dialog.
 */
package com.mivorio.dev459376.app768917;

/**
 * Shows the track-info dialog with only the item's title and description; the other track fields
 * are cleared.
 */
final class Podcast31019_BasicTrackInfo implements Runnable {
    final Podcast31019 owner;
    final AudioItem item;

    Podcast31019_BasicTrackInfo(Podcast31019 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast31019.DIALOG_TRACK_INFO_FETCH);
        Podcast31019.clearPendingTrack(owner);
        Podcast31019.prepareTrackDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // updateTrackViews runs only after all six fields are set, and showingTrackInfo is raised
        // just before the dialog is shown.
        Podcast31019.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast31019.DIALOG_TRACK_INFO);
    }
}
