package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.HomeActivity;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmsTest extends JobTest {
	/** J15: the Home row opens SMS; numbers typed and picked from contacts; one MESSAGE a number, a status for each, the balance charged. */
	@Test
	public void sendsToEachNumberAndShowsTheirStatus() {
		HomeActivity home = home("alice", "alice123");
		row(home, R.id.homeListView, 2);
		SMS sms = host.runUntil(SMS.class, 5000);
		type(sms, R.id.to, " 65 9123 0003,abc");
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		click(sms, R.id.add_button);
		row(host.runUntil(GetContact2.class, 5000), R.id.listview, 0);
		((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
		host.run(500);
		type(sms, R.id.message, "hello");
		click(sms, R.id.send_button);
		String status = awaitDialog("Sent", 15000);
		assertTrue(status, status.contains("6591230003 :Sent\nabc :Failed\n6591230002 :Sent"));
		assertEquals("24.90", provider.accounts.get("alice", "balance"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(500);
		assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("USD 24.90"));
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

	/** The status waits for every number's reply, whatever their order; a screen left before then shows no status later. */
	@Test
	public void statusWaitsForAllRepliesAndNotAfterLeaving() {
		HomeActivity home = home("alice", "alice123");
		row(home, R.id.homeListView, 2);
		SMS sms = host.runUntil(SMS.class, 5000);
		type(sms, R.id.to, "6591230003,6591230004");
		type(sms, R.id.message, "hi");
		provider.stop();
		provider = null;
		click(sms, R.id.send_button);
		sms.onSMSSuccess("6591230004", null);
		host.run(500);
		assertFalse(dialogTexts().contains("Sending"));
		host.back();
		host.run(21000);
		assertFalse(dialogTexts().contains("Sending"));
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
