/*
 * Helpers that drive the app's screens under Robolectric, from the launcher tap to the services
 * and dialogs they start. A test typically calls bindAudioService before openScreen, acts through
 * pick, rotate, afterLookup or the permission helpers, then drains what the app started with
 * runServices or nextStarted. The started-activity and started-service queues of the application
 * shadow are shared: each helper that reads one takes intents out, so a later helper never sees
 * them. playlistUrl and the DataSource key transform are static and stay set for every later
 * caller in the run.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The steps the screen tests share: opening a screen, running what it starts, its menus, dialogs and permissions. */
final class ScreenTestSupport {

    /**
     * Prefix of the app's class, action and extra names; for example X + "audio.action.START" is
     * the action nextStarted skips.
     */
    static final String X = "com.cyrevik.kissass_anbya2.";

    /**
     * Robolectric's ShadowActivity keeps managed dialogs apart from the Activity: it prepares a dialog only
     * when it creates it, and a rotation neither saves nor restores it. This shadow lets Activity's own code
     * show, dismiss, remove, save and restore them, as Android does; getDialogById gives Activity's own.
     * One shadow of Activity serves all tests of a run: two would clash.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow is attached to; every reflector call below runs on it.
         */
        @RealObject private Activity activity;

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);

            @Accessor("mManagedDialogs") SparseArray<?> getManagedDialogs();
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @Override
        public Dialog getDialogById(int id) {
            // The field is null until the Activity has managed a dialog, so a screen that never
            // showed one gives null here.
            SparseArray<?> managed = reflector(Real.class, activity).getManagedDialogs();
            Object dialog = managed == null ? null : managed.get(id);
            // Each entry is a private record of Activity whose mDialog field holds the Dialog; an
            // id that was never shown or was removed gives null.
            return dialog == null ? null : ReflectionHelpers.getField(dialog, "mDialog");
        }
    }

    /** The URL of the playlist track that {@link #withPlaylist} adds. */
    static String playlistUrl;

    /**
     * The screen's resources with one more track in its four track arrays: a playlist at {@link #playlistUrl},
     * titled and described "Radio", which only the screen's manager can expand. The rest comes from the same
     * resources (the wrapper shares their implementation).
     */
    static Resources withPlaylist(Resources res, Class<? extends Activity> screen) {
        // For a screen class named Audio5 the prefix is "Audio5_track_", so only
        // Audio5_track_files, _types, _titles and _descriptions grow; other screens' track arrays
        // keep their length.
        String arrays = screen.getSimpleName() + "_track_";
        // The wrapper is built without tables of its own; the setImpl call below gives it the
        // original's, so every other lookup answers as res does.
        Resources wrapper = new Resources(res.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = super.getStringArray(id);
                String name = getResourceEntryName(id);
                // The rest of the name must equal one of the four suffixes exactly, so an array
                // such as Audio5_track_filesX is returned unchanged.
                if (!name.startsWith(arrays)
                        || !Arrays.asList("files", "types", "titles", "descriptions").contains(name.substring(arrays.length()))) {
                    return array;
                }
                // The copy is needed because Arrays.asList is fixed-size; appending at the end
                // gives the playlist the same index, the old length, in all four arrays.
                List<String> tracks = new ArrayList<>(Arrays.asList(array));
                // files gets playlistUrl, types gets "playlist", titles and descriptions both get
                // "Radio"; playlistUrl is read at each call, so it must be set before the screen
                // reads its arrays.
                tracks.add(name.endsWith("files") ? playlistUrl : name.endsWith("types") ? "playlist" : "Radio");
                return tracks.toArray(new String[0]);
            }
        };
        wrapper.setImpl(res.getImpl());
        return wrapper;
    }

    /** Creates the real AudioService and makes it the one that binding to AudioService gives. */
    static ServiceController<AudioService> bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        // onBind is called once and its binder is registered for the component, so every later
        // bind to AudioService gets this same instance; call this before opening the screen.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    /** The media shadows know an asset by its place in the package, whichever descriptor opened it. */
    static void keyAssetsByOffset() {
        // The key ignores the descriptor and keeps only the offset, so the test's descriptor and
        // the app's own descriptor for one asset give the same key, for example "asset at 1234".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    /** The data source of an asset ("Audio23994/tone1.wav") as the media shadows know it. */
    static DataSource asset(String path) throws Exception {
        // Set first so that the key made below has the same form as the one the app's player
        // makes.
        keyAssetsByOffset();
        // Closing the descriptor does not affect the key, which keeps only its offset.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Taps the launcher's row and gives the intent it starts, which must be for this screen. */
    static Intent fromLauncher(int row, Class<? extends Activity> screen) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher's content view holds the list as its first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Position and id are both row, counted from 0; no view is passed.
        list.performItemClick(null, row, row);
        // The recorded intent is taken off the queue; if the tap started nothing it is null and
        // the next line fails with a NullPointerException, not an assertion.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen with the intent given, as the system does, and lets what it posts run. */
    static <S extends Activity> ActivityController<S> openScreen(Class<S> screen, Intent intent) {
        ActivityController<S> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs only tasks already due; anything the screen posts with a delay still waits.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Hands on the services the app started, as the system would: commands to the bound AudioService, requests
     * to the playlist manager (if given: its class or a subclass, run on this thread); the others go to kept, if
     * given. Then lets the main looper run for the time given.
     */
    static void runServices(AudioService service, Class<? extends IntentService> manager, List<Intent> kept, long millis) {
        // Each call removes one intent, and the queue is read again every pass, so services
        // started while one is handled are handed on in the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 are passed every time; service must not be null when the
                // app started AudioService.
                service.onStartCommand(intent, 0, 1);
            } else if (manager != null && (name.equals(manager.getName()) || name.equals(manager.getSuperclass().getName()))) {
                runManager(manager, intent);
            } else if (kept != null) {
                // With kept null, such intents are dropped.
                kept.add(intent);
            }
            // Lets what one service posts, such as its broadcasts, run before the next intent is
            // handed on.
            ShadowLooper.idleMainLooper();
        }
        // Advances the clock by millis and runs tasks falling due in that time; 0 runs only what
        // is due now.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The next service the app started, past its binds to AudioService (action START); it must be of this class. */
    static Intent nextStarted(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The queue ran dry before a matching start, which fails with this message; skipped
            // START intents are consumed.
            assertNotNull("no start of " + type.getSimpleName(), intent);
        } while ((X + "audio.action.START").equals(intent.getAction()));
        // The first other start is also consumed, even when this check fails.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Has a playlist manager handle the intent on this thread, as its worker thread would. */
    static void runManager(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs onHandleIntent synchronously on the test's thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /** Saves screen n's playlist file with these tracks, as its manager saves the list it expanded. */
    static void savePlaylist(int n, String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // For n = 7 the file is "Audio7_playlist.json" and the id X + "Audio7".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio" + n + "/playlist_234847_62321_" + n, null);
        expander.id = X + "Audio" + n;
        new Playlist.PlaylistLoader(expander.expand(files, titles, descriptions, types).build())
                .save(RuntimeEnvironment.getApplication(), "Audio" + n + "_playlist.json");
    }

    /** Long-presses the row and picks the labelled item of the context menu it opens; what that posts is left to run. */
    static void pick(View row, int label) {
        // Robolectric shows the context menu as an AlertDialog with a list, which the next lines
        // read.
        row.performLongClick();
        String wanted = row.getContext().getString(label);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items match on their shown text and the first match wins.
            if (items.getItemAtPosition(i).toString().equals(wanted)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // No item has that text; the message names it.
        throw new AssertionError("no " + wanted);
    }

    /** Waits for the screen's track-info lookup, if one runs, lets its result show and gives the dialog shown last. */
    static Dialog afterLookup(LoadTask<?, ?> lookup) throws Exception {
        if (lookup != null) {
            // Waits for the background work; TimeoutException after 20 seconds, ExecutionException
            // if it failed.
            lookup.get(20, TimeUnit.SECONDS);
        }
        // The result is delivered on the main looper, so its dialog appears only after this.
        ShadowLooper.idleMainLooper();
        // If the lookup showed no dialog, this is the one shown before it.
        return ShadowDialog.getLatestDialog();
    }

    /** Turns the device: the screen is made anew from its saved state. Gives the dialog shown last. */
    static Dialog rotate(ActivityController<?> controller) {
        // recreate saves state, destroys the screen and makes a new one from that state; the
        // controller then holds the new Activity.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the app-op that tells whether the app may write the system settings. */
    static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // mode is an AppOpsManager mode, such as MODE_ALLOWED, for this uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Says yes to the screen's question for the write-settings permission: the system page it opens allows
     * the app to write the settings, and the screen gets back this result code.
     */
    static void allowWriteSettings(Activity screen, int resultCode) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the recorded start off the queue.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // Set before the result arrives, so the screen sees the permission as allowed when it
        // handles the result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The shadow delivers the result to onActivityResult with the request code the screen used
        // for this intent; a code such as RESULT_CANCELED still comes with the permission allowed.
        shadowOf(screen).receiveResult(settings, resultCode, null);
    }

    /** Grants the storage permission the screen asked for last and hands it the answer. */
    static void grantStorage(Activity screen) {
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The request must ask for this permission alone.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // Granted before the answer is delivered, so permission checks made in the callback
        // already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Checks a start of SetRingtoneService: the track's title, the screen's asset folder and the sound type. */
    static void assertSetsSound(Intent intent, String title, String folder, int type) {
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder, intent.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));
        // A missing extra reads as 0, which matches none of the RingtoneManager types 1, 2 or 4.
        assertEquals(type, intent.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The preferences where the screens keep the shuffle and repeat modes. */
    static SharedPreferences modes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE);
    }

    /** The tint of an indicator in this color. */
    static PorterDuffColorFilter tint(int colorRes) {
        // A filter made from the same color and mode compares equal, so a test can assertEquals it
        // with the filter on an indicator.
        return new PorterDuffColorFilter(RuntimeEnvironment.getApplication().getResources().getColor(colorRes),
                PorterDuff.Mode.SRC_IN);
    }
}
