package com.mivorio.dev459376.app768917;

import android.os.Environment;

/** Storage checks made before downloads and before trusting downloaded files. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
