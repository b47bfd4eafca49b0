package hu.dalvotra.android.lire;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SmokeTest extends AppTest {
	@Test
	public void loginReachesBrowse() throws Exception {
		assertNotNull(login("100001"));
	}
}
