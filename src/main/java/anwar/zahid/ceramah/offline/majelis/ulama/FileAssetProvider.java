/*
 * Serves files bundled in the app's assets to other apps through content URIs, using the URI path
 * minus its leading slash as the asset name. openAssetFile and openTypedAssetFile return a
 * descriptor straight from the AssetManager cached in onCreate, turning any open failure into a
 * FileNotFoundException with a localized message. query answers with a single row holding name,
 * size and type. Every asset is labelled image/jpeg whatever its name, and insert, update, delete
 * and openFile do nothing.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;
    /**
     * Formats the shared failure message with the URI, reading the string through the application
     * singleton rather than this provider's context.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, the same type query puts in its row.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Cached once here, and every open and query reads from this manager.
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Path "/covers/a.jpg" gives asset name "covers/a.jpg", because openFd expects a name
        // relative to the assets root.
        String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            // openFd only works for assets stored uncompressed in the package, so a compressed
            // asset fails here with IOException and surfaces as FileNotFoundException.
            AssetFileDescriptor afd = assets.openFd(fileName);
            return afd;
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; mimeTypeFilter and opts are not consulted, so any
        // requested type gets the raw asset.
        String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            AssetFileDescriptor afd = assets.openFd(fileName);
            return afd;
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String fileName = uri.getPath().substring(1);
        // Stays 0 if the asset is missing or cannot be opened as a descriptor, since the
        // IOException below is swallowed.
        long size = 0;
        if (fileName != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(fileName);
                if (afd != null) {
                    size = afd.getLength();
                    // The descriptor is opened only to read its length and is closed at once, so
                    // the cursor holds no open file.
                    afd.close();
                }
            } catch (IOException e) {}
        }

        String[] cols = new String[] {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };

        // A zero size drops the SIZE column entirely instead of reporting 0. A missing asset, for
        // example, yields only the name, MIME type and data columns.
        if (size == 0) {
            cols = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA
            };
        }

        MatrixCursor cursor = new MatrixCursor(cols);
        if (size == 0) {
            // Values follow the column order above, and DATA holds the last path segment rather
            // than a filesystem path.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            cursor.addRow(new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
