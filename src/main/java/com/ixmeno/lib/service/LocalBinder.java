package com.ixmeno.lib.service;

import android.os.Binder;

/**
 * Binder, отдающий сервис клиентам в том же процессе
 */
public class LocalBinder<T> extends Binder
{
	private final T oService;

	public LocalBinder(T oService)
	{
		this.oService = oService;
	}

	public T getService()
	{
		// Returns the very object given to the constructor, so clients call the service directly.
		return oService;
	}
}
