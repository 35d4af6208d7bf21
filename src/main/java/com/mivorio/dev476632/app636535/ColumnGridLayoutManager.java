package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, widens the requested column count so each column stays close to the reference
 * width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Held weakly so a detached RecyclerView is not kept alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;

	protected final int computeSpanCount(int requestedSpanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
		{
			return requestedSpanCount;
		}

		// Wait for the view to be active before trying to calculate the number of columns.
		if (recyclerView.getWidth() == 0)
		{
			// Try again once the view is ready.
			final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			// The listener removes itself after one layout pass and then recomputes.
			observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return requestedSpanCount;
		}

		// Only adjust the number of columns on large screens.
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			int viewWidth = recyclerView.getWidth();

			// Calculate the preferred number of columns, based on the requested number of columns.
			int idealColumnWidth = ScreenUtils.getReferenceWidth(context) / requestedSpanCount;
			int checkCount;
			int bestCount = requestedSpanCount;
			int lowDiff = Integer.MAX_VALUE;
			int lowColumnWidth;
			int colDiff = Integer.MAX_VALUE;
			// Try up to eight more columns than requested, stopping once the fit gets worse.
			for (int delta = 0; delta < 9; ++delta)
			{
				checkCount = requestedSpanCount + delta;
				lowColumnWidth = viewWidth / checkCount;
				int diff = Math.abs(lowColumnWidth - idealColumnWidth);
				if (diff < lowDiff)
				{
					bestCount = checkCount;
					lowDiff = diff;
				}
				else if (diff > colDiff)
				{
					return bestCount;
				}
				colDiff = diff;
			}
			return bestCount;
		}

		// Use the requested number of columns.
		return requestedSpanCount;
	}

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// The computed count is applied through the superclass, so spanCount keeps the requested
		// count and each recompute starts from it.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			final RecyclerView view = recyclerView;
			//noinspection deprecation
			if (Build.VERSION.SDK_INT < 16)
			{
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Applied as in onAttachedToWindow, keeping the requested count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
