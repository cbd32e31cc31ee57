package com.mivorio.dev459376.app768917;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details for the track-info dialog. The screens keep the
 * running one so that they can cancel it; the result goes to a listener on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
