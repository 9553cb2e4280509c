/*
 * Fetches a Shoutcast server's 7.html page on the worker thread, strips its HTML and splits the
 * line into a DialogResult, setting an error code along the way. The url and the code are kept in
 * fields so that onPostExecute, on the main thread, can call onError before onResult when the
 * listener is a ResultListener.
 */
package com.cyrevik.kissass_anbya2;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server: the page /7.html on the stream's host
 * and port, whose body is one line "current,status,peak,max,unique,bitrate,songtitle". The
 * listener gets the result, or DialogResult.empty() when there is none; a ResultListener is told
 * the code first.
 */
final class MetadataTask extends LoadTask<String, DialogResult> {

    interface ResultListener extends LoadTask.Listener {
        /**
         * code -1: the server's page is not a status line; -2: the server could not be reached or
         * had no status page; -3: the stream is offline (its result still follows).
         */
        void onError(String url, int code);
    }

    private final LoadTask.Listener listener;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute; 0 means an online result was parsed.
     */
    private int error;

    MetadataTask(LoadTask.Listener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected DialogResult doInBackground(String... urls) {
        url = urls[0];
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The whole page is read into memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return DialogResult.empty();
        }
        // The line sits in an html body; the title may hold commas and entities.
        String[] fields = Html.fromHtml(new String(page.toByteArray(), StandardCharsets.UTF_8)).toString().trim().split(",", 7);
        try {
            // The status line runs current, status, peak, max, unique, bitrate, title, so
            // fields[1] becomes online and fields[0] becomes current listeners. Fewer than seven
            // fields, or a field that is not a number, throws and gives -1.
            DialogResult result = new DialogResult(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]), fields[6]);
            // An offline server's numbers are still returned; -3 only adds the onError call.
            error = (result.online == 0) ? -3 : 0;
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = -1;
            return DialogResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DialogResult result) {
        // onError runs before onResult, and only for a non-zero code; a plain Listener gets just
        // the result.
        if ((error != 0) && (listener instanceof ResultListener)) {
            ((ResultListener) listener).onError(url, error);
        }
        listener.onResult(result);
    }
}
