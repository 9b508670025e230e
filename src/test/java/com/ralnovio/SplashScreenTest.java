/*
 * Runs SplashScreen through its start paths: no stored code shows the common look and opens Search
 * after about two seconds, a stored code logs in and opens Main, a stopped server offers retry and
 * close, an unknown code toasts and opens Search, and the mcc999 resource set opens Login.
 * storeCode writes the code to the Prefs preferences before the activity is built.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends Harness {

	/**
	 * The next activity starts only after a delay or a server answer, so the looper is run until
	 * one appears; the one-element array carries the Intent out of the anonymous Callable.
	 */
	private Intent awaitNextActivity(final SplashScreen splash) throws Exception {
		final Intent[] next = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	private void storeCode(String code) {
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", code).commit();
	}

	@Test
	public void withoutStoredCodeShowsCommonLookAndOpensSearchAfterTwoSeconds() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		TextView loading = (TextView) splash.findViewById(R.id.loading);
		assertEquals(splash.getString(R.string.loading), loading.getText().toString());
		assertEquals(app.getCommonColor("splashscreen_label_color"), loading.getCurrentTextColor());
		assertEquals(R.drawable.common_background_splashscreen,
				shadowOf(splash.findViewById(R.id.splashscreen_background).getBackground()).getCreatedFromResId());

		long start = System.currentTimeMillis();
		Intent next = awaitNextActivity(splash);
		// Each await step advances the looper clock 20 ms and sleeps 20 ms, so a two-second delay
		// also takes about two seconds of real time; 1900 leaves slack.
		assertTrue(System.currentTimeMillis() - start >= 1900);
		assertEquals(Search.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withStoredCodeLogsInAndOpensMain() throws Exception {
		storeCode("vvrood");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(Main.class.getName(), awaitNextActivity(splash).getComponent().getClassName());
		assertEquals("VV Rood", app.getSubApp().getString("name"));
		// The login also records vvrood as the first favorite and makes its logo available.
		assertEquals("vvrood", app.readFavorites().get(0).getCode());
		assertNotNull(app.getLogo(splash, "vvrood"));
	}

	@Test
	public void withoutServerOffersRetryAndClose() throws Exception {
		storeCode("vvrood");
		// With the server down the login fails and the no_connection dialog waits with nothing
		// started; the server is restarted before retry, so the second attempt reaches Main.
		ContentServer.stop();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		awaitResponses();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.no_connection_title), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());

		ContentServer.start(ContentServer.PORT);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Main.class.getName(), awaitNextActivity(splash).getComponent().getClassName());

		// The first splash is paused, then a second one meets a stopped server again and its
		// negative button finishes it.
		splash.onPause();
		ContentServer.stop();
		splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		awaitResponses();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitResponses();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void unknownStoredCodeShowsTheErrorAndOpensSearch() throws Exception {
		storeCode("bestaatniet");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(Search.class.getName(), awaitNextActivity(splash).getComponent().getClassName());
		// The toast names the unknown stored code before Search opens.
		assertEquals("Onbekende code: bestaatniet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void loginScreenFlagOpensLoginWhereACodeOpensMain() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = awaitNextActivity(splash);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		// Login is built from the Intent the splash started; typing vvrood and pressing
		// login_button opens Main.
		final Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		((TextView) login.findViewById(R.id.search)).setText("vvrood");
		login.findViewById(R.id.login_button).performClick();
		awaitResponses();
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
