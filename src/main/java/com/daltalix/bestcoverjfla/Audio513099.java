/*
 * Shows a list of audio tracks with a media control bar, and drives playback through a bound
 * AudioService and file caching through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them again. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio513099_PlaylistManager, whose broadcasts swap the new playlist in, hand it to
 * the service and rebind the list adapter. Playback commands go to the service as startService
 * intents, and the seek bar, time labels, play/pause buttons and the blinking paused time are
 * refreshed from the service and its broadcasts. Context-menu groups route a row to ringtone
 * setting behind a write-settings and storage permission flow, sharing, cache downloads or a
 * track-info dialog filled by background metadata tasks. Shuffle and repeat modes persist in a
 * private SharedPreferences file.
 */
package com.daltalix.bestcoverjfla;

import android.Manifest;
import android.app.AlertDialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for every control-bar button and as the row click and context-menu
 * listener of AudioListAdapter, so all user input arrives in the methods below.
 */
public class Audio513099 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Resource id of the app label used in share text when a track gives no text; -1 until
	 * onCreate resolves it once.
	 */
	int fallbackLabel;
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) that waits for the
	 * write-settings or storage permission answer; -1 means nothing is pending. The group also
	 * serves as the permission request code.
	 */
	private int pendingGroup;
	/**
	 * Playlist position paired with pendingGroup; cleared to -1 together with it whenever a
	 * request is finished or refused.
	 */
	private int pendingPosition;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so quick mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast;
	/**
	 * Background color of the music control bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for active icons and the time and title texts; applyToolbarTheme recomputes it from the
	 * toolbar theme or a given color.
	 */
	private int iconColor;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off; derived from iconColor by
	 * applyToolbarTheme.
	 */
	private int inactiveIconColor;
	/**
	 * True only between the audio connection's onServiceConnected and onServiceDisconnected or the
	 * unbind in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is requested, so a second onStart before the connection arrives
	 * does not bind again.
	 */
	private boolean bindingStarted;
	/**
	 * Service instance obtained from the binder; null until connected and again after onDestroy.
	 * Most methods check it before use.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receivers are created in onStart and nulled in onStop, so a non-null value means the
	 * receiver is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Feature switches checked both when the context menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown or removed.
	 */
	private boolean shareVisible;
	private static boolean enabled;

	{
		fallbackLabel = -1;
		pendingGroup = -1;
		pendingPosition = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		iconColor = 0xdfffffff;
		inactiveIconColor = 0xdfffffff;
		serviceBound = false;
		bindingStarted = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareVisible = true;
	}

	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static ParentChecker parentChecker;

	static {
		enabled = true;
		parentChecker = new ParentChecker();
	}

	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Next visibility the blink runnable applies to the current-time label; flipped on each run.
	 */
	private boolean blinkVisible;
	/**
	 * Runs the blink runnable repeatedly while playback is paused; resetBlink stops it and makes
	 * the label visible again.
	 */
	private BlinkController blinkController;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed,
	 * and reset to -1, by the service connection or by setupList, whichever sees a bound service
	 * first.
	 */
	private int autoPlayTrack;
	/**
	 * Request to start track 0 once the service is available; it loses to autoPlayTrack when both
	 * are set.
	 */
	private boolean autoPlayPending;
	/**
	 * True while the cache service connection is up; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private BackgroundWork cacheConnector;
	/**
	 * Background reconciliation of cache states started on each cache-service connection and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text put in the track-title view. It survives recreation through the saved state, and
	 * comparing it with the no_track string tells whether a real title is shown.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created during construction, so it posts to the thread that built the activity; metadata
	 * callbacks use it to run dialog work there.
	 */
	private final Handler handler;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation recorded in onCreate; -1 before that.
	 */
	private int rotation;
	/**
	 * The refresh menu item, or null when the menu has not been built or the item was removed
	 * because no refresh is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh item existed; onCreateOptionsMenu starts
	 * the spinner when it sees this flag.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resources need the playlist manager to expand them, so loading, saving
	 * and refreshing go through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list. After the service connects it may become the very instance
	 * the service plays, so index and state changes are shared.
	 */
	private Playlist playlist;
	/**
	 * Moves the seek bar and time label from the service position once and schedules itself again
	 * a second later while the service is playing.
	 */
	private Runnable progressRunnable;
	/**
	 * Content view of the track-info dialog (id 2); null until onCreateDialog builds it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's content and scroll offset so onSaveInstanceState can
	 * keep them and onPrepareDialog can rebuild the dialog after recreation.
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
	 * Item whose metadata is being fetched for dialog 3; kept in the saved state so the fetch can
	 * start again after recreation.
	 */
	AudioItem fetchingItem;
	MetadataTask metadataTask;
	/**
	 * The uri isNewHtml compares a live item against; when they are equal the HTML fetch is
	 * skipped and empty stream info is shown. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	{
		blinkVisible = false;
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				// The label is looked up lazily, so the runnable does nothing until setTimeCurrent
				// has found it.
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		autoPlayTrack = -1;
		autoPlayPending = false;
		cacheBound = false;
		retainingConfig = false;
		// Connection to the cache service; once connected, the cache data is opened and a
		// CacheSyncTask is run.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder binder) {
				// The binder exposes the service through serviceRef, whose target is read once
				// here.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.changeFile("audio_cache.dat");
				audioCacheService.preloadCache("Audio513099_cache.dat");
				// Brings the rows' cache states in line with the files on disk and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio513099.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				// Dropping cacheBound lets the next onStart bind the cache service again.
				cacheBound = false;
				cacheConnector = null;
			}
		};
		handler = new Handler();
		rotation = -1;
		refreshSpinning = false;
		refreshNeeded = false;
		// Position -1 means the service has no position; it reaches setProgress unchanged, where
		// ProgressBar clamps it to the bottom of its range, and the label shows 0:00.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// Rescheduling only while playing means pause or stop ends the cycle;
					// refreshControls posts it again later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	}

	{
		// Connection to the playback service; on connect it syncs controls, playlists and any
		// pending auto-play in that order.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// Controls are refreshed first so the seek bar and buttons reflect the service
				// before the playlists are reconciled.
				refreshControls();
				// A paused service on this playlist starts the blinking time label right away.
				if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
				if (playlist != null && audioService != null) {
					final Playlist newPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's playlist
					// without starting playback.
					if (newPlaylist == null || newPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
					// A specific auto-play index wins over autoPlayPending; either request is
					// consumed so it fires once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Icons are set from the persisted modes, which getShuffleMode and getRepeatMode
				// read from preferences.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				serviceBound = false;
			}
		};
	}

	@Override
	public void onItemClick(final int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int index) {
		// No menu is built for a missing playlist or an index outside it.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		// The group id encodes the action and the item id carries the row index;
		// onContextItemSelected reads both back.
		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info (group 6) is offered only when the row has an item.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, as hasPhoneService reports it.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio513099_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker with the "material" key.
		return Audio513099.parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request code 50 comes from the system write-settings screen opened by
		// requestWriteSettingsPermission.
		switch (requestCode) {
			case 50: {
				// If permission is now granted and a row is still pending, the storage-permission
				// step follows; otherwise the pending request is dropped.
				if (this.canWriteSettings()) {
					if (this.pendingGroup != -1 && this.pendingPosition != -1) {
						this.checkStoragePermissionThenSet(this.pendingGroup, this.pendingPosition);
					}
				} else {
					this.pendingGroup = -1;
					this.pendingPosition = -1;
				}
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// Buttons are matched by view id; a null view is ignored.
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.daltalix.bestcoverjfla.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, prev and next go through it; otherwise only
			// the playlist cursor moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			final Playlist.RepeatMode repeat = this.getRepeatMode();
			switch (repeat) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set in onCreateContextMenu; -1 marks an entry that is
		// not tied to a row.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set ringtone, notification and alarm sounds, 4 shares, 6 shows track info,
		// and 11 to 19 act on playback and cache for one row. After a break the method still
		// returns true at its end; only default hands the item to super.
		switch (item.getGroupId()) {
			case 1: {
				if (this.ringtoneEnabled) {
					// With write-settings access the storage check comes next; without it the user
					// is asked first. The row is carried forward in pendingGroup and
					// pendingPosition either way.
					if (this.canWriteSettings()) {
						this.checkStoragePermissionThenSet(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.checkStoragePermissionThenSet(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.checkStoragePermissionThenSet(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = this.formatNowPlaying(audioItem);
							// formatNowPlaying returns an empty string when the item has neither
							// title nor uri, so the app label is shared instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(R.string.listening_to,
										AppNames.getLabel(this, this.fallbackLabel));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
						return true;
					}
					break;
				}
				break;
			}
			// Downloads a track and plays it when done. Live sources are accepted but nothing is
			// downloaded.
			case 11: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (audioItem.source.isLive()) {
							return true;
						}
						// A fresh request code per download keeps each PendingIntent distinct;
						// PendingIntents with an equal intent and the same request code would
						// otherwise be reused, because extras are not compared.
						final int notificationId = NotificationIdGenerator.generate();
						final Playlist playlist = this.playlist;
						final String title = audioItem.title;
						// The play intent carries the track index, playlist id, manager action
						// prefix, optional title and a PendingIntent that starts the manager's
						// load of the saved playlist file.
						final Intent playIntent = new Intent("com.daltalix.bestcoverjfla.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.daltalix.bestcoverjfla.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYLIST_MANAGER_PREFIX", Audio513099_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.daltalix.bestcoverjfla.extra.TITLE", title);
						}
						final Intent loadIntent = Audio513099_PlaylistManager.createLoadIntent(this, "Audio513099_playlist.json");
						playIntent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIdGenerator.generate(),
										loadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with autoplay on starts the cache service.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.daltalix.bestcoverjfla.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.daltalix.bestcoverjfla.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.daltalix.bestcoverjfla.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.daltalix.bestcoverjfla.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Queues a download without autoplay; live and non-downloadable items fall through.
			case 12: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.daltalix.bestcoverjfla.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.daltalix.bestcoverjfla.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.daltalix.bestcoverjfla.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback as in the
				// download cases.
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row.
			case 14: {
				this.playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop (16, 17) act only when the row is the current track of the
				// playlist the service is playing.
				if (this.audioService != null && this.playlist != null &&
						this.playlist.matches(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentTrack(position)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(
							this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null &&
						this.playlist.matches(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentTrack(position)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(
							this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			}
			case 18: {
				// Rewind: on the current track the service seeks to 0 and the stored progress is
				// reset; on another track only the stored progress is reset, which needs the cache
				// service.
				boolean rewound = false;
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.matches(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentTrack(position)) {
						rewound = true;
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getFileName(position), 0);
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getFileName(position), 0);
						rewound = true;
					}
					if (rewound) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
					break;
				}
				break;
			}
			case 19: {
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.daltalix.bestcoverjfla.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.daltalix.bestcoverjfla.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			}
			case 6: {
				// Track info stores the item and opens progress dialog 3; onPrepareDialog starts
				// the fetch for fetchingItem.
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						fetchingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio513099_activity_title);
		// The control bar is inflated from a ViewStub when the layout has one.
		final ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id. onToolbarSwatchReady finds the controls
			// by R.id.music_controls through that id.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; it is used without a null check.
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.fallbackLabel == -1) {
			this.fallbackLabel = AppNames.getLabelResId(this);
		}
		// Set when a track-info fetch was in progress before recreation.
		boolean wasFetchingTrackInfo = false;
		// Restores the track-info and refresh state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.fetchingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.fetchingItem != null) {
				wasFetchingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			// A spinner request saved before recreation is started once the menu is rebuilt.
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play of track 0 is never requested on creation; only an AutoPlayTrack extra can
		// start playback.
		autoPlayPending = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// With the manager idle, an expandable playlist is loaded through the manager and the list
		// is set up when its broadcast arrives; a plain playlist is built from the resource arrays
		// and shown at once.
		if (!Audio513099_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio513099_track_types, R.array.Audio513099_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A maxAge of 0 forces a fresh load when a track-info dialog must be restored.
				// Otherwise a saved playlist up to one day old is reused.
				this.loadPlaylist(((this.showingTrackInfo || wasFetchingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS));
			} else {
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio513099/playlist_952098_612866_513099";
				final Playlist.Builder b = builder
						.withResources(this, R.array.Audio513099_track_files, R.array.Audio513099_track_titles, R.array.Audio513099_track_descriptions, R.array.Audio513099_track_types);
				b.loadMode = Playlist.LoadMode.AUTOMATIC;
				b.shuffleMode = this.getShuffleMode();
				b.repeatMode = this.getRepeatMode();
				b.playlistId = this.getClass().getName();
				this.playlist = b.build();
				this.setupList();
			}
		} else {
			// With the manager busy, no new request is sent: its pending broadcast will deliver
			// the playlist, so only the spinner is started. Fresh starts recompute expandability,
			// restored ones keep the saved value.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio513099_track_types, R.array.Audio513099_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio513099_PlaylistManager.isLoadingOrExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// The hardware volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the icon color from the toolbar theme.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// Dialog 2 shows track info; OK or cancel clears showingTrackInfo so the dialog is not
			// restored after recreation.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			// Dialog 3 is an indeterminate wait shown while metadata loads.
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog so it is
						// rebuilt fresh next time; with no task the cancel has no effect here.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							fetchingItem = null;
							Audio513099.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When share is visible it is forced into the toolbar as an icon; otherwise it is removed
		// from the menu.
		if (this.shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed, and a spinner
		// requested before the menu existed starts now.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running metadata task is cancelled so its result is not handled after the activity
		// is gone.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.fetchingItem = null;
		// The service reference is dropped; the binding itself was released in onStop.
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			// Refresh saves the list position and playback state, then asks the manager to expand
			// the playlist again.
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();
				this.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Repeat items work only with a playlist; without one they are left to super.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				retVal = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				retVal = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				retVal = false;
				break;
			}
			// Shuffle items are handled here and also passed on to super because retVal is set to
			// false.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			}
			case R.id.share: {
				// Share text comes from the service's current track when it has one: the title,
				// unless empty or the no_track text, then the uri when the item shows it. Example:
				// title Song with a shown uri gives the formatted listening_to text for Song, a
				// space, and the uri.
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShowingUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = this.formatNowPlaying(this.playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to,
							AppNames.getLabel(this, this.fallbackLabel));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			default: {
				retVal = false;
				break;
			}
		}
		// Unhandled items, and those that set retVal to false, are offered to super.
		if (!retVal) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list's first fully visible row and the playback state are saved each time the
		// activity pauses.
		this.savePlaylistState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields each time it is shown, including after
		// recreation.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text together only when its
				// value is non-empty, and hides all three otherwise.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, Audio513099.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the metadata fetch for fetchingItem here, which also restarts it
			// after recreation.
			if (this.fetchingItem != null) {
				final AudioItem audioItem = this.fetchingItem;
				if (audioItem.source.isLive()) {
					// A live uri equal to lastBadHtml skips the HTML fetch and shows the dialog
					// with empty stream info.
					if (this.isNewHtml(audioItem.uri)) {
						this.fetchingItem = audioItem;
						final MetadataTask.MetadataHandler handler = new MetadataTask.MetadataHandler() {
							@Override
							public void result(final String fileName, final Metadata metadata) {
							}

							@Override
							public void metadata(final String uri, final Metadata metadata) {
								// The live fetch reports through metadata(), whose result is cast
								// to ShoutcastInfo and passed to showTrackInfo.
								Audio513099.this.showTrackInfo(audioItem, (ShoutcastInfo) metadata);
							}
						};
						(this.metadataTask = new HtmlFetchTask(handler))
								.execute(new String[]{audioItem.uri});
					} else {
						this.showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					this.fetchingItem = audioItem;
					final MetadataTask.MetadataHandler handler = new MetadataTask.MetadataHandler() {
						@Override
						public void result(final String fileName, final Metadata metadata) {
						}

						@Override
						public void metadata(final String uri, final Metadata metadata) {
							// Non-live results fill the fields on the handler's thread; a null
							// metadata object gives empty artist, album and year, and the stream
							// section stays empty.
							final ExtAudioMetadata extMetadata = (ExtAudioMetadata) metadata;
							Audio513099.this.metadataTask = null;
							Audio513099.this.fetchingItem = null;
							if (Audio513099.this.handler != null) {
								Audio513099.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										// The progress dialog is removed before the info dialog is
										// shown.
										Audio513099.this.removeDialog(3);
										Audio513099.this.trackInfoTitle = audioItem.title;
										Audio513099.this.trackInfoArtist = extMetadata != null ? extMetadata.artist : "";
										Audio513099.this.trackInfoAlbum = extMetadata != null ? extMetadata.album : "";
										Audio513099.this.trackInfoYear = extMetadata != null ? extMetadata.year : "";
										Audio513099.this.trackInfoShoutcast = "";
										Audio513099.this.trackInfoDescription = audioItem.description;
										Audio513099.this.trackInfoScrollY = 0;
										Audio513099.this.showingTrackInfo = true;
										Audio513099.this.showDialog(2);
									}
								});
							}
						}
					};
					// Asset tracks are read from the APK assets, with the playlist folder as
					// prefix when it is not empty; for example folder music and uri a.mp3 open
					// music/a.mp3.
					if (audioItem.isAsset()) {
						this.metadataTask = new LocalMetadataTask(handler);
						try {
							String path = audioItem.uri;
							if (this.playlist.folder != null && !"".equals(this.playlist.folder)) {
								path = this.playlist.folder + "/" + path;
							}
							((LocalMetadataTask) this.metadataTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.metadataTask = null;
							this.fetchingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio513099.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						(this.metadataTask = new TrackInfoLoader(handler))
								.execute(new String[]{audioItem.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio513099.this.fetchingItem = null;
						Audio513099.this.removeDialog(3);
						Toast.makeText(Audio513099.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				// The submenu item matching the persisted shuffle mode is checked.
				final MenuItem item = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// OFF is the default check; the switch only changes it for the other two modes.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the context-menu group, so 1, 2 and 3 map to ringtone, notification
		// and alarm.
		switch (requestCode) {
			// pendingPosition carries the track position stored before the prompt.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every answer, granted or not.
		this.pendingGroup = -1;
		this.pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is refreshed by manager status: EXPANDED expands
		// again, SAVED reloads with a one-day limit, any other status does nothing.
		if (this.playlistExpandable) {
			AdLoader.reload();
			final PlaylistManagerStatus status = Audio513099_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears it again.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is saved so onCreate and onPrepareDialog can restart the fetch after
		// recreation.
		if (this.fetchingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.fetchingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is read from the live view at save time and also kept in the
		// field.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// These keys must match the ones read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is reread on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service unless it is bound or a bind is already in flight.
		if (!this.serviceBound && !this.bindingStarted) {
			this.bindingStarted = true;
			final Intent intent = new Intent("com.daltalix.bestcoverjfla.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.daltalix.bestcoverjfla.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
		// inside this app process.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.daltalix.bestcoverjfla.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.daltalix.bestcoverjfla.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.daltalix.bestcoverjfla.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.daltalix.bestcoverjfla.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.daltalix.bestcoverjfla.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.daltalix.bestcoverjfla.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.daltalix.bestcoverjfla.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Controls are refreshed now; before the service connects they show the disabled no_track
		// state.
		this.refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is still loading or expanding it.
		if (this.playlistExpandable && !Audio513099_PlaylistManager.isLoadingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			// Cancelling makes the task's loop stop at its next isCancelled check, and AsyncTask
			// then calls onCancelled instead of onPostExecute.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.serviceBound) {
			// bindingStarted is cleared only together with a real unbind.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingStarted = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the views forces fresh lookups, and a null seekBar stops progressRunnable from
		// rescheduling itself.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int title) {
		// -1 means no swatch, so the control bar keeps its color; the title color is passed on,
		// where -1 again means the theme color.
		if (swatch != -1) {
			this.toolbarColor = swatch;
			final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the listening_to text for an item, for example title Song, artist Band, no album,
	 * year 1990 gives Song (Band, 1990), followed by the uri when the item shows it.
	 */
	private String formatNowPlaying(final AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean useArtist = artist != null && artist.length() > 0;
				final boolean useAlbum = album != null && album.length() > 0;
				final boolean useYear = year != null && year.length() > 0;
				if (useArtist || useAlbum || useYear) {
					title += " (";
					if (useArtist) {
						title += artist;
						if (useAlbum) {
							title += ", " + album;
						}
						if (useYear) {
							title += ", " + year;
						}
					} else if (useAlbum) {
						title += album;
						if (useYear) {
							title += ", " + year;
						}
					} else if (useYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isShowingUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				label = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				label = audioItem.uri;
			}
		}
		// Empty without a label, so the callers fall back to the app label.
		return (label.length() > 0) ? this.getString(R.string.listening_to, label) : label;
	}

	private void checkStoragePermissionThenSet(final int pendingGroup, final int pendingPosition) {
		// The pending row is recorded first because the permission answer arrives in a separate
		// callback.
		this.pendingGroup = pendingGroup;
		this.pendingPosition = pendingPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first; OK requests
			// the permission with the group as request code, anything else drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio513099.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio513099.this.pendingGroup);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio513099.this.pendingGroup = -1;
								Audio513099.this.pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio513099.this.pendingGroup = -1;
						Audio513099.this.pendingPosition = -1;
					}
				});
			} else {
				// No rationale needed: request directly, and onRequestPermissionsResult finishes
				// the job.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
			}
		} else {
			// Groups 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
			switch (pendingGroup) {
				case 1: {
					this.setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Permission already held: the sound is set at once and the request is done.
			this.pendingGroup = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer comes back as PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.LOAD", null,
				this, Audio513099_PlaylistManager.class);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", "Audio513099_playlist.json");
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler, so it can be called
	 * from any thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		this.metadataTask = null;
		this.fetchingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio513099.this.removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference; with real info the
					// description is appended to the title after two line separators, and the
					// stream section lists status, listeners, peak, maximum and bitrate, one per
					// line.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String newLine = System.getProperty("line.separator");
						Audio513099.this.trackInfoTitle = shoutcastInfo.getDescription().length() > 0 ?
								audioItem.title + newLine + newLine + shoutcastInfo.getDescription() : audioItem.title;
						Audio513099.this.trackInfoShoutcast = Audio513099.this.getString(shoutcastInfo.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								Audio513099.this.getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
								Audio513099.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
								Audio513099.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
								Audio513099.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						Audio513099.this.trackInfoTitle = audioItem.title;
						Audio513099.this.trackInfoShoutcast = "";
					}
					// Live items have no artist, album or year, so those sections are hidden.
					Audio513099.this.trackInfoArtist = "";
					Audio513099.this.trackInfoAlbum = "";
					Audio513099.this.trackInfoYear = "";
					Audio513099.this.trackInfoDescription = audioItem.description;
					Audio513099.this.trackInfoScrollY = 0;
					Audio513099.this.showingTrackInfo = true;
					Audio513099.this.showDialog(2);
					Audio513099.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears every track-info field, so no value of the previous track survives into the next
	 * dialog.
	 */
	void clearTrackInfo() {
		this.trackInfoTitle = null;
		this.trackInfoArtist = null;
		this.trackInfoAlbum = null;
		this.trackInfoYear = null;
		this.trackInfoShoutcast = null;
		this.trackInfoDescription = null;
	}

	/**
	 * Puts the track-info fields into the dialog's text views when the dialog has been built.
	 * onPrepareDialog still decides which rows are shown.
	 */
	void updateTrackInfoViews() {
		if (this.trackInfoView == null) {
			return;
		}
		// The two arrays pair by index: values[i] goes into the view with id ids[i], so both must
		// list the fields in the same order.
		final int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text,
				R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		final String[] values = {this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
				this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription};
		for (int i = 0; i < ids.length; i++) {
			final TextView textView = this.trackInfoView.findViewById(ids[i]);
			if (textView != null) {
				textView.setText(values[i]);
			}
		}
	}

	/**
	 * Ends the fetch once its result is in: the task and item are dropped, so a saved state does
	 * not restart it, and the dialog opens scrolled to the top.
	 */
	void resetTrackInfoState() {
		this.metadataTask = null;
		this.fetchingItem = null;
		this.trackInfoScrollY = 0;
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and only tints it active; every other mode resets
			// the drawable and tints it inactive.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String messageText) {
		// The activity's playlist is reshuffled when shuffle is turned on.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled as well unless it holds the same items as the
			// activity's, which were just shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameItems(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new mode right after.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu paths pass null and get no toast; buttons pass the message.
		if (messageText != null && messageText.length() > 0) {
			this.showToast(messageText);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.getColorForAttr(this, R.attr.colorPrimary));
					// The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
					// with iconColor.
					repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageText) {
		// The mode goes to the service and to the playlist separately, since they can be different
		// objects.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			this.showToast(messageText);
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playing = isPlaying;
		// The pause button is shown only when the service is playing this playlist; exactly one of
		// play and pause is visible.
		if (playing && !this.isPlayingCurrentPlaylist()) {
			playing = false;
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(final int index) {
		if (this.playlist != null) {
			// The playlist cursor moves even when playback cannot start.
			this.playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		// Nothing is played when the adapter has no item at the index.
		if (item == null) {
			return;
		}

		if (this.audioService != null) {
			// The service gets this playlist with autostart off, and the PLAY intent names the
			// track.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.daltalix.bestcoverjfla.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;
			// If the binding was lost, the same intent rebinds the service; otherwise the controls
			// are refreshed now.
			if (!this.serviceBound) {
				this.bindingStarted = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshControls();
			}
		}
	}

	private boolean isNewHtml(final String html) {
		// A null uri is never new, so a live item without one gets empty stream info.
		return html != null && !html.equals(this.lastBadHtml);
	}

	private void requestWriteSettingsPermission(final int pendingGroup, final int pendingPosition) {
		this.pendingGroup = pendingGroup;
		this.pendingPosition = pendingPosition;
		// OK opens the system write-settings screen for this app with request code 50, which
		// onActivityResult handles.
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				// Negative, neutral and any other answer all drop the pending request.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.daltalix.bestcoverjfla"));
						Audio513099.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio513099.this.pendingGroup = -1;
						Audio513099.this.pendingPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Audio513099.this.pendingGroup = -1;
				Audio513099.this.pendingPosition = -1;
			}
		});
	}

	private void showToast(final String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(messageText);
				this.toast.show();
			}
		}
	}

	private void applyToolbarTheme(final int iconColor) {
		if (iconColor == -1) {
			// -1 derives the color from the toolbar_theme attribute; a theme id of 0 leaves
			// iconColor unchanged.
			final int iconThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (iconThemeId != 0) {
				this.iconColor = ThemeAttrs.getToolbarColor(ThemeAttrs.getThemedContext(this, iconThemeId));
			}
		} else {
			this.iconColor = iconColor;
		}
		// inactiveIconColor equals iconColor unless a toolbar theme supplies its own inactive
		// shade.
		this.inactiveIconColor = this.iconColor;
		final int iconThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (iconThemeId != 0) {
			this.inactiveIconColor = ThemeAttrs.getInactiveIconColor(ThemeAttrs.getThemedContext(this, iconThemeId), this.iconColor);
		}
		final ImageView playImage = this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.iconColor);
		}
		final TextView timeCurrent = this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.iconColor);
		}
		final ImageView prevImage = this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon tint
			// them for the real mode.
			shuffleImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.iconColor);
		}
	}

	/**
	 * index is the playlist position and type is the RingtoneManager type. External
	 * storage must be mounted, because the service writes the file there.
	 */
	private void setRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					// Live streams are refused, and the ringtone type needs telephony.
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the type; it
					// reports back through SetRingtoneReceiver's broadcasts.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.daltalix.bestcoverjfla.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.daltalix.bestcoverjfla.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.daltalix.bestcoverjfla.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * PHONE_TYPE_NONE means a device without telephony, such as a Wi-Fi-only
	 * tablet. A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	private void setTimeTotal(final String timeText) {
		if (this.timeTotalView == null) {
			this.timeTotalView = this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeText);
		}
	}

	private void setTrackTitle(final String titleText) {
		// statusText is updated even when the view is missing, so the saved state still carries
		// the text.
		this.statusText = titleText;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(titleText);
		}
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio513099_PlaylistManager.class);
		// The manager receives a playlist with the same path, modes and id as its current one
		// before the EXPAND request, plus the resource array ids to expand from.
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio513099/playlist_952098_612866_513099";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio513099_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILES_RES_ID", R.array.Audio513099_track_files);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio513099_track_titles);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio513099_track_descriptions);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio513099_track_types);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", "Audio513099_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED branch of the receiver does
		// not call savePlaylist.
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	private void setupList() {
		if (this.recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only give it the new playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio513099));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Restores the scroll position saved under listIndex by savePlaylistState.
			final int topIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(topIndex);
			}
		}
		// Auto-play waits for a bound service. It plays when the service is preparing or is paused
		// on another playlist, and the request is consumed either way.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named file, apart from the activity's own preferences
		// used for list position.
		return this.getSharedPreferences("com.daltalix.bestcoverjfla.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		// valueOf throws if the stored text is not a RepeatMode name; a missing key gives OFF.
		Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		// valueOf throws if the stored text is not a ShuffleMode name; a missing key gives
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list or no fully visible row, is saved as row 0.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The central test of whether the service's broadcasts and controls concern this screen.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.SAVE", null, Audio513099.this, Audio513099_PlaylistManager.class);
		intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", "Audio513099_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// is sent.
		Audio513099_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a reloaded playlist to the service, keeping the position of the track it is currently on.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist curList = this.audioService.getPlaylist();
			if (curList != null) {
				Playlist.prepare();
				// If the service list is neither the old playlist nor a match for the new one, the
				// service plays something else and is left alone.
				if (!curList.sameAs(this.playlist)) {
					if (!curList.matches(newPlaylist)) {
						return;
					}
					int curIndex = curList.getCurrentIndex();
					// The service list's index is trusted when it points at the item actually
					// playing; otherwise the playing item is searched in the new list, first as an
					// item and then by uri. Example: the playing uri sits at row 5 of the new
					// list, so row 5 becomes current.
					if (curIndex == -1 || !AudioItem.isSameItem(curList.getItem(curIndex), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							curIndex = newPlaylist.indexOf(item);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The new playlist takes the service's playback state, so the list shows playing
				// or paused correctly.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// The service gets the new playlist even when it had none before.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void resetBlink() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.reset();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 the write-settings permission is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void startRefreshSpinner() {
		this.refreshSpinning = true;
		if (this.refreshItem != null) {
			// With a menu item the spinner starts now and the flag clears; without one the flag
			// waits for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshSpinning = false;
		}
	}

	private void stopRefreshSpinner() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshSpinning = false;
	}

	private void refreshControls() {
		// The seek bar is looked up on every call because onStop drops it.
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise everything is
			// reset to the idle state.
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the shown text only when nothing real is shown,
					// so error text stays until a new title arrives.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTitle());
					}
					final int position = this.audioService.getPosition();
					String timeString;
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeString = "0:00";
					}
					this.setTimeCurrent(timeString);
					final int duration = this.audioService.getDuration();
					this.setTimeTotal((duration != -1) ? TimeFormat.format(duration) : "0:00");
					// Progress polling restarts here while playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// otherwise the drag just moves the label.
						if (fromUser && Audio513099.this.audioService != null) {
							if (Audio513099.this.isPlayingCurrentPlaylist()) {
								Audio513099.this.audioService.seekTo(progress);
							}
							Audio513099.this.setTimeCurrent(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setTimeCurrent("0:00");
				this.setTimeTotal("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTimeCurrent(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws, so new ringtone types
	 * must be added here before they are passed to setRingtone.
	 */
	private String getRingtoneTypeLabel(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent rcvdIntent) {
			final String action = rcvdIntent.getAction();
			// Service broadcasts are ignored unless the service is playing this playlist.
			if (!Audio513099.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.daltalix.bestcoverjfla.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = rcvdIntent.getStringExtra("com.daltalix.bestcoverjfla.extra.STATE");
				rcvdIntent.getIntExtra("com.daltalix.bestcoverjfla.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Stopped: {
						if (Audio513099.this.seekBar == null) {
							Audio513099.this.seekBar = Audio513099.this.findViewById(R.id.seekbar);
						}
						if (Audio513099.this.seekBar != null) {
							Audio513099.this.seekBar.setProgress(0);
						}
						Audio513099.this.setTimeCurrent("0:00");
						Audio513099.this.updatePlayPauseButtons(false);
						Audio513099.this.resetBlink();
						// On stop, a real title is blanked while the no_track text is kept.
						if (Audio513099.this.statusText != null && !Audio513099.this.statusText.equals(Audio513099.this.getString(R.string.no_track))) {
							Audio513099.this.setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (Audio513099.this.audioService != null) {
							Audio513099.this.setTrackTitle(Audio513099.this.audioService.getTitle());
						}
						Audio513099.this.updatePlayPauseButtons(true);
						Audio513099.this.resetBlink();
						if (Audio513099.this.seekBar != null) {
							Audio513099.this.seekBar.setProgress(0);
						}
						Audio513099.this.setTimeCurrent("0:00");
						break;
					}
					case Playing: {
						// Playing refreshes all controls, which also restarts progress polling.
						Audio513099.this.refreshControls();
						Audio513099.this.updatePlayPauseButtons(true);
						Audio513099.this.resetBlink();
						break;
					}
					case Paused: {
						Audio513099.this.updatePlayPauseButtons(false);
						if (Audio513099.this.blinkController != null) {
							Audio513099.this.blinkController.start();
						}
						break;
					}
				}
				// Every state change redraws the rows so their playback markers follow.
				final RecyclerView.Adapter adapter = Audio513099.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.daltalix.bestcoverjfla.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio513099.this.seekBar != null) {
					final int position = rcvdIntent.getIntExtra("com.daltalix.bestcoverjfla.extra.SEEK_POSITION", 0);
					Audio513099.this.seekBar.setProgress(position);
					Audio513099.this.setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.daltalix.bestcoverjfla.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = rcvdIntent.getStringExtra("com.daltalix.bestcoverjfla.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; with the service stopped, a shown title is blanked
				// instead of replaced.
				if (titleText == null || titleText.length() == 0) {
					titleText = Audio513099.this.getString(R.string.no_track);
				} else if (Audio513099.this.audioService != null && Audio513099.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						Audio513099.this.statusText != null && !Audio513099.this.statusText.equals(Audio513099.this.getString(R.string.no_track))) {
					titleText = "";
				}
				Audio513099.this.setTrackTitle(titleText);
			} else if (!"com.daltalix.bestcoverjfla.broadcast.TRACK_CHANGED".equals(action) && "com.daltalix.bestcoverjfla.broadcast.ERROR".equals(action)) {
				final String errorMessage = rcvdIntent.getStringExtra("com.daltalix.bestcoverjfla.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio513099.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
	 * ERROR broadcasts; neither changes the activity here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent rcvdIntent) {
			final String action = rcvdIntent.getAction();
			if (!"com.daltalix.bestcoverjfla.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.daltalix.bestcoverjfla.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a missing saved playlist triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent rcvdIntent) {
			final String action = rcvdIntent.getAction();
			if ("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays this screen's list is checked before the playlist is
				// replaced, since the match is made against the old playlist.
				final boolean currentPlaylist = Audio513099.this.audioService != null && (Audio513099.this.audioService.getPlaylist() == null || Audio513099.this.audioService.getPlaylist().matches(Audio513099.this.playlist));
				// The user's persisted modes are read first and override whatever the loaded
				// playlist carries.
				final Playlist.RepeatMode originalRepeat = Audio513099.this.getRepeatMode();
				final Playlist.ShuffleMode originalShuffle = Audio513099.this.getShuffleMode();
				final Playlist newPlaylist = Audio513099_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio513099.this.playlist = newPlaylist;
					Audio513099.this.playlist.repeatMode = originalRepeat;
					Audio513099.this.playlist.shuffleMode = originalShuffle;
					Audio513099.this.syncServicePlaylist(Audio513099.this.playlist);
					Audio513099.this.setupList();
					Audio513099.this.updateShuffleIcon(Audio513099.this.getShuffleMode());
					Audio513099.this.updateRepeatIcon(Audio513099.this.getRepeatMode());
					// A loaded playlist is saved again and then handed to the service when it
					// belonged to this screen.
					Audio513099.this.savePlaylist();
					if (currentPlaylist) {
						Audio513099.this.audioService.setPlaylist(Audio513099.this.playlist);
						Audio513099.this.audioService.startIndex = 0;
					}
					Audio513099.this.refreshControls();
					if (Audio513099.this.audioService != null && Audio513099.this.isPlayingCurrentPlaylist() &&
							Audio513099.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
							Audio513099.this.blinkController != null) {
						Audio513099.this.blinkController.start();
					}
				}
				Audio513099.this.stopRefreshSpinner();
			} else if ("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: expand it from resources instead.
				Audio513099.this.expandPlaylist();
			} else if ("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playlistCurrent = Audio513099.this.audioService != null && (Audio513099.this.audioService.getPlaylist() == null || Audio513099.this.audioService.getPlaylist().matches(Audio513099.this.playlist));
				final Playlist.RepeatMode originalRepeat = Audio513099.this.getRepeatMode();
				final Playlist.ShuffleMode originalShuffle = Audio513099.this.getShuffleMode();
				final Playlist newPlaylist = Audio513099_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio513099.this.playlist = newPlaylist;
					Audio513099.this.playlist.repeatMode = originalRepeat;
					Audio513099.this.playlist.shuffleMode = originalShuffle;
					Audio513099.this.syncServicePlaylist(Audio513099.this.playlist);
					Audio513099.this.setupList();
					Audio513099.this.updateShuffleIcon(Audio513099.this.getShuffleMode());
					Audio513099.this.updateRepeatIcon(Audio513099.this.getRepeatMode());
					if (playlistCurrent) {
						Audio513099.this.audioService.setPlaylist(Audio513099.this.playlist);
						Audio513099.this.audioService.startIndex = 0;
					}
				}
				Audio513099.this.stopRefreshSpinner();
			} else if ("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = rcvdIntent.getStringExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistManagerStatus name; valueOf throws
					// otherwise. Only an expansion error changes the UI.
					final PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio513099.this.stopRefreshSpinner();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields through activity, bringing each
	 * row's cache state in line with files on disk and the player; it returns whether any row
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio513099 activity;

		@Override
		protected final Boolean doInBackground(final Object... params) {
			boolean update = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cache and queue policies are read once per run.
				final boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
				final boolean queueEnabled = NetworkPolicy.isQueueEnabled();
				if (activity.audioService != null) {
					final boolean playingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, curItem is AudioItem.empty() instead of
					// the service's item.
					final AudioItem curItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					int i = 0;
					update = false;
					while (i < count && !isCancelled()) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean actuallyPlaying = audioItem.isSameAs(curItem);
							if (activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								boolean removeFile;
								// A row marked cached is reset to not completed when caching is
								// off, it has no file name, or the file is gone.
								if (cacheItem.cached) {
									removeFile = true;
									if (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
										final File file = new File(filePath);
										if (file.exists()) {
											removeFile = false;
										}
									}
									if (removeFile) {
										activity.audioCacheService.setCompleted(uri, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									removeFile = true;
									if (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
										final File file = new File(filePath);
										if (file.exists()) {
											removeFile = false;
										}
									}
									if (!removeFile) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								final CacheItem.CacheState currentState = cacheItem.state;
								// Queued rows are queued again when queueing is allowed; rows
								// still marked playing or streaming that are not the current item
								// become STOPPED.
								if (queueEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
										(!playingCurrentList || !actuallyPlaying)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// The current item's row shows STREAMING, PLAYING or PAUSED to match
							// the service.
							if (playingCurrentList && actuallyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									update = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
						++i;
					}
				} else {
					final int count = activity.playlist.size();
					int i = 0;
					update = false;
					while (i < count && !isCancelled()) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!cacheEnabled || activity.audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
											!new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setCompleted(uri, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled || activity.audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
											!new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setCompleted(uri, true);
									}
									update = true;
								}
							}
						}
						++i;
					}
				}
			}
			return update;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean update) {
			// The list is redrawn only when a row changed and the task was not cancelled.
			if (!this.isCancelled() && update && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
