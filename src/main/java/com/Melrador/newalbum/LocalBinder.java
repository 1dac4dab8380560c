package com.Melrador.newalbum;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the client's process; clients take the service from it.
 */
public class LocalBinder extends Binder {
	/**
	 * Weak, so the binder does not keep the service alive; get() can return null.
	 */
	public final WeakReference<Service> serviceReference;

	public LocalBinder(Service service) {
		serviceReference = new WeakReference<>(service);
	}
}
