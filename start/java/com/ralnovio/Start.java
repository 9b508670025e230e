/*
 * Polls the running app in 50 ms steps until 5 seconds pass without a new screen. Each step
 * advances the main looper's clock by 50 ms and also sleeps 50 ms of real time, because the
 * simulated clock does not wait for answers from the server. Each step follows any activity the
 * current one started, prints a newly shown dialog, and prints a new toast. printTexts walks the
 * visible views depth first and prints each non-empty text, or the hint in its place.
 */
package com.ralnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/**
 * Starts the server stand-in and then the app, as the host would: it launches the manifest's
 * launcher activity and each activity that is started after it, lets the main looper run and
 * prints each screen it reaches with the texts it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ContentServer.start(ContentServer.PORT);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = launch(intent);
		Dialog dialog = null;
		CharSequence toast = null;
		// quiet counts the milliseconds since the last new activity or dialog, which reset it to
		// 0. Toasts do not reset it, so the run ends after 100 steps without a new screen.
		for (long quiet = 0; quiet < 5000; quiet += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			// Only intents started by the current activity are followed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = launch(next);
				quiet = 0;
			}
			// Compared by identity, so each dialog is printed once, and only while it is showing.
			if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
				dialog = ShadowDialog.getLatestDialog();
				print("Dialog", dialog.getWindow().getDecorView());
				quiet = 0;
			}
			// Compared by identity, so the same toast text object is not printed twice.
			if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("Toast: " + toast);
			}
		}
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, and asSubclass throws if that class is not
		// an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs the work posted during setup before the screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(type.getSimpleName(), activity.getWindow().getDecorView());
		return activity;
	}

	private static void print(String screen, View root) {
		System.out.println("== " + screen + " ==");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any of its parents is not visible, so hidden subtrees
		// are skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields show what they ask for.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
