package com.dalnobex.pharis.moein3;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself (same process).
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	/**
	 * The constructor is package-private, so only this package creates binders.
	 */
	ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
