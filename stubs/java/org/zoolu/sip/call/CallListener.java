// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/** Told what happens to a Call, on the provider's thread. */
public interface CallListener {
	/** A new INVITE reached a listening call (callee = To, caller = From). */
	void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite);

	/** 180 to our INVITE. */
	void onCallRinging(Call call, String sdp, Message resp);

	/** 183 to our INVITE. */
	void onCallSessionProgress(Call call, String sdp, Message resp);

	/** 2xx to our INVITE (already ACKed). */
	void onCallAccepted(Call call, String sdp, Message resp);

	/** A final failure to our INVITE. */
	void onCallRefused(Call call, String reason, Message resp);

	/** No response to our INVITE. */
	void onCallTimeout(Call call);

	/** The caller cancelled the INVITE (already answered with 487). */
	void onCallCanceling(Call call, Message cancel);

	/** The peer sent BYE (already answered with 200). */
	void onCallClosing(Call call, Message bye);
}
