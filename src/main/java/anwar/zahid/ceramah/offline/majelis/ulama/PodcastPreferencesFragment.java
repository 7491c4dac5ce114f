/*
 * Shows the preferences inflated from podcast_preferences and keeps each ListPreference summary
 * showing its chosen entry. onResume sets the play-mode summary and registers the fragment as a
 * listener on the default shared preferences; onPause unregisters it. As a result, summaries
 * update only while the fragment is resumed.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference fragment that shows the podcast preferences and keeps the
 * summaries of list preferences up to date.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences and read in onResume. The screen must contain a ListPreference
     * with key DEFAULT_PLAY_MODE, or onResume fails.
     */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The lookup must come after addPreferencesFromResource, since findPreference searches
        // only the screen already inflated.
        playModePreference =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener reacts only to changes, so the play-mode summary is set here from the
        // stored entry each time the screen resumes.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Registration here is paired with unregistration in onPause, so callbacks never reach
            // a fragment that is not resumed.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen give null, and null fails the instanceof test, so those
        // changes are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // The summary shows the entry label for the new value rather than the stored value
            // string.
            preference.setSummary(listPreference.getEntry());
        }

    }
}
