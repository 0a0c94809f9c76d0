/*
 * Launches the app in Robolectric and shows what it draws, so it can be run like a test from the
 * command line. It resolves the launcher activity, or the one named by a system property, and
 * builds it to the resumed state. It lets the harness deliver pending work, then prints the
 * visible texts in a depth-first walk and saves the rendered window as a PNG. The configuration
 * qualifiers give a 360 by 640 dp screen at xhdpi (2×), so the image is 720 by 1280 pixels.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Not a test: the README's start command. PlaybackHarness stands in for the system's services. Starts the app the way the home screen does (the
 * manifest's MAIN/LAUNCHER activity), or the activity named by -Dstart.activity, prints the texts
 * on screen and writes a screenshot to -Dstart.png (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// An empty property means that the launcher activity is used.
		String name = System.getProperty("start.activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			// The first matching activity is used. If none matches, get(0) throws.
			intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		} else {
			if (!name.contains(".")) {
				// A bare name gets this class's package added, so "Audio548754" becomes
				// "com.CalvoTra.Judika.Cinta.Karena.Cinta.Audio548754".
				name = getClass().getPackage().getName() + "." + name;
			}
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The harness is built before the activity so that it is in place when the activity is set
		// up.
		PlaybackHarness system = new PlaybackHarness(PlaybackHarness.DURATION);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		system.deliver();
		System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("start.png", "target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png);
	}

	private static void print(View view) {
		// Returning early also skips every child of a hidden view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view with no text prints its content description in brackets instead, which is how
		// icon-only views still appear in the output.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
