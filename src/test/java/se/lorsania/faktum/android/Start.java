/*
 * Finds the launcher activity the way a device would, from the manifest's launch Intent, so
 * whatever activity the manifest names is the one shown. print then walks the finished view tree
 * depth first.
 */
package se.lorsania.faktum.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here; not a test. It starts the shop stand-in,
 * opens the launcher activity as Android's launcher does, waits for the products, prints the
 * texts on screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is found by name from the manifest, so asSubclass throws if it is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		waitFor(() -> text(screen, R.id.s1_pris2).length() > 0);

		View root = screen.getWindow().getDecorView();
		print(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream png = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("screen written to target/start.png");
	}

	static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println("| " + (((TextView) view).length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
