package com.Melrador.newalbum;

import android.app.Service;

/**
 * Local binder of a service of a given type.
 */
public class ServiceBinder<S extends Service> extends LocalBinder {

	/**
	 * The type parameter only checks the service passed in; the stored reference is a plain
	 * Service.
	 */
	public ServiceBinder(S service) {
		super(service);
	}
}
