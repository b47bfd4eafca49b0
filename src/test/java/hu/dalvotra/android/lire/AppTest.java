package hu.dalvotra.android.lire;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import hu.dalvotra.android.lire.backend.rest.core.RestBase;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.util.ANGLLocationManager;
import hu.dalvotra.android.lire.util.BackgroudLocationService;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.LoginActivity;
import stubs.server.ReplacementServer;

/**
 * Base of the job tests: the replacement server on a free port of this machine, the app's settings
 * pointed at it, and the device's part (a location fix) as a host gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ReplacementServer server;

	/** The screens that the test has started and not yet closed, oldest first. */
	private static final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		if (server == null) {
			server = ReplacementServer.start(0);
		}
		System.setProperty("lire.server.url", server.getBaseUrl());
		System.setProperty("lire.help.url", server.getBaseUrl() + "angl_help/");
		LoginManager.getInstance().logOut();
		// The host is a phone's touch screen: its windows open in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		Application app = RuntimeEnvironment.getApplication();
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "host-device-1");
		// The host binds the app's location service as Android would.
		Intent bind = new Intent(app, BackgroudLocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.setupService(BackgroudLocationService.class).onBind(bind));
		// and, as Android, calls no onServiceDisconnected when a screen unbinds it.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** A test's screens end with it, as a phone's do when the app ends, before the next test begins. */
	@After
	public void closeScreens() throws Exception {
		close();
	}

	/**
	 * Closes (pauses, stops, destroys) the screens started so far, newest first, as the host does
	 * at a restart or when they are left, then lets their requests come back, so that no answer
	 * lands after a later login.
	 */
	protected static void close() throws Exception {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).close();
		}
		screens.clear();
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(RestBase.class, "EXECUTOR");
		// Quiet twice in a row: a request handed to a worker a moment ago may not count as active yet.
		int[] quiet = new int[1];
		waitFor(() -> {
			quiet[0] = requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
			return quiet[0] > 1;
		});
	}

	/** Runs the main looper until the condition holds, while the app's requests finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets the app's pending requests finish. */
	protected static void settle() throws Exception {
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static void giveLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
		// The app's location client is static: it keeps the Application of the test that first
		// started it, and Robolectric gives each test a new one. The fix goes to that one too.
		LocationManager clientLm = locationClientManager();
		if (clientLm != null && clientLm != lm) {
			shadowOf(clientLm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(clientLm).simulateLocation(location);
		}
	}

	private static LocationManager locationClientManager() {
		GoogleApiClient client = ReflectionHelpers.getStaticField(ANGLLocationManager.class, "locationApiClient");
		return client == null ? null : (LocationManager) client.getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	/**
	 * A user's way in: the launcher, the Facebook button (the stand-in signs in the user that the
	 * facebook.user.id setting names), and on to Browse. Returns the Browse activity.
	 */
	protected static BrowseActivity login(String facebookId) throws Exception {
		System.setProperty("facebook.user.id", facebookId);
		LoginActivity loginActivity = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		loginActivity.findViewById(R.id.fb_button).performClick();
		waitFor(() -> shadowOf(loginActivity).getNextStartedActivity() != null || loginActivity.isFinishing());
		assertTrue("login reached Browse", loginActivity.isFinishing());
		return start(BrowseActivity.class, new Intent());
	}

	/** A finger pulling a pull-to-refresh view down from its top and letting go. */
	protected static void pull(View pullToRefresh) {
		long t = SystemClock.uptimeMillis();
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 1000; y += 20) {
			pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
	}

	/** A finger's tap on a view. */
	protected static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Waits until the app starts an activity of the class (passing over the others it starts) and returns its intent. */
	protected static Intent waitForStarted(Class<? extends Activity> activityClass) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs one of the app's server calls and waits for its answer: the response, or the exception it gave. */
	protected static Object call(Consumer<RestCallFinishListener> request) throws Exception {
		final Object[] answer = new Object[1];
		final boolean[] done = new boolean[1];
		request.accept(new RestCallFinishListener() {
			@Override
			public void onFinish(Object result) {
				answer[0] = result;
				done[0] = true;
			}

			@Override
			public void onException(Exception e) {
				answer[0] = e;
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		return answer[0];
	}

	/** A screen that the test drives itself; close() and the end of the test close it. */
	protected static <T extends Activity> ActivityController<T> build(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		screens.add(controller);
		return controller;
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) throws Exception {
		ActivityController<T> controller = build(activityClass, intent).setup();
		settle();
		return controller.get();
	}

	/**
	 * The host gives a back camera and the camera feature. The app reads the feature when it
	 * starts (LireApplication.HAS_CAMERA), so the application's onCreate runs again, as on a device
	 * that has a camera from the start.
	 */
	protected static void giveBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		app.onCreate();
	}
}
