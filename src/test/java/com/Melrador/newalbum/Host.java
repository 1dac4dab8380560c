package com.Melrador.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: one instance per service, started services run,
 * bound services connected. Used by the tests and by AppLauncher.
 */
final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static int startId;
	/** Every start that was delivered, in order. */
	static final List<Intent> started = new ArrayList<>();

	private Host() {
	}

	static void reset() {
		services.clear();
		started.clear();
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

	/** Lets the activity's bindService reach the service. */
	static void bindable(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
				service(type).onBind(new Intent(app, type)));
	}

	/** Runs the main looper and delivers every recorded service start, until none is left. */
	@SuppressWarnings("unchecked")
	static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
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
