package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hu.dalvotra.android.lire.backend.dao.response.LoggedinResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.LoginActivity;
import hu.dalvotra.android.lire.ui.activity.SettingsActivity;
import hu.dalvotra.android.lire.ui.dialog.LegalDialog;
import hu.dalvotra.android.lire.util.SettingsUtil;

/**
 * Start, terms, login and logout; the app settings; the login state rules and the error paths of
 * a server call.
 */
public class AccountTest extends AppTest {

	/** Job 1: the terms from the login screen, the Facebook login to Browse, and Settings' logout. */
	@Test
	public void acceptTermsLogInAndLogOut() throws Exception {
		System.setProperty("facebook.user.id", "100001");
		LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		login.findViewById(R.id.fyi_text).performClick();
		LegalDialog legal = (LegalDialog) ShadowDialog.getLatestDialog();
		assertTrue(legal.isShowing());
		legal.findViewById(R.id.accept_button).performClick();
		assertFalse(legal.isShowing());
		assertTrue(SettingsUtil.hasLegalAccepted());

		login.findViewById(R.id.fb_button).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(BrowseActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loggedInOnServer());

		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.logout_button).performClick();
		Intent restart = waitForStarted(LoginActivity.class);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(loggedInOnServer());
	}

	/** Asks the server, with the app's session, whether it is logged in. */
	private static boolean loggedInOnServer() throws Exception {
		final Object[] answer = new Object[1];
		RestFactory.getStatefullRest().doGet("user/me/loggedin", LoggedinResponse.class, new RestCallFinishListener() {
			@Override
			public void onFinish(Object result) {
				answer[0] = result;
			}

			@Override
			public void onException(Exception e) {
				answer[0] = e;
			}
		});
		waitFor(() -> answer[0] != null);
		return ((LoggedinResponse) answer[0]).loggedIn;
	}
}
