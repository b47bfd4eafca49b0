package hu.dalvotra.android.lire;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

import hu.dalvotra.android.lire.ui.activity.LoginActivity;

public class SmokeTest extends AppTest {
	@Test
	public void loginScreenOpens() throws Exception {
		LoginActivity a = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNotNull(a.findViewById(R.id.fb_button));
	}
}
