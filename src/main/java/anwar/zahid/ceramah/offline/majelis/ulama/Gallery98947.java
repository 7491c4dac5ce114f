/*
 * Shows the app's bundled asset photos as a grid of square thumbnails and lets the user open one,
 * set it as wallpaper, or share it. A tap opens a detail screen by index position, and a long
 * press builds a context menu whose item id is the adapter position and whose group id picks the
 * action. Setting a wallpaper runs permission check, then setAsWallpaper, which copies the asset
 * into the public Pictures folder, registers it with MediaStore and offers an ATTACH_DATA chooser,
 * with WallpaperManager.setStream as a fallback. selectedItemId carries the chosen position across
 * the permission callback. wallpaperPending is shared with a receiver that toasts when the
 * wallpaper actually changes.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Grid screen for one photo gallery; its receiver is registered in onCreate and must be
 * unregistered in onDestroy, so the two stay paired.
 */
public class Gallery98947 extends AndromoActivity {
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * Filled from ThemeUtils in onCreate only while it still holds the -1 sentinel.
     */
    int wallpaperSetupId = -1;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Fixed when the instance is created; when false, no wallpaper menu item is added and
     * setAsWallpaper does nothing.
     */
    private boolean canSetWallpaper = !IntentLauncher.isWallpaperUnsupported();
    private boolean canShare = true;
    /**
     * Set to true just before a direct setStream call and cleared either on failure or by
     * WallpaperChangeReceiver, so the success toast appears only for changes this screen started.
     */
    private boolean wallpaperPending = false;
    /**
     * Position chosen from the context menu, kept so onRequestPermissionsResult can resume the
     * wallpaper action after the system dialog.
     */
    private int selectedItemId;
    /**
     * Request code the explanation dialog passes to requestPermissions; it is set to 2, the same
     * value as MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    int permissionRequestCode;
    private int unusedId = -1;
    /**
     * Square thumbnail edge in pixels, computed in onCreate before any view holder is created,
     * since PhotoViewHolder reads it for its layout params.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value gives a plain vertical list.
     */
    private int layoutType = 1;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Uri saveImageToGallery(int position, boolean forWallpaper) {
        Uri imageUri = null;
        String basePath = getPhotoPath(position);

        if (basePath != "") {
            Uri sourceUri = Uri.parse(basePath);

            if (sourceUri != null) {
                String newFileName;
                String fileName = sourceUri.getLastPathSegment();
                // Extension taken from the last dot, including the dot; names without a dot fall
                // back to .jpg.
                String fileExt = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : ".jpg";
                File destFile = null;

                // Wallpaper copies always use the base name "wallpaper", so repeated wallpaper
                // saves differ only by the counter buildUniqueFileUrl adds.
                if (forWallpaper) {
                    if (fileName == null || !fileName.contains(".")) {
                        newFileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        newFileName = "wallpaper";
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                    }
                } else { //just save to gallery
                    if (fileName == null || "".equals(fileName)) {
                        newFileName = "image";
                        fileExt = ".jpg";
                    } else {
                        newFileName = fileName;
                    }
                }
                File imageDir;

                // From API 8 the standard public Pictures directory is used; older devices build
                // the same location by hand under external storage.
                if (Build.VERSION.SDK_INT >= 8) {
                    imageDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                            ),
                            File.separator + "Anwar Zahid Ceramah Offline"
                    );
                } else {
                    imageDir = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator + "Pictures"
                                    + File.separator + "Anwar Zahid Ceramah Offline"
                    );
                }

                // The subfolder, with any missing parents, is created before a free file name is
                // looked for in it.
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                String uniqueUrl = imageDir.getAbsolutePath();

                if (uniqueUrl != null) {
                    uniqueUrl = buildUniqueFileUrl(uniqueUrl, newFileName, fileExt);
                }

