package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;

import org.apache.http.HttpException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.UserSettingsRequest;
import hu.dalvotra.android.lire.backend.dao.response.LoggedinResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserSettingsResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.LoginRequiredException;
import hu.dalvotra.android.lire.social.google.GoogleAuthWebDialog;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.LegalActivity;
import hu.dalvotra.android.lire.ui.activity.LoginActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.SettingsActivity;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.dialog.LegalDialog;
import hu.dalvotra.android.lire.util.SettingsUtil;

/**
 * Start, terms, login and logout; the app settings; the login state rules and the error paths of
 * a server call.
 */
public class AccountTest extends AppTest {

	/** Job 1: the terms from the login screen, the Facebook login to Browse (opened once), and Settings' logout. */
	@Test
	public void acceptTermsLogInAndLogOut() throws Exception {
		System.setProperty("facebook.user.id", "100001");
		LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		login.findViewById(R.id.fyi_text).performClick();
		LegalDialog legal = (LegalDialog) ShadowDialog.getLatestDialog();
		assertTrue(legal.isShowing());
		settle();
		assertTermsPage((WebView) legal.findViewById(R.id.webView), "legal/toslogin.css");
		legal.findViewById(R.id.accept_button).performClick();
		assertFalse(legal.isShowing());
		assertTrue(SettingsUtil.hasLegalAccepted());

		login.findViewById(R.id.fb_button).performClick();
		waitFor(() -> login.isFinishing());
		waitForStarted(BrowseActivity.class);
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("Browse opened once", again == null || !again.getComponent().getClassName().equals(BrowseActivity.class.getName()));
		assertTrue(loggedInOnServer());

		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.logout_button).performClick();
		Intent restart = waitForStarted(LoginActivity.class);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(loggedInOnServer());
	}

	/**
	 * Job 19: a switch's change reaches user/me/settings on leaving the screen and the screen reads
	 * the server's settings back; YouTube upload opens the Google sign-in.
	 */
	@Test
	public void settingsPersistAndYouTubeUploadSignsInToGoogle() throws Exception {
		login("300019");
		ActivityController<SettingsActivity> controller = build(SettingsActivity.class, new Intent()).setup();
		settle();
		SettingsActivity settings = controller.get();
		LireSwitch reporter = (LireSwitch) settings.findViewById(R.id.reporter_switch);
		assertFalse(reporter.isChecked());
		tap(reporter);

		LireSwitch google = (LireSwitch) settings.findViewById(R.id.google_switch);
		tap(google);
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn instanceof GoogleAuthWebDialog && signIn.isShowing());
		WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?") && url.contains(GoogleAuthWebDialog.YOUTUBE_SCOPE));
		// The code comes percent-encoded and followed by the granted scope, as Google redirects.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:9672/?code=4%2Fyt-code-1&scope=email%20profile");
		waitFor(() -> google.isChecked() && google.isEnabled());
		assertFalse(signIn.isShowing());

		controller.close();
		settle();
		UserSettingsResponse saved = serverSettings();
		assertTrue(saved.reporter);
		assertTrue(saved.uploadToYouTube);
		assertEquals("google-4/yt-code-1", saved.googleAccount);

		// Changed elsewhere (the user's other device), the server's value shows on the next visit.
		UserSettingsRequest elsewhere = new UserSettingsRequest();
		elsewhere.reporter = false;
		call(callback -> UserUtil.updateUserSettings(elsewhere, callback));
		SettingsActivity again = start(SettingsActivity.class, new Intent());
		assertFalse(((LireSwitch) again.findViewById(R.id.reporter_switch)).isChecked());
	}

	/** Job 23: the terms page (Settings' legal row) shows tos.html with its css, as job 1's terms dialog does. */
	@Test
	public void termsOfServiceShowWithTheirCss() throws Exception {
		login("100001");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.legal_bar).performClick();
		LegalActivity legal = start(LegalActivity.class, waitForStarted(LegalActivity.class));
		assertTermsPage((WebView) legal.findViewById(R.id.webView), "legal/tos.css");
	}

	/**
	 * A restart with a valid Facebook token but a session the server no longer knows: the state
	 * goes from the check (transient) to logged out, and the login runs again by itself to Browse.
	 */
	@Test
	public void restartWithExpiredSessionLogsInAgainByItself() throws Exception {
		login("100003");
		// The app ends, and meanwhile the server forgets the session.
		close();
		call(callback -> RestFactory.getStatefullRest().doPost("user/logout", null, null, callback));
		assertFalse(loggedInOnServer());

		LoginActivity restarted = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> restarted.isFinishing());
		assertTrue(loggedInOnServer());
	}

	/**
	 * A server error reaches the caller's onException and keeps the login; a 401 becomes
	 * LoginRequiredException and, through the login-state listener, logs the app out, so the next
	 * login really signs in again.
	 */
	@Test
	public void serverErrorReachesCallerAnd401LogsOut() throws Exception {
		login("100003");
		assertTrue(call(callback -> UserUtil.getUserProfile(999999, callback)) instanceof HttpException);
		assertNotNull(AccessToken.getCurrentAccessToken());
		assertTrue(loggedInOnServer());

		call(callback -> RestFactory.getStatefullRest().doPost("user/logout", null, null, callback));
		assertTrue(call(callback -> UserUtil.getMyProfile(callback)) instanceof LoginRequiredException);
		settle();
		assertNull(AccessToken.getCurrentAccessToken());

		// The app starts again: the screens of the first login no longer run.
		close();
		LoginActivity again = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		again.findViewById(R.id.fb_button).performClick();
		waitFor(() -> again.isFinishing());
		assertTrue(loggedInOnServer());
	}

	/**
	 * The player opened from a push after the server forgot the session: its screens hear of the
	 * login once, when the login run again by itself has finished.
	 */
	@Test
	public void playerFromAPushHearsOfTheRenewedLoginOnce() throws Exception {
		login("100003");
		close();
		call(callback -> RestFactory.getStatefullRest().doPost("user/logout", null, null, callback));
		StreamDataResponse stream = new StreamDataResponse();
		stream.id = 1;
		ActivityController<PlayerActivity> controller = build(PlayerActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra(PlayerActivity.STREAM_DATA, stream));
		int[] finished = new int[1];
		controller.get().addLoginStateChangeListener(new LireFragment() {
			@Override
			public void onLoginFinished() {
				finished[0]++;
			}
		});
		controller.setup();
		waitFor(() -> finished[0] > 0);
		settle();
		assertEquals(1, finished[0]);
	}

	private static void assertTermsPage(WebView web, String css) throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertNotNull("page loaded", page);
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains("<h1>Terms of service</h1>"));
		Matcher link = Pattern.compile("<link rel=\"stylesheet\" type=\"text/css\" href=\"([^\"]+)\"").matcher(page.data);
		assertTrue(link.find());
		assertEquals(css, link.group(1));
		RuntimeEnvironment.getApplication().getAssets().open(css).close();
	}

	private static UserSettingsResponse serverSettings() throws Exception {
		return (UserSettingsResponse) call(callback -> UserUtil.getUserSettings(callback));
	}

	/** Asks the server, with the app's session, whether it is logged in. */
	private static boolean loggedInOnServer() throws Exception {
		return ((LoggedinResponse) call(callback -> RestFactory.getStatefullRest().doGet("user/me/loggedin", LoggedinResponse.class, callback))).loggedIn;
	}
}
