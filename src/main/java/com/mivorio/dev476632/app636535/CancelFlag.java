/*
 * Implements CancelHandle with a volatile flag, so a cancel on one thread is seen by isCancelled
 * on another; it cannot be reset.
 */
package com.mivorio.dev476632.app636535;

final class CancelFlag implements CancelHandle
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
