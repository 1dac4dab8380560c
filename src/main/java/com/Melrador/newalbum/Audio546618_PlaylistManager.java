/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * action intents, and reports each outcome through local broadcasts. The static currentPlaylist
 * links the steps: LOAD and EXPAND set it, while EXPAND and SAVE read it. So a load, or
 * setCurrentPlaylist, must come before either of those two. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, and the static helpers read that back.
 * Cancellation arrives on the main thread in onStartCommand and sets volatile flags, which the
 * worker checks after its blocking steps.
 */
package com.Melrador.newalbum;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546618_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix; the extra keys below use their own prefix.
     */
    private static final String ACTION_PREFIX = "com.Melrador.newalbum.Audio546618.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These keys are used both in request intents and in the broadcasts sent back.
     */
    public static final String EXTRA_FILENAME = "com.Melrador.newalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_FILE_AGE = "com.Melrador.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.Melrador.newalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Melrador.newalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Melrador.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID = "com.Melrador.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.Melrador.newalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Melrador.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.Melrador.newalbum.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX = "com.Melrador.newalbum.Audio546618.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREF_FILENAME = "com.Melrador.newalbum.Audio546618.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file and expander of the current or last step are kept so cancel and onDestroy can reach
     * them; they are not cleared when the work ends.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives this instance, since an IntentService stops once its queue
     * is empty and later starts create a new one.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    public Audio546618_PlaylistManager(){
        super("Audio546618_PlaylistManager");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so cancel takes effect at once instead
        // of waiting behind queued work. The cancel intent is still passed on and queued, where
        // onHandleIntent ignores it. cancelled is never reset, so any LOAD or EXPAND this instance
        // handles afterwards reports cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // In-flight reading or writing is marked cancelled on destroy, except while the status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.READING
                || playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylistFile(filename, maxFileAge);
                // Checked after the blocking read, because a cancel may have arrived on the main
                // thread in the meantime.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch the object through
                        // getCurrentPlaylist; the broadcast carries only its id.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylistFile recorded, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a prior load or setCurrentPlaylist this is null, and the step ends with
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                String playListId = null;
                if (playlist != null) {
                    playListId = playlist.id;
                }
                Playlist newPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Ids default to 0, which is not a valid resource id, so callers must supply all
                // four string-array ids for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources == null)
                            newPlaylist = null;
                        else {
                            // The expander gets the playlist's id and source, then its properties,
                            // metadata, settings and extras, and expand takes the four arrays in
                            // parallel.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                            if (playlistExpander != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                playlistExpander.properties = playlist.properties;
                                playlistExpander.metadata = playlist.metadata;
                                playlistExpander.settings = playlist.settings;
                                playlistExpander.extras = playlist.extras;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    } else
                        newPlaylist = null;
                }
                // An expander cancelled during expand suppresses the result and its broadcast.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or filename yields
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The in-memory copy feeds the broadcast extras; commit writes the preference synchronously,
     * so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            retStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return retStatus;
    }

    /**
     * Always reports the current status name; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // State runs from WRITING to DONE, or to ERROR with the IOException rethrown so the outer
        // catch records ERROR_SAVING. The finally flushes and then closes even if the flush fails,
        // and a failure there also ends in ERROR_SAVING although the state already reads DONE.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
            return;
        try {
            playlistFile.state = Playlist.PlaylistFile.State.WRITING;
            DataOutputStream stream = null;
            try {
                // openFileOutput in MODE_PRIVATE writes to the app's private files directory and
                // replaces an existing file of that name.
                stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(stream);
                playlistFile.state = Playlist.PlaylistFile.State.DONE;
            } catch (IOException e) {
                playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                throw e;
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh; otherwise it returns
     * null, with the status recording why.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxFileAge) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so the read's duration does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.ERROR) {
                    final long fileAge = now - playlistFile.timestamp;
                    // maxFileAge of 0 or less disables the check; otherwise age must lie in
                    // 0..maxFileAge, so a future timestamp counts as stale. With one day
                    // (86,400,000 ms) and a file written two hours ago, age 7,200,000 gives FRESH.
                    if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
                        Playlist playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Passes a max age of 0, so any readable file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_FILE_AGE, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}
