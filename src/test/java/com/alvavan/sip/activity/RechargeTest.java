/*
 * Opens Recharge from Settings row 2 and checks that a missing code, then a missing PIN, are each
 * refused with a prompt. A valid voucher must add its value to alice's balance, zero the voucher
 * at the provider and update the balance Home shows.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.HomeActivity;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;

import org.junit.Test;

public class RechargeTest extends JobTest {
	/** J21: code and PIN are required, the amount is not; the voucher's value goes to the balance that Home shows. */
	@Test
	public void rechargesWithAVoucher() {
		HomeActivity home = home("alice", "alice123");
		menu(home, R.id.menu_home_settings);
		row(host.runUntil(Settings.class, 5000), R.id.listview_settings, 2);
		Recharge recharge = host.runUntil(Recharge.class, 5000);
		click(recharge, R.id.btnRecharge);
		assertTrue(dialogTexts().contains("Please enter recharge code."));
		type(recharge, R.id.codeEditText, "11112222");
		click(recharge, R.id.btnRecharge);
		assertTrue(dialogTexts().contains("Please enter recharge pin."));
		type(recharge, R.id.pinEditText, "1234");
		click(recharge, R.id.btnRecharge);
		// Adding USD 10.00 and reaching USD 35.50 means alice's balance at the provider was USD
		// 25.50 before.
		assertTrue(awaitDialog("Recharged", 10000).contains("Recharged USD 10.00. Your balance is USD 35.50."));
		assertEquals("0.00", provider.accounts.get("voucher 11112222", "value"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Runs 3 s after the dialog closes, before Home's texts are read for the new balance.
		host.run(3000);
		assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains("USD 35.50"));
	}
}
