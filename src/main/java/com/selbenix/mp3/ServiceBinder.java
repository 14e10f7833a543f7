package com.selbenix.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder that AudioService and AudioCacheService hand to their clients. It holds the
 * service weakly, so a client that outlives the service does not keep it alive; get() may then
 * yield null.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
