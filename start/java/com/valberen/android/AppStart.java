package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valberen.android.wheel.WheelView;
import com.valberen.android.wheel.adapter.WheelViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start (README, "Start"): launches the app the way its host does, against the stub server.
 * It starts the stub server on a free port, points the server address setting at it, resolves the
 * manifest's MAIN/LAUNCHER activity through the package manager and starts it. Then it plays the
 * system's part until the screen settles: it runs the services the app starts and shows each
 * activity the app starts. It prints the texts of the screen the user ends up on and writes a PNG
 * of it to target/start/. Not a test: surefire leaves it out unless named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer();
		Preferences.serverAddress = "https://localhost:" + server.start(0);
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launcher, 0);
			ActivityInfo info = found.get(0).activityInfo;
			Activity screen = launch(Intent.makeMainActivity(new ComponentName(info.packageName, info.name)));
			screen = settle(screen);

			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<String>())) {
				System.out.println("  " + text);
			}
			File png = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
			png.getParentFile().mkdirs();
			View root = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + png.getPath());
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Runs the main looper, the started services and the started activities (the newest one is
	 * shown) until nothing has changed on screen for a second and a half, or 30 s have passed.
	 */
	private static Activity settle(Activity screen) throws Exception {
		long end = System.currentTimeMillis() + 30000, quietSince = System.currentTimeMillis();
		List<String> last = null;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service, started;
			while ((service = shadowOf(screen).getNextStartedService()) != null) {
				Robolectric.buildService(WebService.class, service).create().startCommand(0, 1);
				quietSince = System.currentTimeMillis();
			}
			if ((started = shadowOf(screen).getNextStartedActivity()) != null) {
				screen = launch(started);
				quietSince = System.currentTimeMillis();
			}
			List<String> now = texts(screen.getWindow().getDecorView(), new ArrayList<String>());
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
		return screen;
	}

	/**
	 * The texts of the TextViews and Buttons on screen (not those of the closed menu), in layout
	 * order, and the items of each wheel in brackets.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return into;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof WheelView) {
			// A wheel draws its items itself, from its adapter (a private field: the app never reads it).
			try {
				Field f = WheelView.class.getDeclaredField("mAdapter");
				f.setAccessible(true);
				WheelViewAdapter items = (WheelViewAdapter) f.get(view);
				String line = "";
				for (int i = 0; items != null && i < items.getItemsCount(); i++) {
					line += (i > 0 ? " | " : "") + ((TextView) items.getItem(i, null, (ViewGroup) view.getParent())
							.findViewById(R.id.text)).getText();
				}
				into.add("[" + line + "]");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}
}
