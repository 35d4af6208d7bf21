/*
 * Fills the screen with a two-column grid; setupContentView runs from MivorioActivity.onCreate.
 * ActivityAdapter turns each class name into a ComponentName inside the app's package. It looks
 * that component up through PackageManager to get its manifest label and icon, and starts it when
 * the cell is tapped.
 */
package com.mivorio.dev476632.app636535;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen whose content is a grid with one cell per entry of getActivityClasses(): the label and
 * icon that the manifest gives that screen. A tap starts it.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
	protected DetachingRecyclerView recyclerView;

	@Override
	protected void setupContentView()
	{
		setContentView(R.layout.recycler_main);
		recyclerView = (DetachingRecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		// getActivityClasses() is read once here, so later changes to what it returns don't reach
		// the grid.
		recyclerView.setAdapter(new ActivityAdapter(getActivityClasses()));
	}

	final class ActivityAdapter extends RecyclerView.Adapter<CellHolder>
	{
		private final String[] names;

		ActivityAdapter(String[] names)
		{
			this.names = names;
		}

		@Override
		public CellHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new CellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(CellHolder holder, int position)
		{
			// Names are relative to the package: with package p and name X, the component is p.X.
			final ComponentName component = new ComponentName(getPackageName(), getPackageName() + "." + names[position]);
			PackageManager packageManager = getPackageManager();
			try
			{
				ActivityInfo info = packageManager.getActivityInfo(component, 0);
				holder.label.setText(info.loadLabel(packageManager));
				holder.icon.setImageDrawable(info.loadIcon(packageManager));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// With no manifest entry, the raw class name stands in as the label and no icon is
				// set.
				holder.label.setText(names[position]);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The component is captured per binding, so a recycled cell starts the screen
					// of the position it was last bound to.
					startActivity(new Intent().setComponent(component));
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return names.length;
		}
	}

	static final class CellHolder extends RecyclerView.ViewHolder
	{
		final ImageView icon;
		final TextView label;

		CellHolder(View view)
		{
			super(view);
			icon = (ImageView)view.findViewById(R.id.icon);
			label = (TextView)view.findViewById(R.id.label);
		}
	}
}
