/*
 * Runs one audio track-list screen. It shows the tracks in a RecyclerView, drives a bound
 * AudioService for playback, and offers per-track actions: ringtone, notification or alarm sound,
 * share, download and track info. The playlist is either built straight from resource arrays in
 * onCreate or obtained through Audio24001_PlaylistManager, which is asked to load a saved JSON
 * copy or to expand the arrays and answers with local broadcasts that PlaylistManagerReceiver
 * applies. The playlist field is shared by the activity, the adapter and the service;
 * applyPlaylistToService and the service connection keep the service's copy and current index
 * lined up with it. onStart binds the service and registers the receivers, onStop saves, unbinds
 * and unregisters, and the repeat and shuffle choices live in shared preferences and are read back
 * on every query.
 */
package com.cyrevik.kissass_anbya2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control-button clicks through onClick, and list-row taps and context menus
 * through the adapter's ItemClickListener and ContextMenuListener callbacks. refreshAdapter passes
 * this activity to the adapter for that purpose.
 */
public class Audio24001 extends AndromoActivity
        implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener
{

    /**
     * Request code for the system write-settings screen. It must differ from the three REQUEST_SET
     * codes, because the result callbacks switch on these values to decide what to resume.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Each REQUEST_SET value does two jobs. It is the storage-permission request code handed to
     * requestPermissions, and it is the key that requestRingtonePermission and
     * onRequestPermissionsResult map to a RingtoneManager type, so the three must stay distinct.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for the two managed dialogs. DIALOG_GETTING_METADATA is the progress dialog shown while
     * info is fetched and DIALOG_FETCHED_METADATA is the result; both pass through onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_FETCHED_METADATA = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    // context menu group ids
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    /**
     * The item id of every context entry is the list position, so the group id alone selects the
     * action. onCreateItemContextMenu adds only SHOW_TRACK_INFO, SET_RINGTONE, SET_NOTIFICATION,
     * SET_ALARM and SHARE_TRACK. onContextItemSelected still handles the other groups.
     */
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_TRACK = 11;
    private static final int CONTEXT_QUEUE_TRACK = 12;
    private static final int CONTEXT_REMOVE_CACHE = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_REMOVE_FILE = 19;

