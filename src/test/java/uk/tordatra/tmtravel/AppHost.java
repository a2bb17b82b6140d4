package uk.tordatra.tmtravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.tordatra.tmtravel.stubs.BusApiServer;

/**
 * The host's part of a run in Robolectric, for the start and the tests: it starts the local bus
 * data API and points the app at it, gives the device an enabled GPS provider with a fix, runs each
 * service the app starts on a worker thread, opens each activity it starts, and runs the main
 * looper until the app is idle.
 */
public class AppHost {

	public static final double MY_LATITUDE = 50.4619;
	public static final double MY_LONGITUDE = -3.5253;

	private static BusApiServer server;
	private static AppHost last;

	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app started for other apps (the browser). */
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	public Activity current;
	public boolean print;
	private ActivityController<? extends Activity> controller;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final List<Future<?>> pending = new ArrayList<Future<?>>();
	private int screens = 0;

	public AppHost() {
		if (last != null) {
			last.stopRefreshTimer();
		}
		last = this;
		server();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(MY_LATITUDE);
		fix.setLongitude(MY_LONGITUDE);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The support library's TintResources load drawable classes named in XML through the system
		// class loader, which holds the plain android-all jar: a ProgressDialog's spinner then fails
		// to inflate. One spinner made here caches the sandbox's class for them.
		new android.widget.ProgressBar(app);
	}

	/**
	 * Stops the map's 30 s refresh timer left by the test before, whose requests would otherwise
	 * take the place of this test's in the app's Singleton.
	 */
	private void stopRefreshTimer() {
		if (current instanceof FragmentActivity) {
			Fragment map = ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("mapTab");
			if (map instanceof MapTabFragment && ((MapTabFragment) map).refreshTimer != null) {
				((MapTabFragment) map).refreshTimer.cancel();
			}
		}
	}

	/** The local API, started once per JVM on a free loopback port, with the app's setting pointing at it. */
	public static synchronized BusApiServer server() {
		if (server == null) {
			server = BusApiServer.start(0);
		}
		System.setProperty("tmtravel.api.base", server.baseUrl());
		return server;
	}

	/**
	 * Points the app at a second local server that fails each path starting with one of these
	 * with a 500 and answers every other path as the local API does.
	 */
	public static void failing(final String... paths) {
		final String base = server().baseUrl();
		try {
			HttpServer partial = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			partial.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getRawPath();
				byte[] body = new byte[0];
				if (Arrays.stream(paths).noneMatch(path::startsWith)) {
					try (InputStream in = new URL(base + path).openStream()) {
						body = in.readAllBytes();
					}
				}
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			partial.start();
			System.setProperty("tmtravel.api.base", "http://127.0.0.1:" + partial.getAddress().getPort());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher and runs it until it is idle. */
	public Activity launch() {
		open(new Intent(app, SplashScreen.class));
		idle();
		return current;
	}

	/** Runs the app until nothing more happens: a quiet spell with no work left. */
	public void idle() {
		long quietSince = System.nanoTime();
		long deadline = quietSince + Duration.ofSeconds(30).toNanos();
		while (System.nanoTime() < deadline) {
			if (step()) {
				quietSince = System.nanoTime();
			} else if (System.nanoTime() - quietSince > Duration.ofMillis(400).toNanos()) {
				return;
			}
		}
	}

	/** Runs the app until the condition holds; fails after 20 seconds. */
	public void runUntil(BooleanSupplier condition) {
		long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("the app did not get there in time");
			}
			step();
		}
	}

	/** One turn of the host: the main looper, then the started services and activities. */
	private boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			runService(intent);
			busy = true;
		}
		pending.removeIf(AppHost::finished);
		busy |= !pending.isEmpty();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			open(intent);
			busy = true;
		}
		if (!busy) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return busy;
	}

	/** Whether the service has returned; one that threw fails the run with its exception. */
	private static boolean finished(Future<?> service) {
		if (!service.isDone()) {
			return false;
		}
		try {
			service.get();
		} catch (ExecutionException e) {
			throw new AssertionError("a service threw", e.getCause());
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return true;
	}

	private void runService(final Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			final IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
			final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			pending.add(worker.submit(() -> {
				handle.invoke(service, intent);
				return null;
			}));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void open(Intent intent) {
		if (intent.getComponent() == null) {
			outsideIntents.add(intent);
			return;
		}
		if (current != null) {
			show(current.getClass().getSimpleName() + " finishes");
			if (current.isFinishing()) {
				controller.pause().stop().destroy();
			}
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		current = controller.get();
	}

	/** The current activity's controller, to pause and resume it as the system would. */
	public ActivityController<? extends Activity> controller() {
		return controller;
	}

	/** The dialog showing on top, if any. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Every text the user can see: the current activity's, then the showing dialog's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(current.getWindow().getDecorView(), texts);
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Whether some visible view shows this text, in whole or in part. */
	public boolean shows(String text) {
		for (String shown : texts()) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** When printing: the screen's texts to the output, and its picture to target/screen-N.png. */
	public void show(String title) {
		if (!print) {
			return;
		}
		System.out.println("== " + title + ": " + String.join(" | ", texts()));
		View root = current.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		if (dialog() != null) {
			View top = dialog().getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File file = new File("target", "screen-" + (++screens) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		System.out.println("   picture: " + file.getPath());
	}
}
