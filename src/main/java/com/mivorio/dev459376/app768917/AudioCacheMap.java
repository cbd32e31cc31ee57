package com.mivorio.dev459376.app768917;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache held in memory: an entry per URI, made by the first setter call for that
 * URI. It travels as a Parcelable to the services that save and load it, and they keep it in a
 * file with writeTo and readFrom; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Shared and never written to; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    @Override
    public int getProgress(String fromUri) {
        return getItem(fromUri).progress;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        final String path = getPath(fromUri);
        return path.length() > 0 ? path + HttpUtils.PARTIAL_SUFFIX : "";
    }

    /** A folder in the app's external cache directory. */
    @Override
    public String getCacheDirectory() {
        return new File(MivorioApplication.getContext().getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setStatus(String fromUri, int progress, CacheItem.CacheState status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The listener is told only when the state changes. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        final CacheItem item = itemFor(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        itemFor(fromUri).path = toPath;
    }

    @Override
    public void setCompleted(String fromUri, boolean completed) {
        itemFor(fromUri).complete = completed;
    }

    /** The file name the URI names, after a hash of the whole URI so that equal names do not collide. */
    @Override
    public String createPath(String fromUri) {
        final String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Writes the entries in the form readFrom reads. */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.complete);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; --count) {
            final CacheItem item = map.itemFor(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.complete = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the entries in the file's form, so that both have one field list. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
