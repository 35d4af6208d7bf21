/*
 * Resolves the activity name and binds the two audio services through Host. It then builds the
 * activity up to resumed and delivers every service intent started during setup. The decor view is
 * laid out at a fixed 480x800, its visible non-empty texts are printed depth-first, and it is
 * drawn into a PNG of the same size. NATIVE graphics mode is what makes the canvas draw real
 * pixels.
 */
package com.mivorio.dev476632.app636535;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher activity of the manifest, or the one named by
 * -Dactivity, through its lifecycle to resumed. Prints the texts its window shows and writes the
 * window to target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("activity");
		// A name with no dot gets the package prefixed: -Dactivity=Audio164692 becomes
		// com.mivorio.dev476632.app636535.Audio164692.
		if (name == null || name.isEmpty())
		{
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
			ResolveInfo launcher = Host.app().getPackageManager().queryIntentActivities(main, 0).get(0);
			name = launcher.activityInfo.name;
		}
		else if (!name.contains("."))
		{
			name = Host.app().getPackageName() + "." + name;
		}
		// Services are bound before the activity is built, so binds made during its lifecycle find
		// them.
		Host host = new Host().bindServices();
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		// Runs after setup so intents started in onCreate through onResume reach their services.
		host.runServices();
		Activity activity = controller.get();
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		System.out.println("Started " + name);
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		// Hidden or gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
