/*
 * Holds one MediaPlayer at a time and a Playlist, and drives them from start commands (PLAY,
 * PAUSE, STOP, NEXT, PREVIOUS). It reports state, track, now-playing text, seeks and errors as
 * local broadcasts. A PLAY for a playlist that is not loaded waits: the service fires the caller's
 * load PendingIntent, then the static hooks find the running instance through a static field and
 * finish the request on the main thread. Each state change is copied into playlist.state. When a
 * track fails, the service skips ahead until as many tracks in a row have failed as the playlist
 * holds.
 */
package com.Melrador.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer in the background and reports what it does by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.Melrador.newalbum.audio.action.START";
	public static final String ACTION_PLAY = "com.Melrador.newalbum.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.Melrador.newalbum.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.Melrador.newalbum.audio.action.STOP";
	public static final String ACTION_NEXT = "com.Melrador.newalbum.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.Melrador.newalbum.audio.action.PREVIOUS";

	public static final String BROADCAST_STATE_CHANGED = "com.Melrador.newalbum.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.Melrador.newalbum.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Melrador.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.Melrador.newalbum.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.Melrador.newalbum.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "com.Melrador.newalbum.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = "com.Melrador.newalbum.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Melrador.newalbum.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.Melrador.newalbum.extra.STATE";
	public static final String EXTRA_PLAYER_TYPE = "com.Melrador.newalbum.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_POSITION = "com.Melrador.newalbum.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.Melrador.newalbum.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.Melrador.newalbum.extra.ERROR_MESSAGE";

	/** The running service, for the playlist manager's hooks. */
	private static AudioService running;
	/**
	 * The hooks post here so they read and change service state on the main thread, where
	 * onStartCommand also runs.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Failed tracks in a row. */
	int errorCount;
	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	/** The track index that play() loaded into the player. */
	private int playerIndex = -1;
	/**
	 * True only from onPrepared until releasePlayer. Position, duration and seeking check it so
	 * that an unprepared player is never queried.
	 */
	private boolean prepared;
	private boolean autoResume;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	/** A PLAY that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The static handle is set before any command arrives, so the playlist hooks can reach
		// this instance.
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The handle is cleared only if no newer instance has replaced it.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// This path waits for a load. It is taken when there is a playlist id and a load
			// intent, and either no playlist is loaded or a different one is. Index, id and intent
			// are stored, and the caller is asked to load.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingLoadIntent = loadIntent;
				sendPendingLoad();
			} else if (state == State.Paused && (index == -1 || index == playerIndex)) {
				resume();
			} else {
				// With no index, the playlist's current track plays; -1 or no playlist is clamped
				// to 0. play ignores an invalid index or a missing playlist.
				play(index != -1 ? index : Math.max(playlist != null ? playlist.getCurrentIndex() : 0, 0));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// A track plays only when next reports a move; otherwise nothing changes.
			if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		// NOT_STICKY: if the system kills the service, it is not recreated to receive a null
		// intent.
		return START_NOT_STICKY;
	}

	private void sendPendingLoad() {
		try {
			pendingLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent clears only the pending id. That is enough for both hooks to
			// ignore the request from then on.
			pendingPlaylistId = null;
		}
	}

	/** The playlist manager expanded this playlist; a PLAY waiting for it loads the saved result. */
	static void onPlaylistExpanded(final Playlist oldPlaylist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// The match is by the old playlist's id. The load intent is sent again so the
				// caller loads the expanded result.
				if (service != null && service.pendingPlaylistId != null && oldPlaylist != null
						&& service.pendingPlaylistId.equals(oldPlaylist.id)) {
					service.sendPendingLoad();
				}
			}
		});
	}

	/** The playlist manager loaded a playlist; a PLAY waiting for it now plays. */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// A loaded playlist with another id, or one that arrives after the request was
				// dropped, is ignored.
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					// A pending index of -1 plays the first track.
					service.play(Math.max(service.pendingTrackIndex, 0));
				}
			}
		});
	}

	private void play(int index) {
		// With an invalid index or no playlist, nothing changes and any current player keeps
		// playing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Each play uses a new MediaPlayer, and the previous one is released first.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playerIndex = index;
		AudioItem item = playlist.getItem(index);
		setState(State.Preparing);
		// The URI is used when the item has no title.
		nowPlayingText = item.title != null ? item.title : item.uri;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset items are relative to the playlist folder. Example: folder "album1" and
				// uri "01.mp3" open asset "album1/01.mp3"; a null or empty folder uses the uri as
				// it is.
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor file = getAssets().openFd(path);
				// The offset and length pick the track out of the packed asset data. The
				// descriptor is closed once the player has its source.
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation is asynchronous, and state stays Preparing until onPrepared starts
			// playback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Setup failures go through the same skip logic as player errors.
			onTrackFailed(item.uri + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A track that prepares resets the failure streak.
		errorCount = 0;
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// With AUTOMATIC, the playlist decides whether a next track exists; if it does not,
		// playback stops.
		if (playlist != null && playlist.next(Playlist.ChangeReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		onTrackFailed((item != null ? item.uri : "") + ": error " + what);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Reports the failed track and moves on, until every track has failed. */
	private void onTrackFailed(String message) {
		releasePlayer();
		errorCount++;
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		// Example: with 4 tracks, the fourth failure in a row stops playback instead of looping.
		if (playlist == null || errorCount >= playlist.size()) {
			stop();
		} else {
			// Skipping follows list order and wraps: index 3 of 4 goes to 0.
			play((playlist.getCurrentIndex() + 1) % playlist.size());
		}
	}

	private void pause() {
		// Only a playing track pauses; a pause while Preparing or Stopped is ignored.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void resume() {
		// onStartCommand calls this only in Paused, which is reached only from Playing, so the
		// player is prepared.
		player.start();
		setState(State.Playing);
	}

	private void stop() {
		releasePlayer();
		// This avoids a second Stopped broadcast.
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		// The player type sent is always 0.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; one with the same id keeps the current track and the play state. */
	public void setPlaylist(Playlist newPlaylist) {
		// When the new playlist isSameAs the old one and has no current track (-1), it takes the
		// old index. Every new playlist takes the service's state. Passing null clears the
		// playlist.
		if (newPlaylist != null && newPlaylist != playlist) {
			if (newPlaylist.isSameAs(playlist) && newPlaylist.getCurrentIndex() == -1) {
				newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
			}
			newPlaylist.state = state;
		}
		playlist = newPlaylist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public State getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public int getPosition() {
		// -1 while not prepared, so callers can tell "no position" from position 0.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Only while playing: a paused or preparing remote track is false.
		return isPlaying() && item != null && item.isRemote();
	}

	public void seekTo(int position) {
		// A seek before preparation is dropped and nothing is broadcast.
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, the defaults are OFF here and SEQUENTIAL for shuffle.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
