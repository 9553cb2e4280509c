/*
 * Shows a list of audio tracks and keeps transport controls, seek bar and track title in step with
 * a bound playback service, with a cache service alongside. The playlist is loaded, expanded from
 * resource arrays or saved through a separate playlist-manager service driven by intents. Its
 * results return as local broadcasts to PlaylistManagerReceiver, which installs the list, hands it
 * to the playback service and refreshes the RecyclerView adapter. Playback changes arrive as local
 * broadcasts to AudioServiceReceiver, and a one-second runnable moves the seek bar while audio
 * plays. Shuffle and repeat modes persist in shared preferences and are mirrored onto both the
 * activity's and the service's playlist. Per-track context menu items route to playback, caching,
 * sharing, a track-info dialog, or setting a ringtone after two permission steps.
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
import android.os.Build;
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
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener handed to TrackListAdapter.
 */
public class Audio23994 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs built in onCreateDialog: a progress dialog while track
     * metadata loads, then the dialog that shows it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group while the item id
     * carries the track index. The first three values (1 to 3) match the literal request types
     * passed to setSoundOrRequestPermission and the permission request codes handled in
     * onRequestPermissionsResult.
     */
    private static final int SET_AS_RINGTONE_MENU_GROUP = 1;
    private static final int SET_AS_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_AS_ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_MENU_GROUP = 11;
    private static final int CACHE_IN_BACKGROUND_MENU_GROUP = 12;
    private static final int STOP_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int REMOVE_CACHED_MENU_GROUP = 19;

    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created in onCreate and assumed non-null by the code that refreshes row adapters.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; replaced by load and expand broadcasts, and swapped for the
     * service's own instance when onServiceConnected finds both hold the same list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most actions check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and share text uses it as the
     * fallback display name.
     */
    int accentColor = -1;
    /**
     * Flag and handle for the cache service; cacheServiceConnection sets the service and flag, and
     * clears the flag and handle on disconnect.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheHandle;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone request held across the write-settings screen and the storage permission prompt; -1
     * in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    /**
     * Single reused toast so quick repeated messages update one toast instead of creating new
     * ones.
     */
    private Toast toast = null;
    /**
     * Default tint colours until applyThemeColors replaces them; primary tints active controls,
     * secondary tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True when the track list comes from resource arrays that need expanding through the playlist
     * manager; restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the service and playlist are both ready; onCreate clears it,
     * and refreshPlaylistAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * serviceBound is set on connection; serviceBindRequested stops onStart from binding a second
     * time while a bind is still in flight. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that gate both adding the matching context-menu items and acting on them when
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action stays in the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Mirror of the last title text set, kept even when the title view is missing; saved in
     * instance state and compared against the no_track string.
     */
    private String statusText;
    /**
     * Visibility phase toggled by the blink runnable on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Main-thread handler used to post track-info dialog work after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;
    private boolean retainedInstance;
    /**
     * Set when refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Inflated content of the track-info dialog, read by updateTrackInfoViews and by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state; every trackInfo field is written to the saved-state bundle and read
     * back in onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a request is in flight and makes
     * onCreate treat track info as active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    LoadTask trackInfoTask;
    /**
     * URL compared by hasNewHtml before a live-stream metadata fetch; carried across recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    
    /**
     * Builds share text from a track's tags. Example: title "Song", artist "A", empty album, year
     * "1999" gives "Song (A, 1999)"; with only a year it gives "Song (1999)". An item with no
     * title falls back to its URL alone.
     */
    private String describeItem(AudioItem item) {
	String detail = "";
	
	if (item != null) {
	    String title = item.title;
	    if ((title != null) && (title.length() > 0)) {
		String artist = item.artist;
		String album = item.album;
		String year = item.year;
		
		boolean validArtist = (artist != null) && (artist.length() > 0);
		boolean validAlbum = (album != null) && (album.length() > 0);
		boolean validYear = (year != null) && (year.length() > 0);

		detail = title;
		// Parentheses are added only when at least one of artist, album or year is non-empty, so a
		// bare title has none.
		if (validArtist || validAlbum || validYear) {
		    detail = title + " (";
		    
		    if (validArtist) {
			detail += artist;
			if (validAlbum) {
			    detail += ", " + album;
			}
			if (validYear) {
			    detail += ", " + year;
			}
		    } else if (validAlbum) {
			detail += album;
			if (validYear) {
			    detail += ", " + year;
			}
		    } else if (validYear) {
			detail += year;
		    }
		    
		    detail += ")";
		}
		
		// Items that ask to show their URL get it appended after a single space.
		if (item.showUrl()) {
		    if (detail.length() > 0) {
			detail += " ";
		    }
		    detail += item.url;
		}
	    } else {
		String url = item.url;
		if ((url != null) && (url.length() > 0)) {
		    detail = item.url;
		}
	    }
	}
	
	// The detail is passed as the format argument of listening_to even when empty, such as for a
	// null item.
	return getString(R.string.listening_to, detail);
    }
    
    /**
     * Second step of a ringtone request, after write-settings access. Stores the request first so
     * permission callbacks can finish it. Without external-storage write access it shows a
     * rationale dialog or asks directly; with access it maps type 1, 2 or 3 to the ringtone,
     * notification or alarm type and sets the sound at once.
     */
    private void setSoundOrRequestPermission(int type, int itemIndex) {
	pendingPermissionType = type;
	pendingItemIndex = itemIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    // The platform asks for a rationale after an earlier denial; only the dialog's OK button
	    // goes on to the real request, and cancel or back clears the pending request.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		showConfirmDialog(getString(R.string.file_save_permission_request),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Audio23994.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
					break;

				    case DialogInterface.BUTTON_NEGATIVE:
				    default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			    }
			},
			new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			    }
			});
	    } else {
		// The type doubles as the request code so onRequestPermissionsResult can tell ringtone,
		// notification and alarm apart.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	    }
	} else {
	    // Any type other than 1 to 3 is dropped, and the pending fields are cleared either way.
	    switch (type) {
		case 1:
		    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
		    break;
		
		case 2:
		    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;
		
		case 3:
		    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
		    break;

		default:
		    break;
	    }
	    pendingPermissionType = -1;
	    pendingItemIndex = -1;
	}
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one triggers expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
	Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.LOAD",
		null, Audio23994.this, Audio23994_PlaylistManager.class);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23994_playlist.json");
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
    }
    
    /**
     * Shows fetched metadata for a track. The dialog work is posted to the handler so it runs on
     * the main thread after the caller returns, and the progress dialog is removed before the info
     * dialog appears.
     */
    void showTrackInfo(final AudioItem item, final DialogResult info) {
	// Clearing the request first makes the progress dialog's cancel listener a no-op once loading
	// is done. It also keeps onSaveInstanceState from saving a finished request.
	clearTrackInfo();

	if (handler != null) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    removeDialog(DIALOG_GETTING_TRACK_INFO);

		    String shoutcast;
		    // A null or empty result gives a title-only dialog with no listener-statistics block.
		    if ((info != null) && (info != DialogResult.empty())) {
			final String NEWLINE = System.getProperty("line.separator");
			// When the result carries a song title it goes under the track title after a blank
			// line, for example "Station" then "Now Song".
			trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + NEWLINE + NEWLINE + info.getSongTitle()) : item.title;
			// Statistics block: online or offline status, current and unique listeners, peak,
			// maximum and bitrate, one per line with the platform line separator.
			shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE
				+ getString(R.string.metadata_bitrate, info.bitrate);
		    } else {
			trackInfoTitle = item.title;
			shoutcast = "";
		    }
		    trackInfoShoutcast = shoutcast;

		    // Artist, album and year are cleared here, so updateTrackInfoViews hides those
		    // sections for this dialog.
		    trackInfoArtist = "";
		    trackInfoAlbum = "";
		    trackInfoYear = "";
		    trackInfoDescription = item.description;
		    // Resets the saved scroll so a new dialog opens at the top rather than where an older
		    // one was left.
		    prepareTrackInfoDialog();
		    // Must be set before showDialog, because onPrepareDialog reaches updateTrackInfoViews,
		    // which returns early while this flag is false.
		    showingTrackInfo = true;
		    showDialog(DIALOG_TRACK_INFO);
		    
		    hasNewHtml(item.url);
		}
	    });
	}
    }
    
    /** Ends the track-info request: the task and its pending item. */
    void clearTrackInfo() {
	trackInfoTask = null;
	pendingTrackInfoItem = null;
    }
    
    /** Resets the track-info dialog to its top. */
    void prepareTrackInfoDialog() {
	trackInfoScrollY = 0;
    }
    
    /**
     * Applies the shuffle mode to the activity's list and to the service's list, persists it,
     * updates the indicator and shows the toast if given. The options menu passes null, so it
     * changes the mode silently.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
	final Playlist activePlaylist = playlist;
	if (activePlaylist != null) {
	    activePlaylist.playlistMode = mode;
	    if (mode == Playlist.PlaylistMode.SHUFFLE) {
		activePlaylist.shuffle();
	    }
	}

	// The service's list is reshuffled only when sharesOrderWith reports it does not share order
	// with the list just shuffled, so a shared list is not shuffled twice.
	final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
	if (servicePlaylist != null) {
	    servicePlaylist.playlistMode = mode;
	    if (mode == Playlist.PlaylistMode.SHUFFLE) {
		if ((activePlaylist == null) || (!servicePlaylist.sharesOrderWith(activePlaylist))) {
		    servicePlaylist.shuffle();
		}
	    }
	}
	updateShuffleIndicator(mode);

	// Stored by enum name so getShuffleMode can read it back with valueOf.
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", mode.name());
		editor.commit();
	    }
	}

	if ((toastMessage != null) && (toastMessage.length() > 0)) {
	    showToast(toastMessage);
	}
    }
    
    /**
     * Shuffle on keeps the current drawable and tints it with the primary colour; sequential and
     * any other mode reset the plain shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
	    switch (mode) {
		case SEQUENTIAL:
		    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;

		case SHUFFLE:
		    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		    
		default:
		    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
	    }
	}
    }
    
    /**
     * Same flow as setShuffleMode for the repeat mode: service first, then the local list,
     * indicator, preference under REPEAT_MODE, and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
	if (audioService != null) {
	    audioService.setRepeatMode(repeatMode);
	}
	
	if (playlist != null) {
	    playlist.repeatMode = repeatMode;
	}

	updateRepeatIndicator(repeatMode);

	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	    }
	}

	if ((toastMessage != null) && (toastMessage.length() > 0)) {
	    showToast(toastMessage);
	}
    }
    
    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
	    switch (repeatMode) {
		case OFF:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;

		case ONE_TRACK:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		    
		case ALL_TRACKS:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
		    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		    
		default:
		    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
	    }
	}
    }
    
    /**
     * The same click listener serves OK and Cancel and must tell them apart by the which argument;
     * back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(prompt)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create();
	dialog.show();
    }
    
    /**
     * The pause button shows only when the service reports playing and holds this activity's list;
     * otherwise the play button shows. When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
	boolean showPause = playing && isPlayingCurrentPlaylist();
	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    if (showPause) {
		playButton.setVisibility(View.GONE);
	    } else {
		playButton.setVisibility(View.VISIBLE);
	    }
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    if (showPause) {
		pauseButton.setVisibility(View.VISIBLE);
	    } else {
		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String url) {
	return (url != null) && (!url.equals(lastBadHtml));
    }

    private void setTotalTimeText(String text) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(text);
	}
    }
    
    /**
     * First step of a ringtone request on systems that gate system settings. OK opens the system
     * write-settings page for this package, and onActivityResult resumes with the stored type and
     * index. Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
	pendingPermissionType = type;
	pendingItemIndex = itemIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
				startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
				break;

			    case DialogInterface.BUTTON_NEGATIVE:
			    default:
				pendingPermissionType = -1;
				pendingItemIndex = -1;
				break;
			}
		    }
		},
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		    }
		});
    }
    
    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
	if ((message != null) && (message.length() > 0)) {
	    if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(message);
		toast.show();
	    }
	}
    }
    
    /**
     * Derives and applies the control colours. A color of -1 takes the primary colour from the
     * toolbar theme. The secondary colour comes from the same theme relative to primary and equals
     * primary when no toolbar theme is set. Primary tints play, pause, previous, next and both
     * time texts and the title, while secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
	if (color == -1) {
	    int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	    if (themeId != 0) {
		primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
	    }
	} else {
	    primaryColor = color;
	}
	// Secondary starts equal to primary so it still has a value when the lookup below finds no
	// theme.
	secondaryColor = primaryColor;
	int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	if (themeId != 0) {
	    secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
	}
	ImageView view;
	view = (ImageView) findViewById(R.id.play);
	if (view != null) {
	    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView) findViewById(R.id.pause);
	if (view != null) {
	    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView textView;
	textView = (TextView) findViewById(R.id.track_title);
	if (textView != null) {
	    textView.setTextColor(primaryColor);
	}
	textView = (TextView) findViewById(R.id.time_current);
	if (textView != null) {
	    textView.setTextColor(primaryColor);
	}
	view = (ImageView) findViewById(R.id.prev);
	if (view != null) {
	    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView) findViewById(R.id.next);
	if (view != null) {
	    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView) findViewById(R.id.indicator_shuffle);
	if (view != null) {
	    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	view = (ImageView) findViewById(R.id.indicator_repeat);
	if (view != null) {
	    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	textView = (TextView) findViewById(R.id.time_total);
	if (textView != null) {
	    textView.setTextColor(primaryColor);
	}
    }
    
    /**
     * Yields the lowercase event name "audio_event".
     */
    private static String analyticsEventName() {
	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
	int resId;
	switch (ringtoneType) {
	    case RingtoneManager.TYPE_ALARM:
		resId = R.string.alarm_sound;
		break;

	    case RingtoneManager.TYPE_NOTIFICATION:
		resId = R.string.notification_sound;
		break;

	    case RingtoneManager.TYPE_RINGTONE:
		resId = R.string.ringtone;
		break;

	    default:
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	return getString(resId);
    }
    
    /**
     * Records statusText before touching the view so the text still reaches saved state if the
     * view cannot be found.
     */
    private void setTrackTitle(String title) {
	statusText = title;
	
	if (titleView == null) {
	    titleView = (TextView) findViewById(R.id.track_title);
	}
	if (titleView != null) {
	    titleView.setText(title);
	}
    }
    
    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A skeleton list
     * with the stored modes is handed over through the manager's static current playlist, then the
     * EXPAND intent passes the array ids and file name and asks the manager to save after
     * expanding. The PLAYLIST_EXPANDED broadcast delivers the result.
     */
    private void expandAndLoadPlaylist() {
	Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.EXPAND",
		null, Audio23994.this.getApplicationContext(), Audio23994_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.name = "Audio23994/playlist_234847_62321_23994";
	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	expander.playlistMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.id = getClass().getName();
	Playlist expandable = expander.build();
	// The manager reads this static slot, so it must be set before startService sends the intent.
	Audio23994_PlaylistManager.setCurrentPlaylist(expandable);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23994_track_files);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23994_track_titles);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23994_track_descriptions);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23994_track_types);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23994_playlist.json");
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	// Starts the refresh progress, or defers it until the options menu exists.
	updateRefreshMenu();
    }
    
    /**
     * Creates the adapter on first use or gives the existing one the new list, then restores the
     * scroll position saved by savePlaylistState. It finishes with any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
	if (recyclerView == null) {
	    return;
	}
	
	if (recyclerView.getAdapter() == null) {
	    TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio23994);
	    recyclerView.setAdapter(adapter);
	} else {
	    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}
	
	// getPreferences is the activity's own file, separate from getPrefs, and holds listIndex,
	// playerState and currentTrack.
	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
	    int index = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(index);
	    }
	}
	
	// Auto-play runs only while the service is stopped or paused on a different list. Example:
	// autoPlayTrack 3 with the service paused on another list plays track 3; paused on this list
	// it plays nothing, but the request is still cleared.
	if ((playlist != null) && (audioService != null)) {
	    if (autoPlayTrack >= 0) {
		// Auto-play fires only while the service is stopped, or paused on a different list. A
		// track already paused on this same list is not restarted.
		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		    playTrack(autoPlayTrack);
		}
		autoPlayTrack = -1;
		autoPlayPending = false;
	    } else if (autoPlayPending) {
		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
		    playTrack(0);
		}
		autoPlayPending = false;
	    }
	}
    }
    
    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, shared by the two mode getters
     * and setters.
     */
    private SharedPreferences getPrefs() {
	return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF's name; the stored value must be a RepeatMode constant
     * name for valueOf. The playlist and service fallbacks apply only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
	Playlist.RepeatMode repeatMode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	// Reached only with null preferences, since valueOf returns a constant or throws.
	if (repeatMode == null) {
	    if (playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else {
		if (audioService != null) {
		    repeatMode = audioService.getRepeatMode();
		} else {
		    repeatMode = Playlist.RepeatMode.OFF;
		}
	    }
	}

	return repeatMode;
    }
    
    /**
     * Shuffle counterpart of getRepeatMode: stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with
     * playlist, service and SEQUENTIAL as fallbacks.
     */
    private Playlist.PlaylistMode getShuffleMode() {
	Playlist.PlaylistMode shuffleMode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
	}

	if (shuffleMode == null) {
	    if (playlist != null) {
		shuffleMode = playlist.playlistMode;
	    } else {
		if (audioService != null) {
		    shuffleMode = audioService.getPlaylistMode();
		} else {
		    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
	    }
	}

	return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, plus player state and current track when a playlist
     * exists, into the activity's preferences. refreshPlaylistAdapter scrolls back to that row.
     */
    private void savePlaylistState() {
	int firstVisibleItem = 0;
	if (layoutManager != null) {
	    firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
	    // -1 means no row is fully visible, for example while the list is empty, so the top row is
	    // stored instead.
	    if (firstVisibleItem == -1) {
		firstVisibleItem = 0;
	    }
	    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putInt("listIndex", firstVisibleItem);
		    if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    editor.commit();
		}
	    }
	}
    }
    
    /**
     * True when the service is bound and its playlist isSameAs this activity's list; audio need
     * not be playing.
     */
    private boolean isPlayingCurrentPlaylist() {
	return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps can write system settings without asking, so the check passes.
     */
    private boolean canWriteSettings() {
	return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)? true : Settings.System.canWrite(this);
    }
    
    /**
     * A device with no phone radio reports PHONE_TYPE_NONE; it then gets no ringtone menu item and
     * cannot set a ringtone. A missing telephony service is treated as having telephony.
     */
    private boolean hasTelephony() {
	final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists it
     * records the request, which onCreateOptionsMenu applies.
     */
    private void updateRefreshMenu() {
	if (refreshMenuItem == null) {
	    startProgressPending = true;
	} else {
	    MenuItemCompat.expandActionView(refreshMenuItem);
	    startProgressPending = false;
	}
    }
    
    /**
     * Collapses the refresh action view and drops any deferred request so a later menu creation
     * does not restart it.
     */
    private void hideRefreshMenu() {
	if (refreshMenuItem != null) {
	    MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	startProgressPending = false;
    }
    
    /**
     * Rebuilds the player area from the service. The seek bar is looked up again each call and
     * enabled only while the service holds this list. When prepared, max is set to the duration
     * and progress to the position, with -1 shown as 0:00. A one-second progress update is
     * scheduled while playing. Otherwise the controls reset to no track.
     */
    private void updatePlayerUi() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
	    boolean seekBarEnabled = (audioService != null) && isPlayingCurrentPlaylist();
	    if (seekBarEnabled) {
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
		    seekBar.setMax(audioService.getDuration());
		    // The title is taken from the service only when no title was set yet or it still reads
		    // no_track, so a more specific title is kept.
		    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
			setTrackTitle(audioService.getNowPlayingText());
		    }
		    int position = audioService.getPosition();
		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		    } else {
			seekBar.setProgress(0);
			setCurrentTimeText("0:00");
		    }
		    int duration = audioService.getDuration();
		    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		} else {
		    seekBar.setProgress(0);
		}
		// User drags seek the service only while it holds this list; the time text follows the
		// thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && (audioService != null)) {
			    if (isPlayingCurrentPlaylist()) {
				audioService.seekTo(progress);
			    }
			    setCurrentTimeText(TimeFormatter.format(progress));
			}
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
		updatePlayPauseButtons(audioService.isPlaying());
	    } else {
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }
    
    /**
     * Writes the current playlist to its JSON file through the manager; the static
     * current-playlist slot is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
	Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.SAVE",
		null, Audio23994.this, Audio23994_PlaylistManager.class);
	intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio23994_playlist.json");
	Audio23994_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
    }
    
    /**
     * Stopping mid-blink could leave the time hidden, so it is made visible again afterwards.
     */
    private void stopTimeBlink() {
	if ((timeBlinkTask != null) && (currentTimeView != null)) {
	    timeBlinkTask.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }
    
    private void setCurrentTimeText(String text) {
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(text);
	}
    }
    
    /**
     * Starts a track by index. The index is applied to the playlist, the item is taken from the
     * adapter, and the list goes to the service before the PLAY intent carries TRACK_INDEX.
     * Nothing plays without an adapter item and a bound service.
     */
    private void playTrack(int selectedTrackIndex) {
	if (playlist != null) {
	    playlist.setCurrentIndex(selectedTrackIndex);
	}
	
	TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
	AudioItem track = (adapter != null) ? adapter.getItem(selectedTrackIndex) : null;
	if ((track != null) && (audioService != null)) {
	    audioService.setPlaylist(playlist);
	    // Clearing startIndex and auto-start leaves the intent's TRACK_INDEX as the only source of
	    // the track.
	    audioService.startIndex = 0;
	    audioService.setAutoStart(false);
	    Intent intent = new Intent(audioService.getPlayAction(),
		    null, Audio23994.this, audioService.getClass());
	    intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", selectedTrackIndex);
	    startService(intent);
	    // Dropped so the next setTrackTitle looks the view up again.
	    titleView = null;
	    // Not bound yet: the same intent is used to bind, and onServiceConnected refreshes the UI;
	    // bound: refresh right away.
	    if (!serviceBound) {
		serviceBindRequested = true;
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    } else {
		updatePlayerUi();
	    }
	}
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
	if ((audioService != null) && (loadedPlaylist != null)) {
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if (servicePlaylist != null) {
		// If the service's list equalsPlaylist this activity's list, no index remapping is needed
		// and only the state is copied.
		Playlist.checkConsistency();
		if (!servicePlaylist.equalsPlaylist(playlist)) {
		    // A service busy with a different list is left alone and nothing is handed over.
		    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
			return;
		    }
		    // Keeps the service's index unless it is -1 or points at another item than the one
		    // playing, then finds the playing item in the loaded list by item and then by URL.
		    // Example: the playing URL sat at index 4 before and at 6 now, so the loaded list
		    // selects 6.
		    int currIndex = servicePlaylist.getCurrentIndex();
		    if ((currIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem()))) {
			AudioItem currItem = audioService.getCurrentItem();
			if (currItem != null) {
			    currIndex = loadedPlaylist.indexOf(currItem);
			    if (currIndex == -1) {
				currIndex = loadedPlaylist.indexOf(currItem.url);
			    }
			} else {
			    currIndex = -1;
			}
		    }
		    if (loadedPlaylist.isValidIndex(currIndex)) {
			loadedPlaylist.setCurrentIndex(currIndex);
		    }
		}
		loadedPlaylist.playerState = audioService.getState();
	    }
	    // The loaded list replaces the service's list whenever the method did not return early.
	    audioService.setPlaylist(loadedPlaylist);
	    audioService.startIndex = 0;
	}
    }
    
    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
	if (position < 0) {
	    return;
	}
	
	playTrack(position);
	analyticsEventName();
	getActivityTitleForAnalytics();
    }
    
    /**
     * Builds a row's menu; every item id is the row index so onContextItemSelected can read the
     * track back. Track info is offered only when the item exists, and ringtone only on phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
	if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
	    AudioItem track = playlist.getItem(itemIndex);
	    if (track != null) {
		menu.setHeaderTitle(track.title);
		menu.add(TRACK_INFO_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (ringtoneEnabled && hasTelephony()) {
		menu.add(SET_AS_RINGTONE_MENU_GROUP, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
		menu.add(SET_AS_NOTIFICATION_MENU_GROUP, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
		menu.add(SET_AS_ALARM_MENU_GROUP, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		menu.add(SHARE_MENU_GROUP, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
	    }
	}
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded install the new list,
     * not-loaded starts an expansion, and errors may hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Computed before the playlist is replaced: true only when the service is bound and its
		// list is null or isSameAs the list held before this load, meaning it was following this
		// activity.
		boolean serviceHasNoOtherList = ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) ? false : true;
		// Modes come from preferences so a list loaded from file does not override the user's
		// choice.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.PlaylistMode shuffleMode = getShuffleMode();
		Playlist newPlaylist = Audio23994_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
		    playlist = newPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.playlistMode = shuffleMode;
		    syncServicePlaylist(playlist);
		
		    refreshPlaylistAdapter();
		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
		    // The freshly loaded list is written back through the manager.
		    savePlaylist();
		    // A service that had no other list takes the new instance so both share one current
		    // index and state.
		    if (serviceHasNoOtherList) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		    updatePlayerUi();
		    // Restarts the time blink when the service is already paused on this list, for example
		    // after rotation.
		    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
			if (timeBlinkTask != null) {
			    timeBlinkTask.start();
			}
		    }
		}
	    } else if ("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// No saved file could be used, so the list is rebuilt from resource arrays;
		// PLAYLIST_EXPANDED follows.
		expandAndLoadPlaylist();
	    } else if ("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same installation as the loaded case, without saving, because the expand request already
		// asked the manager to save, and without a full player refresh.
		boolean serviceHasNoOtherList = ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) ? false : true;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.PlaylistMode shuffleMode = getShuffleMode();
		Playlist newPlaylist = Audio23994_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
		    playlist = newPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.playlistMode = shuffleMode;
		    syncServicePlaylist(playlist);
		
		    refreshPlaylistAdapter();
		    updateShuffleIndicator(getShuffleMode());
		    updateRepeatIndicator(getRepeatMode());
		    if (serviceHasNoOtherList) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		}
		
		// Hidden whether or not a list arrived, so the progress stops after any expansion.
		hideRefreshMenu();
	    } else if ("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if ("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.ERROR".equals(action)) {
		// The status is a PlaylistStatus constant name; only an expansion error needs the refresh
		// progress hidden.
		String statusString = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
		if (statusString != null) {
		    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		    switch (status) {
			case ERROR_SAVING:
			    break;
			    
			case ERROR_LOADING:
			    break;
			    
			case ERROR_EXPANDING:
			    hideRefreshMenu();
			    break;
			    
			default:
			    break;
		    }
		}
	    }
	}
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    } else if ("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action)) {
	    }
	}
    }
    
    /**
     * Applies playback broadcasts to the controls. Each one is ignored unless the service holds
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // Broadcasts about another list must not change this screen.
	    if (!isPlayingCurrentPlaylist()) {
		return;
	    }
	    
	    if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action)) {
		String playerStateString = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
		intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
		// The STATE extra holds a PlayerState constant name.
		AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
		switch (playerState) {
		    // Stopped resets progress and shows play; the title is blanked unless it already reads
		    // no_track.
		    case Stopped:
			if (seekBar == null) {
			    seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTimeText("0:00");
			updatePlayPauseButtons(false);
			stopTimeBlink();
			if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
			    setTrackTitle("");
			}
			break;
			    
		    case Playing:
			updatePlayerUi();
			updatePlayPauseButtons(true);
			stopTimeBlink();
			break;
			    
		    // Preparing shows the new title and the pause button before audio starts, with
		    // progress at zero.
		    case Preparing:
			if (audioService != null) {
			    setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons(true);
			stopTimeBlink();
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTimeText("0:00");
			break;
			    
		    // Paused shows play and starts the time blink; the stopTimeBlink calls in the other
		    // states end it.
		    case Paused:
			updatePlayPauseButtons(false);
			if (timeBlinkTask != null) {
			    timeBlinkTask.start();
			}
			break;
			    
		    default:
			break;
		}
		
		// Rows are refreshed after every state change so the adapter can redraw the current row.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
		
	    } else if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action)) {
		// Uses the cached seek bar; updates before updatePlayerUi has run, or after onStop cleared
		// it, are dropped.
		if (seekBar != null) {
		    int position = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(position);
		    setCurrentTimeText(TimeFormatter.format(position));
		}

	    } else if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		// Empty text shows no_track. While stopped, any other text is blanked unless the title
		// already reads no_track, matching the Stopped case above.
		String title = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
		if ((title == null) || (title.length() == 0)) {
		    title = getString(R.string.no_track);
		} else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
		    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
			title = "";
		    }
		}
		setTrackTitle(title);
		
	    } else if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action)) {
	    } else if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action)) {
		// Error messages replace the track title; a missing message leaves the title unchanged.
		String errorMessage = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
		if (errorMessage != null) {
		    setTrackTitle(errorMessage);
		}
	    }
	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
    }
    
    /**
     * Progress tick: copies the service position to the seek bar and time text, then posts itself
     * again one second later while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
	    if (audioService != null) {
		if (seekBar != null) {
		    int position = audioService.getPosition();
		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		    } else {
			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		    }
		    // The loop ends when playback stops; updatePlayerUi starts it again.
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		    }
		}
	    }
	}
    };
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * telephony for ringtones; the first failure shows a long toast and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
	String state = Environment.getExternalStorageState();
	// Runs after the storage permission is granted, but the storage itself must also be mounted.
	if (!Environment.MEDIA_MOUNTED.equals(state)) {
	    Toast.makeText(Audio23994.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    return;
	}
	
	if (playlist == null) {
	    Toast.makeText(Audio23994.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    return;
	}
	
	AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
	if (item == null) {
	    Toast.makeText(Audio23994.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    return;
	}
	
	if (item.type.isLiveStream()) {
	    Toast.makeText(Audio23994.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    return;
	}

	// Only ringtones need telephony; notification and alarm sounds still work on devices without a
	// phone.
	if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
	    Toast.makeText(Audio23994.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    return;
	}
	
	Intent intent = new Intent(Audio23994.this, SetRingtoneService.class);
	intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
	intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	startService(intent);
    }
    
    /**
     * Background pass that reconciles cache entries for each playlist item with files on disk and,
     * when the service is bound, with playback state. It stops between items once cancelled, and
     * onPostExecute refreshes rows only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
	Audio23994 activity;

	/**
	 * With a bound service it starts queued downloads and marks the playing item; without one it
	 * only checks cache files against their entries.
	 */
	@Override
	protected Object doInBackground(Object... params) {
	    boolean modified = false;
	    if ((activity.playlist != null) && (activity.audioCacheService != null)) {
		final boolean cacheAllowed = NetworkPrefs.isCacheEnabled();
		final boolean queueAllowed = NetworkPrefs.isDownloadAllowed();
		if (activity.audioService != null) {
		    boolean currentListIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		    // When the service plays another list, AudioItem.empty() stands in so no item counts
		    // as current.
		    AudioItem currentItem = currentListIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    int n = activity.playlist.size();
		    for (int i = 0; (i < n) && !isCancelled(); ++i) {
			AudioItem item = activity.playlist.getItem(i);
			if (item != null) {
			    String url = item.url;
			    boolean current = item.isSameAs(currentItem);
			    // Entries marked cached lose the flag when the file is gone; when caching is not
			    // allowed the file counts as missing.
			    if (activity.audioCacheService.hasEntry(url)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(url);
				// A cached entry is disabled when its file is gone. When caching is not allowed
				// the file counts as missing.
				if (cacheItem.cached) {
				    boolean cacheFileExists = false;
				    if (cacheAllowed && (activity.audioCacheService != null)) {
					String fileName = cacheItem.fileName;
					if ((fileName != null) && (fileName.length() > 0)) {
					    File file = new File(activity.audioCacheService.getCacheFilePath(fileName));
					    if (file.exists()) {
						cacheFileExists = true;
					    }
					}
				    }
				    if (!cacheFileExists) {
					activity.audioCacheService.setFlag(url, false);
					modified = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    boolean cacheFileExists = false;
				    if (cacheAllowed && (activity.audioCacheService != null)) {
					String fileName = cacheItem.fileName;
					if ((fileName != null) && (fileName.length() > 0)) {
					    File file = new File(activity.audioCacheService.getCacheFilePath(fileName));
					    if (file.exists()) {
						cacheFileExists = true;
					    }
					}
				    }
				    if (cacheFileExists) {
					activity.audioCacheService.setFlag(url, true);
				    } else {
					activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
				    }
				    modified = true;
				}
				CacheItem.CacheState state = cacheItem.state;
				// Queued entries start downloading only when downloads are allowed and the item is
				// cacheable and not a live stream.
				if (queueAllowed && (state == CacheItem.CacheState.QUEUED)) {
				    if (item.isCacheable() && !item.type.isLiveStream()) {
					activity.audioCacheService.download(item.url);
				    }
				} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
				    if (!(currentListIsPlaylist && current)) {
					activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
					modified = true;
				    }
				}
			    }
			    // The current item is marked STREAMING or PLAYING while playing and PAUSED while
			    // paused; in any other state it is left unchanged and does not count as a change.
			    if (currentListIsPlaylist && current) {
				if (activity.audioService.isPlaying()) {
				    if (activity.audioService.isStreaming()) {
					activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
				    } else {
					activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
				    }
				} else if (activity.audioService.isPaused()) {
				    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
				} else {
				    continue;
				}
				modified = true;
			    }
			}
		    }
		} else {
		    // Without the service only file checks run; items without a cache entry, and entries
		    // neither cached nor DOWNLOADED, are skipped.
		    int n = activity.playlist.size();
		    for (int i = 0; (i < n) && !isCancelled(); ++i) {
			AudioItem item = activity.playlist.getItem(i);
			if (item != null) {
			    String url = item.url;
			    if (activity.audioCacheService.hasEntry(url)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(url);
				if (cacheItem.cached) {
				    boolean cacheFileExists = false;
				    if (cacheAllowed && (activity.audioCacheService != null)) {
					String fileName = cacheItem.fileName;
					if ((fileName != null) && (fileName.length() > 0)) {
					    File file = new File(activity.audioCacheService.getCacheFilePath(fileName));
					    if (file.exists()) {
						cacheFileExists = true;
					    }
					}
				    }
				    // A cached entry whose file still exists is already correct and is not counted
				    // as a change.
				    if (cacheFileExists) {
					continue;
				    }
				    activity.audioCacheService.setFlag(url, false);
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    boolean cacheFileExists = false;
				    if (cacheAllowed && (activity.audioCacheService != null)) {
					String fileName = cacheItem.fileName;
					if ((fileName != null) && (fileName.length() > 0)) {
					    File file = new File(activity.audioCacheService.getCacheFilePath(fileName));
					    if (file.exists()) {
						cacheFileExists = true;
					    }
					}
				    }
				    if (cacheFileExists) {
					activity.audioCacheService.setFlag(url, true);
				    } else {
					activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
				    }
				} else {
				    continue;
				}
				modified = true;
			    }
			}
		    }
		}
	    }
	    
	    // The result is boxed because the task uses raw Object types; onPostExecute unboxes it.
	    return new Boolean(modified);
	}
	
	@Override
	protected void onCancelled() {
	}
	
	@Override
	protected void onPostExecute(Object result) {
	    boolean modified = ((Boolean) result).booleanValue();
	    // A cancelled task never refreshes rows, even if it changed entries before stopping.
	    if (!isCancelled() && modified && (activity.recyclerView != null)) {
		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    };
    
    /**
     * Blinks the current-time view while paused. stopTimeBlink makes it visible again.
     */
    private BlinkController timeBlinkTask = new BlinkController(new Runnable() {
	@Override
	public void run() {
	    // Each tick flips the time view between visible and invisible; the tick timing belongs to
	    // BlinkController.
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
		timeBlinkOn = !timeBlinkOn;
	    }
	}
    });
    
    /**
     * Connection to the playback service. On connect it refreshes the controls, agrees on a shared
     * playlist and runs any pending auto-play; on disconnect only the bound flag is cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
	    // The binder carries a reference to the service instance; get() supplies the object the
	    // activity calls directly.
	    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	    serviceBound = true;

	    updatePlayerUi();
	    
	    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
		if (timeBlinkTask != null) {
		    timeBlinkTask.start();
		}
	    }
	    
	    // A service with no list or an empty one receives this list; one that holds the same list
	    // is adopted instead, so activity, adapter and service share one instance and current
	    // index.
	    if ((playlist != null) && (audioService != null)) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    audioService.setAutoStart(false);
		} else {
		    if (playlist.isSameAs(servicePlaylist)) {
			playlist = servicePlaylist;
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(servicePlaylist);
			}
		    }
		}
		// An explicit auto-play track uses the same stopped-or-paused-elsewhere rule as
		// refreshPlaylistAdapter and is then cleared.
		if (autoPlayTrack >= 0) {
		    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
		    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
			playTrack(autoPlayTrack);
		    }
		    autoPlayTrack = -1;
		    autoPlayPending = false;
		} else {
		    // Here a pending auto-play starts track 0 without checking the service state.
		    if (autoPlayPending) {
			playTrack(0);
			autoPlayPending = false;
		    }
		}
	    }
	    
	    // Indicators are redrawn from the stored modes once the service is available.
	    updateShuffleIndicator(getShuffleMode());
	    updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	    serviceBound = false;
	}
    };
    
    /**
     * On connect the cache service preloads the shared cache file and switches to this screen's
     * own cache file; on disconnect the flag and handle are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
	    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	    audioCacheBound = true;
	    audioCacheService.preloadFile("audio_cache.dat");
	    audioCacheService.setCurrent("Audio23994_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	    audioCacheBound = false;
	    cacheHandle = null;
	}
    };
    
    @Override
    protected boolean isDetailActivity() {
	return false;
    }
    
    /**
     * Parent navigation depends on the shared helper and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
	return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }
    
    /**
     * -1 means no toolbar colour was found, so the controls keep their background; the font colour
     * goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fontColor) {
	if (color != -1) {
	    toolbarColor = color;
	    LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	    if (controls != null) {
		controls.setBackgroundColor(toolbarColor);
	    }
	}
	
	applyThemeColors(fontColor);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio23994_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Acts on a row's context-menu choice; the item id is the row index set in
     * onCreateItemContextMenu, and -1 goes to the base class. Each handled group returns true even
     * when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
	int itemIndex = item.getItemId();
	if (itemIndex == -1) {
	    return super.onContextItemSelected(item);
	}
	
	boolean handled = false;
	switch (item.getGroupId()) {
	    // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch
	    // for pendingTrackInfoItem.
	    case TRACK_INFO_MENU_GROUP:
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(itemIndex);
		    if (selectedItem != null) {
			selectedItem.type.isLiveStream();
			pendingTrackInfoItem = selectedItem;
			showDialog(DIALOG_GETTING_TRACK_INFO);
		    }
		}
		handled = true;
		break;
		
	    case SHARE_MENU_GROUP:
		if (shareEnabled) {
		    Intent share = null;
		    String extraText = null;
		    if (playlist != null) {
			AudioItem shareItem = playlist.getItem(itemIndex);
			if (shareItem != null) {
			    String detail = describeItem(shareItem);
			    // describeItem output is used when non-empty; otherwise the listening text names
			    // the display name for the accent colour.
			    extraText = detail.length() > 0 ? detail : getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
			    share = new Intent(Intent.ACTION_SEND);
			    share.setType("text/plain");
			    share.putExtra(Intent.EXTRA_TEXT, extraText);
			} else {
			    Toast.makeText(Audio23994.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		    } else {
			Toast.makeText(Audio23994.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		    if (share != null) {
			startActivity(share);
		    }
		}
		handled = true;
		break;
		
	    // Ringtone, notification and alarm need write-settings access first, then the storage
	    // permission, and the literal type travels through both steps.
	    case SET_AS_RINGTONE_MENU_GROUP:
		if (ringtoneEnabled) {
		    if (!canWriteSettings()) {
			requestWriteSettingsPermission(1, itemIndex);
		    } else {
			setSoundOrRequestPermission(1, itemIndex);
		    }
		}
		handled = true;
		break;
		
	    case SET_AS_NOTIFICATION_MENU_GROUP:
		if (notificationEnabled) {
		    if (!canWriteSettings()) {
			requestWriteSettingsPermission(2, itemIndex);
		    } else {
			setSoundOrRequestPermission(2, itemIndex);
		    }
		}
		handled = true;
		break;
		
	    case SET_AS_ALARM_MENU_GROUP:
		if (alarmEnabled) {
		    if (!canWriteSettings()) {
			requestWriteSettingsPermission(3, itemIndex);
		    } else {
			setSoundOrRequestPermission(3, itemIndex);
		    }
		}
		handled = true;
		break;
		
	    // Group 15 plays the row exactly as the play group does.
	    case PLAY_MENU_GROUP:
	    case 15:
		playTrack(itemIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
		handled = true;
		break;
		
	    case PAUSE_MENU_GROUP:
		if (audioService != null) {
		    // Pause and stop act only when the service is playing this list and the row is
		    // the current track.
		    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPauseAction(),
				null, Audio23994.this, audioService.getClass());
			startService(intent);
		    }
		}
		handled = true;
		break;
		
	    case STOP_MENU_GROUP:
		if (audioService != null) {
		    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getStopAction(),
				null, Audio23994.this, audioService.getClass());
			startService(intent);
		    }
		}
		handled = true;
		break;
		
	    // On the current track the service seeks to zero and the cached progress is reset, and
	    // rows are always refreshed. On any other track only cached progress is reset, and rows
	    // are refreshed only when the cache service is bound.
	    case RESET_MENU_GROUP:
		if ((audioService != null) && (playlist != null)) {
		    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			audioService.seekTo(0);
			boolean refreshNeeded = true;
			if (audioCacheService != null) {
			    audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
			}
			if (refreshNeeded) {
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
				adapter.notifyDataSetChanged();
			    }
			}
		    } else {
			boolean refreshNeeded = false;
			if (audioCacheService != null) {
			    audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
			    refreshNeeded = true;
			}
			if (refreshNeeded) {
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
				adapter.notifyDataSetChanged();
			    }
			}
		    }
		}
		handled = true;
		break;
		
	    // Downloads a cacheable, non-live track and plays it when the download completes. The play
	    // intent, with track index, playlist id, manager prefix and title, is wrapped in a
	    // PendingIntent. A second PendingIntent inside it reloads the playlist file first. Without
	    // a bound cache service the request goes out as a DOWNLOAD intent with AUTOPLAY true.
	    case CACHE_MENU_GROUP:
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(itemIndex);
		    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
			// Fresh ids from IdGenerator give each PendingIntent its own request code so separate
			// requests are not merged with earlier ones.
			int id = IdGenerator.next();
			Playlist loadListTemplate = playlist;
			String itemTitle = selectedItem.title;
			Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY",
				null, this, AudioService.class);
			playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", itemIndex);
			playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
			if (loadListTemplate != null) {
			    playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", loadListTemplate.localBroadcast);
			}
			playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX", Audio23994_PlaylistManager.getActionPrefix());
			if ((itemTitle != null) && (!itemTitle.isEmpty())) {
			    playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", itemTitle);
			}
			Intent loadListIntent = Audio23994_PlaylistManager.createLoadIntent(this, "Audio23994_playlist.json");
			playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio23994.this, IdGenerator.next(), loadListIntent, 0));
			PendingIntent playOnDownloadCompletion = PendingIntent.getService(Audio23994.this, id, playIntent, 0);
			if (playOnDownloadCompletion != null) {
			    if (audioCacheService != null) {
				audioCacheService.download(selectedItem.url, false, true, playOnDownloadCompletion);
			    } else {
				Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
				intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
				intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", playOnDownloadCompletion);
				startService(intent);
			    }
			    analyticsEventName();
			    getActivityTitleForAnalytics();
			} else {
			    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		    }
		}
		handled = true;
		break;
		
	    // Same download path without the play-on-completion intent; the unbound fallback sends
	    // AUTOPLAY false.
	    case CACHE_IN_BACKGROUND_MENU_GROUP:
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(itemIndex);
		    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
			if (audioCacheService != null) {
			    audioCacheService.download(selectedItem.url);
			} else {
			    Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
				    null, getApplicationContext(), AudioCacheService.class);
			    intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
			    intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
			    startService(intent);
			}
		    }
		}
		handled = true;
		break;
		
	    // Cancelling a download needs the bound cache service; without it nothing is sent.
	    case STOP_DOWNLOAD_MENU_GROUP:
		if ((playlist != null) && (audioCacheService != null)) {
		    AudioItem selectedItem = playlist.getItem(itemIndex);
		    if (selectedItem != null) {
			audioCacheService.cancelDownload(selectedItem.url);
		    }
		}
		handled = true;
		break;
		
	    // Deletes the cached copy directly when bound, otherwise through a DELETE intent to the
	    // cache service.
	    case REMOVE_CACHED_MENU_GROUP:
		if (playlist != null) {
		    AudioItem selectedItem = playlist.getItem(itemIndex);
		    if (selectedItem != null) {
			if (audioCacheService != null) {
			    audioCacheService.delete(selectedItem.url);
			} else {
			    Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
				    null, getApplicationContext(), AudioCacheService.class);
			    intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", selectedItem.url);
			    startService(intent);
			}
		    }
		}
		handled = true;
		break;
		
	    default:
		handled = super.onContextItemSelected(item);
		break;
	}
	
	return handled;
    }
    
    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state and reads the auto-play extra. It then loads, expands or builds the
     * playlist, and applies theme colours. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	broadcastManager = LocalBroadcastManager.getInstance(this);
	
	setToolbarTitle(R.string.Audio23994_activity_title);
	
	// NO_ID leaves the inflated layout's own ids in place, so later lookups such as R.id.play find
	// the inflated controls.
	ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
	if (musicControlsStub != null) {
	    musicControlsStub.setLayoutResource(R.layout.music_controls);
	    musicControlsStub.setInflatedId(View.NO_ID);
	    View newContent = musicControlsStub.inflate();
	    if (newContent == null) {
		musicControlsStub.setVisibility(View.GONE);
	    }
	}
	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}
	ImageButton prevButton;
	prevButton = (ImageButton) findViewById(R.id.prev);
	if (prevButton != null) {
	    prevButton.setOnClickListener(this);
	}
	ImageButton nextButton;
	nextButton = (ImageButton) findViewById(R.id.next);
	if (nextButton != null) {
	    nextButton.setOnClickListener(this);
	}
	ImageButton shuffleButton;
	shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleButton != null) {
	    shuffleButton.setOnClickListener(this);
	}
	ImageButton repeatButton;
	repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	if (repeatButton != null) {
	    repeatButton.setOnClickListener(this);
	}
	
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	
	// Resolved once; a value already set before this point is kept.
	if (accentColor == -1) {
	    accentColor = ThemeColors.getAccentColor(this);
	}
	
	boolean trackInfoActive = false;
	
	final Intent intent = getIntent();
	// A pending metadata request counts as active track info even if the dialog itself was not yet
	// showing.
	if (savedInstanceState != null) {
	    trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
	    showingTrackInfo = trackInfoActive;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    if (pendingTrackInfoItem != null) {
		trackInfoActive = true;
	    }
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }
	    startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	// A launch without the extra leaves autoPlayTrack at -1.
	if (intent != null) {
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayPending = false;
	
	// If the manager is already loading or expanding, its broadcast will deliver the list, so no
	// new request is sent.
	boolean loading = Audio23994_PlaylistManager.isLoadingOrExpanding(this);
	if (!loading) {
	    // Expandable lists are loaded from the saved file. Max age is 0 while track info is active
	    // and otherwise one day, 86,400,000 ms = 24 × 60 × 60 × 1000.
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio23994_track_types, R.array.Audio23994_track_files);
	    if (playlistExpandable) {
		needRefreshAction = true;
		loadPlaylistWithMaxAge(showingTrackInfo || trackInfoActive ? 0 : 86400000L);
	    } else {
		// Fixed lists are built from the resource arrays and shown without the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio23994/playlist_234847_62321_23994";
		expander = expander.fromResources(this, R.array.Audio23994_track_files,
			R.array.Audio23994_track_titles, R.array.Audio23994_track_descriptions, R.array.Audio23994_track_types);
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		playlist = expander.build();
		refreshPlaylistAdapter();
	    }
	} else {
	    // After recreation these flags came from saved state; a fresh launch computes them, and an
	    // expansion in progress shows the refresh progress.
	    if (savedInstanceState == null) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio23994_track_types, R.array.Audio23994_track_files);
		needRefreshAction = playlistExpandable;
	    }
	    if (Audio23994_PlaylistManager.isExpanding(this)) {
		updateRefreshMenu();
	    }
	}
	
	// Volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
	    lastRotation = display.getRotation();
	}
	
	// -1 makes the first colour pass use the toolbar theme; onToolbarSwatchReady may apply colours
	// again later.
	applyThemeColors(-1);
    }
    
    /**
     * Creates the managed dialogs once per id; onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
	    case DIALOG_TRACK_INFO:
		LayoutInflater inflater = LayoutInflater.from(Audio23994.this);
		// Kept in a field so updateTrackInfoViews and onSaveInstanceState can reach the dialog's
		// views.
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		final AlertDialog trackInfo = new AlertDialog.Builder(Audio23994.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				// Closing the dialog either way clears the flag so the dialog is not restored
				// after recreation.
				showingTrackInfo = false;
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			    }
			})
			.create();
		dialog = trackInfo;
		break;
		
	    case DIALOG_GETTING_TRACK_INFO:
		ProgressDialog pd = new ProgressDialog(Audio23994.this);
		pd.setMessage(getString(R.string.getting_track_info));
		pd.setIndeterminate(true);
		// Cancelling stops the running fetch and drops the dialog; with no task running the cancel
		// only dismisses it.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface arg) {
			if (trackInfoTask != null) {
			    trackInfoTask.cancel(true);
			    trackInfoTask = null;
			    pendingTrackInfoItem = null;
			    removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		    }
		});
		dialog = pd;
		break;
		
	    default:
		dialog = super.onCreateDialog(id);
		break;
	}
	
	return dialog;
    }
    
    /**
     * Keeps the share action always visible or removes it, and keeps the refresh item only for
     * expandable lists. Deferred refresh progress is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	
	MenuItem shareItem = null;
	if (shareMenuVisible) {
	    shareItem = menu.findItem(R.id.share);
	    if (shareItem != null) {
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (shareItem != null) {
		    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}
	
	if (needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (startProgressPending) {
		updateRefreshMenu();
	    }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	
	// Calls the base class's three-argument overload with the inflater and menu already filled.
	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem submenuItem = null;
	
	submenuItem = menu.findItem(R.id.shuffle_mode);
	if (submenuItem != null) {
	    SubMenu shuffleMenu = submenuItem.getSubMenu();
	    if (shuffleMenu != null) {
		int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		MenuItem item = shuffleMenu.findItem(id);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	
	submenuItem = menu.findItem(R.id.repeat_mode);
	if (submenuItem != null) {
	    SubMenu repeatMenu = submenuItem.getSubMenu();
	    if (repeatMenu != null) {
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		int id;
		switch (repeatMode) {
		    case OFF:
		    default:
			id = R.id.repeat_mode_off;
			break;

		    case ONE_TRACK:
			id = R.id.repeat_mode_single;
			break;

		    case ALL_TRACKS:
			id = R.id.repeat_mode_all;
			break;
		}
		MenuItem item = repeatMenu.findItem(id);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	
	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands, share builds
     * text and opens a chooser, and stop is sent to the service. Mode items change shuffle or
     * repeat; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	
	switch (item.getItemId()) {
	    case R.id.refresh:
		savePlaylistState();
		expandAndLoadPlaylist();
		analyticsEventName();
		getActivityTitleForAnalytics();
		handled = true;
		break;
		    
	    case R.id.share:
		String extraText = "";
		// A prepared service supplies the now-playing text plus the item's URL when it asks to
		// show one; otherwise the playlist's current item is described.
		if ((audioService != null) && audioService.isPrepared()) {
		    String nowPlaying = audioService.getNowPlayingText();
		    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
			extraText = getString(R.string.listening_to, nowPlaying);
		    }
		    AudioItem currentItem = audioService.getCurrentItem();
		    if ((currentItem != null) && currentItem.showUrl()) {
			if (extraText.length() > 0) {
			    extraText += " ";
			}
			extraText += currentItem.url;
		    }
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		    AudioItem currentItem = playlist.getCurrentItem();
		    extraText = describeItem(currentItem);
		}
		// Empty text falls back to the display name for the accent colour so the share never goes
		// out blank.
		if (extraText.length() == 0) {
		    extraText = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, extraText);
		startActivity(share);
		handled = true;
		break;
		    
	    case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
		
	    case R.id.stop:
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getStopAction(),
			    null, Audio23994.this, audioService.getClass());
		    startService(intent);
		}
		handled = true;
		break;
		
	    // Shuffle items leave handled false, so after the mode changes the base class also
	    // receives them.
	    case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		handled = false;
		break;
		
	    case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		handled = false;
		break;
		
	    // Repeat items count as handled only when a playlist exists, though setRepeatMode itself
	    // also works without one.
	    case R.id.repeat_mode_off:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    handled = true;
		}
		break;
		    
	    case R.id.repeat_mode_single:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    handled = true;
		}
		break;
		    
	    case R.id.repeat_mode_all:
		if (playlist != null) {
		    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    handled = true;
		}
		break;
		
	    default:
		break;
	}
	
	if (!handled) {
	    return super.onOptionsItemSelected(item) ? true : false;
	} else {
	    return true;
	}
    }
    
    /**
     * Back from the write-settings screen: if access was granted and a request is still pending,
     * it moves on to the storage-permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	    case REQUEST_WRITE_SETTINGS_PERMISSION:
		if (canWriteSettings()) {
		    if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
			setSoundOrRequestPermission(pendingPermissionType, pendingItemIndex);
		    }
		} else {
		    pendingPermissionType = -1;
		    pendingItemIndex = -1;
		}
		break;
		
	    default:
		break;
	}
	
	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Finishes a ringtone request after the storage prompt. Codes 1 to 3 come from
     * setSoundOrRequestPermission, a grant sets the sound for the stored index, and the pending
     * request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	    case 1:
	    case 2:
	    case 3:
		// An empty result array, which happens when the prompt is interrupted, counts as a denial.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		    switch (requestCode) {
			case 1:
			    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			    break;

			case 2:
			    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			    break;

			case 3:
			    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			    break;

			default:
			    break;
		    }
		}
		break;
		
	    default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	
	pendingPermissionType = -1;
	pendingItemIndex = -1;
    }
    
    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }
    
    /**
     * Routes the transport buttons and the mode indicators. Play hands the current list to the
     * service. Previous and next go to the service only while it holds this list; otherwise they
     * move the selection without playing.
     */
    @Override
    public void onClick(View v) {
	if (v == null) {
	    return;
	}
	int id = v.getId();
	if (id == R.id.play) {
	    if (audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		Intent intent = new Intent(audioService.getPlayAction(),
			null, Audio23994.this, audioService.getClass());
		// Plays the playlist's current index, or 0 when there is no playlist.
		intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
		startService(intent);
		analyticsEventName();
		getActivityTitleForAnalytics();
	    }
	} else if (id == R.id.pause) {
	    if (audioService != null) {
		Intent intent = new Intent(audioService.getPauseAction(),
			null, this, audioService.getClass());
		startService(intent);
	    }
	} else if (id == R.id.stop) {
	    if (audioService != null) {
		Intent intent = new Intent(audioService.getStopAction(),
			null, this, audioService.getClass());
		startService(intent);
	    }
	} else if (id == R.id.prev) {
	    // With the service on another list only the local selection moves, and rows are redrawn to
	    // show it.
	    if (isPlayingCurrentPlaylist()) {
		Intent intent = new Intent(audioService.getPreviousAction(),
			null, this, audioService.getClass());
		startService(intent);
	    } else {
		if (playlist != null) {
		    playlist.previous();
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == R.id.next) {
	    if (isPlayingCurrentPlaylist()) {
		Intent intent = new Intent(audioService.getNextAction(),
			null, this, audioService.getClass());
		startService(intent);
	    } else {
		if (playlist != null) {
		    playlist.next(Playlist.AdvanceReason.MANUAL);
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == R.id.indicator_shuffle) {
	    // The indicator flips between sequential and shuffle and shows a toast naming the new
	    // state.
	    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
		setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    } else {
		setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
	} else if (id == R.id.indicator_repeat) {
	    // Each click advances repeat in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast.
	    final Playlist.RepeatMode repeatMode = getRepeatMode();
	    switch (repeatMode) {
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
    
    /**
     * Pushes the trackInfo* fields into the track-info view; onPrepareDialog calls it for dialog 2.
     */
    void updateTrackInfoViews() {
	    if (!showingTrackInfo || (trackInfoView == null)) {
		return;
	    }
	    
	    boolean validValue;
	    TextView textView;
	    View heading, line;
	    
	    // A missing or empty title shows the track_has_no_title text.
	    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    if (textView != null) {
		boolean haveTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
		textView.setText(haveTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
	    }
	    
	    heading = trackInfoView.findViewById(R.id.artist_heading);
	    line = trackInfoView.findViewById(R.id.artist_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    // Each optional section shows its heading, divider and text only when its value is
	    // non-empty; otherwise all three are hidden.
	    validValue = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
	    if (validValue) {
		if (heading != null) {
		    heading.setVisibility(View.VISIBLE);
		}
		if (line != null) {
		    line.setVisibility(View.VISIBLE);
		}
		if (textView != null) {
		    textView.setText(trackInfoArtist);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (heading != null) {
		    heading.setVisibility(View.GONE);
		}
		if (line != null) {
		    line.setVisibility(View.GONE);
		}
		if (textView != null) {
		    textView.setVisibility(View.GONE);
		}
	    }
	    
	    heading = trackInfoView.findViewById(R.id.album_heading);
	    line = trackInfoView.findViewById(R.id.album_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    validValue = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
	    if (validValue) {
		if (heading != null) {
		    heading.setVisibility(View.VISIBLE);
		}
		if (line != null) {
		    line.setVisibility(View.VISIBLE);
		}
		if (textView != null) {
		    textView.setText(trackInfoAlbum);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (heading != null) {
		    heading.setVisibility(View.GONE);
		}
		if (line != null) {
		    line.setVisibility(View.GONE);
		}
		if (textView != null) {
		    textView.setVisibility(View.GONE);
		}
	    }
	    
	    heading = trackInfoView.findViewById(R.id.year_heading);
	    line = trackInfoView.findViewById(R.id.year_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    validValue = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
	    if (validValue) {
		if (heading != null) {
		    heading.setVisibility(View.VISIBLE);
		}
		if (line != null) {
		    line.setVisibility(View.VISIBLE);
		}
		if (textView != null) {
		    textView.setText(trackInfoYear);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (heading != null) {
		    heading.setVisibility(View.GONE);
		}
		if (line != null) {
		    line.setVisibility(View.GONE);
		}
		if (textView != null) {
		    textView.setVisibility(View.GONE);
		}
	    }
	    
	    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    line = trackInfoView.findViewById(R.id.shoutcast_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    validValue = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
	    if (validValue) {
		if (heading != null) {
		    heading.setVisibility(View.VISIBLE);
		}
		if (line != null) {
		    line.setVisibility(View.VISIBLE);
		}
		if (textView != null) {
		    textView.setText(trackInfoShoutcast);
		    textView.setVisibility(View.VISIBLE);
		}
	    } else {
		if (heading != null) {
		    heading.setVisibility(View.GONE);
		}
		if (line != null) {
		    line.setVisibility(View.GONE);
		}
		if (textView != null) {
		    textView.setVisibility(View.GONE);
		}
	    }
	    
	    heading = trackInfoView.findViewById(R.id.description_heading);
	    line = trackInfoView.findViewById(R.id.description_line);
	    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    validValue = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
	    if (validValue) {
		if (heading != null) {
		    heading.setVisibility(View.VISIBLE);
		}
		if (line != null) {
		    line.setVisibility(View.VISIBLE);
		}
		if (textView != null) {
		    textView.setText(trackInfoDescription);
		    textView.setVisibility(View.VISIBLE);
		    
		    // The scroll is posted so it runs after layout, once the description's height is
		    // known.
		    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			    }
			});
		    }
		}
	    } else {
		if (heading != null) {
		    heading.setVisibility(View.GONE);
		}
		if (line != null) {
		    line.setVisibility(View.GONE);
		}
		if (textView != null) {
		    textView.setVisibility(View.GONE);
		}
	    }
    }
    
    /**
     * Runs on every showDialog. Dialog 2 is filled from the trackInfo fields; dialog 3 starts the
     * fetch chosen by item type. Live streams use MetadataTask when hasNewHtml allows and
     * otherwise show an empty result at once. Assets use AssetInfoTask and other items
     * StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	
	if (id == DIALOG_TRACK_INFO) {
	    updateTrackInfoViews();
	} else if (id == DIALOG_GETTING_TRACK_INFO) {
	    AudioItem item = pendingTrackInfoItem;
	    if (item != null) {
		if (item.type.isLiveStream()) {
		    if (hasNewHtml(item.url)) {
			final AudioItem pendingItem = item;
			pendingTrackInfoItem = pendingItem;
			final MetadataTask.ResultListener listener = new Audio23994_TrackInfoResultListener(this, pendingItem);
			MetadataTask streamTask = new MetadataTask(listener);
			trackInfoTask = streamTask;
			streamTask.execute(new String[]{item.url});
		    } else {
			showTrackInfo(item, DialogResult.empty());
		    }
		} else {
		    final AudioItem pendingItem = item;
		    final TrackInfoListener listener = new Audio23994_TrackInfoLoadedListener(this, pendingItem);
		    pendingTrackInfoItem = item;
		    // Asset paths are prefixed with the playlist folder when it is non-empty; folder
		    // "tracks" and url "a.mp3" open "tracks/a.mp3".
		    if (item.isAsset()) {
			AssetInfoTask assetTask = new AssetInfoTask(listener);
			trackInfoTask = assetTask;
			try {
			    String filename = item.url;
			    String folder = playlist.folder;
			    if (folder != null && !"".equals(folder)) {
				filename = folder + "/" + filename;
			    }
			    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
			} catch (IOException e) {
			    e.printStackTrace();
			    trackInfoTask = null;
			    pendingTrackInfoItem = null;
			    if (handler != null) {
				handler.post(new Audio23994_ShowTrackInfoRunnable(this, pendingItem));
			    }
			}
		    } else {
			// Remote items have their metadata read from the URL by StreamInfoTask.
			StreamInfoTask remoteTask = new StreamInfoTask(listener);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[]{item.url});
		    }
		}
	    } else {
		// With no pending item the progress dialog is removed by a post, after prepare has
		// returned, and the error toast is shown.
		if (handler != null) {
		    handler.post(new Audio23994_TrackInfoErrorRunnable(this));
		}
	    }
	}
    }
    
    /**
     * The flag is true only from here until the next onPause, which resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	retainedInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Saves the track-info and menu state that onCreate reads back under the same keys. The
     * dialog's live scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	
	if (pendingTrackInfoItem != null) {
	    savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	}
	savedInstanceState.putString("LastBad7Html", lastBadHtml);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && (trackInfoView != null)) {
	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null) {
		trackInfoScrollY = scrollView.getScrollY();
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	
	AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Binds to the playback service with a START intent unless bound or already binding, registers
     * each receiver once, then redraws the controls.
     */
    @Override
    protected void onStart() {
	super.onStart();
	
	streamType = PodcastPreferences.getPlayerType(this);
	
	// The request flag blocks a second bind between this call and onServiceConnected; onStop
	// clears it.
	if (!serviceBound && !serviceBindRequested) {
	    serviceBindRequested = true;
	    Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START",
		    null, Audio23994.this, AudioService.class);
	    intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
	    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}

	if (audioServiceReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
	    filter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
	    filter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
	    filter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
	    if (audioServiceReceiver != null) {
		broadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }
	}

	if (ringtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();
	    if (ringtoneReceiver != null) {
		broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }
	}

	if (playlistReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();
	    if (playlistReceiver != null) {
		broadcastManager.registerReceiver(playlistReceiver, filter);
	    }
	}
	
	// The service may still be unbound here; updatePlayerUi then shows the no-track state until
	// onServiceConnected.
	updatePlayerUi();
    }
    
    /**
     * On return to an expandable list, an EXPANDED status triggers a new expansion and SAVED
     * reloads the file with a one-day limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
	super.onRestart();
	
	if (playlistExpandable) {
	    AdManager.reset();
	    PlaylistStatus loadStatus = Audio23994_PlaylistManager.getStatus(this);
	    if (loadStatus == PlaylistStatus.EXPANDED) {
		expandAndLoadPlaylist();
	    } else {
		if (loadStatus == PlaylistStatus.SAVED) {
		    loadPlaylistWithMaxAge(86400000L);
		}
	    }
	}
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
	super.onPause();
	
	savePlaylistState();
	retainedInstance = false;
    }
    
    @Override
    protected void onResume() {
	super.onResume();
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * sync, unbinds and unregisters the receivers. Cached views are dropped so later code looks
     * them up again.
     */
    @Override
    protected void onStop() {
	super.onStop();
	
	// Skipped while the manager is busy so this save does not overlap a save or expansion already
	// in progress.
	if (playlistExpandable && ! Audio23994_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylist();
	}
	
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}
	
	if (serviceBound) {
	    unbindService(audioServiceConnection);
	    serviceBound = false;
	    serviceBindRequested = false;
	}

	if (audioServiceReceiver != null) {
	    broadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver = null;
	}

	if (ringtoneReceiver != null) {
	    broadcastManager.unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
	}

	if (playlistReceiver != null) {
	    broadcastManager.unregisterReceiver(playlistReceiver);
	    playlistReceiver = null;
	}
	
	// Forgetting these views makes updatePlayerUi and setTrackTitle find them again after restart.
	titleView = null;
	seekBar = null;
	
	hideRefreshMenu();
    }
    
    /**
     * Cancels any metadata fetch and drops the service reference so no later callback acts on the
     * finished activity.
     */
    @Override
    protected void onDestroy() {
	if (trackInfoTask != null) {
	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	}
	pendingTrackInfoItem = null;
	
	audioService = null;
	
	super.onDestroy();
    }
    
}
