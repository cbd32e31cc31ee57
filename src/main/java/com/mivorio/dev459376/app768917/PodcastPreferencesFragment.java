package com.mivorio.dev459376.app768917;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                      implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Throws unless a_4 is set, which the message ties to super.onCreate having run.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = a_4.a(d_3, getPreferenceScreen());
        PreferenceManager preferenceManager = a_4;
        //Replace the current screen of the manager if it changed
        boolean result;
        // The screen is swapped only when it differs. The old one gets l() before it is replaced.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && preferenceScreen != null) {
            b = true;

            // Message 1 is posted only if none is pending, so repeated calls do not queue
            // duplicates.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        //Get a few preference objects so we can control them
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    @Override
    public void onResume() {
        // playModePreference comes from a(). If DEFAULT_PLAY_MODE is not on the screen, this
        // throws NullPointerException.
        super.onResume();
        //Refresh the summaries to reflect their changed state
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // The listener is registered here and removed in onPause, so it only runs while the
        // fragment is resumed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null for keys not on this screen. instanceof is false for null,
        // so such keys are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listp = (ListPreference)pref;
            listp.a(listp.f());
        }
    }
}
