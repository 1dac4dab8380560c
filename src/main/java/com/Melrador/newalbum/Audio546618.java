/*
 * Shows one playlist of tracks, drives a bound AudioService to play them and keeps a bound
 * AudioCacheService's entries for those tracks up to date. The playlist is either built straight
 * from string-array resources or obtained through Audio546618_PlaylistManager, which loads,
 * expands and saves it in a service and reports back through local broadcasts that
 * PlaylistManagerReceiver applies. AudioServiceReceiver and the two ServiceConnections feed the
 * player controls through refreshPlayerControls. Track context menus set a sound as ringtone,
 * notification or alarm after permission prompts, share a track or manage its download. Bindings
 * and receivers are made in onStart and released in onStop.
 */
package com.Melrador.newalbum;

import android.Manifest;
import android.app.AlarmManager;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the media buttons and its own track-tap and
 * context-menu listener, which is why updateTrackList builds AudioListAdapter with this in both
 * listener slots.
 */
public class Audio546618 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    private static boolean defaultSetting = true;

    /**
     * Static, so every instance shares it; only isParentReachable uses it, passing this activity
     * and the string "material".
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Toolbar background color last reported to onToolbarSwatchReady and painted onto the music
     * controls bar; -1 from the caller leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with R.string.no_track to tell whether a track name or a status or error message
     * is showing; it survives recreation under "StatusText".
     */
    private String statusText;

    /**
     * Interface to the background service that plays audio.
     */
    private AudioService audioService;

    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so each
     * start/stop cycle registers it exactly once.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Interface to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Same lifecycle as audioReceiver: created and registered in onStart when null, unregistered
     * and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first thing in onCreate; every registration in onStart and removal in onStop goes
     * through it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used to check what cache entries need to be updated.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. onPrepareDialog hides the heading, divider
     * and text of any field that is null or empty, and onSaveInstanceState stores each one so the
     * dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built in showTrackInfo; the file-based info path sets it to an
     * empty string, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog 3 is fetching. If it is restored non-null in onCreate,
     * the playlist is loaded with maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or in onDestroy, and
     * nulled once its result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose stats fetch returned null. A stream equal to it skips the
     * fetch and goes straight to showTrackInfo with empty stats; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that tracks come through the playlist manager
     * instead of straight from resources; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist, when no explicit
     * autoPlayTrack is set; each auto-play path clears it after running.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Looked up in onCreate and then dereferenced without null checks in playTrack, the receivers
     * and onClick, so the audio_main layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to restore the first visible row from the "listIndex" preference and to scroll to
     * the current track from the options menu.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Progress animation refresh action item.
     */
    private MenuItem refreshItem;

    /**
     * Used to remember whether we have to start the progress once the action items are created.
     */
    private boolean startProgressWhenReady;

    /**
     * Used to remember whether we need the refresh action.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it. Saved across
     * recreation so onPrepareDialog refills the dialog, and it makes onCreate load the playlist
     * with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown by this activity.
     */
    private Playlist playlist;

    private CacheRequest pendingCacheRequest;

    /**
     * These view references are looked up lazily by the set* helpers and cached. onStop nulls
     * seekBar and trackTitleView, and playTrack nulls trackTitleView, so those are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Used to get the name of the activity for sharing.
     */
    int activityIndex = -1;

    /**
     * Used to store what type and track index are pending a permission request.
     */
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType (both -1 when idle), carries a sound request through the
     * storage permission prompt and the write-settings screen, which return through separate
     * callbacks.
     */
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Utility to show toasts.
     */
    private Toast toast = null;

    /**
     * Active color for media buttons.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Inactive color for media buttons.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Used to track whether we are bound or have a pending bind of the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called, so onStart binds only when neither this nor serviceBound
     * is set; onStop clears both, but only if the connection had arrived.
     */
    private boolean bindPending = false;

    /**
     * These flags decide which entries populateTrackMenu adds and which groups
     * onContextItemSelected acts on; all start true. The ringtone entry also requires
     * hasCellRadio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the blink runnable applies next to the current time view; flipped on each
     * run, so successive runs alternate shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, which happens on the main thread, so work posted
     * from task callbacks runs there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * by whichever comes second of the service connection and updateTrackList, since both need the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when we have connected to the audio service.
         *
         * @param service  Service component name.
         * @param binder   Local binder for the service.
         */
        @Override
        public void onServiceConnected(final ComponentName service, final IBinder binder) {
            // The binder is a LocalBinder whose serviceReference gives the service; the result can
            // still be null, so each later use checks audioService.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update the display
            refreshPlayerControls();

            // A service already paused on this playlist makes the current time blink straight
            // away, as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciles the two lists. If the service already holds a non-empty list that matches
            // this one, the activity adopts the service's object so both work on one instance; if
            // the service's list is null or empty, it is given this one.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Whenever a list is handed over or adopted, the service's error count
                        // goes back to 0 and auto-resume is turned off.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play waits for a known playlist. An explicit index wins over
                // pendingAutoPlay, and both are cleared so a later reconnect plays nothing.
                // Example: AutoPlayTrack 4 gives playTrack(4), then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Unset autoPlayTrack since we've done it
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat buttons show the stored
            // modes.
            updateModeIndicators();
        }

        /**
         * Called when we have disconnected from the audio service.
         *
         * @param service Service component name.
         */
        @Override
        public void onServiceDisconnected(final ComponentName service) {
            // Only the flag changes; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when we have connected to the cache service.
         *
         * @param service  Service component name.
         * @param binder   Local binder for the service.
         */
        @Override
        public void onServiceConnected(final ComponentName service, final IBinder binder) {
            // Kept after onStop unbinds; only cacheBound tracks whether the binding is live.
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;

            // Make sure the shared cache file is selected
            final AudioCacheService sharedCache = cacheService;
            // Makes the shared cache file current. With a map but no current file name it is
            // selected with true; a different current file is saved and unloaded before switching;
            // with no map at all it is selected with false.
            final String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                if (sharedCache.cacheMap != null) {
                    if (!cacheName.equals(sharedCache.currentFileName)) {
                        if (sharedCache.currentFileName == null || sharedCache.currentFileName.length() <= 0) {
                            sharedCache.selectCache(cacheName, true);
                        } else {
                            sharedCache.saveCache(sharedCache.currentFileName);
                            sharedCache.unloadCache(sharedCache.currentFileName);
                            sharedCache.selectCache(cacheName, false);
                        }
                    }
                } else {
                    sharedCache.selectCache(cacheName, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            final AudioCacheService activityCache = cacheService;
            // The activity's own cache file is merged into the shared one by AudioCacheLoader with
            // MERGE_AND_DELETE set, unless isNotFound reports it absent or it is already the
            // selected file.
            final String activityCacheName = "Audio546618_cache.dat";
            if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(activityCache, activityCacheName)
                    && !activityCacheName.equals(activityCache.currentFileName)) {
                final Intent intent = new Intent(activityCache, AudioCacheLoader.class);
                intent.putExtra("com.Melrador.newalbum.extra.FILENAME", activityCacheName);
                intent.putExtra("com.Melrador.newalbum.extra.MERGE_AND_DELETE", true);
                activityCache.startService(intent);
            }
            // Sync needs both the cache service and a playlist, so it is attempted here and in
            // updateTrackList, whichever of the two arrives last.
            startCacheSync();
        }

        /**
         * Called when we have disconnected from the cache service.
         *
         * @param service Service component name.
         */
        @Override
        public void onServiceDisconnected(final ComponentName service) {
            // A pending cache request is dropped with the connection.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Toggles the visibility of the current time while paused.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up and cached the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the first run after startBlinking shows the view
                // only if blinkVisible was true.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runnable updates the text box for the timer and the time in the seek bar while audio is being played.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Returning without reposting ends the one-second update loop; refreshPlayerControls
            // starts it again.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none to report.
            final int seekPos = audioService.getPosition();

            // Update the current time box.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            } else {
                // The bar gets -1, which ProgressBar clamps to its minimum, and the text shows
                // 0:00.
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }

            // Reposts itself every 1000 ms only while playing, so a pause or stop ends the loop
            // after at most one more tick.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * LocalBroadcastReceiver for SetRingtoneService's broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Melrador.newalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // SetRingtoneReceiver

    /**
     * LocalBroadcastReceiver for PlaylistManager; needed to get information
     * about whether PlaylistManager needs to expand playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // A finished load replaces the activity's list, keeps the modes currently stored in
            // preferences, updates the service and list, and saves the list back.
            if ("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: the service may take the new list only if
                // it has none or its list matches the old one.
                final boolean canUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the current shuffle mode and repeat mode
                // because if the user has manually selected them,
                // we want to keep them instead of restoring the old ones
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist aPlaylist = Audio546618_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    // The manager's object becomes the activity's playlist; modes are then
                    // overwritten from preferences, not from the loaded data.
                    playlist = aPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // updateServicePlaylist may keep the service on an unrelated list; the
                    // canUpdateService step below uses the match test taken before the swap.
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    // Handing the list over again resets the service's error count as well.
                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the raw track resources are expanded; this also
                // starts the refresh animation.
                expandPlaylist();
            } else if ("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving the list or refreshing the
                // controls, because expandPlaylist asks the manager to save after expanding.
                final boolean canUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the current shuffle mode and repeat mode
                // because if the user has manually selected them,
                // we want to keep them instead of restoring the old ones
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist aPlaylist = Audio546618_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    if (canUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh animation is stopped even when no playlist came back.
                stopRefresh();
            } else if ("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.Melrador.newalbum.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus lacks.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs handling here, to end the animation
                            // that expandPlaylist started.
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    /**
     * LocalBroadcastReceiver for AudioCacheService's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * LocalBroadcastReceiver for AudioService's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's list; this also
            // drops all of them until the service is connected.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Melrador.newalbum.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.Melrador.newalbum.extra.STATE");
                intent.getIntExtra("com.Melrador.newalbum.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                switch (AudioService.State.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track is being prepared; the seek bar and time reset for the new track.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopping resets the bar to 0 and 0:00 and shows the play button.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear error/status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title when anything other than the no-track text is
                            // showing, including a track name or an error message.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerControls sets the bar's maximum to the duration and starts
                        // the one-second progress loop.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Melrador.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extra gives position 0, shown as the start of the track.
                    final int position = intent.getIntExtra("com.Melrador.newalbum.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Melrador.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text for what is playing
                String text = intent.getStringExtra("com.Melrador.newalbum.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. Otherwise, while the service is stopped,
                // the text is blanked unless no_track is showing: stopped with "Song A" showing
                // gives "", stopped with no_track showing shows the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, suppress display of now playing text
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.Melrador.newalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Melrador.newalbum.broadcast.ERROR".equals(action)) {
                // Report error if there is one
                final String errorMessage = intent.getStringExtra("com.Melrador.newalbum.extra.ERROR_MESSAGE");
                // The error replaces the title; the next Stopped state clears it again because it
                // differs from no_track.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Return a string describing the indicated track.
     *
     * @param aItem The track to describe
     * @return The string.
     */
    private String describeTrack(final AudioItem aItem) {
        // Builds "title (album, genre, year)" from the non-empty parts, appending the URI for
        // remote items. Example: title "Song", no album, genre "Rock", year "1999" gives "Song
        // (Rock, 1999)". With no title only the URI is used; a null item gives "".
        String text = "";
        if (aItem != null) {
            final String title = aItem.title;
            if (title != null && title.length() > 0) {
                final String album = aItem.album;
                final String genre = aItem.genre;
                final String year = aItem.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                text = title;
                // The parentheses appear only if at least one of album, genre and year is
                // non-empty.
                if (hasAlbum || hasGenre || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasGenre) {
                        text += genre;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is added only for remote items and only on the titled path; the untitled
                // path already uses the URI alone.
                if (aItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += aItem.uri;
                }
            } else {
                final String uri = aItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = aItem.uri;
                }
            }
        }
        // The built text is passed as the argument of R.string.listening_to.
        return getString(R.string.listening_to, text);
    }

    /**
     * Return whether lastBadHtml is different from passed in parameter.
     *
     * @param uri The URI to compare to lastBadHtml.
     * @return True if they are different.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        // A null URI counts as not different, so callers skip the fetch for it.
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(final String fileName) {
        // Requires a non-null cacheMap whenever cacheService is set; a null or empty name counts
        // as absent. The name is resolved against the cache map's directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * Sets the sound at the indicated position in the playlist as ringtone, notification sound,
     * or alarm sound, asking for the storage permission first if needed.
     *
     * @param type Request type; 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param soundIndex Index of the track whose sound is to be used.
     */
    private void setSoundWithPermission(final int type, final int soundIndex) {
        // Stored first so the permission and dialog callbacks can finish the request with the same
        // type and index.
        pendingRequestType = type;
        pendingRequestIndex = soundIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, an explanation dialog comes first; its OK button requests
            // the permission with pendingRequestType as request code, which
            // onRequestPermissionsResult maps back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Add a listener to the Ok button
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio546618.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };

                // Add a listener to the Cancel button
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // The type doubles as the request code, so 1, 2 and 3 come back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With permission already held, types 1 to 3 map to RingtoneManager types; any other
            // type does nothing, and the pending request is cleared either way.
            switch (type) {
                case 1:
                    setAudioAs(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Given the position of a sound in the playlist, sets it as the specified type of sound.
     *
     * @param soundIndex Index of the sound to set as default.
     * @param type Type of sound; one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setAudioAs(final int soundIndex, final int type) {
        // Requires external storage mounted for writing; otherwise a toast names the sound type.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and produces the could-not-get-item toast.
                if (playlist.isValidIndex(soundIndex)) {
                    item = playlist.getItem(soundIndex);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound, so only a toast is shown.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio only the ringtone is refused; notification and
                        // alarm sounds go ahead.
                        if (!hasCellRadio()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The item, the playlist's folder and the RingtoneManager type are passed
                        // to SetRingtoneService as a started-service intent; its result broadcasts
                        // are filtered for SetRingtoneReceiver in onStart.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Melrador.newalbum.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Melrador.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Melrador.newalbum.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a string that describes the type of the sound.
     *
     * @param type One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
     * @return String describing the type.
     */
    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. Callers here pass only those three.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Shows a dialog box explaining why we need a permission, with OK and Cancel buttons.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        // The builder is given the message and okListener. The cancel button gets okListener too,
        // and then cancelListener is set.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        // Back key or touching outside runs cancelListener instead of either button's listener.
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts playing the track at the given position.
     *
     * @param aTrack Index of the track.
     */
    private void playTrack(final int aTrack) {
        // The index is selected in the activity's list first; the item is then looked up in the
        // adapter's list. With no adapter, no item or no service nothing plays, but the selection
        // has still moved.
        if (playlist != null) {
            playlist.setCurrentIndex(aTrack);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(aTrack) : null) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The play action goes out as a started-service command with the track index, so the
            // service is started independently of the binding that onStop removes.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Melrador.newalbum.extra.TRACK_INDEX", aTrack);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind and the connection callback
            // refreshes the controls; if bound, they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Returns whether the audio service is playing from this activity's playlist.
     *
     * @return True if it is the current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Displays the track info dialog.
     *
     * @param aTrack The track.
     * @param stats Stream statistics, or null if there are none.
     */
    void showTrackInfo(final AudioItem aTrack, final ShoutcastStats stats) {

        // Clears the pending fetch first. The dialog work is posted to handler because callers
        // include task callbacks.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String text = "";

                    // Close the progress dialog first
                    removeDialog(3);

                    // Null stats or the object ShoutcastStats.empty() returns leave only the
                    // item's title and no stats section.
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        // The title is the item title, a blank line, then the song title when one
                        // exists. Example: "Radio X" and song "Tune" give "Radio X", an empty
                        // line, "Tune". The stats lines read online or offline from status != 0,
                        // then listeners, peak, maximum and bitrate.
                        String line = System.getProperty("line.separator");

                        // Show the title, followed by the current song if there is one
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? aTrack.title + line + line + stats.getSongTitle() : aTrack.title;
                        // Add online status
                        text = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line;
                        // Add listeners
                        text += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                line;
                        // Add peak listeners
                        text += getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                line;
                        // Add max listeners
                        text += getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                line;
                        // Add bitrate
                        text += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = aTrack.title;
                    }
                    // Artist, album and year are cleared because the stream path has none, which
                    // hides those sections in onPrepareDialog.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aTrack.description;
                    trackInfoScrollY = 0;

                    // Dialog 2 is filled from these fields by onPrepareDialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(aTrack.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle toggle button in the player controls section based on whether we are shuffling.
     *
     * @param mode Shuffle mode that we're in.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the plain icon and tints it inactive; SHUFFLE keeps the current icon
        // and tints it active; any other mode gets the plain icon in the inactive color.
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId = 0;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode and shows a message.
     *
     * @param mode    Shuffle mode.
     * @param message Message to show, ignored if null or empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            // The activity's list is shuffled on entering SHUFFLE; leaving it only changes the
            // mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list takes the activity's shuffle order when it fits. Example: own order
        // of 10 and service list of 10 items, the order is copied; service list of 12, the service
        // list shuffles itself.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            boolean shuffleCopy = false;
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as our own playlist if it fits
                if (playlist != null && playlist.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size())) {
                    // A copy, so later changes to one order do not reach the other.
                    shuffleCopy = true;
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
                if (!shuffleCopy) {
                    serviceList.shuffle();
                }
            }
        }
        // Persisted under "PLAYLIST_MODE"; getShuffleMode reads it back from preferences, so that
        // stored value is what the rest of the screen treats as the current mode.
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat toggle button in the player controls section based on whether we have normal repeat, repeating current song, or
     * repeating all songs.
     *
     * @param mode Repeat mode that we're in.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF gets the plain icon, inactive; ONE_TRACK the repeat-one icon, active; ALL_TRACKS the
        // plain icon, active. The colorPrimary filter set for ALL_TRACKS is replaced by the active
        // tint at the end.
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorId = 0;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the current play list.
     *
     * @param repeatMode Repeat mode to set.
     * @param message    Message to display, ignored if null or empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The mode goes to the service, the activity's list, the icon and the "REPEAT_MODE"
        // preference, which getRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick successive mode changes update a single
     * toast.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the theme colors to icons in the player controls.
     *
     * @param useColor If not -1, uses this color for all enabled controls; otherwise
     *          takes the color from the toolbar theme.
     */
    private void applyThemeColors(final int useColor) {

        // -1 means derive the color from the toolbar theme. As an int, -1 equals opaque white, so
        // that exact color cannot be passed explicitly. With no toolbar theme the previous
        // activeColor stays.
        if (useColor != -1) {
            activeColor = useColor;
        } else {
            final int desiredThemeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (desiredThemeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, desiredThemeResId));
            }
        }
        // The inactive color defaults to the active one and is derived from the toolbar theme when
        // present.
        inactiveColor = activeColor;
        final int desiredThemeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (desiredThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, desiredThemeResId), activeColor);
        }
        // Play, pause, previous, next and the texts take the active color; shuffle and repeat
        // start inactive until updateModeIndicators tints them by mode.
        final ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        final ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so later checks see the intended
     * text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current time view is cached here, which is what lets the blink code and stopBlinking
     * act.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the bar if needed, then resets it and the time to 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlayerControls() {
        // Looked up afresh each time, unlike the other helpers, since onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are live only when the service plays this activity's list; otherwise everything
        // resets to the no-track state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only if no view is cached, no text was set, or no_track is
                // showing, so an existing track name or error stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPos = audioService.getPosition();

                // Update the current time box.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int total = audioService.getDuration();
                // A duration of -1 shows as 0:00.
                setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                if (audioService.isPlaying()) {
                    // Restarts the one-second progress loop when playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set on each refresh. Only user drags seek, and only while this list
            // is playing; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // If the user changes the position, go to that position
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Reset state for no service or another list: disabled bar, zero times, no_track
            // title, no blinking, rows rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts blinking the text showing the current time.
     */
    private void startBlinking() {
        // Posts the timer's runnable after its interval and marks it running, so a second call
        // while running posts nothing.
        if (blinkTimer != null) {
            final RepeatingTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Stops blinking the text showing the current time.
     */
    private void stopBlinking() {
        // Acts only once the time view is cached; it then removes the pending toggle, clears
        // running and leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            final RepeatingTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates visible status of Play and Pause buttons.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only if the caller says playing and the service plays this list; otherwise
        // play shows.
        final boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both modes come from preferences via the getters.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track selected.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Hands a new list to the service, keeping the service's current track selected. If the
        // service is on a different list that doesn't match the new one either, the service keeps
        // its list.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                final Playlist ownPlaylist = playlist;
                boolean playlistsEqual = true;
                // The same object counts as equal; otherwise path, id, owner, folder, modes,
                // source, items and shuffle order must all match by EqualsUtil.equal.
                if (ownPlaylist != currentPlaylist) {
                    if (ownPlaylist instanceof Playlist) {
                        if (!EqualsUtil.equal(currentPlaylist.path, ownPlaylist.path) || !EqualsUtil.equal(currentPlaylist.id, ownPlaylist.id)
                                || !EqualsUtil.equal(currentPlaylist.ownerClassName, ownPlaylist.ownerClassName) || !EqualsUtil.equal(currentPlaylist.folder, ownPlaylist.folder)
                                || !EqualsUtil.equal(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode) || !EqualsUtil.equal(currentPlaylist.advanceMode, ownPlaylist.advanceMode)
                                || !EqualsUtil.equal(currentPlaylist.repeatMode, ownPlaylist.repeatMode) || !EqualsUtil.equal(currentPlaylist.source, ownPlaylist.source)
                                || !EqualsUtil.equal(currentPlaylist.items, ownPlaylist.items) || !EqualsUtil.equal(currentPlaylist.shuffleOrder, ownPlaylist.shuffleOrder)) {
                            playlistsEqual = false;
                        }
                    } else {
                        playlistsEqual = false;
                    }
                }
                // When the activity's list already equals the service's, no index search is
                // needed.
                if (!playlistsEqual) {
                    // The service is playing something unrelated to the new list, so it is left
                    // alone.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the currently playing track selected in the new playlist
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The old index is kept only if that item is still the service's current item.
                    // Otherwise the new list is searched: first by equals, then by
                    // case-insensitive URI. Example: current "A.mp3" found as "a.mp3" at index 3
                    // gives 3.
                    if (newIndex == -1 || !AudioItem.same(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        newIndex = -1;
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            // URI fallback for items that differ in other fields but point at the
                            // same file.
                            if (newIndex == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list inherits the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }
            // Also the path when the service had no list yet.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Expands current playlist from raw source.
     */
    private void expandPlaylist() {
        // Use the PlaylistManager class to actually do the expansion.
        final Intent intent = new Intent("com.Melrador.newalbum.Audio546618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546618_PlaylistManager.class);
        // A skeleton playlist with path, modes and owner but no tracks set goes into the manager's
        // current-playlist slot before the EXPAND intent starts it.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio546618/playlist_988719_850642_546618";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio546618_PlaylistManager.setCurrentPlaylist(builder.build());
        // The expansion gets the four parallel string-array resource IDs that the resource path in
        // onCreate reads directly.
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546618_track_files);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546618_track_titles);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546618_track_descriptions);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546618_track_types);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.FILENAME", "Audio546618_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation starts now or, if the menu item doesn't exist yet, when the menu
        // is created.
        startRefresh();
    }

    /**
     * Loads playlist from file.
     *
     * @param newDataMaxAge Maximum age for existing playlist
     */
    private void loadPlaylist(final long newDataMaxAge) {
        final Intent intent = new Intent("com.Melrador.newalbum.Audio546618.PlaylistManager.action.LOAD", null, this, Audio546618_PlaylistManager.class);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.FILENAME", "Audio546618_playlist.json");
        // The age is in milliseconds. Callers pass AlarmManager.INTERVAL_DAY or 0.
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", newDataMaxAge);
        // The result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR through
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Saves playlist to file.
     */
    private void savePlaylist() {
        // The current list is put into the manager's slot just before the SAVE intent starts.
        final Intent intent = new Intent("com.Melrador.newalbum.Audio546618.PlaylistManager.action.SAVE", null, this, Audio546618_PlaylistManager.class);
        intent.putExtra("com.Melrador.newalbum.PlaylistManager.extra.FILENAME", "Audio546618_playlist.json");
        // The save works on the activity's own playlist object, not a copy made here.
        Audio546618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the recycler view holding the tracks and starts auto-play if requested.
     */
    private void updateTrackList() {
        // Safe to call before onCreate has set up the view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is built once, with this activity as both listeners, and later reused with
        // setPlaylist.
        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list may have arrived, so the cache sync is retried.
        startCacheSync();

        // Go to the first visible entry
        final SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, 0 when none
            // is stored.
            final int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing if auto-play is set
        if (playlist != null && audioService != null) {
            // Auto-play only starts a track if the service is stopped, or paused on a different
            // list; otherwise the request is dropped. Example: service paused on this list,
            // autoPlayTrack 2 is cleared without playing.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Both requests are cleared whether or not playback started.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            } else {
                // Neither request is set, so there is nothing left to do.
                return;
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's tracks up to date once the cache service and a
     * playlist are there.
     */
    private void startCacheSync() {
        // At most one sync runs at a time; a finished task is replaced by a new one, a running one
        // is left alone.
        if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Starts the refresh animation, or remembers to start it once the action item exists.
     */
    private void startRefresh() {
        // Without the menu item the start is deferred; onCreateOptionsMenu then calls this again.
        boolean startLater = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startLater = true;
        }
        // Cleared when the animation started now, set when it is deferred.
        startProgressWhenReady = startLater;
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Also cancels a deferred start.
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackSelected(final int index) {
        // Negative indexes, which the adapter can report for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public void populateTrackMenu(final ContextMenu menu, final int trackIndex) {

        // Group IDs encode the action and item IDs the track index: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        int id = 0;
        if (item != null) {
            // A track with no item gets the generic menu title and no info entry.
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone radio, matching the check in
        // setAudioAs.
        if (ringtoneEnabled && hasCellRadio()) {
            id = R.string.audio_context_menu_ringtone;
            menu.add(1, trackIndex, 0, id);
        }
        if (notificationEnabled) {
            id = R.string.audio_context_menu_notification_sound;
            menu.add(2, trackIndex, 0, id);
        }
        if (alarmEnabled) {
            id = R.string.audio_context_menu_alarm_sound;
            menu.add(3, trackIndex, 0, id);
        }
        if (shareEnabled) {
            id = R.string.audio_context_menu_share;
            menu.add(4, trackIndex, 0, id);
        }
    }

    /**
     * Handles a selected item of a track's context menu. The group ID selects the action and the item ID is the track index.
     *
     * @param item Context menu item selected.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the track index; -1 belongs to menus not built here and goes to the
        // superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Info stores the track and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                final AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        // Sound groups 1 to 3 first need write-settings access, then setSoundWithPermission asks
        // for storage.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares the track description as plain text.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String subject = describeTrack(track);
                            // Falls back to the listening_to string around this activity's title.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads then plays. The play command is wrapped in a PendingIntent and handed to
            // the cache service, or sent in a DOWNLOAD intent when it isn't bound. Live streams
            // and non-cacheable tracks fall through.
            case 11:
                // Download the track and play it as soon as it is downloaded
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh UniqueId per PendingIntent keeps getService with flags 0 from
                        // returning an earlier matching one with its old extras.
                        final int requestCode = UniqueId.next();
                        final Playlist playPlaylist = playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.Melrador.newalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Melrador.newalbum.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Melrador.newalbum.extra.PLAYER_TYPE", 0);
                        if (playPlaylist != null) {
                            playIntent.putExtra("com.Melrador.newalbum.extra.PLAYLIST_ID", playPlaylist.id);
                        }
                        playIntent.putExtra("com.Melrador.newalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio546618_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Melrador.newalbum.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio546618_PlaylistManager.createLoadIntent(this, "Audio546618_playlist.json");
                        // A load intent for the playlist file travels with the play command as its
                        // own PendingIntent.
                        playIntent.putExtra("com.Melrador.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueId.next(), loadIntent, 0));
                        final PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not queued and an error toast is
                        // shown.
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound service queues directly; otherwise the cache service is started
                        // with the same data as extras.
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri, false, true, playPending);
                        } else {
                            final Intent downIntent = new Intent("com.Melrador.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downIntent.putExtra("com.Melrador.newalbum.extra.FROM_URI", track.uri);
                            downIntent.putExtra("com.Melrador.newalbum.extra.AUTOPLAY", true);
                            downIntent.putExtra("com.Melrador.newalbum.extra.AUTOPLAY_INTENT", playPending);
                            startService(downIntent);
                        }

                        return true;
                    }
                }
                break;
            // Queues a download without playing; only cacheable, non-live tracks qualify.
            case 12:
                // Queue the track for download
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                            return true;
                        }
                        final Intent queueIntent = new Intent("com.Melrador.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.Melrador.newalbum.extra.FROM_URI", track.uri);
                        queueIntent.putExtra("com.Melrador.newalbum.extra.AUTOPLAY", false);
                        startService(queueIntent);
                        return true;
                    }
                }
                break;
            // Cancels only entries whose status is QUEUED or DOWNLOADING, and only with the cache
            // service bound and a cache map.
            case 13:
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        final AudioCacheService service = cacheService;
                        final String uri = track.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.Melrador.newalbum.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Melrador.newalbum.extra.FROM_URI", uri);
                                // The cancel carries the current time and the selected cache file
                                // name along with the URI.
                                cancelIntent.putExtra("com.Melrador.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Melrador.newalbum.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                return true;
            // Pause and stop act only on the current track of a list the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent stopPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlayingIntent);
                        return true;
                    }
                }
                break;
            // Rewinds the service if this is its current track, and resets the cached progress to
            // 0 when the cache service is there.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    // Rows are rebound only when something changed; the method returns true either
                    // way through the final return.
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, via the bound service or a DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.Melrador.newalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Melrador.newalbum.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that matched but had a flag off or a failed condition still report the item
        // handled.
        return true;
    }

    /**
     * Background task that brings the state of the cache in line with the files present and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute and read from the background thread.
         */
        Audio546618 activity;

        /**
         * Does background processing. Returns true if anything has been changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Returns true if any cache entry was changed, so onPostExecute knows to redraw.
            boolean result = false;

            // With no playlist or cache service the task does nothing and reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                String externalState = Environment.getExternalStorageState();
                boolean externalPresent = false;
                // Read-only storage counts as present, because files only need to be found.
                if (Environment.MEDIA_MOUNTED.equals(externalState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState)) {
                    externalPresent = true;
                }
                // Queued downloads restart only when DownloadSettings.canDownload allows.
                boolean downloadSetting = DownloadSettings.canDownload();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, the current track is AudioItem.empty() and nothing
                    // here can match it.
                    AudioItem currentTrack = playingSamePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // URIs are normalized and compared case-insensitively, so "A.MP3" and
                            // "a.mp3" match.
                            boolean currentMatches = currentTrack != null && track.uri != null &&
                                    currentTrack.uri != null &&
                                    AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentTrack.uri));
                            // Only tracks the cache knows about get their stored entries checked.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A kept entry loses its merged flag when storage is missing or
                                // its file is gone.
                                if (item.kept) {
                                    // Drop the kept entry if its file is gone
                                    if (!(externalPresent && activity.isCachedFilePresent(item.fileName))) {
                                        activity.cacheService.setItemMerged(uri, false);
                                        result = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry is marked merged if its file exists,
                                    // otherwise reset to NONE.
                                    if (externalPresent && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemMerged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                // Status is read from the same item object after any update above.
                                CacheItem.Status status = item.status;
                                // Queued entries are restarted when downloading is allowed and the
                                // track is cacheable and not live.
                                if (downloadSetting &&
                                        status == CacheItem.Status.QUEUED) {
                                    // Restart queued downloads
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingSamePlaylist || !currentMatches)) {
                                    // A PLAYING or STREAMING mark on a track the service is not on
                                    // becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state.
                            if (playingSamePlaylist && currentMatches) {
                                // Set the status based on the audio service
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and playing a local file are told apart by
                                    // isStreaming.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // A service neither playing nor paused leaves the entry alone
                                    // and doesn't count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Same process but with no audio service.
                    final int size = activity.playlist.size();
                    // Without a service only the file checks run: kept entries whose file is gone
                    // lose merged, downloaded entries are merged or reset to NONE.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // Kept entries with their file present are skipped and count as
                                // unchanged.
                                if (item.kept) {
                                    if (externalPresent && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemMerged(uri, false);
                                } else {
                                    // Non-kept entries other than DOWNLOADED are skipped.
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalPresent && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemMerged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task is raw-typed.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Updates display. Does nothing if it was cancelled.
         */
        @Override
        protected final void onPostExecute(final Object anyChanged) {
            // Raw-typed result, unboxed for the test below.
            Boolean changed = (Boolean)anyChanged;

            // A cancelled task or a missing view skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

    @Override
    protected void onStart() {
        super.onStart();

        // Read anew each start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Make sure that we have a service binding
        if (!serviceBound && !bindPending) {
            // Binding to START keeps a service reference even before anything plays; bindPending
            // blocks duplicate binds until onStop.
            bindPending = true;
            final Intent startIntent = new Intent("com.Melrador.newalbum.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Melrador.newalbum.extra.PLAYER_TYPE", 0);
            // Player type 0 is sent with the bind.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register a receiver so that the activity is notified of changes in state, track, etc.
        if (audioReceiver == null) {
            // One receiver for all five service broadcasts; each is handled only if the service
            // plays this list.
            IntentFilter localFilter = new IntentFilter("com.Melrador.newalbum.broadcast.STATE_CHANGED");
            localFilter.addAction("com.Melrador.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.Melrador.newalbum.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.Melrador.newalbum.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.Melrador.newalbum.broadcast.ERROR");
            // The default category matches intents sent without categories as well.
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, localFilter);
            }
        }

        // Register a receiver so that the activity is notified of changes in ringtone.
        if (ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.Melrador.newalbum.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        // Register a receiver so that the activity is notified of playlist loading
        if (playlistReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }

        // Shows the right state at once even before the service connects.
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back, an expandable list is refreshed: EXPANDED runs the expansion again,
        // SAVED reloads with maximum age AlarmManager.INTERVAL_DAY (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus expandStatus = Audio546618_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playback state are saved on every pause, so they survive being killed.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Called when the write settings screen returns; continues the pending request if the permission was granted.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. Granted: the stored request
        // continues with the storage step. Refused: it is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Audio546618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled because the task reads fields that are cleared or go stale once stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service if we are bound
        if (serviceBound) {
            // Unbinding on every stop means onStart must bind again; the flags are cleared so it
            // will.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // cacheService keeps its reference; only the flag changes.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister local receivers if set
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart creates new ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Ends any refresh animation and a deferred start.
        stopRefresh();
    }

    /**
     * Cancels any pending track info task and clears references.
     */
    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback doesn't touch this activity after
        // destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Leaves the time visible if the view was cached.
        stopBlinking();

        // Dropped last, after everything that might use it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by media buttons when they are clicked.
     *
     * @param view The view that has been clicked.
     */
    @Override
    public void onClick(final View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button always hands this list to the service first, so playback
                // switches to it.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index; a list with no current track sends -1, and no
                // list sends 0.
                int currentTrackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.Melrador.newalbum.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.Melrador.newalbum.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopPlayingIntent);
            }
        } else if (viewId == R.id.prev) {
            // Go to the previous track
            if (isPlayingThisPlaylist()) {
                // Previous and next go to the service only when it plays this list; otherwise only
                // the selection in the activity's list moves.
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Go to the next track
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle control
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                message =
                        getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                message =
                        getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat control
            String message;
            final Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing the new mode.
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    } // onClick

    /**
     * Called to create the activity.
     *
     * @param icicle Bundle containing saved state of the activity.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Needed before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546618_activity_title);

        // Inflates the music controls into the stub; with NO_ID the inflated layout keeps the
        // stub's ID.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated ID of NO_ID keeps the stub's own ID. The controls layout is then found by
            // R.id.music_controls in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            // A failed inflate hides the stub.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and the activity listens for their clicks.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity class-name array by matching the package prefix plus
        // each entry. Example: entries "Home" and "Audio546618" give index 1. Sharing uses the
        // index for the title.
        if (activityIndex == -1) {
            final String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            final String thisActivity = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            for (int i = 0, count = activityNames.length; i < count; i++) {
                if (thisActivity.equals(packagePrefix + activityNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore saved state
        boolean reloadTrackInfo = false;
        // Restores dialog, fetch and menu state saved by onSaveInstanceState.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            // A restored pending item means a fetch was cut off, so the playlist is loaded with
            // maximum age 0.
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reloadTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = icicle.getString("StatusText");
            // Restores the title text before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Show progress if we are waiting for the result
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            // Restored menu flags decide whether the refresh action exists and starts animating.
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only a first creation reads the extra.
        if (intent != null && icicle == null) {
            // AutoPlayTrack is a track index from the launching intent, and -1 means none. It is
            // read on the first creation only, so a recreated screen does not play it again.
            // pendingAutoPlay always starts false here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // Load the playlist
        if (!Audio546618_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not already busy: an expandable list is loaded through the manager, otherwise built
            // directly from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a stored list up to a day old is accepted; with the info dialog open or
                // a fetch pending, the maximum age is 0.
                long playlistMaxAge = AlarmManager.INTERVAL_DAY;
                if (showingTrackInfo || reloadTrackInfo) {
                    playlistMaxAge = 0;
                }
                loadPlaylist(playlistMaxAge);
            } else {
                // The resource path builds the list synchronously, so the track list shows at
                // once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio546618/playlist_988719_850642_546618";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resourceStore = getResources();
                // Files, titles, descriptions and types come from four parallel arrays.
                builder.setTracks(resourceStore.getStringArray(R.array.Audio546618_track_files),
                        resourceStore.getStringArray(R.array.Audio546618_track_titles),
                        resourceStore.getStringArray(R.array.Audio546618_track_descriptions),
                        resourceStore.getStringArray(R.array.Audio546618_track_types));
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Shows the list and runs auto-play if the service is already bound.
                updateTrackList();
            }
        } else {
            // On a fresh create the flags are recomputed; after recreation the saved values stand.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // An expansion still running keeps the refresh animation going.
            if (Audio546618_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Rotation is stored only when a display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady reports the real ones.
        applyThemeColors(-1);
    } // onCreate

    /**
     * Called by AndromoActivity when the toolbar colors are known.
     *
     * @param swatch Background color, or -1.
     * @param useColor Color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int useColor) {
        // A swatch of -1 leaves the controls' background unchanged.
        if (swatch != -1) {
            swatchColor = swatch;
            // The controls keep the stub's ID, which is how they are found here.
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // Recolors all controls with the reported color.
        applyThemeColors(useColor);
    }

    /**
     * Loads the content ad once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad once delayed loading is allowed.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is pending; restoring it triggers the maximum-age-0 load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // All info fields are saved even when no dialog shows.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Remembers a deferred refresh start and whether the refresh action exists.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, 0 if none, restored by updateTrackList.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            final SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                final SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // Stores the list's state name and current index too.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Written synchronously, so the values are on disk before the activity might
                    // be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the track info dialog, or starts getting the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown; dialog 3 starts the info fetch.
        switch (id) {
            case 2:
                // Without a view or the showing flag nothing is filled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    // An empty title falls back to the track-has-no-title text.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
                                R.string.track_has_no_title));
                    }

                    // Each section below shows its heading, divider and text only for a non-empty
                    // field.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to the previous position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out,
                                // when scrollTo can reach the saved offset.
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
                break;
            case 3:
                // If we have a pending item, get its track info
                final AudioItem item = pendingItem;
                // With no pending item the dialog is removed by a post, since it can't be removed
                // while being prepared.
                if (item != null) {
                    // Live streams fetch ShoutcastStats; other tracks read tags through a
                    // TrackInfoTask.
                    if (item.type.isLiveStream()) {
                        // If we already checked and it didn't work, don't check again
                        if (isDifferentFromLastBad(item.uri)) {
                            // Stats for a new stream are fetched; a null result records the URI in
                            // lastBadHtml.
                            pendingItem = item;
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onStatsReceived(final ShoutcastStats stats) {
                                    if (stats == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, stats);
                                }
                            });
                            // Kept so cancelling the dialog can cancel it.
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream that already failed shows its info without stats.
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        // The listener removes the progress dialog and shows dialog 2 with the
                        // fetched tags.
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReceived(final String title, final String artist, final String album, final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // An empty fetched title falls back to the item title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are opened by file descriptor; others are fetched from
                        // their URI.
                        if (item.isAsset()) {
                            // Read the info from an asset file
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Asset paths are prefixed with the playlist folder. Example:
                                // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String path = item.uri;
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ie) {
                                // A missing asset shows the basic info instead, posted after this
                                // prepare call returns.
                                ie.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read the info from a URL
                            final UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            // Remote tracks read their tags from the URI.
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates the track info dialog (2) and the progress dialog (3).
     *
     * @param whichDialog ID of the dialog to be created.
     */
    @Override
    protected Dialog onCreateDialog(final int whichDialog) {
        // Dialog 2 shows track info, dialog 3 the progress while fetching.
        switch (whichDialog) {
            case 2:
                // Kept so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end showingTrackInfo, so it isn't reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // An indeterminate progress dialog that cancels the pending fetch.
                final ProgressDialog retval = new ProgressDialog(this);
                retval.setMessage(getString(R.string.getting_track_info));
                retval.setIndeterminate(true);
                retval.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancel any pending task
                        if (pendingTask != null) {
                            // The pending fetch is cancelled and cleared, and the dialog removed
                            // so it is rebuilt next time.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return retval;

        }

        // Other IDs go to the superclass.
        return super.onCreateDialog(whichDialog);
    }

    /**
     * Called to create the activity menu.
     *
     * @param menu Menu to populate.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater m = getMenuInflater();
        m.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is pinned to the toolbar with its icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept only when needed, and a deferred animation starts once it
        // exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            // Nulled so startRefresh defers instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(m, menu, false);
    }

    /**
     * Called each time the options menu is opened.
     *
     * @param menu The menu being prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Checks the submenu entry matching the stored shuffle mode.
        MenuItem child = menu.findItem(R.id.shuffle_mode);
        if (child != null) {
            SubMenu subMenu = child.getSubMenu();
            if (subMenu != null) {
                child = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        // Checks the stored repeat mode's entry; unknown modes check off.
        child = menu.findItem(R.id.repeat_mode);
        if (child != null) {
            SubMenu subMenu = child.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = 0;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                child = subMenu.findItem(modeId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item in the options menu is selected.
     *
     * @param item The item selected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Check whether it's one of our items
        boolean result = false;

        // Items handled here set result true; others go to the superclass.
        switch (item.getItemId()) {
            // Sends the service a stop command.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlayingIntent);
                }
                result = true;
                break;
            // Scrolls to the current track, or shows a toast when none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            // Shares the now-playing text from a prepared service, otherwise the list's current
            // track description, otherwise the activity title.
            case R.id.share:
                String subject = "";
                // The URI is appended for remote tracks.
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += track.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Only used when the list has a current index.
                    if (playlist.getCurrentIndex() != -1) {
                        subject = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Empty subject falls back to the activity title.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                result = true;
                break;
            // The shuffle entries leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries apply only with a playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Saves the list position, then expands the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
        }

        // Unhandled items are passed to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }

        return result;
    }

    /**
     * Receives the result of a permission request.
     *
     * @param requestCode Request code; 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param permissions Array containing permissions that were checked.
     * @param results Array containing result of the requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Codes 1 to 3 are the sound types from setSoundWithPermission; on a grant the stored
        // track index is set as that sound.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then explains the need for write-settings access before opening that
     * screen.
     */
    private void requestWriteSettingsPermission(final int type, final int soundIndex) {
        pendingRequestType = type;
        pendingRequestIndex = soundIndex;

        // Add a listener to the Ok button
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen; the result returns as request
                        // code 50.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's entry directly.
                        permissionIntent.setData(Uri.parse("package:com.Melrador.newalbum"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        // Add a listener to the Cancel button
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Determines whether we can write settings.
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime check applies, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Determines whether the current device has a cell phone radio.
     *
     * @return True if it has one or it can't be determined, false if not.
     */
    private boolean hasCellRadio() {
        // Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing service
        // counts as having a radio.
        boolean result = true;

        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the shared preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        // All activities using this name share the stored shuffle and repeat modes.
        return getSharedPreferences("com.Melrador.newalbum.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the last shuffle mode that we were using.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL; valueOf throws on an unknown name. The fallback
        // chain only runs when preferences are null.
        Playlist.ShuffleMode retval = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            }
            else if (audioService != null) {
                retval = audioService.getShuffleMode();
            }
            else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Gets the last repeat mode that we were using.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same as getShuffleMode with "REPEAT_MODE", defaulting to OFF.
        Playlist.RepeatMode retval = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(storedMode);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            }
            else if (audioService != null) {
                retval = audioService.getRepeatMode();
            }
            else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Gets title to use for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        // Analytics use the activity title resource.
        return getString(R.string.Audio546618_activity_title);
    }

    /**
     * Gets type name to use for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    /**
     * Returns array containing names of parent activity classes.
     */
    @Override
    public String [] getParentClassNamesArray() {
        // Shares the class-name array used by onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets whether the toolbar is enabled for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets whether this activity is a detail page.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets whether the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Sets audio_main, which must hold the recycler and music controls stub.
        setContentView(R.layout.audio_main);
    }

}
