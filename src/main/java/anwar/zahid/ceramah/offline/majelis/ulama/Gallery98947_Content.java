/*
 * Shows the photos listed in the Gallery98947 string arrays as swipeable pages, each page a
 * PhotoViewerFragment built from an asset path, a title and a caption taken at the same index. One
 * captionState flag is pushed to pages as they scroll or are selected. The options menu toggles
 * it, and it is saved and restored when the activity is recreated. Sharing wraps a content URI for
 * the asset in a chooser. Setting a wallpaper first passes through ensureStoragePermission;
 * setAsWallpaper then either streams the asset to WallpaperManager or exports it to the Pictures
 * folder and offers it to an ACTION_ATTACH_DATA chooser.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery98947_Content extends AndromoActivity implements
        ViewPager.OnPageChangeListener {

	/**
	 * Static, so it is shared by every instance; it is read only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new ParentChecker();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int selectedPosition = AdapterView.INVALID_POSITION;
    private static final String SI_CAPTION_STATE = "CaptionState";
    private static final String KEY_INDEX_POSITION = "index_position";
    /**
     * Stays true here, so onCreate always honours the index_position extra when one is present.
     */
    private boolean restorePosition = true;
    /**
     * False when IntentLauncher reports no wallpaper support; the wallpaper menu entries are then
     * removed and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !IntentLauncher.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set by setImageAsWallpaper before streaming and cleared on IOException or by the receiver,
     * so the success toast follows a change started through that method.
     */
    private boolean wallpaperPending = false;
    /**
     * Passed to requestPermissions from the rationale dialog; it is set to 2, the code
     * onRequestPermissionsResult acts on.
     */
    private int permissionRequestCode;
    /**
     * Only a starting value; onCreate overwrites it from the saved state or from captionsEnabled.
     */
    private boolean captionState = captionsEnabled;
    private AdManager adManager = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Acts on the page currently shown in the pager, not on the view the menu was opened from.
        int position = viewPager.getCurrentItem();
        if (position != AdapterView.INVALID_POSITION) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The wallpaper is not set here; ensureStoragePermission sets it at once
                        // if write access is granted, or later from onRequestPermissionsResult.
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        final Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Two routes: before Gingerbread, unless WallpaperHelper requires an export, the asset is
     * streamed to WallpaperManager; otherwise the asset is copied to a file, given a MediaStore
     * row, and handed to a "set as" chooser.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperHelper.requiresExport()) {
            // Older devices set the wallpaper straight from the asset
            final String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                setImageAsWallpaper(assetPath);
            }
        } else if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // Export the image and hand it to a "set as" activity
                Uri mediaUri = exportImageToPictures(position,
                        wallpaperEnabled);
                // A null result means the export could not be written, for example on an
                // IOException during the copy.
                if (mediaUri == null) {
                    Toast.makeText(this,
                            R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                File file = new File(mediaUri.getPath());
                String photoAbsolutePath = file.getAbsolutePath();
                Uri photoUri = null;
                // Reuse the media store entry of the exported file, or insert one
                ContentResolver contentResolver = getContentResolver();
                Cursor c = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{photoAbsolutePath}, null);
                // The first matching row's _ID is appended to the external images URI, for example
                // id 42 gives that URI followed by "/42".
                if (c != null && c.moveToFirst()) {
                    int id = c.getInt(c
                            .getColumnIndex(MediaStore.MediaColumns._ID));
                    photoUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA,
                            photoAbsolutePath);
                    photoUri = contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                }
                // Closed after both branches because the cursor is needed in the first and not
                // used after.
                if (c != null) {
                    c.close();
                }

                if (photoUri != null) {
                    // ACTION_ATTACH_DATA with an image type lets the user pick any app that can
                    // use the image, such as a wallpaper setter; the grant flags give that app
                    // access to the content URI.
                    Intent launchIntent = new Intent(
                            Intent.ACTION_ATTACH_DATA);
                    launchIntent.setDataAndType(photoUri, "image/*");
                    launchIntent.putExtra("mimeType", "image/*");

                    // Add permission flags to the Intent
                    launchIntent
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(
                            launchIntent,
                            getString(R.string.set_as_chooser_title));

                    // Needed because the chooser is started as a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // No activity can handle the chooser, so fall back
                        if (WallpaperHelper.hasFallbackHandler()) {
                            WallpaperHelper.launchFallbackHandler(this);
                        } else {
                            try {
                                setImageAsWallpaper(assetPath);
                            } catch (NullPointerException e) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }

	@Override
	public void onPageScrollStateChanged(final int state) {
    }

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Both the current and the next page are updated because both can be partly visible during
        // a drag; position + 1 past the last page is skipped by the range check in
        // updateFragmentCaptions.
        updateFragmentCaptions(position, captionState, false);
        updateFragmentCaptions(position + 1, captionState, false);
    }

	@Override
	public void onPageSelected(int position) {
        viewPager.touchTarget = null;
        updateFragmentCaptions(position, captionState, false);
    }

	@Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery98947_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

	/**
	 * Unpinned detail styles are swapped for their pinned counterparts; any other style id is
	 * returned unchanged.
	 */
	@Override
    protected int getDetailOverridesResId() {
        // Do detail override checks
        int detailOverrides = super.getDetailOverridesResId();
        if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverrides = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverrides;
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
        return true;
    }

	@Override
    protected boolean isParentReachable() {
        return (navigationHelper.isReachable(this, "material"));
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery98947_activity_title);
        if (savedInstanceState != null) {
            // Defaults to true when the key is absent from the saved bundle.
            captionState = savedInstanceState.getBoolean(SI_CAPTION_STATE,
                    true);
        } else {
            captionState = captionsEnabled;
        }

        adManager = AdManager.getInstance(this);
        final IntentFilter wallpaperIntentFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16dp page gap is converted to pixels for the current screen, for example 32 px at a
        // density of 2.0.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePosition) {
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            int indexPosition = AdapterView.INVALID_POSITION;
            if (b != null) {
                // The default -1 equals AdapterView.INVALID_POSITION, so a missing extra leaves
                // the pager on page 0.
                indexPosition = b.getInt(KEY_INDEX_POSITION, -1);
            }

            if (indexPosition != AdapterView.INVALID_POSITION) {
                // Jumps straight to the page with no scroll animation.
                viewPager.setCurrentItem(indexPosition, false);
            }
        }

        LinearLayout contentAdLayout;
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Items switched off by the flags are removed from the inflated menu.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, always shown as an action with
            // a share icon.
            final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0,
                    R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.captions:
                // The current page is updated with userRequested true; the other live pages are
                // updated with false.
                captionState = !captionState;
                final int position = viewPager.getCurrentItem();
                updateFragmentCaptions(position, captionState, true);
                // Walks the weak references of live fragments; missing entries, and references
                // cleared by destroyItem or by garbage collection, are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment fragment = null;
                    if (ref != null) {
                        fragment = (PhotoViewerFragment) ref.get();
                    }
                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }
                break;
            case R.id.share: {
                final int pos = viewPager.getCurrentItem();
                Intent intent = createShareIntent(pos);
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
            }
            break;
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

	@Override
    protected void onPause() {
        super.onPause();
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the one ensureStoragePermission uses; an empty grantResults array, as
            // after a cancelled request, sets nothing.
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is restored before super so it is already set when the framework restores the
        // fragments.
        if (savedInstanceState != null)
            captionState = savedInstanceState.getBoolean(SI_CAPTION_STATE,
                    true);
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(SI_CAPTION_STATE, captionState);
        }
    }

	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * instantiateItem returns the fragment already attached at that position, or creates one, so
     * captions can be set on pages that are not yet shown; positions outside 0..count-1 are
     * ignored.
     */
    private void updateFragmentCaptions(int position, boolean displayCaption, boolean userRequested) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final Object fragment = pagerAdapter.instantiateItem(viewPager,
                    position);
            if (fragment != null) {
                final PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                photoFragment.setCaptionVisible(displayCaption, userRequested);
            }
        }
    }

    /**
     * Three outcomes: permission already granted sets the wallpaper at once; a rationale case
     * shows a yes/no dialog whose yes requests permission; otherwise permission is requested
     * directly. The result of a request arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery98947_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // Only the positive button acts; choosing no dismisses the dialog without a
                    // request.
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Gallery98947_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Gallery98947_Content.this);
                builder.setMessage(dialogMessage).setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener).create().show();
            } else {
                ActivityCompat
                        .requestPermissions(
                                Gallery98947_Content.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Builds one PhotoViewerFragment per entry of the photo files array and keeps weak references
     * to attached fragments by position, so the activity can reach them without keeping them
     * alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The array is read on each call, so the page count always matches the resource.
            String[] photoFiles = Gallery98947_Content.this.getResources()
                    .getStringArray(R.array.Gallery98947_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = Gallery98947_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources
                        .getStringArray(R.array.Gallery98947_photo_files);
                String[] photoTitles = resources
                        .getStringArray(R.array.Gallery98947_photo_titles);
                String[] photoCaptions = resources
                        .getStringArray(R.array.Gallery98947_photo_captions);
                // The three arrays are indexed together, so titles and captions must have at least
                // as many entries as files.
                if (photoFiles != null && photoTitles != null
                        && photoCaptions != null) {
                    // The current captionState is passed in, so pages created after a toggle start
                    // in the toggled state.
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery98947/gallery_574847_547916_98947/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position],
                            Gallery98947_Content.this.captionState,
                            adManager);
                }
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position,
                                      Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the map entry stays, so later lookups get a reference
            // whose get() returns null.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Any older reference at this position is cleared before the new fragment is
                // stored.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(
                        fragment));
            }
            return item;
        }
    }

    private class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any wallpaper change broadcast clears the flag, so the toast appears at most once
            // per call to setImageAsWallpaper.
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent, or null when sharing is off or the position
     * has no asset; callers check for null before starting it.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (!shareEnabled) {
            intent = null;
        } else if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            // The type is image/jpeg whatever the asset's extension.
            intent.setType("image/jpeg");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // The asset path is appended to the FileAssetProvider content URI, so the
                // receiving app reads the image through that provider.
                final Uri uri = Uri.parse(
                        "content://anwar.zahid.ceramah.offline.majelis.ulama.provider.FileAssetProvider/"
                                + assetPath);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            intent = Intent.createChooser(intent,
                    getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * For example, position 0 with a files array of {"p1.jpg"} gives
     * "Gallery98947/gallery_574847_547916_98947/p1.jpg"; an out-of-range position or an empty
     * entry gives an empty string.
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery98947_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            String asset = photoFiles[position];
            if (!asset.isEmpty()) {
                assetPath = "Gallery98947/gallery_574847_547916_98947/" + asset;
            }
        }
        return assetPath;
    }

    private void setImageAsWallpaper(String assetPath) {
        try {
            // Set before streaming so that a change broadcast that arrives while setStream runs
            // still finds it set.
            wallpaperPending = true;
            InputStream stream = getResources().getAssets().open(
                    assetPath);
            try {
                WallpaperManager wallpaperManager = WallpaperManager
                        .getInstance(this);
                wallpaperManager.setStream(stream);
            } finally {
                // The stream is closed in finally so it is released even if setStream throws.
                stream.close();
            }
            getActivityTitleForAnalytics();
        } catch (IOException ex) {
            // Reset so that a later, unrelated change does not trigger the success toast.
            wallpaperPending = false;
            Toast.makeText(this,
                    R.string.failed_to_set_wallpaper,
                    Toast.LENGTH_LONG).show();
        }
    }

    private Uri exportImageToPictures(final int position, boolean isWallpaper) {
        Uri result;
        String exportFileName = "image";
        String exportFileExtension = ".jpg";
        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            File imageFile = null;
            // The asset path is parsed as a URI only to get its last segment, the bare file name.
            result = Uri.parse(assetPath);
            if (result != null) {
                String filename = result.getLastPathSegment();
                // The extension is taken from the last dot of the asset name, for example "a.png"
                // gives ".png", and a name without one keeps ".jpg". A wallpaper export is named
                // "wallpaper" plus that extension.
                if (filename != null && filename.contains(".")) {
                    exportFileExtension = filename.substring(filename.lastIndexOf("."));
                }
                if (isWallpaper) {
                    exportFileName = "wallpaper";
                    if (filename != null && filename.contains(".")) {
                        exportFileExtension = filename.substring(filename
                                .lastIndexOf("."));
                    }
                } else {
                    // Non-wallpaper exports use the asset's file name as the base name; an empty
                    // name keeps "image".
                    if (filename != null && !"".equals(filename)) {
                        exportFileName = filename;
                    }
                }
                File applicationDirectory;
                // From Froyo on the public Pictures directory comes from the platform call; older
                // versions build the same path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    applicationDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Anwar Zahid Ceramah Offline");
                } else {
                    applicationDirectory = new File(
                            Environment.getExternalStorageDirectory() + File.separator
                                    + Environment.DIRECTORY_PICTURES + File.separator
                                    + "Anwar Zahid Ceramah Offline");
                }
                if (!applicationDirectory.exists()) {
                    applicationDirectory.mkdirs();
                }

                String path = applicationDirectory.getAbsolutePath();

                String fileUrl = null;
                if (path != null) {
                    // Picks a name that does not yet exist in the folder, so earlier exports are
                    // not overwritten.
                    fileUrl = uniqueFileUrl(path, exportFileName, exportFileExtension);
                }

                // The result now switches from the asset URI to the export URI; it stays null if
                // no URL was built.
                result = null;
                if (fileUrl != null) {
                    result = Uri.parse(fileUrl);
                    if (result != null) {
                        imageFile = new File(result.getPath());
                    }
                }

                if (imageFile != null) {
                    try {
                        AssetFileDescriptor assetDescriptor = getResources().getAssets()
                                .openFd(assetPath);
                        copyAssetToFile(assetDescriptor, imageFile);
                        // Asks the media scanner to index the new file so gallery apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partly written file is deleted and null is returned, which makes
                        // setAsWallpaper show the failure toast.
                        imageFile.delete();
                        result = null;
                    }
                }
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    private static String uniqueFileUrl(String path, String fileName, String extension) {
        int attempt = 0;
        String filename = fileName + extension;
        File file = new File(path, filename);
        while (file.exists()) {
            attempt++;
            filename = fileName + attempt + extension;
            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * Streams the asset into outFile in 8 KB chunks. Errors are logged and rethrown so the caller
     * can delete the file. Both streams are closed in finally, the input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File outFile)
            throws IOException {
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        byte[] buf = new byte[1024 * 8];
        try {
            inputStream = new BufferedInputStream(assetDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            int c;
            while ((c = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so exportImageToPictures takes its cleanup path.
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
