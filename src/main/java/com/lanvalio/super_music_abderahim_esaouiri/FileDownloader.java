/*
 * Each start request spawns a worker thread that streams one HTTP response into a file, while the
 * main thread owns the map of per-URI cancel flags. A CANCEL intent only flips the flag; the
 * worker sees it between buffer reads, deletes the partial file and broadcasts CANCELLED. When a
 * worker ends, it posts back to the main thread to drop its entry and stop the service once the
 * map is empty.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a file over HTTP to the path the cache service gives (FROM_URI to TO_PATH), each on
 * its own thread; the CANCEL action stops the download of a URI. It reports on the local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each carrying the request's
 * extras back (the cache file's name, the autoplay flag and intent). A response of an
 * unacceptable type fails, and an existing file is kept unless OVERWRITE is true. A file that
 * isn't finished is removed. The service stops once no download runs.
 */
public class FileDownloader extends Service {
    /**
     * Extra keys and broadcast actions are this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /** At most one PROGRESS broadcast in this many ms. */
    private static final long PROGRESS_INTERVAL = 500;

    /** The running downloads' cancel flags by URI; touched on the main thread only. */
    private final Map<String, AtomicBoolean> running = new HashMap<>();
    /**
     * Worker threads post their completion through this main-looper handler, so the running map is
     * edited on the same thread as onStartCommand.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel for a URI with no running download finds no flag and is ignored.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            AtomicBoolean cancelled = running.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // The flag is stored before the thread starts, so a CANCEL that arrives right after
            // the request already finds it.
            running.put(uri, cancelled);
            new Thread(() -> {
                download(intent, cancelled);
                mainHandler.post(() -> {
                    running.remove(uri);
                    if (running.isEmpty()) {
                        // The map is only touched on the main thread, so this emptiness check and
                        // the put in onStartCommand never interleave.
                        stopSelf();
                    }
                });
            }).start();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these requests, so unfinished downloads are not resumed.
        return START_NOT_STICKY;
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // With an existing file and no OVERWRITE, the method returns before touching the file, so
        // the old copy survives and only ERROR is sent.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(new Intent(BROADCAST + "ERROR"), request, "File exists: " + file);
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200, such as 206 or a redirect HttpURLConnection did not
                // follow, becomes an IOException; the catch below then deletes whatever is at the
                // path, including a previous copy when OVERWRITE was set.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // A web page where audio was expected: the type without its parameters.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable type: " + type);
                }
                // DOWNLOADING is sent only after the status and type checks pass, so a rejected
                // response produces ERROR with no DOWNLOADING before it.
                send(new Intent(BROADCAST + "DOWNLOADING"), request, null);
                copy(connection, file, request, cancelled);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            file.delete();
            send(new Intent(BROADCAST + "ERROR"), request, e.getMessage());
            return;
        }
        // copy returns normally when cancelled, so the cancel flag, not an exception, decides
        // between CANCELLED and DOWNLOADED here.
        if (cancelled.get()) {
            file.delete();
            send(new Intent(BROADCAST + "CANCELLED"), request, null);
        } else {
            send(new Intent(BROADCAST + "DOWNLOADED"), request, null);
        }
    }

    /**
     * Copies the response to the file until it ends or the download is cancelled.
     */
    private void copy(HttpURLConnection connection, File file, Intent request, AtomicBoolean cancelled)
            throws IOException {
        // getContentLength is -1 when the server sends no length or the length does not fit in an
        // int, and TOTAL_BYTES then carries -1.
        long total = connection.getContentLength();
        long done = 0;
        // uptimeMillis counts from boot, so with lastProgress at 0 the first chunk normally sends
        // a PROGRESS broadcast at once.
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // The flag is checked before every read, so a cancel takes effect after the current
            // read returns, at most one 8192-byte buffer later; read returns -1 at the end of the
            // stream, which also ends the loop.
            for (int n; !cancelled.get() && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = SystemClock.uptimeMillis();
                    send(new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total), request, null);
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void send(Intent broadcast, Intent request, String errorMessage) {
        // putExtras copies every extra of the request, so receivers get FROM_URI, TO_PATH and the
        // caller's own extras; ERROR_MESSAGE is added afterwards and overrides any extra of that
        // name.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