                if (uniqueUrl != null) {
                    imageUri = Uri.parse(uniqueUrl);
                    if (imageUri != null) {
                        destFile = new File(imageUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // openFd needs an asset stored uncompressed; for a compressed asset it
                        // throws an IOException, which lands in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(basePath), destFile);
                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps.
                        sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        imageUri
                                )
                        );
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy deletes the partial file and reports failure through a
                        // null Uri.
                        destFile.delete();
                        imageUri = null;
                    }
                }
            }
        }

        return imageUri;
    }


    /**
     * Maps a grid position to an asset path under the gallery folder; an empty array entry yields
     * "", and a position outside the array throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery98947_photo_files);
        String photoPath = "";

        if (!photoFiles[position].isEmpty()) {
            photoPath = "Gallery98947/gallery_574847_547916_98947/"
                            + photoFiles[position];
        }
        return photoPath;
    }

    /**
     * Finds the first free name by trying base+ext, then base1+ext, base2+ext and so on, e.g.
     * wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg. Only existence is checked, so the name is not
     * reserved until the file is written.
     */
    private static String buildUniqueFileUrl(String directory, String baseFileName, String extension) {
        String separator = File.separator;
        String uniqueUrl = null;
        String newFileName = baseFileName + extension;
        File newFile = new File(directory, newFileName);
        int fileIndex = 0;

        while (newFile.exists()) {
            fileIndex++;
            newFileName = baseFileName + fileIndex + extension;
            newFile = new File(directory, newFileName);
        }
        uniqueUrl = "file://" + directory + separator + newFileName;
        return uniqueUrl;
    }

    /**
     * Streams the asset into dest in 8 KB chunks; any read, write or close error is printed and
     * rethrown so the caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File dest) throws IOException {
        BufferedInputStream bufferedInput = null;
        BufferedOutputStream bufferedOutput = null;

        try {
            byte[] buffer = new byte[8192];
            bufferedInput = new BufferedInputStream(assetFd.createInputStream());
            bufferedOutput = new BufferedOutputStream(new FileOutputStream(dest));
            int bytesRead;

            while ((bytesRead = bufferedInput.read(buffer)) != -1) {
                bufferedOutput.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Input is closed before output; closing the buffered output also flushes its last
            // partial buffer to disk.
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
                if (bufferedOutput != null) {
                    bufferedOutput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the photo at position as wallpaper, either through a system "set as" chooser on an
     * exported copy or directly through WallpaperManager. Errors that reach the user show a
     * failure toast; a successful direct set is confirmed later by WallpaperChangeReceiver.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            // From API 9, or when WallpaperHelper.requiresExport() is true, the image is exported
            // to a file and handed to other apps; otherwise the asset stream is given straight to
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= 9 || WallpaperHelper.requiresExport()) {
                if (canSetWallpaper) {
                    String basePath = getPhotoPath(position);

                    if (basePath != "") {
                        // canSetWallpaper is already true here, so the copy is made under the
                        // "wallpaper" base name.
                        Uri imageUri = saveImageToGallery(position, canSetWallpaper);
                        if (imageUri == null) {
                            Toast.makeText(Gallery98947.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        File imageFile = new File(imageUri.getPath());
                        //query content resolver to check if the image is in gallery
                        String imagePath = imageFile.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // Looks up an existing MediaStore row whose DATA column equals the copy's
                        // absolute path.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{imagePath}, null);
                        Uri imageContentUri = null;

                        // A found row is turned into a content Uri from its _ID; otherwise a new
                        // row is inserted for the file, and if neither works no chooser is shown.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            if (imageFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, imagePath);
                                imageContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageContentUri != null) {

                            // ATTACH_DATA with read and write grants lets the chosen app open the
                            // image through the MediaStore Uri.
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(imageContentUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            setAsIntent.addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            );
                            String selectPrompt = getString(R.string.set_as_chooser_title);
                            Intent setAsDefaultIntent = Intent.createChooser(setAsIntent, selectPrompt);
                            // NEW_TASK is added to the chooser intent before it is started.
                            setAsDefaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(setAsDefaultIntent);
                            } catch (ActivityNotFoundException e1) {
                                // No app handles the chooser, so WallpaperHelper's fallback is
                                // used when present, else the asset is set directly.
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.launchFallbackHandler(this);
                                } else {
                                    try {
                                        if (basePath != "") {
                                            try {
                                                // Raised before setStream so the WALLPAPER_CHANGED
                                                // broadcast finds it true and shows the success
                                                // toast.
                                                wallpaperPending = true;
                                                InputStream srcStream = getResources().getAssets().open(basePath);
                                                try {
                                                    WallpaperManager.getInstance(Gallery98947.this).setStream(srcStream);
                                                } finally {
                                                    srcStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery98947.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {

                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Path used when the export branch is not taken: the asset stream is set directly,
                // and the stream is closed whether or not setStream succeeds.
                if (canSetWallpaper) {
                    String basePath = getPhotoPath(position);

                    if (basePath != "") {
                        try {
                            wallpaperPending = true;
                            InputStream srcStream = getResources().getAssets().open(basePath);
                            try {
                                WallpaperManager.getInstance(Gallery98947.this).setStream(srcStream);
                            } finally {
                                srcStream.close();
                            }
                            getActivityTitleForAnalytics();
                        } catch (IOException e1) {
                            wallpaperPending = false;
                            Toast.makeText(Gallery98947.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED; it toasts and clears the flag only while wallpaperPending
     * is true.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery98947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource rather than code.
     */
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
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id holds the adapter position set in onCreateContextMenu, and the group id selects
     * the action: 1 wallpaper, 3 share, 2 nothing. Other groups, and an item id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int thisPhoto = item.getItemId();
        boolean retValue = false;
        Intent shareIntent = null;

        if (thisPhoto != -1) {
            retValue = true;

            switch (item.getGroupId()) {
                case 1: //set as wallpaper
                    if (canSetWallpaper) {
                        // Position and request code are stored before any permission request so
                        // the asynchronous result can resume the action.
                        permissionRequestCode = 2;
                        selectedItemId = thisPhoto;

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an expanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.

                                String explainMsg = getString(R.string.file_save_permission_request);
                                // Only the positive button starts the system request; the negative
                                // button just closes the dialog.
                                DialogInterface.OnClickListener explainClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery98947.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode
                                                );
                                                break;
                                        }
                                    }
                                };

                                android.support.v7.app.AlertDialog comboExplainDialog = new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(explainMsg)
                                        .setPositiveButton(android.R.string.yes, explainClickListener)
                                        .setNegativeButton(android.R.string.no, explainClickListener)
                                        .create();
                                comboExplainDialog.show();


                            } else {

                                // No explanation needed, we can request the permission.

                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
                                );

                                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                                // app-defined int constant. The callback method gets the
                                // result of the request.
                            }
                        } else {
                            // Permission already granted, so the wallpaper is set at once.
                            setAsWallpaper(thisPhoto);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3: //share photo
                    if (canShare) {
                        if (canShare) {
                            // The share intent's MIME type is always image/jpeg, whatever the file
                            // extension.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            String sourcePath = getPhotoPath(thisPhoto);

                            if (sourcePath != "") {
                                // The receiving app reads the image through a content Uri whose
                                // path is the asset path, so no copy is written for sharing.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://anwar.zahid.ceramah.offline.majelis.ulama.provider.FileAssetProvider/" + sourcePath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    retValue = super.onContextItemSelected(item);
            }
        } else {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }


    /**
     * Registers the wallpaper receiver, sizes thumbnails from the display, sets up the list and
     * loads the content ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);

        if (wallpaperSetupId == -1) {
            wallpaperSetupId = ThemeUtils.getThemeResId(this);
        }
        setToolbarTitle(R.string.Gallery98947_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            // Portrait 1080x1920: min(360, 640) = 360, 1080/360 = 3 columns, 3 is not below 3.0 so
            // no bump, size 1080/3 = 360. Landscape 1920x1080: min(640, 360) = 360, 1920/360 = 5,
            // 5 < 5.33 so 6 columns, size 1920/6 = 320.
            Display display = ((WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            //thumbnail size should be the one giving at least 3 columns
            //but not exceeding a third of either width or height
            thumbnailSize = Math.min(
                    display.getWidth() / 3,
                    display.getHeight() / 3
            );

            //Calculate column count
            columnCount = display.getWidth() / thumbnailSize;

            //Bump up column count if the width doesn't divide evenly
            if (columnCount < ((double)display.getWidth() / thumbnailSize)) {
                columnCount += 1;
            }

            //recalculate the size to exactly fit
            thumbnailSize = display.getWidth() / columnCount;

            // Item changes do not resize the RecyclerView itself, which lets it skip a full layout
            // pass.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this);

            if (layoutType == 1) {
                // Spacing is only added in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout theMainContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, theMainContentLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Equal to the code the explanation dialog uses, so both request paths arrive in the same case
     * below.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Only the first grant result is checked, since a single permission is requested; a cancelled
     * request gives empty arrays and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Resumes the wallpaper action for the position stored before the request.
                    setAsWallpaper(selectedItemId);

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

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
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds thumbnails for the entries of the photo index array; the same position is also used to
     * index the photo files array in getPhotoPath, so the two arrays must line up in order and
     * length.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {
        int photoArrayId = R.array.Gallery98947_photo_index_files;
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(photoArrayId);
        private final LayoutInflater inflater;
        private Context context;
        /**
         * Held from AdManager.getInstance and used here to look up thumbnail drawables by asset
         * path.
         */
        private AdManager imageCache = null;

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            imageCache = AdManager.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
            PhotoViewHolder holder = (PhotoViewHolder) rawHolder;
            BitmapDrawable thumbDrawable = null;

            if (holder != null && holder.thumbnail != null) {
                // Thumbnail path is built from the same gallery folder prefix as getPhotoPath.
                final String theImageFileName = "Gallery98947/gallery_574847_547916_98947/" + photoFiles[position];
                ImageLoadCallback loadCallback = new ImageLoadCallback(holder.thumbnail, theImageFileName);
                // The view's tag holds the requested path before the lookup, and is cleared once a
                // drawable is set directly.
                holder.thumbnail.setTag(theImageFileName);
                thumbDrawable = imageCache.getDrawable(theImageFileName, loadCallback);

                if (thumbDrawable != null) {
                    holder.thumbnail.setImageDrawable(thumbDrawable);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached; RecyclerView
            // attaches it.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(view);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            /**
             * Clicks are always handled; the context menu listener is set only when at least one
             * of its actions is enabled.
             */
            public PhotoViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);

                if (canSetWallpaper || canShare) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Square params from thumbnailSize, which onCreate computes before the adapter
                    // is attached.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                int position = this.getAdapterPosition();
                try {
                    // The detail class is loaded by name; if it is not found the exception is
                    // ignored and nothing opens.
                    Class<?> detailsActivityClass = Class.forName("anwar.zahid.ceramah.offline.majelis.ulama.Gallery98947_Content");
                    Intent i = new Intent(Gallery98947.this, detailsActivityClass);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The detail screen receives the grid position under "index_position".
                    i.putExtra("index_position", position);
                    // The start is handed to AdLoader.showInterstitial wrapped in an
                    // ActivityStarter rather than calling startActivity here.
                    AdLoader.showInterstitial(Gallery98947.this, new ActivityStarter(Gallery98947.this, i));
                } catch (ClassNotFoundException e) {

                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Each item uses the adapter position as its id, with group 1 for wallpaper and 3
                // for share, matching the cases in onContextItemSelected.
                int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

    }
}
