/*
 * Walks through a credit transfer from Home's settings menu, where row 1 opens the transfer
 * screen. The app refuses a missing account or amount, sends a transfer of 5 to bob, then checks
 * the reply dialog, bob's stored balance and the balance shown on Home.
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

public class FundTransferTest extends JobTest {
	/** J20: blank fields are refused; the server's reply is shown; the balances move and Home shows the new one. */
	@Test
	public void transfersAndShowsTheReply() {
		HomeActivity home = home("alice", "alice123");
		menu(home, R.id.menu_home_settings);
		row(host.runUntil(Settings.class, 5000), R.id.listview_settings, 1);
		FundTransfer transfer = host.runUntil(FundTransfer.class, 5000);
		click(transfer, R.id.btnTransferToAc);
		assertTrue(dialogTexts().contains("Please enter account to transfer credit."));
		type(transfer, R.id.accountEditText, "bob");
		// An amount of only a space counts as missing.
		type(transfer, R.id.amountEditText, " ");
		click(transfer, R.id.btnTransferToAc);
		assertTrue(dialogTexts().contains("Please enter amount to transfer credit."));
		type(transfer, R.id.amountEditText, "5");
		click(transfer, R.id.btnTransferToAc);
		assertTrue(awaitDialog("Transferred", 10000).contains("Transferred USD 5.00 to bob. Your balance is USD 20.50."));
		// The provider now holds 5.25 for bob, which means 0.25 before the transfer of 5.
		assertEquals("5.25", provider.accounts.get("bob", "balance"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Three seconds of running let Home pick up the new balance.
		host.run(3000);
		assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains("USD 20.50"));
	}
}
