/*
 * Handles each download request on the IntentService's single worker thread, in arrival order. It
 * fetches the URL, checks the status and MIME type, and streams the body to the file. Along the
 * way it broadcasts DOWNLOADING, then throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A
 * cancel acts twice: onStartCommand records it at once in the static cancels map, which the copy
 * loop polls, and later the same intent passes through the queue to clear that record.
 */
package com.cyrevik.kissass_anbya2;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports by local broadcasts
 * that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key, for example EXTRA + "FROM_URI". Requests and replies share these
     * names because reply copies all of the request's extras.
     */
    private static final String EXTRA = "com.cyrevik.kissass_anbya2.extra.";
    private static final String ACTION_CANCEL = "com.cyrevik.kissass_anbya2.FileDownloader.action.CANCEL";

    // The time of the latest cancel of each URL: it stops the downloads of that URL requested
    // until then.
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name labels the service's worker thread.
        super("FileDownloader");
    }

    // A cancel is noted as it arrives, so the download running before it in the queue sees it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the worker reaches it. For
        // example, a download stamped 100 followed by a cancel stamped 150 stores 150, and the
        // download then counts as cancelled since 150 >= 100. A later cancel of the same URL
        // overwrites the stored time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // The cancel reaches the worker only after the downloads queued before it. The
        // two-argument ConcurrentHashMap.remove drops the record only while it still holds this
        // cancel's time, so a newer cancel of the same URL stays in force.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download requested before this cancel has been handled by now.
            cancels.remove(url, timestamp);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request whose URL was cancelled at or after its timestamp never touches the network
        // and goes straight to the CANCELLED reply.
        boolean cancelled = isCancelled(url, timestamp);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                send(reply("DOWNLOADING", intent));
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // Integer division lets only 2xx pass: 200 and 206 go on, while 404 throws. The
                // ERROR reply then carries a message such as "404 Not Found".
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off before the comparison, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg". A missing type or a missing list skips the check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.unacceptable_mime_type, type));
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                // FileOutputStream creates or truncates the file before the first byte arrives;
                // try-with-resources closes both streams however the loop ends.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check comes before each read, so a cancel stops the copy within
                    // one 8 KB buffer. The loop also ends when read returns -1 at the end of the
                    // body.
                    for (int n; !(cancelled = isCancelled(url, timestamp)) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Because reported starts at 0, the first chunk always reports. After
                        // that, at most one PROGRESS goes out per 500 ms, carrying the bytes so
                        // far and the total.
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            }
            // This covers a cancel before the start as well as one during the copy. The partial
            // file is removed; for a file never created, delete just returns false.
            if (cancelled) {
                file.delete();
            }
            send(reply(cancelled ? "CANCELLED" : "DOWNLOADED", intent));
        } catch (IOException e) {
            // Any I/O failure, including a rejected status or MIME type, removes the partial file
            // and reports the exception's message; a DOWNLOADING reply may already have gone out.
            file.delete();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String url, long timestamp) {
        Long cancelled = cancels.get(url);
        // No record means not cancelled. A cancel stamped at exactly the request's time also
        // counts, because the test is >=.
        return cancelled != null && cancelled >= timestamp;
    }

    private static Intent reply(String name, Intent request) {
        // The action is the broadcast prefix plus the name, for example ending in
        // ".broadcast.PROGRESS". The default category is added and every request extra is copied,
        // so receivers can match the reply to its URL and path.
        return new Intent("com.cyrevik.kissass_anbya2.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
