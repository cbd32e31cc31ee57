/*
 * Checks Playlist on its own under Robolectric: item lookup, moving between tracks under each
 * repeat and shuffle mode, playlist identity, a failed feed expansion and a save and load round
 * trip. Playlists are built through PlaylistExpander.expand with audio tracks only, so no network
 * is used, except in the expansion test, which points at a port on the local machine with no
 * server.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A list of audio tracks a, b, ... built with no network. */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "audio");
        // The uris double as titles and descriptions; only the uri matters to these tests.
        return new Playlist.PlaylistExpander(id, "t").expand(uris, uris, uris, types).toPlaylist();
    }

    @Test
    public void indexOfItemFindsTheObjectFirstThenTheUri() {
        Playlist playlist = list("p", "a", "b", "a");
        // The third item's uri "a" also matches index 0, so getting 2 shows that the object itself
        // is looked up first.
        assertEquals(2, playlist.indexOfItem(playlist.getItem(2)));
        // A new item with uri "a" and another title falls back to the first uri match.
        assertEquals(0, playlist.indexOfItem(new AudioItem("a", "other", null, AudioItem.TrackType.AUDIO)));
        assertEquals(-1, playlist.indexOfItem(new AudioItem("c", null, null, AudioItem.TrackType.AUDIO)));
        // An index past the end gives null, not an exception.
        assertNull(playlist.getItem(3));
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAllTracks() {
        Playlist playlist = list("p", "a", "b", "c");
        // From a fresh playlist, next lands on 0, and previous at 0 does not wrap unless all
        // tracks repeat.
        playlist.next(Playlist.ChangeSource.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 2.
        playlist.next(Playlist.ChangeSource.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 goes on to 0, and 0 goes back to 2.
        playlist.next(Playlist.ChangeSource.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty shuffled steps over three tracks; each must stay in range and move off the
        // current track.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.ChangeSource.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void samePlaylistIsTheSameIdAcrossInstances() {
        Playlist playlist = list("p", "a");
        Playlist reloaded = list("p", "a", "b");
        assertTrue(playlist.isSamePlaylist(reloaded));
        assertFalse(playlist.isIdentical(reloaded));
        assertFalse(playlist.isSamePlaylist(list("q", "a")));
        // Playlists with null ids never count as the same, even with equal items.
        assertFalse(list(null, "a").isSamePlaylist(list(null, "a")));
    }

    @Test
    public void expansionFailsWhenTheFeedHostIsUnreachable() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t");
        // The item is typed as a feed, so expand tries to fetch it from port 1.
        String[] feed = {"http://localhost:1/feed.xml"};
        assertNull(expander.expand(feed, feed, feed, new String[]{"feed"}).toPlaylist());
        // After failing, the expander reports neither running nor cancelled.
        assertFalse(expander.isCancelled() || expander.isRunning());
    }

    @Test
    public void loaderRoundTripsEveryField() throws Exception {
        Playlist playlist = list("p", "a", "b");
        // Both the playlist's and an item's public fields get non-default values, so a field that
        // is dropped on save shows up as a mismatch.
        fill(playlist);
        fill(playlist.getItem(0));
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist loaded = loader.createPlaylist(context);
        assertNotSame(playlist, loaded);
        // The loader keeps the saved timestamp, which fill set to 4242.
        assertEquals(playlist.timestamp, loader.timestamp);
        assertFieldsEqual(playlist, loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        assertFieldsEqual(playlist.getItem(0), loaded.getItem(0));
        assertFieldsEqual(playlist.getItem(1), loaded.getItem(1));
    }

    /** Gives every public field a value that is not its default. */
    private static void fill(Object object) throws Exception {
        for (Field field : instanceFields(object)) {
            Class<?> type = field.getType();
            if (type == String.class) {
                // A non-ASCII letter and a double quote, so the save has to escape and encode
                // strings.
                field.set(object, field.getName() + " \u00e9\"");
            } else if (type == int.class || type == long.class) {
                field.set(object, type == int.class ? (Object) 42 : (Object) 4242L);
            } else {
                Object[] values = type.getEnumConstants();
                field.set(object, values[values.length - 1]);
            }
        }
    }

    private static void assertFieldsEqual(Object expected, Object actual) throws Exception {
        for (Field field : instanceFields(expected)) {
            assertEquals(field.getName(), field.get(expected), field.get(actual));
        }
    }

    private static java.util.List<Field> instanceFields(Object object) {
        java.util.List<Field> fields = new java.util.ArrayList<Field>();
        // getFields returns public fields only, inherited ones included.
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
        }
        return fields;
    }
}
