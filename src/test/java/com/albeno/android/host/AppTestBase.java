package com.albeno.android.host;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.albeno.android.AppContext;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String LOGIN_ID = "wanglaoshi";
	protected static final String PSW = "abc123";
	protected static final String MOBILE = "13800138000";
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start("stubs/seed.json", StubServer.PORT);
	}

	/** Lets the tasks still running finish inside this test, not in the next one. */
	@After
	public void drainTasks() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		Thread.sleep(50);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs the seed teacher in the way LoginAct does and returns the stored user. */
	protected User login() throws Exception {
		User user = ((AppContext) app()).getApiManager().login(LOGIN_ID, PSW);
		LoginPreference.getInstance(app()).updateUser(user);
		return user;
	}

	protected User storedUser() {
		return LoginPreference.getInstance(app()).getCurrentUser();
	}

	protected <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** An activity to call a screen's launcher from, where nothing in the app calls it. */
	protected Activity launcher() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return launch(screen, new Intent(app(), screen)).get();
	}

	/** The intent the app started last, or fails when it started none. */
	protected Intent nextStarted() {
		Intent intent = Shadows.shadowOf(app()).getNextStartedActivity();
		if (intent == null) {
			fail("no screen was started");
		}
		return intent;
	}

	/** Opens the screen of an intent the app started. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return launch(screen, intent).get();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Waits for an alert and returns its message, pressing its OK button. */
	protected String awaitAlert() throws InterruptedException {
		AlertDialog[] alert = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
					alert[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		String message = String.valueOf(Shadows.shadowOf(alert[0]).getMessage());
		alert[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Lays the screen out, as a frame would, on a 480 x 2000 pixel screen. */
	protected static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		view.performClick();
	}
}
