package com.mivorio.dev459376.app768917;

import android.widget.Toast;

/**
 * Closes the fetch progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class Podcast31019_TrackInfoUnavailable implements Runnable {
    final Podcast31019 owner;

    Podcast31019_TrackInfoUnavailable(Podcast31019 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast31019.DIALOG_TRACK_INFO_FETCH);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
