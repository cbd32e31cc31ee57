package com.mivorio.dev459376.app768917;

import android.widget.Toast;

/**
 * Closes the downloading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class Podcast31018_TrackInfoUnavailable implements Runnable {
    final Podcast31018 owner;

    Podcast31018_TrackInfoUnavailable(Podcast31018 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast31018.DIALOG_DOWNLOADING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
