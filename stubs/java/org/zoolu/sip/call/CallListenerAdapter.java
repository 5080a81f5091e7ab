// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/** A CallListener that does nothing; subclasses override what they need. */
public class CallListenerAdapter implements CallListener {
	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
	}

	public void onCallRinging(Call call, String sdp, Message resp) {
	}

	public void onCallSessionProgress(Call call, String sdp, Message resp) {
	}

	public void onCallAccepted(Call call, String sdp, Message resp) {
	}

	public void onCallRefused(Call call, String reason, Message resp) {
	}

	public void onCallTimeout(Call call) {
	}

	public void onCallCanceling(Call call, Message cancel) {
	}

	public void onCallClosing(Call call, Message bye) {
	}
}
