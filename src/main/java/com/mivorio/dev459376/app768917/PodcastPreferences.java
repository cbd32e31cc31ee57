/*
 * Hosts the podcast settings screen. onCreate puts a PodcastPreferencesFragment in the content
 * area and sets up the toolbar as an action bar with an up arrow, which finishes the activity. The
 * static getDefaultPlayMode lets other code read the play mode that the fragment's list stores
 * under the same DEFAULT_PLAY_MODE key.
 */
package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/** Activity that shows the podcast preferences in a {@link PodcastPreferencesFragment}. */
public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key has never been set; the stored string must be the exact
     * name of a PlaybackMode constant, or valueOf throws IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PlaybackMode mode = PlaybackMode.STREAM;
        if (prefs != null)
            mode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen rather than starting a parent activity, and the item is
        // still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

}
