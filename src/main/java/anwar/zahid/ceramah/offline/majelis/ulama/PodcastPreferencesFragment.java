package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference fragment that shows the podcast preferences and keeps the
 * summaries of list preferences up to date.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in a() and read in onResume. The screen must contain a ListPreference with key
     * DEFAULT_PLAY_MODE, or onResume fails.
     */
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must run after super.onCreate, otherwise it throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen;
            preferenceScreen = this.a_4.a(d_3, b());
            PreferenceManager preferenceManager = this.a_4;
            boolean flag;
            if (preferenceScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }
                preferenceManager.c = preferenceScreen;
                flag = true;
            } else {
                flag = false;
            }
            if (flag && preferenceScreen != null) {
                b = true;
                if (c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        playModePreference =
                (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause and registered again on resume, so summaries update only while the
        // fragment is in front.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed here because changes made while paused never reach the
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys are handled. Preferences of other types are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }

    }
}
