/*
 * Base for the Robolectric tests. One ShopServer is started before each test class and stopped
 * after it, and is kept in a static field that the subclasses read. The helpers open step 1 and
 * poll until background work has produced what a test needs.
 */
package se.lorsania.faktum.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.lorsania.faktum.stub.ShopServer;

/**
 * Runs the app under Robolectric against the shop server stand-in, started for each class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	static ShopServer shop;
	/** The controller of the last step 1 that startMain opened. */
	static ActivityController<MainActivity> run;

	@BeforeClass
	public static void startShop() throws Exception {
		shop = ShopServer.start();
	}

	@AfterClass
	public static void stopShop() {
		shop.stop();
	}

	/** Lets background tasks and the main looper run until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fifteen seconds in all. Each round sleeps 20 ms so background threads can finish, then
		// idles the looper to run what they posted.
		long end = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Step 1 as the launcher opens it, once its products show. */
	static MainActivity startMain() throws Exception {
		// setup drives create, start and resume. The controller is kept in run so a test can later
		// pause or recreate this same activity.
		run = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = run.get();
		waitFor(() -> text(main, R.id.s1_pris2).length() > 0);
		return main;
	}
}
