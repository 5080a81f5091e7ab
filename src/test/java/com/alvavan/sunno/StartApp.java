package com.alvavan.sunno;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher under Robolectric as Android would,
 * for `start.seconds` seconds, and prints each screen reached. With `start.user` and
 * `start.password` it types them into the sign-in form and taps Sign in, as a user would. Not a
 * test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppHost host = new AppHost(System.out);
		host.launch(SplashScreen.class);
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
		String user = System.getProperty("start.user", "");
		if (!user.isEmpty()) {
			RegisterActivity form = host.runUntil(RegisterActivity.class, 10000);
			if (form != null) {
				((EditText) form.findViewById(R.id.registerUsernameEditText)).setText(user);
				((EditText) form.findViewById(R.id.registerPasswordEditText)).setText(System.getProperty("start.password", ""));
				form.findViewById(R.id.registerSignInButton).performClick();
			}
		}
		host.run(Math.max(0, end - System.currentTimeMillis()));
	}
}
