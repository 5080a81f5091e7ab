package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.alvavan.sip.activity.Options;

import org.junit.Test;

/** J1: the splash, then the sign-in form; in a test build the Options screen first. */
public class SplashTest extends JobTest {
	@Test
	public void touchLeadsToSignIn() {
		RegisterActivity register = startApp();
		assertNotNull(register);
		assertTrue(AppHost.texts(register.getWindow().getDecorView()).contains("Sign in"));
	}

	@Test
	public void optionsComeFirstInATestBuild() {
		Activity splash = host.launch(SplashScreen.class);
		// The bundled myconfig is the live build's (option=0); a test build's myconfig has option=1.
		SunnoFactory.setConfiguration("option", "1");
		host.run(200);
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Options options = host.runUntil(Options.class, 3000);
		assertNotNull(options);
		((Spinner) options.findViewById(R.id.frameSpinner)).setSelection(2);
		click(options, R.id.saveButton);
		assertNotNull(host.runUntil(RegisterActivity.class, 3000));
		assertEquals(4, SunnoFactory.getUser().getAudioFrame());
	}
}
