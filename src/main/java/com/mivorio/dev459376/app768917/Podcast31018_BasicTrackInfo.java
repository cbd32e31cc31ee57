/*
 * Runnable that closes the downloading dialog, clears the owner's pending track, prepares the
 * track dialog, writes the six track fields on the owner and then shows the track-info dialog.
 */
package com.mivorio.dev459376.app768917;

/**
 * Shows the track-info dialog with only the item's title and description; the other track fields
 * are cleared.
 */
final class Podcast31018_BasicTrackInfo implements Runnable {
    final Podcast31018 owner;
    final AudioItem item;

    Podcast31018_BasicTrackInfo(Podcast31018 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast31018.DIALOG_DOWNLOADING_TRACK_INFO);
        Podcast31018.clearPendingTrack(owner);
        Podcast31018.prepareTrackDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackViews runs only after all six fields are set, and showingTrackInfo is raised
        // just before the dialog is shown.
        Podcast31018.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast31018.DIALOG_TRACK_INFO);
    }
}
