package com.ralnovio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnovio.http.HttpRequestServiceHelper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ContentServer;

/**
 * Starts the server stand-in and lets the main looper run until the app's requests have answered.
 */
public abstract class Harness {

	protected RalnovioApplication app;

	@Before
	public void setUpHarness() throws Exception {
		ContentServer.start(ContentServer.PORT);
		ReflectionHelpers.<List<?>>getStaticField(HttpRequestServiceHelper.class, "sHandlers").clear();
		app = (RalnovioApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until no request is out. */
	public static void awaitResponses() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.<List<?>>getStaticField(HttpRequestServiceHelper.class, "sPendingRequests").isEmpty();
			}
		});
	}

	/** Runs the main looper, letting its clock follow, until the condition holds (at most 10 s). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", false);
	}

	/** Logs in to the subapp as a screen would, and waits for the answer. */
	protected void login(String code) throws Exception {
		HttpRequestServiceHelper.logintoSubapp(app, code, false, 0);
		awaitResponses();
	}
}
