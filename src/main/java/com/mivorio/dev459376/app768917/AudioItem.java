package com.mivorio.dev459376.app768917;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: an episode file, a bundled asset, a file on the device or a live stream. */
public class AudioItem implements Parcelable {

    /** What a track's uri names; the podcasts' track-type arrays hold these names in lower case. */
    public enum TrackType {
        /** An audio file on a web server: streamed, or downloaded into the cache. */
        AUDIO,
        /** An audio file bundled in the app's assets, under the playlist's asset folder. */
        ASSET,
        /** An audio file on the device. */
        LOCAL_FILE,
        /** A live stream (Shoutcast): streamed only. */
        LIVE_STREAM,
        /** An RSS podcast feed, expanded into its episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track-type array entry names; AUDIO when it names none. */
        public static TrackType parse(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return AUDIO;
            }
        }
    }

    public String uri = "";
    public String title;
    public String description;
    public String pubDate;
    public String author;
    public String artist;
    public String album;
    public String category;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Fetched over the network. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that the cache can download (not a stream or a feed). */
    public boolean isDownloadable() {
        return isRemote() && trackType == TrackType.AUDIO;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /** Played from the app or the device, with no network and no cache. */
    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    /** Played from outside the download cache: the same items as {@link #isLocal()}. */
    public boolean isExternal() {
        return isLocal();
    }

    /** The uri names a file on the device, i.e. a complete copy. */
    public boolean isCached() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isCompleteDownload() {
        return isCached();
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    public boolean isStreamOnly() {
        return isLiveStream();
    }

    /** Same uri and title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(category);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.category = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
