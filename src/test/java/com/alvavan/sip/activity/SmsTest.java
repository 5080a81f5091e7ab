package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.HomeActivity;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.junit.Test;

public class SmsTest extends JobTest {
	/** J15: the Home row opens SMS; one MESSAGE a number, a status for each, the balance charged. */
	@Test
	public void sendsToEachNumberAndShowsTheirStatus() {
		HomeActivity home = home("alice", "alice123");
		row(home, R.id.homeListView, 2);
		SMS sms = host.runUntil(SMS.class, 5000);
		type(sms, R.id.to, " 65 9123 0002,abc");
		type(sms, R.id.message, "hello");
		click(sms, R.id.send_button);
		String status = awaitDialog("Sent", 15000);
		assertTrue(status, status.contains("6591230002 :Sent") && status.contains("abc :Failed"));
		assertEquals("25.20", provider.accounts.get("alice", "balance"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(500);
		assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("USD 25.20"));
	}

	/** Empty fields are refused; err=18 offers the top-up, whose button opens the buy-credit page; silence times out after 20 s. */
	@Test
	public void lowBalanceOffersTopupAndSilenceTimesOut() {
		HomeActivity home = home("bob", "bob123");
		row(home, R.id.homeListView, 2);
		SMS sms = host.runUntil(SMS.class, 5000);
		click(sms, R.id.send_button);
		assertTrue(dialogTexts().contains("Please provide number."));
		type(sms, R.id.to, "6591230001");
		click(sms, R.id.send_button);
		assertTrue(dialogTexts().contains("Please provide message."));
		type(sms, R.id.message, "hi");
		click(sms, R.id.send_button);
		assertTrue(awaitDialog("too low", 15000).contains("Buy credit"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(awaitIntent("type=buy-credit-wap", 5000));
		assertEquals("0.25", provider.accounts.get("bob", "balance"));

		provider.stop();
		provider = null;
		click(sms, R.id.send_button);
		host.run(15000);
		assertFalse(dialogTexts().contains("Sending"));
		assertTrue(awaitDialog("Sending", 10000).contains("6591230001 :Sending"));
	}

	/** Without a handphone number the SMS row asks to verify one, on the sign-in page, and opens no SMS screen. */
	@Test
	public void withoutHandphoneAsksToVerify() {
		HomeActivity home = home("carol", "carol123");
		row(home, R.id.homeListView, 2);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(awaitIntent("type=sign-in-wap", 5000));
		assertTrue(host.top() instanceof Sunno);
	}
}
