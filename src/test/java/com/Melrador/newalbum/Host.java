package com.Melrador.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: one instance per service, started services run,
 * bound services connected. Used by the tests and by AppLauncher.
 */
final class Host {
	/**
	 * One instance per service class, created on first use and kept until reset, so starts and
	 * binds reach the same object.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Start ids keep counting across all services and are not reset by reset().
	 */
	private static int startId;
	/** Every start that was delivered, in order. */
	static final List<Intent> started = new ArrayList<>();

	private Host() {
	}

	/** Forgets the services and the state a process would lose with them. */
	static void reset() throws Exception {
		// These are static fields, so they outlive any one service instance and are cleared here
		// as a new process would clear them.
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
		Audio546618_PlaylistManager.setCurrentPlaylist(null);
		services.clear();
		started.clear();
		// Each call removes one recorded start, so the loop empties the queue.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// drop starts left from an earlier run
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T)service;
	}

	/** Lets the activity's bindService reach its services, as Android would. */
	static void bindable() {
		Application app = RuntimeEnvironment.getApplication();
		bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class), AudioService.class);
		bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), AudioService.class);
		bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
	}

	/**
	 * After this, bindService with an equal intent receives the binder of the instance kept by
	 * service(type).
	 */
	private static void bindable(Intent intent, Class<? extends Service> type) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service(type).onBind(intent));
	}

	/**
	 * The device's media player and tag reader know the album's asset files by their place in
	 * the package; each plays for the length its WAV header gives.
	 */
	static void albumMedia() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Asset descriptors become the key "asset@" plus their offset, the same key the media info
		// is registered under below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String folder = "Audio546618/playlist_988719_850642_546618";
		for (String file : app.getResources().getStringArray(R.array.Audio546618_track_files)) {
			byte[] header = new byte[44];
			try (AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + file);
					InputStream in = app.getAssets().open(folder + "/" + file)) {
				in.read(header);
				ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				// In a 44-byte WAV header, offset 40 holds the data size and offset 28 the byte
				// rate. For example, 88200 bytes at 44100 bytes per second gives 2000 ms. The long
				// multiply keeps size times 1000 from overflowing an int.
				int millis = (int)(wav.getInt(40) * 1000L / wav.getInt(28));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new ShadowMediaPlayer.MediaInfo(millis, 0));
			}
		}
	}

	/** Runs the main looper and delivers every recorded service start, until none is left. */
	@SuppressWarnings("unchecked")
	static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			// The looper is idled first so that starts made by its tasks are recorded. The loop
			// ends only when a pass finds no start.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			// Robolectric lists binds among the starts; the cache service is only started with an action.
			if (intent != null && !(intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()))) {
				try {
					Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
					started.add(intent);
					service(type).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		} while (intent != null);
	}
}
