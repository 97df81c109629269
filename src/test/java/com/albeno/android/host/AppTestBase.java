package com.albeno.android.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.albeno.android.AppContext;
import com.albeno.android.R;
import com.albeno.android.model.User;
import com.albeno.android.preference.LoginPreference;
import com.albeno.android.util.AsyncImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		waitFor(() -> !busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR));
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

	/** Asks for a code on the screen and reads it off the server's console, as the SMS would bring it. */
	protected String requestCode(Activity screen, String mobile) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			type(screen, R.id.phoneEdit, mobile);
			click(screen, R.id.validBtn);
			assertEquals("验证码已发送至您的手机，请注意查收", awaitAlert());
		} finally {
			System.setOut(console);
		}
		Matcher m = Pattern.compile("code for " + mobile + ": (\\d{6})").matcher(printed.toString("UTF-8"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** True while the pool runs or holds a task. */
	protected static boolean busy(ThreadPoolExecutor pool) {
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	/** The picture loader's download threads (private to it, so read by reflection). */
	static ThreadPoolExecutor picturePool(Context context) throws Exception {
		Field executor = AsyncImageLoader.class.getDeclaredField("executor");
		executor.setAccessible(true);
		return (ThreadPoolExecutor) executor.get(AsyncImageLoader.getInstance(context, 0.1f, "guardian/cache"));
	}

	/** Waits until the picture loader has fetched what it was asked for and handed it on. */
	private void awaitPictures() throws Exception {
		ThreadPoolExecutor pool = picturePool(app());
		Thread.sleep(50);
		waitFor(() -> !busy(pool));
	}

	private static Bitmap bitmap(View row, int id) {
		Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * Binds a new row to position late, whose pictures are not loaded yet, and reuses it at once
	 * for position own, whose pictures are; checks that the row keeps own's picture in imageId once
	 * late's pictures have arrived, and returns the row.
	 */
	protected View reusedRow(ListView list, int own, int late, int imageId) throws Exception {
		View cached = list.getAdapter().getView(own, null, list);
		awaitPictures();
		View row = list.getAdapter().getView(late, null, list);
		list.getAdapter().getView(own, row, list);
		awaitPictures();
		assertSame(bitmap(cached, imageId), bitmap(row, imageId));
		return row;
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
