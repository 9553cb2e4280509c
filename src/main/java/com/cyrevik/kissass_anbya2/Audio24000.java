/*
 * Runs the screen for one audio playlist. It shows the tracks in a RecyclerView and plays them
 * through a bound AudioService, and media controls (seek bar, play/pause, previous/next, shuffle
 * and repeat) mirror the player's state. onCreate either builds the playlist from resource arrays
 * or asks Audio24000_PlaylistManager to load or expand it, and the result arrives through
 * PlaylistManagerReceiver. onStart binds the player and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters them. The controls only reflect playback while
 * isPlayingCurrentPlaylist holds, that is, while the service plays a playlist that isSameAs the
 * local one. Shuffle and repeat modes persist in shared preferences and override the modes of any
 * playlist loaded later.
 */
package com.cyrevik.kissass_anbya2;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio24000 extends AndromoActivity implements View.OnClickListener,
TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; of the methods here, only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Filled in by playerConnection once the asynchronous bind completes and cleared in onDestroy,
	 * so nearly every method here checks it for null before use.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop; its task compares cache entries with files on disk and with
	 * the player state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track resource arrays describe a playlist that the playlist manager must
	 * expand. Only then does onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next sync with the player starts track 0. playerConnection and
	 * refreshPlaylistAdapter clear it once a service is available.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Root of the inflated track-info dialog layout; updateTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll position shown by the track-info dialog; onSaveInstanceState saves them and
	 * onCreate restores them, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is showing. If it is non-null
	 * in saved state, onCreate reloads the playlist with a maximum age of 0.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch for gettingTrackItem; it is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	LoadTask trackInfoTask;
	/**
	 * isTrackChanged compares a live stream's url with this value; it is saved and restored with
	 * the instance state.
	 */
	volatile String lastBad7Html;

	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;

	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it, and it forces an immediate
	 * playlist reload after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's copy of the playlist. When it matches the service's playlist, it may be
	 * replaced by the service's own instance, so that the current index and state are shared.
	 */
	private Playlist playlist;
	private CacheHandle playerConnectionTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitleText, kept even when the view is not found. Several
	 * branches compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * -1 until onCreate looks up the app label's string id.
	 */
	int appLabelRes = -1;
	/**
	 * Request code (1 to 3) and track index that are kept while the system permission dialog or
	 * the write-settings screen is open; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Background for the music controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * Starting colours only; applyThemeColors replaces both. Transport controls use
	 * normalIconColor and the shuffle and repeat indicators use activeIconColor.
	 */
	private int normalIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;

	/**
	 * Guards against binding twice: onStart binds only when neither flag is set, playTrackAt binds
	 * when playerBound is false, and onStop clears both after unbinding.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once both
	 * the service and the playlist exist, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder around AudioService. Because
			// serviceReference.get() can yield null, the code below checks audioService again
			// before using it.
			audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
			playerBound = true;
			// Refreshes the controls at once instead of waiting for the next state broadcast.
			bindPlayerState();

			// Restores the blinking time label that a Paused broadcast would otherwise start, for
			// a service that is already paused on this playlist.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused)
				{
					if (timeBlinker != null)
					{
						timeBlinker.start();
					}
				}
			}

			// Sync playlist between audioService and the current one
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the local playlist, positioned at index 0 and
				// without auto start.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play starts the track only when the service is stopped, or is paused on
				// another playlist, so that an already active session of this playlist is not
				// restarted. For example, if the activity was launched with AutoPlayTrack 3 while
				// the service was paused on this playlist, nothing plays, but autoPlayTrack still
				// drops to -1.
				if (autoPlayTrack >= 0)
				{
					int index = autoPlayTrack;
					// Computed after the branch above, which may already have handed this playlist
					// to a fresh service; in that case only isStopped lets the track start.
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSamePlaylist))
					{
						playTrackAt(index);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators always follow the saved preferences, not the modes the service
			// reports.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Same binder convention as playerConnection; the two file names passed next select
			// the cache data files.
			audioCacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.preloadFile("audio_cache.dat");
			audioCacheService.setCurrent("Audio24000_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playerConnectionTask = null;
		}
	};

	/**
	 * Each call flips the current-time label between visible and invisible. It is started when the
	 * player pauses and stopped by stopTimeBlink, which also leaves the label visible.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// The label is looked up lazily by setTimeCurrentText, so it can still be missing on
			// the first tick.
			if (timeCurrentView == null)
			{
				return;
			}
			if (blinkOn)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			// The next tick does the opposite: visible after invisible, and so on.
			blinkOn = !blinkOn;
		}
	});

	/**
	 * Polls the player position once a second and reposts itself only while the service reports
	 * isPlaying, so the chain stops on pause, stop or a missing seek bar. bindPlayerState starts
	 * it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				// -1 means the position is unknown; the bar gets -1 as progress and the label
				// shows 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setTimeCurrentText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item and wraps it in the listening_to string. Artist, album and
	 * year go in parentheses, in that order, and empty ones are skipped. For example, title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)", and title "Song" with only an
	 * album "B" gives "Song (B)". A null item yields listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				// Items flagged by showUrl get their url appended after a space.
				if (item.showUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
			else
			{
				// An untitled item falls back to its url alone, and showUrl is not consulted on
				// this path.
				String url = item.url;

				if (url != null && url.length() > 0)
				{
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Receives the player's local broadcasts. All of them are ignored unless the service is
	 * playing this activity's playlist, so another playlist's playback leaves these controls
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.STATE");
				int playerType = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so every STATE_CHANGED
				// broadcast must carry a valid PlayerState name.
				switch (AudioService.PlayerState.valueOf(playerState))
				{
					case Preparing:
					{
						// Preparing shows the new title with the pause button and resets the
						// position to 0:00 before playback begins.
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;
					}
					case Playing:
					{
						// A full rebind also sets the seek bar maximum and starts progress
						// polling.
						bindPlayerState();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Stopped:
					{
						// onStop nulls seekBar, so it may have to be found again here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared after a stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					}
				}
				// Rows are redrawn after every state change so that the adapter can show the new
				// state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
				    int seekPosition = intent.getIntExtra("com.cyrevik.kissass_anbya2.extra.SEEK_POSITION", 0);
				    seekBar.setProgress(seekPosition);
				    setTimeCurrentText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. Otherwise, while the player is stopped and the
				// title is not no_track, the text is blanked, just as the Stopped case leaves it.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitleText(nowPlaying);
				return;
			}
			if ("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.cyrevik.kissass_anbya2.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.cyrevik.kissass_anbya2.extra.ERROR_MESSAGE");
				// Errors replace the title line; a broadcast without a message changes nothing.
				if (error != null)
				{
					setTrackTitleText(error);
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR".equals(action))
			{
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so the player is synced only if
				// it had no playlist or was playing the old copy of this one. A player busy with
				// some other playlist keeps it.
				boolean playerSync = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				// Replace the current playlist with the one received
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				// The manager hands the playlist over through its static current-playlist slot,
				// not through the intent.
				Playlist newPlaylist = Audio24000_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// Carries the player's current track and state into the new playlist before
					// the list is redrawn.
					mergeWithCurrentPlayer(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A freshly loaded playlist is saved again here; the expanded case below
					// relies on the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();
					// Set the playlist in the player
					if (playerSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlayerState();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused)
						{
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
						}
					}
				}
				return;
			}
			if ("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the playlist is built from the resource arrays
				// by expansion.
				expandPlaylist();
				return;
			}
			// Handled like PLAYLIST_LOADED without the explicit save, and it also ends the refresh
			// progress that expandPlaylist started.
			if ("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerSync = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				// Replace the current playlist with the one received
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio24000_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					mergeWithCurrentPlayer(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Set the playlist in the player
					if (playerSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			if ("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
				return;
			}
			if ("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// Only an expansion error needs handling, to stop the refresh progress; load
					// and save errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							// Nothing to do
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis; callers pass 0 or one day. PlaylistManagerReceiver handles the outcome
	 * broadcasts.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.action.LOAD",
				null, this, Audio24000_PlaylistManager.class);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24000_playlist.json");
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Posts the work to the handler, which was created with the activity on the main thread, so
	 * listeners from background fetches can call this method. The progress dialog is replaced by
	 * the info dialog with fields built from result. For example, a result with song title "X"
	 * gives a title of item.title, a blank line, then "X". An empty result keeps only item.title
	 * and hides the listener statistics.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult result)
	{
		clearTrackInfo();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3 discards it, so the next showDialog(3) builds a fresh one.
					removeDialog(3);
					if (result != null && result != DialogResult.empty())
					{
						String nl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						int statusId = R.string.metadata_status_offline;
						// Any non-zero online value selects the online status string; the listener
						// counts and bitrate follow on separate lines.
						if (result.online != 0)
						{
							statusId = R.string.metadata_status_online;
						}
						trackInfoShoutcast = getString(statusId) + nl +
								getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners,
								result.peakListeners) +  nl +
								getString(R.string.metadata_max_listeners,
								result.maxListeners) + nl +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are left empty, so updateTrackInfoViews hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);

					isTrackChanged(item.url);
				}
			});
		}
	}

	/**
	 * Ends the pending request, so cancelling the progress dialog no longer finds it.
	 */
	void clearTrackInfo()
	{
		gettingTrackItem = null;
		trackInfoTask = null;
	}

	/**
	 * A fresh info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL (and any other mode) sets the shuffle drawable in the active colour. SHUFFLE only
	 * recolours with normalIconColor and keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, redraws the indicator, stores the
	 * mode name under PLAYLIST_MODE and shows msg if it is non-empty. Menu callers pass null to
	 * skip the toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String msg)
	{
		if (playlist != null)
		{
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = playlistMode;
			// The service copy is reshuffled unless sharesOrderWith reports that it already uses
			// the local order, which avoids a second, different shuffle of a shared order.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ?
					!servicePlaylist.sharesOrderWith(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		// Save the new playlist mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value on its
				// next read.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the active colour, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon in the normal colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					// This second setColorFilter call replaces the filter set on the line before,
					// so normalIconColor is what shows.
					indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode on the player first, then on the local playlist, then updates the
	 * indicator and stores REPEAT_MODE. The same toast rule as setShuffleMode applies.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Set the new repeat mode in the player
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the new repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the caller reports playing and the service is playing
		// this playlist; in every other case the play button shows.
		boolean visible = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastBad7Html; onPrepareDialog uses it to decide
	 * whether to fetch stream metadata.
	 */
	private boolean isTrackChanged(String url)
	{
		return (url != null && !url.equals(lastBad7Html));
	}

	/**
	 * Records the pending request, then explains why the write-settings permission is needed. OK
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * handles; every other outcome clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyrevik.kissass_anbya2"));
						startActivityForResult(intent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * One Toast instance is reused and only its text is replaced for each message; null or empty
	 * messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the primary colour should come from the toolbar theme. If that theme attribute is
	 * missing, normalIconColor keeps its previous value. activeIconColor becomes the theme's
	 * secondary text colour computed against normalIconColor, or normalIconColor itself when no
	 * toolbar theme exists.
	 */
	private void applyThemeColors(int primaryColor)
	{
		int theme;
		if (primaryColor == -1)
		{
			theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
				normalIconColor = primaryColor;
			}
		}
		else
		{
			normalIconColor = primaryColor;
		}
		int contrastColor = normalIconColor;
		theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			contrastColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), normalIconColor);
		}
		activeIconColor = contrastColor;

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(normalIconColor);
		}
		TextView currView = (TextView) findViewById(R.id.time_current);
		if (currView != null)
		{
			currView.setTextColor(normalIconColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// The indicators get the active colour here, but updateShuffleIndicator and
			// updateRepeatIndicator recolour them by mode afterwards.
			shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(normalIconColor);
		}
	}

	/**
	 * Hands one track to SetRingtoneService for ringtoneType 1, 2 or 4. It refuses with a toast
	 * when external storage is not mounted, the playlist or index is missing, or the track is a
	 * live stream. The item, the playlist's asset folder and the type travel as extras.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();

					}
					else
					{
						// Type 1 is a ringtone, which needs a phone
						if (isCellularPhone() || ringtoneType != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTimeTotalText(String timeText)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Marks index as current in the local playlist even if playback then cannot start. The item is
	 * checked through the adapter; if the adapter has none at that index, or there is no service,
	 * nothing is sent. Otherwise the whole playlist is pushed to the service and a play intent
	 * carrying the index is started.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item == null || audioService == null)
		{
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached view makes the next setTrackTitleText look it up again.
		trackTitleView = null;
		if (!playerBound)
		{
			playerBinding = true;
			// When not yet bound, the play intent doubles as the bind intent, and playerConnection
			// completes the UI sync.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			bindPlayerState();
		}
	}

	private void setTimeCurrentText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventAction()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the ringtone types used here to their display names: 1 for ringtone, 2 for notification
	 * sound and 4 for alarm sound. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeId = 0;
		switch (ringtoneType)
		{
			case 1:
			{
				typeId = R.string.ringtone;
				break;
			}
			case 2:
			{
				typeId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				typeId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	private void setTrackTitleText(String titleText)
	{
		// Recorded before the view lookup, so statusText and the saved state keep the text even
		// when the layout lacks the title view.
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Puts an empty playlist, built with the saved modes, into the manager's static slot, then
	 * starts an EXPAND action with the four resource array ids. The manager fills and saves the
	 * playlist. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio24000_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio24000/playlist_234847_62321_24000";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio24000_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio24000_track_files);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio24000_track_titles);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio24000_track_descriptions);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio24000_track_types);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24000_playlist.json");
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * back to the row saved by saveListState, defaulting to 0. It returns early if onCreate has
	 * not yet set up the RecyclerView.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio24000);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			((TrackListAdapter) adapter).setPlaylist(playlist);
		}
		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check if we have to auto play a track
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The mode preferences live in this named file. The list position uses getPreferences(MODE_PRIVATE),
	 * which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws for an unknown stored name, so the
	 * fallback chain below runs only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playlistMode = Playlist.PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's private preferences,
	 * along with the playlist's player state and current index. -1, meaning no row is fully
	 * visible, is stored as 0.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			// Save the list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The central test for whether the screen reflects playback; it is false while the service is
	 * absent or playing another playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The WRITE_SETTINGS grant exists only from API 23; earlier versions always pass.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Second step of the ringtone flow, after the write-settings check: the storage permission. If
	 * it is missing, either a rationale dialog runs first or the system request is made directly,
	 * with requestCode reused so that onRequestPermissionsResult can map it back. If it is already
	 * granted, the track is set at once.
	 */
	private void checkRingtonePermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							}
							case Dialog.BUTTON_POSITIVE:
							{
								String[] permissions = new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								// Uses the field set at the top of the method, which still holds
								// requestCode unless something cleared it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Audio24000.this,
										permissions, pendingPermissionRequest);
								return;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				String[] permissions = new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromTrack(trackIndex, 1);
					break;
				}
				case 2:
				{
					setRingtoneFromTrack(trackIndex, 2);
					break;
				}
				case 3:
				{
					setRingtoneFromTrack(trackIndex, 4);
					break;
				}
			}


			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
	 * counts.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Does nothing until the time label has been looked up; when it acts, the label is left
	 * visible whatever the blink phase was.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && timeCurrentView != null)
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshPending for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on disk and the player's state,
	 * and returns TRUE when any entry changed so that onPostExecute redraws the list. The loop
	 * checks isCancelled before each item and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio24000 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean result = new Boolean(false);

			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			else
			{
				// fileExists requires cacheEnabled, so with caching disabled every entry flagged
				// as cached loses its flag on this pass.
				boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
				boolean autoDownload = NetworkPrefs.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = (isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					boolean changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentTrack = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry whose file is gone loses its flag. An unflagged
								// DOWNLOADED entry becomes flagged if its file exists, or drops
								// back to NONE if it does not.
								if (cacheItem.cached)
								{
									boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists());
									if (!fileExists)
									{
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists());
									if (fileExists)
									{
										activity.audioCacheService.setFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only when automatic download is
								// allowed and the track is cacheable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Only cacheable items that are not live media are downloaded
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Any PLAYING or STREAMING entry other than the service's
									// current track is marked STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state = (activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									activity.audioCacheService.setState(url, state);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					result = new Boolean(changed);
				}
				else
				{
					// Without a player, only the file-existence checks run; queued downloads and
					// playback states are left as they are.
					int count = activity.playlist.size();
					boolean changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								CacheItem.CacheState state = cacheItem.state;
								if (cacheItem.cached)
								{
									boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists());
									if (!fileExists)
									{
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists());
									if (fileExists)
									{
										activity.audioCacheService.setFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
					result = new Boolean(changed);
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			// A cancelled task never redraws, even if it found changes.
			if (!isCancelled() && needRefresh)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		String eventAction = Audio24000.getEventAction();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id carries the action and its item id carries the track position;
	 * onContextItemSelected reads both back. Track info needs a valid item, and the ringtone entry
	 * appears only on phones.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isCellularPhone())
		{
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio24000_activity_title);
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
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If the grant now holds and a request is
	 * pending, the flow continues to the storage permission check; otherwise the pending request
	 * is dropped. Every result also reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						checkRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play pushes the local playlist to the service and plays its current index (0 without a
	 * playlist). Previous and next go to the service only while it plays this playlist; otherwise
	 * they move the local cursor and redraw the rows. Shuffle toggles between two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService == null)
				{
					break;
				}
				// Sync playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", index);
				intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventAction = getEventAction();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case R.id.pause:
			{
				if (audioService == null)
				{
					break;
				}
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case R.id.stop:
			{
				if (audioService == null)
				{
					break;
				}
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case R.id.next:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track position set in
	 * onCreateItemContextMenu. An item id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		int category = menuItem.getGroupId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (category)
		{
			// Groups 1 to 3 need WRITE_SETTINGS first, then the storage permission; their request
			// codes 1, 2 and 3 end up as ringtone types 1, 2 and 4. The group returns true even
			// when the feature is disabled.
			case 1: // Set ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				return true;
			}
			case 2: // Set notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				return true;
			}
			case 3: // Set alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkRingtonePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				return true;
			}
			case 4: // Share
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String nowPlaying = buildNowPlayingText(item);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to,
										ThemeColors.getDisplayName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;
			}
			case 6: // Show track info
			{
				// Opening dialog 3 triggers onPrepareDialog, which starts the fetch for
				// gettingTrackItem.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.type.isLiveStream();
						gettingTrackItem = item;
						showDialog(3);
					}
				}
				return true;
			}
			// Download and play applies only to cacheable, non-live tracks. It builds a
			// PendingIntent that will start AudioService on this track, with the playlist id, the
			// manager prefix, the title and a nested PendingIntent that reloads the playlist, then
			// hands it to the cache download.
			case 11: // Download and play
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(position);
				if (item == null || !item.isCacheable() || item.type.isLiveStream())
				{
					return true;
				}
				// Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
				// that differ only in extras are matched to the same one, and distinct codes stop
				// an earlier intent being reused with stale extras.
				int requestCode = IdGenerator.next();
				Playlist pl = playlist;
				String title = item.title;
				Intent playIntent = new Intent("com.cyrevik.kissass_anbya2.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
				if (pl != null)
				{
					playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_ID", pl.localBroadcast);
				}
				playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_MANAGER_PREFIX",
						Audio24000_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.TITLE", title);
				}
				Intent loadIntent = Audio24000_PlaylistManager.createLoadIntent(this, "Audio24000_playlist.json");
				playIntent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (playPendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					return true;
				}
				if (audioCacheService != null)
				{
					audioCacheService.download(item.url, false, true, playPendingIntent);
					// The break leads to the common return true after the switch.
					break;
				}
				Intent downloadIntent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", item.url);
				downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY_INTENT", playPendingIntent);
				startService(downloadIntent);
				break;
			}
			case 14: // Play
			case 15: // Play
			{
				playTrackAt(position);
				break;
			}
			case 12: // Start caching
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(position);
				if (item == null || !item.isCacheable() || item.type.isLiveStream())
				{
					return true;
				}
				if (audioCacheService != null)
				{
					audioCacheService.download(item.url);
					return true;
				}
				else
				{
					Intent intent = new Intent(
							"com.cyrevik.kissass_anbya2.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							com.cyrevik.kissass_anbya2.AudioCacheService.class);
					intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", item.url);
					intent.putExtra("com.cyrevik.kissass_anbya2.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			case 13: // Stop caching
			{
				if (playlist == null || audioCacheService == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.url);
					return true;
				}
				return true;
			}
			case 16: // Pause
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				// Pause, stop and restart act on the player only when this position is the current
				// index of the playlist the service is playing.
				boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}
			case 17: // Stop
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}
			case 18: // Restart
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				boolean refresh = false;
				boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// Restarting the current track seeks the player to 0; for any other track,
					// only the stored cache progress is reset to 0.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(position), 0);
					}
					refresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUrl(position), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				return true;
			}
			case 19: // Delete cache
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// Without a bound cache service, the delete is sent as an intent to
					// AudioCacheService.
					if (audioCacheService != null)
					{
						audioCacheService.delete(item.url);
						return true;
					}
					else
					{
						Intent intent = new Intent("com.cyrevik.kissass_anbya2.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.cyrevik.kissass_anbya2.extra.FROM_URI", item.url);
						startService(intent);
						return true;
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		String event = getEventAction();
		String activity = getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView is set up before anything can call refreshPlaylistAdapter. Saved state is then
	 * restored, and the playlist is either requested from the manager or built from resources. If
	 * the manager is already loading, no second request starts and only the refresh progress may
	 * be shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Audio24000_activity_title);

		// Inflate the media controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (inflatedControls == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// Get the RecyclerView for the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; nothing here checks it for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
		{
			appLabelRes = ThemeColors.getAccentColor(this);
		}

		boolean needShowInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending fetch means the info dialog is expected again, which forces a reload
			// below.
			needShowInfo = (gettingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, so no auto-play happens.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio24000_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio24000_track_types,
					R.array.Audio24000_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload at once while track info is shown, otherwise accept a playlist up to one day old
				long maxAgeMillis = (showingTrackInfo || needShowInfo ? 0 : 86400000L);
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio24000/playlist_234847_62321_24000";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio24000_track_files,
						R.array.Audio24000_track_titles,
						R.array.Audio24000_track_descriptions,
						R.array.Audio24000_track_types);
				// Non-expandable playlists are built synchronously from the resource arrays with
				// the saved modes, so the list fills without waiting for the manager.
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.playlistMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation, needRefreshAction and playlistExpandable were already restored
			// from the bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio24000_track_types,
						R.array.Audio24000_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio24000_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		// Get the display
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Theme-derived colours are used until onToolbarSwatchReady supplies a palette colour.
		applyThemeColors(-1);
	}


	/**
	 * Dialog 2 is the track-info dialog; its view is kept in trackInfoView for
	 * updateTrackInfoViews and for saving the scroll offset. Dialog 3 is the indeterminate
	 * progress shown during a fetch, and cancelling it cancels the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The share item is forced into the toolbar. The refresh item is kept only while
	 * needRefreshAction is set, and a refresh request deferred earlier is shown as soon as the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running fetch so that its listener does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the prepared player's now-playing text and falls back to the local current
	 * item, then to the app's display name. Stop is handled even without a service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				String eventAction = Audio24000.getEventAction();
				String activity = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);

				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to,
							ThemeColors.getDisplayName(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the list position even if the process is killed after the pause.
		saveListState();
		activityPaused = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields. Each of the artist, album, year, statistics and
	 * description sections has a heading, a divider line and a text view, which are shown only
	 * when the text is non-empty and hidden (GONE) otherwise; an empty title reads
	 * track_has_no_title.
	 */
	void updateTrackInfoViews()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title = "";
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					title = trackInfoTitle;
				}
				else
				{
					title = getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so that it runs after layout, when the content is tall enough for
						// scrollTo to reach the saved offset; the offset is restored only when a
						// description is shown.
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Dialog 2 is refreshed from the fields every time it opens. Dialog 3 starts the fetch: live
	 * streams whose url passes isTrackChanged use MetadataTask, other live streams show the dialog
	 * at once with an empty result, asset tracks use AssetInfoTask, and anything else uses
	 * StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			if (gettingTrackItem != null)
			{
				AudioItem item = gettingTrackItem;
				if (item.type.isLiveStream())
				{
					String url = item.url;
					if (isTrackChanged(url))
					{
						gettingTrackItem = item;
						MetadataTask task = new MetadataTask(new Audio24000_TrackInfoResultListener(this, item));
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, DialogResult.empty());
					}
				}
				else
				{
					gettingTrackItem = item;
					TrackInfoListener listener = new Audio24000_TrackInfoLoadedListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						AssetFileDescriptor afd;
						try
						{
							// Assets are opened relative to the playlist folder; for example,
							// folder "music" and url "a.mp3" open "music/a.mp3".
							String filename = item.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch (IOException exc)
						{
							// A missing asset clears the fetch and posts a runnable built from the
							// item instead of leaving the progress dialog open.
							exc.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio24000_ShowTrackInfoRunnable(this, item));
							}
							return;
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// Dialog 3 can open without an item, for example after recreation, and then an
				// error runnable is posted.
				if (handler != null)
				{
					handler.post(new Audio24000_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null)
		{
			SubMenu subMenu = modeMenu.getSubMenu();
			if (subMenu != null)
			{
				int modeId = R.id.shuffle_mode_off;

				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					modeId = R.id.shuffle_mode_off;
				}
				else
				{
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem itemToCheck = subMenu.findItem(modeId);
				if (itemToCheck != null)
				{
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						modeId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						modeId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem itemToCheck = subMenu.findItem(modeId);
				if (itemToCheck != null)
				{
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the request codes from checkRingtonePermission and map to ringtone types
	 * 1, 2 and 4. A denial drops the request silently, and the pending fields are cleared for
	 * every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrack, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrack, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingPermissionTrack, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed when returning to the screen. EXPANDED status
	 * expands again, and SAVED reloads the file if it is at most one day old; other statuses leave
	 * the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio24000_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L;
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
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
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing. Otherwise the
	 * key is omitted, and onCreate restores the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent and BIND_AUTO_CREATE unless a bind is done or in
	 * progress. The three local receivers are registered only when null, and onStop unregisters
	 * and nulls them, so each start registers them once. bindPlayerState shows the "no track"
	 * state until the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the player type from preferences
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind the player service to sync the latest data
		if (!playerBound && !playerBinding)
		{
			playerBinding = true;
			Intent intent = new Intent("com.cyrevik.kissass_anbya2.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.cyrevik.kissass_anbya2.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register the player broadcast receiver
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register the ringtone broadcast receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Sync the player
		bindPlayerState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable)
		{
			if (!Audio24000_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind the player service
		if (playerBound)
		{
			// The seek bar and title view are dropped below so that they are found again after the
			// next start, since the receivers that used them are unregistered here.
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		// Unregister the receivers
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 means no palette colour, so only the theme-based colours are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int colorPrimary)
	{
		if (swatchPrimary != -1)
		{
			toolbarColor = swatchPrimary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Central UI sync, called after binding, on start, on Playing broadcasts and after playlist
	 * changes. If the service is not playing this playlist, all controls reset to no_track with a
	 * disabled seek bar. Otherwise the maximum is set to the duration, a title is shown only if
	 * none is set or it reads no_track, positions or durations of -1 show 0:00, polling starts
	 * while playing, and the play/pause buttons follow isPlaying.
	 */
	private void bindPlayerState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrentText("0:00");
				setTimeTotalText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeText = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setTimeCurrentText(timeText);
					timeText = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						timeText = TimeFormatter.format(duration);
					}
					setTimeTotalText(timeText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A user drag seeks the player only while it plays this playlist;
						// otherwise it just updates the time label.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setTimeCurrentText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Carries the player's state into a new copy pl of the playlist and hands pl to the service.
	 * If the service plays a playlist with another identity, the method returns without touching
	 * the service. If the contents differ, it keeps the service's current index when that index
	 * still points at the service's current item; otherwise it searches pl first by item and then
	 * by url.
	 */
	private void mergeWithCurrentPlayer(Playlist pl)
	{
		if (audioService == null || pl == null)
		{
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkConsistency();
			if (!servicePlaylist.equalsPlaylist(playlist))
			{
				if (!servicePlaylist.isSameAs(pl))
				{
					return;
				}
				// Find the service's current track in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// A stale or missing service index falls back to searching pl, and a track not
				// found in pl leaves pl's current index unchanged.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = pl.indexOf(currentItem);
						if (index == -1)
						{
							index = pl.indexOf(currentItem.url);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (pl.isValidIndex(index))
				{
					pl.setCurrentIndex(index);
				}
			}
			pl.playerState = audioService.getState();
		}
		// Reached when the service had no playlist or the playlists match, so the service now
		// plays pl from start index 0.
		audioService.setPlaylist(pl);
		audioService.startIndex = 0;
	}


	/**
	 * The manager receives the playlist through its static slot before SAVE starts, and writes it
	 * to the same file name that startPlaylistLoad reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cyrevik.kissass_anbya2.Audio24000.PlaylistManager.action.SAVE",
				null, this, Audio24000_PlaylistManager.class);
		intent.putExtra("com.cyrevik.kissass_anbya2.PlaylistManager.extra.FILENAME", "Audio24000_playlist.json");
		Audio24000_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