    /**
     * Actions sent to Audio24001_PlaylistManager. ID_EXTRA carries the playlist file name, and
     * loadPlaylist, expandPlaylist and savePlaylist all set it to the same JSON name, so load,
     * expand and save address one file.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.EXPAND";
    private static final String ID_EXTRA =  "com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME";

    /**
     * The trackInfo fields hold what the result dialog shows. showTrackInfo writes them and
     * updateTrackInfoViews reads them. They round-trip through onSaveInstanceState and onCreate,
     * scroll offset included, so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_METADATA), because onPrepareDialog reads it and a null there ends
     * in the error toast. It is cleared when the fetch ends or is cancelled, and saved under
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;

    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * clearTrackInfo drops it once showTrackInfo runs.
     */
    LoadTask currentTask;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Uri of the last live stream whose status page was unusable or offline. isNewHtml compares
     * against it so that exact uri is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the result dialog's OK or cancel. updateTrackInfoViews does
     * nothing while it is false, and onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Set in onCreate from Playlist.isExpandable or restored from saved state. onRestart reloads
     * and onStop saves the playlist through the manager only when it is true.
     */
    private boolean playlistExpandable;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors.getAccentColor.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingRequestTarget carry a ringtone request (a REQUEST_SET code and
     * a list position) across the permission dialog or settings-screen round trip. -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The last text passed to setTitleText, kept even when no title view exists. The Stopped and
     * now-playing handlers compare it with the no_track string, and it is saved under
     * "StatusText".
     */
    private String statusText;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. updateRefreshMenu expands
     * its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Tints for active and inactive controls. The literal is only a starting value;
     * applyColorTheme replaces both.
     */
    private int colorActive = 0xDFFFFFFF;
    private int colorInactive = 0xDFFFFFFF;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true while connected. serviceBinding is set when bindService is called, so
     * onStart does not bind again before the callback arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * These flags control both which context entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on those entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private CacheHandle cacheSession;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate. All three receivers register with it, so they see only broadcasts sent
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean timeVisible = false;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none. Whichever
     * of the service connection or refreshAdapter first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so shared by every instance. isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Builds share text: the title, then any of artist, album and year in parentheses joined by
     * commas, then the url for items whose showUrl is true, all wrapped in the listening_to
     * format. Example: title T1, artist A1, no album, year Y1 and showUrl false give "T1 (A1, Y1)"
     * inside that format. A null item formats an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String t = item.title;
            // Without a title the url alone is used, or an empty string when the url is null or
            // empty.
            if (t != null && t.length() > 0)
            {
                String a = item.artist;
                String b = item.album;
                String c = item.year;

                boolean aok = (a != null && a.length() > 0);
                boolean bok = (b != null && b.length() > 0);
                boolean cok = (c != null && c.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // A comma goes only between parts that are present, so album B1 with year Y1 and
                // no artist gives "T1 (B1, Y1)".
                if (aok || bok || cok)
                {
                    s = t + " (";
                    if (aok)
                    {
                        s += a;
                        if (bok)
                            s += ", " + b;
                        if (cok)
                            s += ", " + c;
                    } else if (bok)
                    {
                        s += b;
                        if (cok)
                            s += ", " + c;
                    } else if (cok)
                    {
                        s += c;
                    }
                    s += ")";
                } else
                    s = t;
                // The url follows the text after one space.
                if (item.showUrl())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.url;
                }
            } else
            {
                s = item.url;
                if (s == null || s.length() <= 0)
                    s = "";
            }
        }
        // The listening_to format is applied on every path, including the one that leaves s empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the request as pending, then reaches setAsRingtone by one of three paths. A
     * rationale dialog's OK requests the storage permission; otherwise the permission is requested
     * directly; if it is already held, setAsRingtone is called at once and the pending state is
     * cleared. The two request paths finish in onRequestPermissionsResult, which reads
     * pendingRequestTarget.
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestTarget = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears when the platform reports that the user declined
            // before. OK requests the permission with the stored code; any other button, or
            // cancelling, clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter. It holds the
                                        // same value, set at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio24001.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                            }
                        }
                );
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // An unknown request code does nothing here, but the pending state below is still
            // cleared.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * onContextItemSelected calls this when canWriteSettings is false. It records the request,
     * asks for confirmation, and on OK opens the system write-settings screen for this package.
     * onActivityResult then re-checks canWriteSettings and continues with
     * requestRingtonePermission using the stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestTarget = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTarget = -1;
                    }
                }
        );
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge under the
     * MAX_AGE_MILLISECS extra. onCreate passes either one day (24 × 60 × 60 × 1000 = 86,400,000)
     * or 0. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers; NOT_LOADED leads to
     * expanding from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Audio24001_PlaylistManager.class);
        intent.putExtra(ID_EXTRA, "Audio24001_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields and shows the result dialog. A null result, or the DialogResult.empty()
     * instance (compared by reference), gives the bare title with no status lines. Otherwise a
     * non-empty song title is added after a blank line, and five status lines follow: online
     * state, current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final DialogResult metadata)
    {
        clearTrackInfo();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog, not dismiss, discards the managed progress dialog so the next
                    // showDialog rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_GETTING_METADATA);
                    String extras;
                    if (metadata == null || metadata == DialogResult.empty())
                    {
                        trackInfoTitle = item.title;
                        extras = "";
                    } else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        int st = metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        extras = getString(st) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = extras;
                    // This path fills no artist, album or year, so those fields are blanked and
                    // updateTrackInfoViews hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    // Must be set before showDialog. onPrepareDialog calls updateTrackInfoViews,
                    // which returns early while showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_FETCHED_METADATA);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the info fetch: the running task and its item are dropped.
     */
    void clearTrackInfo()
    {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the shuffle
     * icon, persists the mode name under PLAYLIST_MODE, and toasts a non-empty message. Choosing
     * SHUFFLE shuffles the local list first; the service list is then shuffled only when
     * sharesOrderWith reports a different order, or when there is no local list.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service copy is shuffled only when sharesOrderWith reports that it differs from
                // the playlist just shuffled above, or when there is no local playlist.
                boolean scramble = playlist != null
                        ? !servicePlaylist.sharesOrderWith(playlist) : true;
                if (scramble)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously. getPlaylistMode reads this preference back on every query,
        // so the icon, the menu checks and the next toggle all see the new value at once.
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only re-tints the current drawable with the active colour. SEQUENTIAL and any other
     * mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS keeps the plain repeat drawable;
     * both end up tinted active. OFF and any other mode show the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode. The service and the local playlist get the
     * mode, the icon is updated, the name is committed under REPEAT_MODE, and a non-empty message
     * is toasted. A null service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissal by
     * back or an outside touch goes only to cancelListener, so callers clear their pending state
     * in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Pause shows only when the service is playing and the playlist it plays is this one; in every
     * other case play shows. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean playMode = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playMode)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playMode)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * A null url is never new, so nothing is fetched for it. Any other url is new unless it equals
     * the last one whose status page was unusable or offline.
     */
    private boolean isNewHtml(String url)
    {
        // Example: after a failure is recorded for url U, isNewHtml(U) is false, and
        // onPrepareDialog shows the empty result for U without fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    // matches the loaded playlist's current track to the one the service is playing
    private void applyPlaylistToService(Playlist current)
    {
        // Copies the service's current position only when the service holds a different playlist
        // object that isSameAs the new one. A service on an unrelated playlist makes the method
        // return before setPlaylist. The service index is kept if its list's item there matches
        // the service's current item; otherwise that item is searched in the new list, first as an
        // item and then by url. Example: service index 3 holds X but the current item is Y, and Y
        // sits at 5 in the new list, so index 5 becomes current.
        if (audioService != null && current != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // Callers in this class pass the playlist field as current, so comparing against
                // playlist here checks the same list.
                if (!servicePlaylist.equalsPlaylist(playlist))
                {
                    if (!servicePlaylist.isSameAs(current))
                        return;
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            serviceIndex = current.indexOf(item);
                            if (serviceIndex == -1)
                                serviceIndex = current.indexOf(item.url);
                        } else
                            serviceIndex = -1;
                    }
                    if (current.isValidIndex(serviceIndex))
                        current.setCurrentIndex(serviceIndex);
                }
                // Copying the service's player state lets the adapter draw the playing row. The
                // list is then handed to the service with startIndex reset to 0.
                current.playerState = audioService.getState();
            }
            audioService.setPlaylist(current);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * playlist. Broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
                intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name; a null or unknown STATE extra throws
                // here.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                    // Stopped resets the seek bar and elapsed time, shows play, stops the time
                    // blink, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio24001.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        hideTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // Preparing takes the title from the service and shows pause before playback
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        hideTimeView();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-reads duration and position through syncServiceState, which also
                    // schedules progressUpdater.
                    case Playing:
                        syncServiceState();
                        updatePlayPauseVisibility(true);
                        hideTimeView();
                        break;

                    // Paused starts the time blink. hideTimeView stops it on a later Stopped,
                    // Preparing or Playing state.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }
                // Each state change redraws the rows so per-track play state stays current.
                // recycler is set in onCreate and used here without a check.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates only once the seek bar has been found. The position is on the bar's own
                // scale, whose maximum syncServiceState sets from getDuration.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked instead, matching the Stopped branch.
                String text = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a null extra leaves it unchanged.
                String error = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
                if (error != null)
                    setTitleText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED both install the manager's playlist with
     * the persisted repeat and shuffle modes. NOT_LOADED falls back to expandPlaylist, and an
     * ERROR carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playbackChanged = false;
            String action = intent.getAction();
            if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or is on the list being replaced, so the service is moved to the new
                // list below.
                playbackChanged = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap and stamped on the new list,
                // so the user's stored choice wins over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager hands the playlist over through a static holder, not the intent. A
                // null there leaves the current list in place.
                Playlist pl = Audio24001_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once. The expanded branch does not save here,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playbackChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the controls are refreshed, and a service paused on this list
                    // restarts the time blink.
                    syncServiceState();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // load from array instead
                expandPlaylist();
            } else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Performs the same swap as the loaded branch, without the save.
                playbackChanged = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist pl = Audio24001_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playbackChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh progress started by expandPlaylist, whether or not a playlist
                // was delivered.
                hideRefreshMenu();
            } else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be an exact PlaylistStatus name, or valueOf throws. A
                    // status outside the three listed ends the method.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            return;
                    }

                }

            }

        }
    }

    /**
     * A background pass that reconciles the cache service's records with files on disk and with
     * the player. For each playlist item that has a cache entry, it checks the file, re-requests
     * queued downloads and clears stale playing states. For the service's current track it records
     * playing, streaming or paused. It returns whether anything changed, and onPostExecute redraws
     * the list only in that case. The activity field must be assigned before execute, since
     * doInBackground reads it immediately.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the worker thread reads.
         */
        Audio24001 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass. When the cache is not enabled, each file
                // check below fails and the records are downgraded.
                boolean mountedOk = NetworkPrefs.isCacheEnabled();
                boolean downloadAllowed = NetworkPrefs.isDownloadAllowed();
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // Outside the service's current playlist, curItem is AudioItem.empty(), so
                    // isCurrentTrack compares each item with that empty item.
                    boolean isCurrentPlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    AudioItem curItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked between items, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentTrack = item.isSameAs(curItem);
                        if (activity.audioCacheService.hasEntry(url))
                        {

                            // verify each checked file exists if using external
                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);
                            // A set cached flag means the file is expected under getCacheFilePath.
                            // The flag is cleared when the cache is off, the file name is missing
                            // or empty, or the file is absent.
                            if (cacheItem.cached)
                            {
                                // stored on external
                                if (!mountedOk
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(
                                        activity.audioCacheService
                                                .getCacheFilePath(cacheItem.fileName))
                                        .exists())
                                {
                                    // doesn't exist or not able to check
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else
                            {
                                // stored on internal
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // when its file exists, or drops to NONE otherwise. Both
                                    // outcomes count as a change.
                                    if (!mountedOk
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(
                                            activity.audioCacheService
                                                    .getCacheFilePath(cacheItem.fileName))
                                            .exists())
                                    {
                                        // doesn't exist or not downloaded
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.NONE);
                                    } else
                                        activity.audioCacheService.setFlag(url, true);
                                    changed = true;
                                }
                            }

                            // A QUEUED record is re-requested only when downloads are allowed and
                            // the item is cacheable and not a live stream. PLAYING or STREAMING
                            // left on any track other than the service's current one is reset to
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed
                                    && state == CacheItem.CacheState.QUEUED)
                            {
                                // re-queue a scheduled download
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                            {
                                // if currently playing, only set to stopped if
                                // not the current item in the current playlist
                                if (!isCurrentPlaylist || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track takes its state from the service: streaming
                        // or playing while it plays, paused while paused. A stopped player leaves
                        // the record unchanged.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused())
                            {
                                activity.audioCacheService.setState(url,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else
                {
                    // verify play/queue status is not set
                    int count = playlist.size();
                    // With no service, only the file checks run and play and queue states are left
                    // as they are.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.audioCacheService.hasEntry(url))
                        {

                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);
                            if (cacheItem.cached)
                            {
                                // stored on external
                                if (!mountedOk
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(
                                        activity.audioCacheService
                                                .getCacheFilePath(cacheItem.fileName))
                                        .exists())
                                {
                                    // doesn't exist or not able to read it
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else
                            {
                                // stored on internal
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!mountedOk
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(
                                            activity.audioCacheService
                                                    .getCacheFilePath(cacheItem.fileName))
                                            .exists())
                                    {
                                        // doesn't exist or not downloaded
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.NONE);
                                    } else
                                        activity.audioCacheService.setFlag(url, true);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // onPostExecute runs on the UI thread. A cancelled pass, or one with no changes,
            // leaves the list alone.
            boolean changed = ((Boolean) o).booleanValue();
            if (!isCancelled() && changed)
            {
                if (activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler
                            .getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On connection the cache service is taken from the binder's serviceReference, told to preload
     * audio_cache.dat, and switched to this screen's own cache file. Disconnection clears the
     * bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.preloadFile("audio_cache.dat");
            audioCacheService.setCurrent("Audio24001_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * On connection the service is stored, the controls are synced, and the playlists are
     * reconciled. An empty service gets this list; a service on the same playlist is adopted, so
     * activity, adapter and service share one object; a service on another playlist is left alone.
     * Any pending auto-play then runs, and the mode icons are refreshed from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; its reference is read once here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncServiceState();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Both branches reset startIndex to 0 and turn autoStart off before the auto-play
                // handling below.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recycler
                            .getAdapter();
                    if (trackListAdapter != null)
                    {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused on this list is not restarted.
                // Example: the screen opens with AutoPlayTrack 4 while the service is paused on
                // this same list; nothing plays, and the request is dropped.
                if (autoPlayTrack >= 0)
                {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }


            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once a second while it plays. Each run moves the seek bar and
     * elapsed time, then reschedules itself only if the service is still playing. A position of -1
     * shows 0:00. syncServiceState starts the loop, and onStop nulls seekBar, which ends it at the
     * next tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (!audioService.isPlaying())
                        return;

                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible while playback is
     * paused. hideTimeView stops it and leaves the view visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the text shown instead of
     * queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finds the total-time view on first use and caches it; without the view this does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);

    }

    /**
     * Chooses the active tint: -1 means the toolbar theme's primary colour, anything else is used
     * as given. The inactive tint is the toolbar theme's secondary text colour, falling back to
     * the active one. The transport buttons, title and times get the active tint and the shuffle
     * and repeat indicators the inactive one. onCreate calls this with -1 and onToolbarSwatchReady
     * with the swatch colour.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            // substitute toolbar theme
            int key = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, colorActive keeps its previous value.
            if (key != 0)
            {
                colorActive = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, key));
            }
        } else
        {
            colorActive = color;
        }
        // Inactive equals active unless a toolbar theme supplies a secondary text colour.
        colorInactive = colorActive;
        int k = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (k != 0)
        {
            colorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, k), colorActive);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(colorActive);

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(colorActive);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(colorActive);
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the item is a live stream, or a ringtone is requested on a device without
     * telephony. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService. ringtoneType must be one of the three RingtoneManager types, or
     * getRingtoneTypeName throws while building the message.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // can't use live stream as a ringtone/notification
                        // sound etc
                        Toast.makeText(
                                Audio24001.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio24001.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else
                    {
                        // AudioItem is Parcelable (onCreate reads it back with getParcelable), so
                        // the whole item travels in the intent.
                        Intent intent = new Intent(Audio24001.this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(
                            Audio24001.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(Audio24001.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(
                    Audio24001.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the local cursor. Then, when the adapter has an item at that position and the service
     * is set, hands the playlist to the service and sends its play action with TRACK_INDEX.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        TrackListAdapter trackListAdapter = (TrackListAdapter) recycler
                .getAdapter();
        AudioItem item = trackListAdapter != null
                ? trackListAdapter.getItem(track)
                : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action and class come from the service object itself, so the play intent targets
            // the same service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX",
                    track);
            startService(intent);
            // prompt for time, status, title updates
            titleView = null;
            // titleView was just cleared so setTitleText looks the view up again. If onStop
            // unbound the service while the reference survived, it is bound again with this intent
            // and onServiceConnected syncs the controls; otherwise they are synced now.
            if (!serviceBound)
            {
                // wait for service connection to init other views
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
            {
                syncServiceState();
            }

        }
    }


    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeString = R.string.notification_sound;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeString);
    }

    /**
     * The text goes into statusText even when no title view exists yet, so saved state and later
     * comparisons see it.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Publishes a playlist built from the expander's name, modes and class id through
     * setLoadedPlaylist. It then asks the manager to expand the four track resource arrays and
     * save the result under the shared JSON name, and shows the refresh progress. The outcome
     * arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both end the progress.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null,  getApplicationContext(), Audio24001_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio24001/playlist_234847_62321_24001";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playlistMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio24001_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio24001_track_files);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio24001_track_titles);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio24001_track_descriptions);
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio24001_track_types);
        intent.putExtra(ID_EXTRA, "Audio24001_playlist.json");
        intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Before the menu exists, the progress request is kept in startProgressPending.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the row that savePlaylistState stored as listIndex. Once both a playlist and a
     * service exist, it runs any pending auto-play under the same rule as the service connection:
     * only when stopped, or paused on another list.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new TrackListAdapter(this, this,
                    Audio24001.this, playlist,
                    R.layout.audio_list_row_audio24001));
        } else
        {
            TrackListAdapter adapter = (TrackListAdapter) recycler
                    .getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own private file, separate from the named file that
        // getPrefs uses for the modes.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                // Plain auto-play, without a chosen track, starts at the first track.
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default; an unknown stored name throws in valueOf.
     * The fallback chain (playlist, then service, then OFF) runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF
                                    .name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            playlistMode = Playlist.PlaylistMode
                    .valueOf(settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL
                                    .name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row as listIndex for refreshAdapter, plus the playlist's
     * player-state name and current index. With no layout manager, nothing is written.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list, so 0 is stored instead.
            if (position == -1)
                position = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    Playlist pl = playlist;
                    if (pl != null)
                    {
                        editor.putString("playerState", pl.playerState.name());
                        int listIndex = pl.getCurrentIndex();
                        editor.putInt("currentTrack", listIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one. Most broadcast and
     * control handling depends on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            permitted = Settings.System.canWrite(this);
        return permitted;
    }

    /**
     * A missing TelephonyManager counts as telephony. Otherwise PHONE_TYPE_NONE gives false, which
     * hides the ringtone entry and makes setAsRingtone refuse ringtone requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress now. If the menu does not exist yet,
     * the request is recorded in startProgressPending for onCreateOptionsMenu.
     */
    private void updateRefreshMenu()
    {
        boolean deferred = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        startProgressPending = deferred;
    }

    /**
     * Collapses the progress view and drops any deferred progress request.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again and fills the controls from the service. When the service is not
     * on this playlist, everything resets to 0:00 and no_track, with the bar disabled. When it is
     * on this playlist but not prepared, only the progress resets. When prepared, the bar gets the
     * duration as its maximum and the current position, both times are set, and progressUpdater is
     * scheduled while playing.
     */
    private void syncServiceState()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // keep Now Playing text if already set, but set from
                    // service on first use
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    // A position of -1 means none is known, and it shows as 0 and 0:00.
                    int position = audioService.getPosition();
                    String time = null;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    } else
                    {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every sync. The fromUser check keeps the
                // setProgress calls made here and by progressUpdater from feeding back into
                // seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Dragging while another playlist plays moves only the time text; seeking
                        // requires this playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else
            {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideTimeView();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through setLoadedPlaylist, not through the intent, which
     * names only the file to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.action.SAVE",
                null, this, Audio24001_PlaylistManager.class);
        intent.putExtra(ID_EXTRA, "Audio24001_playlist.json");
        Audio24001_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found; after that it stops the blink and leaves
     * the time visible.
     */
    private void hideTimeView()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry gets the row position as its item id and an action group as its group id. An
     * invalid position or a missing playlist adds nothing, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
        {
            menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(CONTEXT_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio24001_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the write-settings screen, a granted setting resumes the stored request at the
     * storage-permission step, and a refusal clears it. Every result, whatever its code, is also
     * passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestTarget != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestTarget);
                    }

                } else
                {
                    pendingRequestCode = -1;
                    pendingRequestTarget = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist; pause and stop are forwarded to the service. Previous and next
     * go through the service only when it plays this playlist; otherwise they move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Until the service connects, play does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX",
                            playlist != null ? playlist
                                    .getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }

        }
    }

    /**
     * Runs the action of a row's context entry. The item id is the list position from
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 goes to the base class unhandled.
        if (index == -1) // not recognized
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // The three sound entries share one route. With the write-settings grant they go
            // straight to requestRingtonePermission; otherwise they go through the settings screen
            // first. Example on API 23 without the grant: requestWriteSettingsPermission, the
            // settings screen, onActivityResult, requestRingtonePermission, then setAsRingtone.
            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;

            case CONTEXT_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;

            case CONTEXT_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;

            // Sends a plain-text ACTION_SEND with the built text. A missing playlist or item shows
            // an error toast instead.
            case CONTEXT_SHARE_TRACK:
                if (shareEnabled)
                {
                    int error = R.string.error_no_playlist;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            // set string to listening to + choices
                            String share = buildShareText(shareItem);
                            // An empty share text falls back to listening_to built from
                            // ThemeColors.getDisplayName.
                            String s = share != null ? share : "";
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else
                        {
                            error = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Both play entries take the same path as a row tap.
            case CONTEXT_PLAY_TRACK:
            case CONTEXT_PLAY_CACHED_TRACK:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Downloads a cacheable, non-live item and plays it when done. A PendingIntent to
            // AudioService's PLAY action carries the index, player type, playlist id, manager
            // prefix, title, and a nested PendingIntent that reloads the playlist JSON. It goes to
            // the bound cache service or, when none is bound, into a DOWNLOAD intent with AUTOPLAY
            // set. Each PendingIntent gets its own IdGenerator request code, so with flags 0 the
            // system does not match an earlier one and reuse its extras.
            case CONTEXT_CACHE_TRACK:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                    {
                        // start download with an intent to play when done
                        int playRequestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String curTrackTitle = cacheItem.title;
                        Intent playIntent = new Intent(
                                "com.cyrevik.kissass_anbya2.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX",
                                index);
                        playIntent
                                .putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE",
                                        0);
                        if (current != null)
                            playIntent.putExtra(
                                    "com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID",
                                    current.localBroadcast);
                        playIntent
                                .putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio24001_PlaylistManager
                                                .getActionPrefix());
                        if (curTrackTitle != null && !curTrackTitle.isEmpty())
                            playIntent
                                    .putExtra(
                                            "com.cyrevik.kissass_anbya2.extra.TITLE",
                                            curTrackTitle);

                        // create load intent for current playlist
                        Intent loadIntent = Audio24001_PlaylistManager
                                .createLoadIntent(this, "Audio24001_playlist.json");
                        playIntent
                                .putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent,
                                                0));

                        // A null PendingIntent ends in the unable-to-start toast and no download.
                        PendingIntent asyncIntent = PendingIntent
                                .getService(this, playRequestCode,
                                        playIntent, 0);
                        if (asyncIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                        cacheItem.url,
                                        false, true, asyncIntent);
                            } else
                            {
                                Intent downIntent = new Intent(
                                        "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI",
                                        cacheItem.url);
                                downIntent.putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.AUTOPLAY",
                                        true);
                                downIntent.putExtra(
                                        "com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT",
                                        asyncIntent);
                                this.startService(downIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a cacheable, non-live item for download without auto-play, through the bound
            // cache service or, when none is bound, a DOWNLOAD intent.
            case CONTEXT_QUEUE_TRACK:
                if (playlist != null)
                {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(queueItem.url);
                        } else
                        {
                            // fallback
                            Intent downIntent = new Intent(
                                    "com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI",
                                    queueItem.url);
                            downIntent.putExtra(
                                    "com.cyrevik.kissass_anbya2.extra.AUTOPLAY",
                                    false);
                            this.startService(downIntent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; without it nothing happens.
            case CONTEXT_REMOVE_CACHE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem removeItem = playlist.getItem(index);
                    if (removeItem != null)
                    {
                        audioCacheService.cancelDownload(removeItem.url);
                    }
                }
                break;

            // Deletes through the bound cache service, or sends a DELETE intent when none is
            // bound.
            case CONTEXT_REMOVE_FILE:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(deleteItem.url);
                        } else
                        {
                            // fallback
                            Intent deleteIntent = new Intent(
                                    "com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI",
                                    deleteItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch from pendingItem.
            case CONTEXT_SHOW_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null)
                    {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;

            // For the service's current track, seeks to 0 and resets the cached progress. For any
            // other track, only the cached progress is reset, and only when the cache service is
            // bound. The list is redrawn when anything changed.
            case CONTEXT_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        // set cached play position to beginning
                        audioCacheService.setProgress(
                                playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Stop and pause act only when the position is the current track of the playlist the
            // service plays.
            case CONTEXT_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true even when its guards skipped the action, so the base
        // class sees only unknown groups.
        return true;
    }

    /**
     * Inflates the transport controls, wires the buttons and the list, restores the track-info and
     * menu state, and reads the auto-play extra. It then picks the playlist source: a manager load
     * when the track arrays are expandable, a direct resource build otherwise, or nothing new when
     * the manager is already busy. Ads, the rotation and the theme colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio24001_activity_title);
        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(android.view.View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Resolved only once, with -1 as the unresolved marker.
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);
        boolean trackInfoActive = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            // trackInfoActive ends up true when a track-info dialog was showing or a fetch was
            // pending.
            trackInfoActive = showingTrackInfo;
            // A pending fetch counts as active even when no result dialog was showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // Restored title text is pushed to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            int index = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = index;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the source is chosen now. When it is already loading or
        // expanding, its broadcast will deliver the playlist, and only the refresh flags are set
        // up here.
        if (!Audio24001_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio24001_track_types,
                    R.array.Audio24001_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // wait until fetched metadata complete if already in progress
                boolean limitAge = !showingTrackInfo && !trackInfoActive;
                // Normally a saved copy up to one day old (86,400,000 ms) is accepted. With a
                // result dialog showing or a fetch pending, maxAge 0 is sent instead.
                loadPlaylist(limitAge ? 86400000L : 0L);

            } else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the persisted modes, and shown at once without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio24001/playlist_234847_62321_24001";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio24001_track_files, R.array.Audio24001_track_titles,
                        R.array.Audio24001_track_descriptions, R.array.Audio24001_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playlistMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }

        } else
        {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio24001_track_types,
                        R.array.Audio24001_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh progress.
            if (Audio24001_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived tints until onToolbarSwatchReady supplies a colour.
        applyColorTheme(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The result dialog's view is kept in trackInfoView so updateTrackInfoViews can fill
            // it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_FETCHED_METADATA:
                LayoutInflater factory = LayoutInflater.from(this);
                final View alertView =  factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = alertView;
                AlertDialog.Builder summaryBuilder =
                        new AlertDialog.Builder(this);
                summaryBuilder.setTitle(R.string.track_info_dialog_title).setView(alertView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                               {
                                   @Override
                                   public void onCancel(DialogInterface dialog)
                                   {
                                       showingTrackInfo = false;
                                   }
                               }


                        );
                AlertDialog summaryDialog = summaryBuilder.create();
                return summaryDialog;

            // An indeterminate progress dialog shown while a fetch runs. Cancelling it cancels the
            // task, drops the pending item and removes the dialog, so it is rebuilt next time.
            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // With no task running, cancelling only dismisses the dialog.
                                if (currentTask != null)
                                {
                                    currentTask
                                            .cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_METADATA);
                                }
                            }
                        });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when shareVisible and removed otherwise. The
     * refresh item stays only when needRefreshAction, and a deferred progress request is replayed
     * once the item exists. The base class's three-argument onCreateOptionsMenu supplies the
     * return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                updateRefreshMenu();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist again,
     * and goto_current_track shows a toast. The shuffle items set the mode without marking the
     * item handled, so the base class also receives them; the repeat items act only when a
     * playlist exists. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // With a prepared service, the text is the now-playing title in the listening_to
            // format, plus the stream url, separated by a space, when that item's showUrl is true.
            // Otherwise the playlist's current item goes through buildShareText. An empty result
            // falls back to the listening_to format with the display name for accentColor.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String divider = " ";
                    String showTitle = audioService.getNowPlayingText();
                    if (showTitle != null && showTitle.length() > 0
                            && !showTitle.equals(getString(R.string.no_track)))
                        shareText += getString(R.string.listening_to, showTitle);

                    AudioItem stream = audioService.getCurrentItem();
                    boolean isStream = stream != null && stream.showUrl();
                    if (isStream)
                    {
                        if (shareText.length() > 0)
                            shareText += divider;
                        shareText += stream.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        if (handled)
            return true;
        else {
            // handled by super's implementation
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return false;
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground, so
     * refreshAdapter can restore the scroll later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Pushes the trackInfo fields into the info dialog's view.
     */
    void updateTrackInfoViews()
    {
        if (!showingTrackInfo || trackInfoView == null)
            return;
        // Each section below shows its heading, divider and text only when its text is non-empty,
        // and hides all three otherwise. The title falls back to track_has_no_title.
        TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTxt != null)
            titleTxt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));

        // set artist
        View artistLblView = trackInfoView.findViewById(R.id.artist_heading);
        View artistSpace = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTxtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (artistLblView != null)
                artistLblView.setVisibility(View.VISIBLE);
            if (artistSpace != null)
                artistSpace.setVisibility(View.VISIBLE);
            if (artistTxtView != null)
            {
                artistTxtView.setText(trackInfoArtist);
                artistTxtView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (artistLblView != null)
                artistLblView.setVisibility(View.GONE);
            if (artistSpace != null)
                artistSpace.setVisibility(View.GONE);
            if (artistTxtView != null)
                artistTxtView.setVisibility(View.GONE);
        }

        // set album
        View albumLblView = trackInfoView.findViewById(R.id.album_heading);
        View albumSpace = trackInfoView.findViewById(R.id.album_line);
        TextView albumTxtView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (albumLblView != null)
                albumLblView.setVisibility(View.VISIBLE);
            if (albumSpace != null)
                albumSpace.setVisibility(View.VISIBLE);
            if (albumTxtView != null)
            {
                albumTxtView.setText(trackInfoAlbum);
                albumTxtView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (albumLblView != null)
                albumLblView.setVisibility(View.GONE);
            if (albumSpace != null)
                albumSpace.setVisibility(View.GONE);
            if (albumTxtView != null)
                albumTxtView.setVisibility(View.GONE);
        }

        // set year
        View yearLblView = trackInfoView.findViewById(R.id.year_heading);
        View yearSpace = trackInfoView.findViewById(R.id.year_line);
        TextView yearTxtView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (yearLblView != null)
                yearLblView.setVisibility(View.VISIBLE);
            if (yearSpace != null)
                yearSpace.setVisibility(View.VISIBLE);
            if (yearTxtView != null)
            {
                yearTxtView.setText(trackInfoYear);
                yearTxtView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (yearLblView != null)
                yearLblView.setVisibility(View.GONE);
            if (yearSpace != null)
                yearSpace.setVisibility(View.GONE);
            if (yearTxtView != null)
                yearTxtView.setVisibility(View.GONE);
        }

        // set shoutcast
        View scLblView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View scSpace = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView scTxtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (scLblView != null)
                scLblView.setVisibility(View.VISIBLE);
            if (scSpace != null)
                scSpace.setVisibility(View.VISIBLE);
            if (scTxtView != null)
            {
                scTxtView.setText(trackInfoShoutcast);
                scTxtView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (scLblView != null)
                scLblView.setVisibility(View.GONE);
            if (scSpace != null)
                scSpace.setVisibility(View.GONE);
            if (scTxtView != null)
                scTxtView.setVisibility(View.GONE);
        }

        // set description
        View descLblView = trackInfoView.findViewById(R.id.description_heading);
        View descSpace = trackInfoView.findViewById(R.id.description_line);
        TextView descTxtView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (descLblView != null)
                descLblView.setVisibility(View.VISIBLE);
            if (descSpace != null)
                descSpace.setVisibility(View.VISIBLE);
            if (descTxtView != null)
            {
                descTxtView.setText(trackInfoDescription);
                descTxtView.setVisibility(View.VISIBLE);
                // The saved offset is applied in a runnable posted to the scroll view, after the
                // text has been set. It is restored only when a description section is shown.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null)
                {
                    scroll.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else
        {
            if (descLblView != null)
                descLblView.setVisibility(View.GONE);
            if (descSpace != null)
                descSpace.setVisibility(View.GONE);
            if (descTxtView != null)
                descTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every showDialog, so each showing of the progress dialog starts a new fetch for
     * pendingItem. Live streams use MetadataTask, assets use AssetInfoTask on a descriptor opened
     * from the app's assets, and other items use StreamInfoTask on their url. The listener objects
     * receive the results.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The result dialog is refilled from the trackInfo fields each time it is shown.
        if (id == DIALOG_FETCHED_METADATA)
        {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_METADATA)
        {
            final AudioItem item = pendingItem;
            if (item == null)
            {
                // no item to fetch info for, so close the progress dialog and say so
                if (handler != null)
                {
                    // With no item to fetch, the error runnable, run through the UI handler,
                    // closes the progress dialog and reports the failure.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            }
            // Live streams are fetched with MetadataTask, unless their uri is the last one
            // whose status page was unusable or offline.
            if (item.type.isLiveStream())
            {
                // A url that failed before skips the fetch and shows the result dialog with the
                // empty result.
                if (isNewHtml(item.url))
                {
                    pendingItem = item;
                    MetadataTask.ResultListener listener = new TrackInfoResultListener(this, item);
                    MetadataTask task = new MetadataTask(listener);
                    currentTask = task;
                    task.execute(item.url);
                } else
                {
                    // show dialog without fetching as the url has failed before
                    showTrackInfo(item,
                            DialogResult
                                    .empty());
                }
            } else
            {
                // Other items show their title, tags and description.
                pendingItem = item;

                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try
                    {
                        String path = item.url;
                        // A non-empty playlist folder prefixes the asset path: folder "music" and
                        // url "a.mp3" open "music/a.mp3". playlist is used here without a null
                        // check.
                        if (playlist.folder != null
                                && !"".equals(playlist.folder))
                        {
                            path = playlist.folder + "/"
                                    + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is dropped and
                        // TrackInfoRunnable shows the item's own details instead.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            // use item description
                            handler.post(new TrackInfoRunnable(this, item));
                        }
                    }

                } else
                {
                    StreamInfoTask task = new StreamInfoTask(listener);
                    currentTask = task;
                    task.execute(item.url);
                }
            }
        }
    }

    /**
     * Each time the menu is prepared, checks the submenu entries that match the persisted shuffle
     * and repeat modes. OFF, or any unlisted repeat mode, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                MenuItem subItem = subMenu
                        .findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode)
                {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the position stored before the request. A denial, or an empty result array from an
     * interrupted request, does nothing. The pending state is cleared for every code, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

    /**
     * For expandable playlists, resets ads and reads the manager's last status. EXPANDED runs the
     * expansion again, SAVED reloads the saved copy up to one day old, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus expanderStatus = Audio24001_PlaylistManager
                    .readStatus(this);

            if (expanderStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a non-configuration instance was handed over; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate restores. The scroll offset is read from the live dialog only
     * while it shows; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Reads the player type and binds AudioService with its START action unless it is already
     * bound or binding. It then registers the service, ringtone and playlist receivers with the
     * local broadcast manager and syncs the controls. On a fresh bind, the sync runs before the
     * connection callback and shows the reset no_track state until onServiceConnected syncs again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences
                .getPlayerType(this);
        // serviceBinding stays set until onStop unbinds, so another onStart before the callback
        // does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            // wait for service connection to init views
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.cyrevik.kissass_anbya2.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when absent. onStop unregisters and nulls all three, so
        // each start registers them once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.kissass_anbya2.Audio24001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
        }
        syncServiceState();
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving or expanding.
     * It then cancels the cache pass, unbinds, unregisters the receivers, forgets the cached views
     * and ends the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable
                && !Audio24001_PlaylistManager
                .isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes the next use look them up again, and clearing seekBar
        // stops progressUpdater at its next tick.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();

    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor)
    {
        LinearLayout controls;
        // A colour of -1 leaves the control bar background as it is. swatchColor goes to
        // applyColorTheme, where -1 again means the theme-derived tints.
        if (color != -1)
        {
            toolbarColor = color;
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this hook to set the screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

/**
 * Posted by onPrepareDialog when there is no pending item. It keeps the activity so it can remove
 * the dialog and show the toast.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio24001 audio;

	TrackInfoErrorRunnable(Audio24001 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The getting-info dialog is dismissed before the toast reports the failure.
		audio.removeDialog(DIALOG_GETTING_METADATA);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
}
