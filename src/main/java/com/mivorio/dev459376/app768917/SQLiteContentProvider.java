/*
 * Abstract content provider base that holds a Boolean flag with a separate value for each calling
 * thread.
 */
package com.mivorio.dev459376.app768917;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * A per-thread flag.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
