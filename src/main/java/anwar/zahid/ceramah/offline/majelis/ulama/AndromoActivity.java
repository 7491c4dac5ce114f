package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through the {@link #setContentView()} hook, sets up
 * its toolbar and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called with the screen's layout resource through setContentView(int). */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
	}

	/** The style applied to detail screens before their layout. */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu; with swatch true the toolbar colour hook is called,
	 * with -1 as no colour is taken from an image.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean swatch) {
		if (swatch) {
			onToolbarSwatchReady(-1, -1);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Toolbar colour and its text colour, -1 for none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isDetailActivity() && isParentReachable()) {
				try {
					Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (ClassNotFoundException e) {
					return false;
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether Up can go to a screen's parent. */
	public static class ParentChecker {
		/** True when the screen names a parent class, other than itself, that this app has. */
		public boolean isReachable(Activity activity, String themeName) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			try {
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}
}
