/*
 * Downloads a URL to a file on IntentService's worker thread, one queued request at a time, and
 * reports each stage as a broadcast: DOWNLOADING before connecting, PROGRESS during the transfer,
 * then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras, and download
 * resolves the target file, holds a Wi-Fi lock and hands the connection to HttpUtils with a
 * progress listener. A CANCEL action arriving through onStartCommand, or the service being
 * destroyed, sets the shared cancelled flags, which the listener returns to stop the transfer and
 * onHandleIntent checks afterwards. url, listener and cancelled are volatile because the main
 * thread reads them while the worker writes them.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced at the start of each download, so a cancel arriving on the main thread reaches the
     * transfer in progress.
     */
    volatile DownloadProgressListener listener;
    /**
     * Source of the request now being handled; a CANCEL whose FROM_URI equals it stops that
     * request.
     */
    private volatile String url;
    /**
     * Set by a cancel or by onDestroy, and read by onHandleIntent after download returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. It returns null for
     * null arguments, or after an IOException once an ERROR broadcast has gone out.
     */
    private File download(String from, String path, String accept, Collection<String> unacceptableContentTypes,
                          boolean overwrite) {
        if (from == null || path == null) {
            return null;
        }
        File target = new File(path);
        // A directory target gets a file name guessed from the URL, so a URL ending in talk.mp3
        // with path Music becomes Music/talk.mp3.
        if (target.isDirectory()) {
            String fileName = URLUtil.guessFileName(from, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, fileName);
        }

        // Returning here skips the DOWNLOADING broadcast and the network, so the caller goes
        // straight to DOWNLOADED for the existing file.
        if (!overwrite && target.exists()) {
            return target;
        }

        // A full-mode lock keeps the Wi-Fi radio active while the transfer runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = target.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", from);
            downloading.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH", absolutePath);
            // Sent before connecting, so receivers learn the resolved absolute path even if the
            // connection later fails.
            sendBroadcast(downloading);

            // A fresh listener starts its byte count at zero, and keeping it in the field lets
            // onDestroy and a cancel mark it.
            listener = new DownloadProgressListener(from);
            if (from == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(from, accept, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type takes the
                // catch below, which sends an ERROR broadcast with that message and returns null.
                if (unacceptableContentTypes != null
                        && HttpUtils.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, target, listener);
            }
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(from, e.getMessage());
            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelled(String url) {
        Intent cancelled = new Intent();
        cancelled.setAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
        cancelled.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", url);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelled);
    }
    private void sendError(String url, String message) {
        Intent error = new Intent();
        error.setAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", url);
        error.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    @Override
    public void onDestroy() {
        // The service going away counts as a cancel: the listener stops the transfer, and
        // onHandleIntent then broadcasts CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        url = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        String path = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH");
        String accept = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the sender
        // passes false.
        boolean overwrite = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.OVERWRITE", true);

        if (url != null && path != null) {
            File download = download(url, path, accept, unacceptable, overwrite);
            // Checked before the result, so a cancelled request is reported as CANCELLED whether
            // download returned a file or null.
            if (cancelled) {
                sendCancelled(url);
                return;
            }
            // A null result here already produced an ERROR broadcast inside download.
            if (download != null) {
                boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                        false);

                String absolutePath = download.getAbsolutePath();
                Intent downloaded = new Intent();
                downloaded.setAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", url);
                downloaded.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH", absolutePath);
                downloaded.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", autoplay);
                sendBroadcast(downloaded);
            }
        } else {
            // Either the source or the target extra is missing, and url itself may be null in this
            // broadcast.
            sendError(url, getString(R.string.error_invalid_parameters));
        }

    }

    /**
     * Intercepts CANCEL on the main thread so it takes effect at once instead of waiting behind
     * the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running, and an empty one matches nothing.
                // Any other value must equal the url being handled, so a CANCEL for X while Y
                // downloads leaves Y running.
                if (uri == null || (uri.length() > 0 && uri.equals(url))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelled(url);
                    // Stopping the service runs onDestroy, which also marks the listener
                    // cancelled.
                    stopSelf();
                }
                // A cancel is not queued as a download, which would report a missing path.
                return START_NOT_STICKY;
            }
        }
        // Any other intent is queued by IntentService and handled later in onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download. cancelled is written from the main thread and read on the worker
     * thread, hence volatile.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String url;
        /**
         * Running total of the bytes reported through addBytes, sent as TOTAL_BYTES with each
         * progress event.
         */
        private long downloadedBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String url) {
            this.url = url;
        }

        // Broadcasts progress; returning true aborts the transfer.
        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts go out, and every later call returns
            // true.
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                progress.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", url);
                progress.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", downloadedBytes);
                FileDownloader.this.sendBroadcast(progress);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            downloadedBytes += bytes;
        }
    }
}
