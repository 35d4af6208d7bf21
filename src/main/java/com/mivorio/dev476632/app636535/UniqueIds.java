package com.mivorio.dev476632.app636535;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers that differ on every call, as request codes */
final class UniqueIds
{
	private static final AtomicInteger last = new AtomicInteger();

	private UniqueIds() { }

	static int next()
	{
		return last.incrementAndGet();
	}
}
