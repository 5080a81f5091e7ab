// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

/** Told the outcome of a client transaction, on the provider's thread. */
public interface TransactionClientListener {
	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	void onTransSuccessResponse(TransactionClient tc, Message resp);

	void onTransFailureResponse(TransactionClient tc, Message resp);

	void onTransTimeout(TransactionClient tc);
}
