/*
 * Checks the track-info tasks. MetadataTask reads a stream server's status page from a
 * LoopbackServer and delivers a DialogResult, with an error code first when the page is malformed,
 * the server offline or unreachable. AssetInfoTask and StreamInfoTask read tags through the shadow
 * MediaMetadataRetriever, fed with metadata or an exception per data source. Recorder keeps every
 * callback in arrival order, and finish waits for the background work and then runs the main
 * looper, where results are delivered.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a task delivers, in the order it arrives. */
    static class Recorder implements MetadataTask.ResultListener, TrackInfoListener {
        /**
         * Holds DialogResults, "url code" strings, TrackInfos or null, in delivery order.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(DialogResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            // An error is kept as the URL, a space and the code, for example "<url> -2".
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        // The result is posted to the main looper, so it reaches the recorder only here.
        ShadowLooper.idleMainLooper();
    }

    private static Recorder lookUp(String url) throws Exception {
        Recorder recorder = new Recorder();
        finish(new MetadataTask(recorder).execute(url));
        return recorder;
    }

    @Test
    public void readsTheStreamServersStatusPageIntoTheResult() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + "12,1,40,100,9,128,Band, The &amp; Co - Song</body></html>")) {
            // Asked for the stream path, yet only /7.html is served, so the task reads the status
            // page of the stream's server.
            Recorder recorder = lookUp(server.url("/;stream.mp3"));
            assertEquals(1, recorder.calls.size());
            DialogResult result = (DialogResult) recorder.calls.get(0);
            assertEquals(1, result.online);
            assertEquals(12, result.currentListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(128, result.bitrate);
            // The fields map as 12 current, 1 online, 40 peak, 100 max, 9 unique and 128 bitrate;
            // everything after the sixth comma is the title, commas included, with &amp; decoded.
            assertEquals("Band, The & Co - Song", result.getSongTitle());
        }
    }

    @Test
    public void aMalformedOfflineOrUnreachableServerReachesTheErrorCallback() throws Exception {
        try (LoopbackServer malformed = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>It works!</body></html>");
                LoopbackServer offline = new LoopbackServer().serve("/7.html", "text/html",
                        "<html><body>0,0,40,100,9,128,</body></html>")) {
            String url = malformed.url("/live");
            Recorder recorder = lookUp(url);
            // A page without the number list gives code -1, then the shared empty result, the same
            // instance each time.
            assertEquals(url + " -1", recorder.calls.get(0));
            assertSame(DialogResult.empty(), recorder.calls.get(1));

            url = offline.url("/live");
            recorder = lookUp(url);
            // The second field 0 marks the server offline: code -3, yet a result still comes with
            // the parsed numbers and an empty title.
            assertEquals(url + " -3", recorder.calls.get(0));
            DialogResult result = (DialogResult) recorder.calls.get(1);
            assertEquals(0, result.online);
            assertEquals(40, result.peakListeners);
            assertEquals("", result.getSongTitle());
        }
        LoopbackServer closed = new LoopbackServer();
        String url = closed.url("/live");
        // The port is closed before the lookup, so the connection fails: code -2, then the empty
        // result.
        closed.close();
        Recorder recorder = lookUp(url);
        assertEquals(url + " -2", recorder.calls.get(0));
        assertSame(DialogResult.empty(), recorder.calls.get(1));
    }

    @Test
    public void readsATaggedAssetsArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio23994/tone1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Metadata is registered for the data source made from this asset's descriptor, offset and
        // length.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        // Recorder implements more than one listener type; the cast picks the constructor and so
        // the callback the task uses.
        finish(new AssetInfoTask((TrackInfoListener) recorder).execute(afd));
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void anUnreadableFileGivesNullTagsOrTheEmptyResult() throws Exception {
        String path = "/no/such/file.mp3";
        // The shadow throws this exception when that path, with no headers, is set as the data
        // source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path, new java.util.HashMap<>()),
                new IllegalArgumentException("unreadable"));
        Recorder tags = new Recorder();
        finish(new StreamInfoTask((TrackInfoListener) tags).execute(path));
        Recorder inline = new Recorder();
        finish(new StreamInfoTask((LoadTask.Listener) inline).execute(path));
        assertEquals(1, tags.calls.size());
        // Through TrackInfoListener a failed read delivers one null TrackInfo.
        assertNull(tags.calls.get(0));
        assertEquals(1, inline.calls.size());
        // Through LoadTask.Listener it delivers the shared empty result instead.
        assertSame(DialogResult.empty(), inline.calls.get(0));
    }

    @Test
    public void aTaskCancelledBeforeItsResultDeliversNothing() throws Exception {
        try (LoopbackServer offline = new LoopbackServer().serve("/7.html", "text/html", "0,0,1,2,3,4,")) {
            Recorder recorder = new Recorder();
            // Run on the test's thread: the result is then waiting on the main looper when cancelled.
            MetadataTask metadata = new MetadataTask(recorder);
            // The executor runs the work synchronously on this thread, so only the delivery stays
            // queued on the main looper.
            metadata.executeOnExecutor(Runnable::run, offline.url("/live"));
            AssetInfoTask asset = new AssetInfoTask((TrackInfoListener) recorder);
            asset.executeOnExecutor(Runnable::run, RuntimeEnvironment.getApplication().getAssets()
                    .openFd("Audio23994/tone1.wav"));
            // Cancelling while the result still waits makes AsyncTask skip its delivery.
            metadata.cancel(true);
            asset.cancel(true);
            ShadowLooper.idleMainLooper();
            // Neither the error, the status result nor the track info arrives.
            assertTrue(recorder.calls.isEmpty());
        }
    }
}
