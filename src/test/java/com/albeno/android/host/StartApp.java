package com.albeno.android.host;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albeno.android.R;
import com.albeno.android.ui.login.LoginAct;

import com.albeno.android.ui.main.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the server stand-in (stubs/server, seed from -Dseed=..., default stubs/seed.json), then
 * the app the way its launcher does, with Robolectric as its host: opens MainTabActivity,
 * prints the texts its first screen shows and writes a picture of it to target/start-screen.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Native graphics: one bitmap is decoded on this thread first, or the first decode on a
		// picture loader's thread can abort the JVM (JniConstants cannot find its classes there).
		File first = File.createTempFile("first-decode", ".png");
		try (FileOutputStream out = new FileOutputStream(first)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(first.getPath());
		first.delete();
		StubServer.start(System.getProperty("seed", "stubs/seed.json"), StubServer.PORT);
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = tabs.get();
		ShadowLooper.idleMainLooper();
		show(main, "start-screen.png");
		String login = System.getProperty("login");
		if (login != null) {
			// -Dlogin=id:password: log in from the messages tab as a user would.
			main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.loginBtn).performClick();
			tabs.pause();
			Intent intent = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
			ActivityController<LoginAct> loginScreen = Robolectric.buildActivity(LoginAct.class, intent).setup();
			((EditText) loginScreen.get().findViewById(R.id.loginIdEdit)).setText(login.split(":")[0]);
			((EditText) loginScreen.get().findViewById(R.id.pswEdit)).setText(login.split(":")[1]);
			loginScreen.get().findViewById(R.id.loginBtn).performClick();
			for (int i = 0; i < 300 && !loginScreen.get().isFinishing(); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			show(loginScreen.get(), "login-screen.png");
			loginScreen.pause().stop().destroy();
			tabs.resume();
			// Idles until the list's task and the picture loader's downloads are done (15 s at most).
			ThreadPoolExecutor pictures = AppTestBase.picturePool(main);
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			for (int i = 0, quiet = 0; i < 1500 && quiet < 10; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
				quiet = AppTestBase.busy(tasks) || AppTestBase.busy(pictures) ? 0 : quiet + 1;
			}
			show(main, "after-login.png");
		}
	}

	private static void show(Activity screen, String file) throws Exception {
		View decor = screen.getWindow().getDecorView();
		System.out.println("---- " + screen.getClass().getSimpleName() + " ----");
		printTexts(decor);
		if (decor.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", file);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
