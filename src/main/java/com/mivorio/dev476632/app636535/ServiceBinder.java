package com.mivorio.dev476632.app636535;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself */
final class ServiceBinder<T extends Service> extends Binder
{
	final WeakReference<T> serviceRef;

	ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
