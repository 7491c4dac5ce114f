/*
 * Shows the home screen's list of titles from home_titles. A tap looks up the same position in
 * home_classes: the "Market238095" entry is handed to Market238095.runIntent, and any other entry
 * is taken as a simple class name in this package and started as an activity. The overrides above
 * onCreate feed the base activity its analytics name and type, layout and toolbar settings.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.os.Bundle;

/**
 * The home screen: lists the app's screens and its store link, the parent of every screen.
 */
public class HomeActivity extends AndromoActivity {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// home_titles and home_classes are parallel arrays, so home_classes must be at least as
		// long as home_titles for every row to have a class.
		final String[] classes = getResources().getStringArray(R.array.home_classes);
		// The home_main layout must hold a ListView with the id list.
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This entry is not started through Class.forName; the return keeps it from
				// reaching that branch.
				if (classes[position].equals("Market238095")) {
					new Market238095().runIntent(HomeActivity.this);
					return;
				}
				try {
					// Entries are simple names, so the package is prefixed: an entry "Foo" starts
					// anwar.zahid.ceramah.offline.majelis.ulama.Foo.
					startActivity(new Intent(HomeActivity.this,
							Class.forName("anwar.zahid.ceramah.offline.majelis.ulama." + classes[position])));
				} catch (ClassNotFoundException e) {
					// A name in home_classes that names no class: nothing opens.
				}
			}
		});
	}
}
