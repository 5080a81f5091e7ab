/*
 * Exercises dialing from the dialer tab. A registered Peer drives the in-call screen's status
 * through its ring and accept calls, and hanging up reaches the peer as "closing". A second test
 * uses the contacts picker backed by PhoneBook and the keypad's special keys. It then shows that
 * the saved call type decides the route: callback opens CallBack and PSTN hands a tel: intent to
 * the phone.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.alvavan.sunno.Define.CALL_MODES;
import com.alvavan.sunno.Define.CALL_OPTIONS;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J8: dial from the dialer pad through MakeCall to the in-call screen; contact picker (a contact's numbers after another's were left), add contact; the call types. */
public class DialTest extends CallJob {
	@Test
	public void dialsAnAccountThatRingsAnswersAndIsHungUp() {
		Peer bob = peer("bob");
		bob.register("bob123");
		signedIn("alice", "alice123");
		DialerPadActivity pad = dialer();
		((EditText) pad.findViewById(R.id.Number)).setText("bob");
		click(pad, R.id.CALLButton);
		InCallNew call = host.runUntil(InCallNew.class, 5000);
		// The peer has to see the INVITE before it can ring.
		assertTrue(await(() -> bob.events.contains("incoming")));
		awaitStatus(call, "Dialing");
		bob.call.ring(null);
		awaitStatus(call, "Ringing");
		bob.call.accept(String.format(Peer.OFFER, "0"));
		awaitStatus(call, "In call");
		assertEquals(View.VISIBLE, call.findViewById(R.id.elapsedTime).getVisibility());
		click(call, R.id.endButton);
		assertTrue(await(() -> bob.events.contains("closing")));
		assertTrue(await(call::isFinishing));
	}

	@Test
	public void keysAddContactAndCallTypesCallbackAndPstn() {
		signedIn("alice", "alice123");
		SunnoFactory.getUser().saveCallTypeMode(CALL_OPTIONS.CALLBACK.ordinal(), CALL_MODES.SIP.ordinal());
		DialerPadActivity pad = dialer();
		// Registers PhoneBook under the contacts authority so the picker lists its contacts.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		click(pad, R.id.Contacts);
		GetContact2 picker = host.runUntil(GetContact2.class, 5000);
		row(picker, R.id.listview, 1);
		// Opening contact 1's number list and cancelling it comes before contact 0, so the next
		// assertion shows that only contact 0's single number is offered.
		dialog().cancel();
		row(picker, R.id.listview, 0);
		assertEquals(1, ((AlertDialog) dialog()).getListView().getAdapter().getCount());
		((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
		host.run(500);
		assertEquals("6591230002", ((EditText) pad.findViewById(R.id.Number)).getText().toString());
		((EditText) pad.findViewById(R.id.Number)).setText("");
		// A long press on 0 gives "+". The keys then add 6, 5, 9, 1, 1 and Del drops the last 1,
		// which leaves "+6591".
		pad.findViewById(R.id.Button00).performLongClick();
		for (int key : new int[] { R.id.Button06, R.id.Button05, R.id.Button09, R.id.Button01, R.id.Button01, R.id.ButtonDel })
			click(pad, key);
		assertEquals("+6591", ((EditText) pad.findViewById(R.id.Number)).getText().toString());
		click(pad, R.id.ADDCONTACTButton);
		// Add contact leaves the app as an ACTION_INSERT intent carrying the typed number in
		// "phone".
		assertTrue(await(() -> host.otherIntents().stream().anyMatch(i -> Intent.ACTION_INSERT.equals(i.getAction())
				&& "+6591".equals(i.getStringExtra("phone")))));
		click(pad, R.id.CALLButton);
		// In callback mode, Call opens CallBack with the number as its "target" extra.
		CallBack callback = host.runUntil(CallBack.class, 5000);
		assertEquals("+6591", callback.getIntent().getStringExtra("target"));

		SunnoFactory.getUser().saveCallTypeMode(CALL_OPTIONS.PSTN.ordinal(), CALL_MODES.SIP.ordinal());
		click(dialer(), R.id.CALLButton);
		// After switching to PSTN, the same number in the field goes out as ACTION_CALL with
		// "tel:+6591".
		assertTrue(await(() -> host.otherIntents().stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())
				&& "tel:+6591".equals(i.getDataString()))));
	}
}
