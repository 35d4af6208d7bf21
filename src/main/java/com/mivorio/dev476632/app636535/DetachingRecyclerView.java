/*
 * A RecyclerView that gives up its adapter on leaving the window, with the three standard view
 * constructors passing straight to the superclass.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	// Drop the adapter when the view leaves the window.
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true has the existing views removed and recycled as the adapter is dropped.
		swapAdapter(null, true);
	}
}
