package com.alvavan.sunno;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher under Robolectric as Android would,
 * for `start.seconds` seconds, and prints each screen reached. Not a test: surefire runs it only
 * when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppHost host = new AppHost(System.out);
		host.launch(SplashScreen.class);
		host.run(Long.getLong("start.seconds", 30) * 1000);
	}
}
