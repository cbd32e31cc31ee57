package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An ordered list of tracks with a current track (the cursor, -1 when none) and the settings the
 * player and the screens read. Lists are built by a PlaylistExpander and saved and loaded as JSON
 * by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How the player moves on when a track ends: MANUAL waits for the listener. */
    public enum AdvanceMode {
        MANUAL
    }

    /** Who moves the current track: MANUAL is the listener's prev/next. */
    public enum ChangeSource {
        MANUAL
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Folder under the app's assets that asset items' uris are relative to. */
    public String assetFolder;
    /** Class name of the screen that shows one track, and its simple name, which also matches it under another package. */
    public String activityName;
    public String activityNameFragment;
    /** When the tracks were built or fetched (ms since the epoch); saving and loading keep it. */
    public long timestamp;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when a track-types entry is a feed with a file, so the list is fetched by a manager's EXPAND. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(trackFilesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; there is nothing to set up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The index of this very object, else of the first item with its uri; -1 when none. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return item != null ? indexOfUri(item.uri) : -1;
    }

    /** One step back in list order; from the first track only ALL_TRACKS wraps to the last. */
    public void previous() {
        int count = items.size();
        if (currentIndex > 0) {
            currentIndex--;
        } else if (count > 0) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
        }
    }

    /**
     * The next track: with SHUFFLE any other track, else the one after; from the last track only
     * ALL_TRACKS wraps to the first.
     */
    public void next(ChangeSource source) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (currentIndex < 0) {
                currentIndex = random.nextInt(count);
            } else {
                int index = random.nextInt(count - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            }
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** The same logical list (same id), in this or another instance, e.g. reloaded or expanded again. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance, so its cursor and state are the ones shown. */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    /** A load, save or expansion, which the managers watch and cancel from another thread. */
    abstract static class Job {
        /** The managers write CANCELLED here from another thread. */
        public volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }

    /**
     * Builds a playlist: settings from a Context or from the list being expanded, tracks from the
     * four track arrays, with feed entries fetched over HTTP and replaced by their episodes.
     */
    public static class PlaylistExpander extends Job {

        /** The last list built under each id, whose settings an expansion of that id takes over. */
        private static final Map<String, Playlist> seeds = new HashMap<String, Playlist>();

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClass;
        public String assetFolder;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile HttpURLConnection connection;

        /** Settings only: the app's asset folder. */
        public PlaylistExpander(Context context) {
            assetFolder = context.getString(R.string.playlist_asset_folder);
        }

        /** Keeps the settings of the list last built under this id, which the managers do not copy. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            Playlist seed;
            synchronized (seeds) {
                seed = seeds.get(id);
            }
            if (seed != null) {
                advanceMode = seed.advanceMode;
                detailActivityClass = seed.activityName;
                assetFolder = seed.assetFolder;
            }
        }

        /** Adds the tracks of the four arrays as they are, with no network. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each feed entry replaced by the feed's episodes in feed
         * order. A feed that cannot be fetched or read fails the whole expansion: then, as after a
         * cancel, toPlaylist gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        items.addAll(fetchFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Fetches on a thread of its own and waits for it here, so that a cancel ends the wait at once even where
         * HttpURLConnection.disconnect cannot break a read that is under way.
         */
        private List<AudioItem> fetchFeed(final String url) throws IOException, XmlPullParserException {
            FutureTask<List<AudioItem>> fetch = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
                @Override
                public List<AudioItem> call() throws Exception {
                    return download(url);
                }
            });
            Thread thread = new Thread(fetch, "feed " + url);
            thread.setDaemon(true);
            thread.start();
            while (!isCancelled()) {
                try {
                    return fetch.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // still waiting on the host
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(url);
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof XmlPullParserException) {
                        throw (XmlPullParserException) e.getCause();
                    }
                    throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
                }
            }
            throw new IOException("Cancelled");
        }

        private List<AudioItem> download(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** The items of an RSS feed that have an enclosure; "HH:MM:SS", "MM:SS" or seconds for the duration. */
        private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem item = null;
            for (int event = parser.nextTag(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (parser.getDepth() == 1 && !"rss".equals(name)) {
                    throw new IOException("Not an RSS feed: " + name);
                } else if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    episodes.add(item);
                } else if (item == null) {
                    continue;
                } else if ("enclosure".equals(name)) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    item.title = parser.nextText();
                } else if ("description".equals(name)) {
                    item.description = parser.nextText();
                } else if ("pubDate".equals(name)) {
                    item.pubDate = parser.nextText();
                } else if ("author".equals(name) || "itunes:author".equals(name)) {
                    item.author = parser.nextText();
                } else if ("itunes:duration".equals(name)) {
                    item.duration = 0;
                    try {
                        for (String part : parser.nextText().trim().split(":")) {
                            item.duration = item.duration * 60 + Integer.parseInt(part);
                        }
                    } catch (NumberFormatException e) {
                        item.duration = 0;
                    }
                }
            }
            List<AudioItem> playable = new ArrayList<AudioItem>();
            for (AudioItem episode : episodes) {
                if (episode.uri != null && episode.uri.length() > 0) {
                    playable.add(episode);
                }
            }
            return playable;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /** The list of the tracks added so far, stamped now. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.assetFolder = assetFolder;
            playlist.activityName = detailActivityClass;
            if (detailActivityClass != null) {
                playlist.activityNameFragment = detailActivityClass.substring(detailActivityClass.lastIndexOf('.') + 1);
            }
            playlist.items.addAll(items);
            playlist.timestamp = System.currentTimeMillis();
            synchronized (seeds) {
                seeds.put(id, playlist);
            }
            return playlist;
        }

        /** The expanded list; null when the expansion failed, was cancelled or has not run. */
        public Playlist toPlaylist() {
            return state == PlaylistLoader.State.FINISHED ? build() : null;
        }
    }

    /** Saves a playlist as JSON in the app's files, or loads one from there. */
    public static class PlaylistLoader extends Job {

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** The loaded list's timestamp: when it was expanded. */
        public long timestamp;

        private final Playlist playlist;
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = loaded.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /** The list that load read. */
        public Playlist createPlaylist(Context context) {
            return loaded;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = State.FINISHED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("timestamp", playlist.timestamp);
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("description", playlist.description);
            object.put("imageUrl", playlist.imageUrl);
            object.put("author", playlist.author);
            object.put("link", playlist.link);
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("advanceMode", playlist.advanceMode.name());
            object.put("playbackState", playlist.playbackState.name());
            object.put("assetFolder", playlist.assetFolder);
            object.put("activityName", playlist.activityName);
            object.put("activityNameFragment", playlist.activityNameFragment);
            object.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("pubDate", item.pubDate);
                o.put("author", item.author);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("category", item.category);
                o.put("duration", item.duration);
                o.put("trackType", item.trackType.name());
                items.put(o);
            }
            object.put("items", items);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.timestamp = object.getLong("timestamp");
            playlist.id = string(object, "id");
            playlist.title = string(object, "title");
            playlist.description = string(object, "description");
            playlist.imageUrl = string(object, "imageUrl");
            playlist.author = string(object, "author");
            playlist.link = string(object, "link");
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            playlist.advanceMode = AdvanceMode.valueOf(object.getString("advanceMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(object.getString("playbackState"));
            playlist.assetFolder = string(object, "assetFolder");
            playlist.activityName = string(object, "activityName");
            playlist.activityNameFragment = string(object, "activityNameFragment");
            JSONArray items = object.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.pubDate = string(o, "pubDate");
                item.author = string(o, "author");
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.category = string(o, "category");
                item.duration = o.getInt("duration");
                playlist.items.add(item);
            }
            playlist.currentIndex = object.getInt("currentIndex");
            return playlist;
        }

        /** Null for a missing key (JSONObject.put drops null values). */
        private static String string(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }
    }
}
