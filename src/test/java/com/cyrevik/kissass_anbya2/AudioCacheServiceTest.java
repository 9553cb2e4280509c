/*
 * Exercises AudioCacheService directly, with started intents handed by hand to one instance per
 * service class. A loopback server serves a fixed byte body as a wav and an HTML page under a .wav
 * path. A local receiver records every cache broadcast. The downloader and saver work on their own
 * threads, so tests poll with runUntil: it alternates delivering intents, idling the main looper
 * and sleeping, and fails if the condition never holds. Setup creates a fresh cache service for
 * each test.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the action, extra and broadcast names used below.
     */
    private static final String X = "com.cyrevik.kissass_anbya2.";
    /**
     * Downloads are compared byte for byte against this body.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every intent for a class reaches the same instance, as Android keeps
     * one running service.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private LoopbackServer server;
    private AudioCacheService service;
    private String url;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LoopbackServer().serve("/tone1.wav", "audio/x-wav", TONE).serve("/page.wav", "text/html; charset=utf-8", "<html></html>");
        url = server.url("/tone1.wav");
        IntentFilter filter = new IntentFilter();
        // Only the names listed here reach the receiver; a broadcast missing from the filter never
        // shows up in the list.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts marked with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioCacheService startCacheService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered here so delivered intents reach this instance rather than a second one
        // created by running.
        services.put(AudioCacheService.class.getName(), created);
        return created;
    }

    /** The running instance of a service class (Android keeps one), created on its first start. */
    private Service running(String name) throws Exception {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
        }
        return services.get(name);
    }

    /** Delivers each started intent to its service. */
    private void deliver() throws Exception {
        // getNextStartedService removes each intent as it is read, so the loop ends once the queue
        // is empty. Every delivery gets a new start id.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            running(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main looper until done holds (the helpers work on their own threads). */
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 1000 rounds with a 5 ms sleep each, roughly five seconds plus the work done.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Turns running out of rounds into a test failure.
        assertTrue(done.getAsBoolean());
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(X + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
    }

    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            // Returns the first match, so tests clear the list before waiting for a second
            // broadcast of the same name.
            if ((X + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private CacheItem.CacheState state(String key) {
        return service.getItem(key).state;
    }

    @Test
    public void downloadIntentCachesTheTrackAndDeleteIntentRemovesIt() throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> broadcast("DOWNLOADED") != null);
        // The DOWNLOADED broadcast carries the cached file's path under the TO_PATH extra.
        File file = new File(broadcast("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(url));
        assertTrue(service.isCached(url));
        // Once the download ends the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", "FROM_URI", url);
        runUntil(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void boundHandleDownloadsGetsAndDeletesTheItem() throws Exception {
        // The binder's serviceReference holds the handle the service hands to bound clients.
        CacheHandle handle = (CacheHandle) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        assertTrue(handle.download(url));
        runUntil(() -> handle.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
        CacheItem item = handle.getItem(url);
        File file = new File(handle.getCacheFilePath(item.fileName));
        assertTrue(item.cached);
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));

        assertTrue(handle.delete(url));
        // File removal and the cached flag are polled separately, because each may change at a
        // different moment.
        runUntil(() -> !file.exists());
        runUntil(() -> !handle.getItem(url).cached);
    }

    @Test
    public void htmlAnswerIsRefusedWithItsMessageUnderErrorMessage() throws Exception {
        String page = server.url("/page.wav");
        start("DOWNLOAD", "FROM_URI", page);
        // The page is served as text/html under a .wav path. The error broadcast names the URL
        // under FILE and mentions that content type, and no file is left.
        runUntil(() -> state(page) == CacheItem.CacheState.ERROR);
        Intent error = broadcast("ERROR");
        assertEquals(page, error.getStringExtra(X + "extra.FILE"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // The cancel reaches the downloader while the download waits in its queue.
        Looper worker = ReflectionHelpers.getField(running(FileDownloader.class.getName()), "mServiceLooper");
        shadowOf(worker).pause();
        service.download(url);
        service.cancelDownload(url);
        deliver();
        shadowOf(worker).unPause();
        runUntil(() -> state(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(url)).exists());
        assertNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void aDownloadCancelledAfterASwitchToAnotherCacheFileLeavesTheForeground() throws Exception {
        service.setCurrent("first_cache.dat");
        Looper worker = ReflectionHelpers.getField(running(FileDownloader.class.getName()), "mServiceLooper");
        shadowOf(worker).pause();
        service.download(url);
        service.cancelDownload(url);
        // Switching the current cache file between the cancel and its delivery must still let the
        // service stop its foreground.
        service.setCurrent("second_cache.dat");
        deliver();
        shadowOf(worker).unPause();
        runUntil(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeWhileASaveRunsIsStillUnsavedWhenThatSaveEnds() throws Exception {
        service.setCurrent("stamp_cache.dat");
        start("DOWNLOAD", "FROM_URI", url);
        // A download while a current cache file is set is followed by a SAVED broadcast without
        // any explicit save request.
        runUntil(() -> broadcast("SAVED") != null);
        broadcasts.clear();
        start("SAVE_CACHE", "FILENAME", "stamp_cache.dat");
        deliver();
        // The saver has written the file once its SAVED waits on the main looper.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // This download counts as a change made after the save above wrote its file.
        service.download(url);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcast("SAVED") != null);
        broadcasts.clear();
        // With ONLY_IF_CHANGED, a second save must still run, because the earlier save ended
        // without covering the later change.
        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true));
        runUntil(() -> broadcast("SAVED") != null);
    }

    @Test
    public void savedCacheIsLoadedBackByAFreshService() throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runUntil(() -> broadcast("SAVED") != null);

        services.remove(AudioCacheService.class.getName()).onDestroy();
        // Old instance destroyed and its map entry cleared, so the fresh service can only get this
        // cache from the saved file.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        service = startCacheService();
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runUntil(() -> AudioCacheService.getCacheMap("test_cache.dat") != null);
        // The loaded map must be made current before getItem can see the downloaded entry.
        service.setCurrent("test_cache.dat");
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(new File(service.getCacheFilePath(item.fileName)).exists());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoDownloadNotification() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download reports false and never posts a foreground notification.
        assertFalse(service.download(url));
        assertNull(shadowOf(service).getLastForegroundNotification());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service.download(url);
        runUntil(() -> state(url) == CacheItem.CacheState.DOWNLOADED);
        // Asking again for a cached URL returns true, broadcasts ALREADY_IN_CACHE and leaves the
        // foreground.
        assertTrue(service.download(url));
        ShadowLooper.idleMainLooper();
        assertTrue(broadcast("ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
