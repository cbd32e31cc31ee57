/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary set
 * to the label of its chosen value. The play-mode summary is set on each resume; after that, a
 * listener registered only between onResume and onPause updates any list preference whose value
 * changes.
 */
package com.mivorio.dev459376.app768917;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                      implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cached in onCreatePreferences so that onResume can refresh its summary.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        //Get a few preference objects so we can control them
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Pairs with the registration in onResume, so no summary updates run while the
            // fragment is not in front.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    @Override
    public void onResume() {
        // playModePreference comes from onCreatePreferences(). If DEFAULT_PLAY_MODE is not on the
        // screen, this throws NullPointerException.
        super.onResume();
        //Refresh the summaries to reflect their changed state
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = findPreference(key);
        // Keys with no matching preference on this screen give null and are ignored, as are
        // preferences that are not lists.
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)pref;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
