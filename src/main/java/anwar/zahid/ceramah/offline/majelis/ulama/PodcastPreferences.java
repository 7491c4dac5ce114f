/*
 * Shows the app's preference screen: onCreate inflates the layout, places a
 * PodcastPreferencesFragment in its content container, and sets up the toolbar as an action bar
 * whose up arrow finishes the activity. A static helper reads the default play mode from the same
 * default shared preferences the fragment edits, so other classes can read it without opening this
 * screen.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity to present the app preferences to the user using the preference
 * fragment.
 *
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Helper method allowing other classes to read the preference.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        // STREAM is returned when no preferences object is available, and the getString default
        // gives the same result when the key has never been stored.
        PlayMode result = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // The stored string must exactly match a PlayMode constant name, because valueOf
            // throws IllegalArgumentException otherwise.
            result = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return result;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Using replace rather than add means a re-created activity swaps the fragment in its
        // container instead of stacking a second one on top.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may have no toolbar; the action bar setup below then applies to whatever
        // action bar the theme provides, if there is one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; the activity finishes,
        // but the event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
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
        // AdLoader.release runs on every stop, after the superclass has finished stopping.
        AdLoader.release(this);
    }
}
