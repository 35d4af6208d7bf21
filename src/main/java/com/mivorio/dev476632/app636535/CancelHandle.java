package com.mivorio.dev476632.app636535;

/** Lets one thread ask work running on another to stop */
interface CancelHandle
{
	void cancel();
	boolean isCancelled();
}
