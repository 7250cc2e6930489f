/*
 * Runs as an IntentService: onStartCommand sees each intent on the main thread as it arrives and
 * records cancel times in a concurrent map. onHandleIntent works through the queued requests one
 * at a time on a worker thread, and checks that map before the transfer and again during it. Every
 * broadcast copies the request's extras, so a receiver can match an event to its request by
 * FROM_URI and TIMESTAMP. A connection that was opened is disconnected in finally, whatever the
 * outcome.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after another. It reports by
 * local broadcast, each carrying the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of
 * TOTAL_BYTES, every 64 KiB and at the end), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). A refused response (not 200, or one of UNACCEPTABLE_MIME_TYPES) is an error; a
 * partial file is deleted. action.CANCEL stops the download of its FROM_URI that was requested at
 * or before its TIMESTAMP, running or still queued: it is taken as it arrives, not in turn.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "velvomex.dubstep.music.ru.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "velvomex.dubstep.music.ru.FileDownloader.broadcast.";
    private static final String EXTRA = "velvomex.dubstep.music.ru.extra.";

    /** The latest cancel time of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel takes effect while an earlier
        // download is still running. A cancel without TIMESTAMP means now, so it cancels every
        // request for that URI made up to this moment.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also reach the queue through super.onStartCommand; they did their work on
        // arrival, so they are skipped here.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            send(event("CANCELLED", request));
            return;
        }
        // An existing file without OVERWRITE is refused before any network traffic.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", file.getPath() + " exists"));
            return;
        }
        send(event("DOWNLOADING", request));
        HttpURLConnection connection = null;
        // Set only once both streams are open, so an IOException before that leaves an existing
        // file on disk.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);

            // This is -1 when the server sends no length, and -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per buffer read, so a cancel stops the transfer within one read
                    // and deletes the partial file.
                    if (isCancelled(request)) {
                        out.close();
                        file.delete();
                        send(event("CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most one PROGRESS per 64 KiB written: with full 8 KiB reads, the first
                    // report comes after the eighth buffer, at 65536 bytes.
                    if (bytes - reported >= 65536) {
                        send(progress(request, bytes, total));
                        reported = bytes;
                    }
                }
            }
            // This final report gives the exact byte count even when less than 64 KiB followed the
            // last report.
            send(progress(request, bytes, total));
            send(event("DOWNLOADED", request));
        } catch (IOException e) {
            if (writing)
                file.delete();
            send(event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel applies to requests made at or before it, so a request with a later TIMESTAMP
        // still downloads. A request without TIMESTAMP counts as 0, so any cancel of its URI stops
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent progress(Intent request, long bytes, long total) {
        return event("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    /**
     * The action is BROADCAST plus the event name, for example the prefix followed by DOWNLOADED;
     * putExtras copies the request's extras.
     */
    private static Intent event(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
