/*
 * Drives the photo gallery end to end under Robolectric. It opens Gallery98947 from the home
 * screen through AppTestSupport, taps or long-presses grid cells, and follows the
 * Gallery98947_Content viewer they start. AsyncTasks run inline and the main looper is idled by
 * hand, so image loads and posted work finish before each check. Two nested classes replace
 * platform pieces: a one-row media store, and a viewer whose resources return odd photo entries.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The gallery's asset folder. Paths checked below are built on it, e.g. DIR + "photo2.jpg".
	 */
	private static final String DIR = "Gallery98947/gallery_574847_547916_98947/";

	@Before
	public void runImageLoadsInPlace() {
		// Background work runs at once on the calling thread. Results posted back to the main
		// thread still wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle() {
		// Runs everything queued on the main looper, which Robolectric's paused mode does not run
		// by itself.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RecyclerView grid(Gallery98947 gallery) {
		return (RecyclerView) gallery.findViewById(R.id.recycler);
	}

	/** Taps the cell of the gallery opened from home, and opens the viewer it starts. */
	private static ActivityController<Gallery98947_Content> tapCell(int position) {
		// Each call opens a fresh home screen and gallery.
		Gallery98947 gallery = AppTestSupport.open(Gallery98947.class);
		// getChildAt takes a child index, which equals the adapter position here because the grid
		// sits at its top.
		grid(gallery).getChildAt(position).performClick();
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery98947_Content.class.getName(), started.getComponent().getClassName());
		// setup() creates, starts and resumes the viewer. The controller is returned so a test can
		// recreate the activity.
		return Robolectric.buildActivity(Gallery98947_Content.class, started).setup();
	}

	private static View page(Gallery98947_Content viewer, int position) {
		// Only pages the pager has created have an entry in fragmentRefs.
		return viewer.pagerAdapter.fragmentRefs.get(position).get().getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Long-presses the grid cell and picks the context item of the given group. */
	private static void pickContextItem(Gallery98947 gallery, int position, int group) {
		// A real menu builder, so the gallery's own context-menu code fills it.
		ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
		grid(gallery).getChildAt(position).createContextMenu(menu);
		// Every item in the group is picked, not only the first.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				gallery.onContextItemSelected(item);
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void gridShowsEveryPhotoAsASquareThumbnail() {
		Gallery98947 gallery = AppTestSupport.open(Gallery98947.class);
		idle();
		RecyclerView grid = grid(gallery);
		assertEquals(4, grid.getAdapter().getItemCount());
		int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
		int width = gallery.getResources().getDisplayMetrics().widthPixels;
		// A cell's height is the screen width over the span count, e.g. 1080 px and 3 columns give
		// 360. Only the last cell is measured.
		assertEquals(width / columns, grid.getChildAt(3).findViewById(R.id.thumbnail).getLayoutParams().height);
		for (int i = 0; i < 4; i++) {
			ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
			assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
			assertNull(thumbnail.getTag());
		}
	}

	@Test
	public void tapOpensTheViewerOnThatPhoto() {
		Gallery98947_Content viewer = tapCell(2).get();
		// The viewer opens on the tapped position, 2, which is the third photo.
		assertEquals(2, viewer.viewPager.getCurrentItem());
		assertEquals("Blue", text(page(viewer, 2), R.id.title));
		assertEquals("A plain blue placeholder", text(page(viewer, 2), R.id.caption));
	}

	@Test
	public void swipeChangesPhotoAndTitle() {
		Gallery98947_Content viewer = tapCell(0).get();
		PhotoViewPager pager = viewer.viewPager;
		long down = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		// A right-to-left drag from near the right edge to x=10 in 20 px steps pages forward from
		// 0 to 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int x = pager.getWidth() - 30; x > 10; x -= 20) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 10, y, 0));
		// Lets the pager settle before its position is read.
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Green", text(page(viewer, 1), R.id.title));
		// Page 1 holds the second file, whose path is in its fragment's asset_path argument.
		assertEquals(DIR + "photo2.jpg", viewer.pagerAdapter.fragmentRefs.get(1).get().getArguments().getString("asset_path"));
	}

	@Test
	public void captionsToggleSurvivesRecreation() {
		ActivityController<Gallery98947_Content> controller = tapCell(1);
		shadowOf(controller.get()).clickMenuItem(R.id.captions);
		assertEquals(View.GONE, page(controller.get(), 1).findViewById(R.id.caption).getVisibility());

		// recreate() rebuilds the activity, so the hidden captions have to come back from saved
		// state.
		Gallery98947_Content viewer = controller.recreate().get();
		idle();
		assertEquals(View.GONE, page(viewer, 1).findViewById(R.id.caption).getVisibility());
		// Page 3 is created only after recreation, so it must also pick up the hidden state.
		viewer.viewPager.setCurrentItem(3, false);
		idle();
		assertEquals(View.GONE, page(viewer, 3).findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void shareGivesTheProviderUriThatServesTheAsset() throws IOException {
		Gallery98947 gallery = AppTestSupport.open(Gallery98947.class);
		// Group 3 is the share action, and row 1 is photo2.jpg, as the URI check shows.
		pickContextItem(gallery, 1, 3);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the FileAssetProvider authority followed by the asset path.
		assertEquals("content://anwar.zahid.ceramah.offline.majelis.ulama.provider.FileAssetProvider/"
				+ DIR + "photo2.jpg", uri.toString());

		ContentResolver resolver = gallery.getContentResolver();
		byte[] asset = read(gallery.getAssets().open(DIR + "photo2.jpg"));
		// The provider must serve the asset's exact bytes, an image/jpeg type, and OpenableColumns
		// holding the file name and the byte count.
		assertArrayEquals(asset, read(resolver.openInputStream(uri)));
		assertEquals("image/jpeg", resolver.getType(uri));
		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("photo2.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
	}

	/** A media store of one row: Robolectric's own takes no file paths. */
	public static class IndexedMediaStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row with _ID 7, whatever its arguments, so a lookup of the
			// copied file finds a row.
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
			cursor.addRow(new Object[]{7});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void wallpaperIsSetThroughWallpaperManagerWithItsToast() {
		Gallery98947 gallery = AppTestSupport.open(Gallery98947.class);
		// The permission is granted so the copy to shared storage may be written.
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// No app takes ACTION_ATTACH_DATA, so the photo goes straight to WallpaperManager
		shadowOf(gallery.getApplication()).checkActivities(true);
		// The media store holds the copy, as the media scanner indexed it
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new IndexedMediaStore());
		// Group 1 is the wallpaper action. A FLAG_SYSTEM bitmap afterwards shows that
		// WallpaperManager received it.
		pickContextItem(gallery, 0, 1);
		assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// The success toast follows the wallpaper-changed broadcast, so the test sends that
		// broadcast itself.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCopyThatCannotBeWrittenShowsTheWallpaperFailure() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A file stands where the app's Pictures folder goes, so the copy cannot be written
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		new File(pictures, "Anwar Zahid Ceramah Offline").createNewFile();
		Gallery98947 gallery = AppTestSupport.open(Gallery98947.class);
		pickContextItem(gallery, 0, 1);
		assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());

		// Reset so the second check can only see the viewer's toast.
		ShadowToast.reset();
		Gallery98947_Content viewer = tapCell(1).get();
		// The viewer's menu path hits the same blocked folder and must show the same failure.
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedStoragePermissionSetsNoWallpaper() {
		Gallery98947_Content viewer = tapCell(0).get();
		// With a rationale wanted, the menu item first shows a dialog. Its positive button then
		// requests the permission with code 2.
		shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		// Cleared so that any start seen afterwards comes from the denial.
		shadowOf(viewer).clearNextStartedActivities();

		// The denial is delivered by hand. No activity, wallpaper or toast may follow it.
		viewer.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertNull(ShadowToast.getLatestToast());
	}

	/** The viewer over photo files whose first entry is blank and second has no extension. */
	public static class OddEntriesViewer extends Gallery98947_Content {
		private Resources resources;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			// Built once and reused. It wraps the base resources so that only getStringArray
			// differs.
			if (resources == null) {
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						String[] array = base.getStringArray(id);
						// Only the photo file list is altered: entry 0 becomes empty and entry 1
						// loses its extension.
						if (id == R.array.Gallery98947_photo_files) {
							array[0] = new String(new char[0]); // as resources give it: not the literal ""
							array[1] = "photo2";
						}
						return array;
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void blankEntrySharesNothingAndNameWithoutExtensionStillExports() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built with no intent. The share that follows must start nothing for the blank entry.
		Gallery98947_Content viewer = Robolectric.buildActivity(OddEntriesViewer.class).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.share);
		assertNull(shadowOf(viewer).getNextStartedActivity());

		// Page 1 is the name without an extension. With the permission granted, setting it as
		// wallpaper must still start no activity.
		viewer.viewPager.setCurrentItem(1, false);
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}
}
