/*
 * Keeps a SIP account registered by sending REGISTER requests through a SipProvider and tracking
 * an UNREGISTERED/REGISTERING/REGISTERED/DEREGISTERING state. register() moves the state and sends
 * the request. The transaction callbacks settle the state and report the result to an
 * IRegisterListener. A 401 is retried with credentials, and a timeout moves on to the profile's
 * next server. After a successful registration two timers run. One re-registers at half the
 * granted expiry. The other pings the registrar every 20 seconds until a send fails or
 * unregister() stops it.
 */
package com.alvavan.sip.ua;

import android.util.Log;

import com.alvavan.sip.User;
import com.alvavan.sunno.SunnoFactory;

import java.io.IOException;
import java.net.SocketException;

import org.zoolu.net.IpAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;
import org.zoolu.tools.Timer;
import org.zoolu.tools.TimerListener;

public class RegisterAgent implements TransactionClientListener, TimerListener {
	/** Max number of attempts. */
	final static int MAX_ATTEMPTS = 3;

	/**
	 * One REGISTER message is kept and reused for re-registrations and authenticated retries; null
	 * means the next register() builds a fresh one.
	 */
	private Message sipMsg = null;
	
	/** Re-register timeout. */
	private Timer keepAlive_to = null;
	/** Ping timeout. */
	private Timer ping_to = null;

	/**
	 * Starts at the stack default and is replaced by the Expires value of each successful
	 * response.
	 */
	int expire_time;
	/**
	 * Counts authenticated resends for the current register() call; reset to 0 there and on
	 * keep-alive timeout.
	 */
	int attempts;
	boolean loop;
	/**
	 * Host and port of the target URL, captured when the request is built and used as the ping
	 * destination.
	 */
	IpAddress dest_ipaddr;
	int dest_port;

	STATE currentState = STATE.UNREGISTERED;

	/**
	 * One-shot flag shared by all agents: the next positive-expiry REGISTER carries a Notify-Info
	 * header, then the flag clears.
	 */
	private static boolean add_notify_info = false;

	private SipProvider sip_provider;
	private User userProfile;

	private IRegisterListener listener;


	public RegisterAgent(SipProvider sip_provider,
			User userProfile, IRegisterListener l) {
		this.listener = l;
		this.sip_provider = sip_provider;
		this.userProfile = userProfile;
		this.expire_time = SipStack.default_expires;
	}


	/** Halts the Registration Agent. */
	public void halt() {
		// The listener is dropped first, so the un-registration that follows reports nothing.
		this.listener = null;
		unregister();
	}

	
	/** Whether the agent is currently registered. */
	public boolean isRegistered() {
		// A request still in flight already counts as registered.
		return currentState == STATE.REGISTERED || currentState == STATE.REGISTERING;
	}


	/** Sends a new REGISTER (un-register if expires=0). */
	public boolean register() {
		Log.i("mediaring", "register expired time " + expire_time);
		return register(expire_time);
	}


	/** Sends a new REGISTER (un-register if expires=0). */
	public boolean register(int expire_time) {
		boolean ret = false;

		attempts = 0;
		// Proceed only if in proper state
		if (expire_time > 0) {
			if (currentState == STATE.UNREGISTERED
					|| currentState == STATE.REGISTERED) {
				this.expire_time = expire_time;
				currentState = STATE.REGISTERING;
				ret = true;
			}
		} else {
			if (currentState == STATE.REGISTERED) {
				// Assigns the parameter, not the field, so the Expires header gets 0 while the
				// stored expiry survives for later re-registration.
				expire_time = 0;
				currentState = STATE.DEREGISTERING;
				ret = true;
			} else if (currentState == STATE.UNREGISTERED && listener != null)
				// Nothing to un-register: done at once, so a halting CallMgr stops its provider.
				listener.onUnregistrationSuccess();
		}

		if (ret == true) {
		// Create request
			if (sipMsg == null) {
				// Destination is taken from the target URL only when the message is first built.
				sipMsg = MessageFactory.createRegisterRequest(sip_provider,
						userProfile.targetNameAddress,
						userProfile.fromNameAddress,
						userProfile.contactNameAddress);
				SipURL to_url = userProfile.targetNameAddress.getAddress();
				dest_ipaddr = new IpAddress(to_url.getHost());
				dest_port = to_url.getPort();
			} else
				SipFormMessage.updateForNextTransaction(sipMsg);
			// Set expires
			SipFormMessage.setExpiresHeader(sipMsg, expire_time);
			// Other requests have Notify-Info removed because the reused message may still carry
			// it from an earlier send.
			if (add_notify_info && expire_time > 0) {
				SipFormMessage.addProprietary(sipMsg, "Notify-Info", SunnoFactory.getPNExtra());
				add_notify_info = false;
			} else
				sipMsg.removeHeader("Notify-Info");

			// Create transaction and send request
			TransactionClient t = new TransactionClient(sip_provider, sipMsg, this);
			t.request();
		}
		return ret;
	}

	public void unregister() {
		Log.i("mediaring", "unregister");

		// The ping timer is nulled so a later successful registration starts a new one.
		if (ping_to != null) {
			ping_to.halt();
			ping_to = null;
		}

		if (keepAlive_to != null)
			keepAlive_to.halt();

		register(0);
		// Cleared so the next register() rebuilds the request from the profile.
		sipMsg = null;
	}
	
	public static void addNotifyInfo(boolean info) {
		add_notify_info =  info ;
	}

	// *****************************
	// *******transaction callback****
	// *****************************
	// Implements TransactionClientListener
	
	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		Log.i("mediaring", "RegisterAgent onTransSuccessResponse");

		if (tc.getTransactionMethod().equals("REGISTER")) {
			// Any other state here, such as DEREGISTERING, means the success ended the
			// registration.
			if (currentState == STATE.REGISTERING) {
				currentState = STATE.REGISTERED;
			} else {
				currentState = STATE.UNREGISTERED;
			}

			if (currentState == STATE.REGISTERED) {
				// get expire interval
				if (resp.hasExpiresHeader()) {
					expire_time = resp.getExpiresHeader().getDeltaSeconds();
				}

				Log.i("mediaring", "REGISTER onTransSuccessResponse expire="
						+ expire_time);
				// expire_time * 500 ms is half the expiry: 3600 s gives 1,800,000 ms, so
				// re-registration happens at 30 minutes.
				keepAlive_to = new Timer(expire_time * 500, "KeepAlive", this);
				keepAlive_to.start();
				// Only one ping chain runs; a re-registration does not start a second.
				if (ping_to == null) {
					ping_to = new Timer(20000L, "ping", this);
					ping_to.start();
				}

				if (listener != null)
					listener.onRegistrationSuccess(resp);
			} else if (currentState == STATE.UNREGISTERED)
				if (listener != null)
					listener.onUnregistrationSuccess();
		}
	}


	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		Log.i("mediaring", "RegisterAgent onTransFailureResponse");

		if (tc.getTransactionMethod().equals("REGISTER")) {
			int code = SipExtractMessage.getStatusCode(resp);

			boolean reattempt = false;

			// Re-attempt the REGISTER if requested
			if (code == 401) 
				{
					reattempt = resendWithAuthentication(resp);
				}

			if (!reattempt) {
				// Report failure
				currentState = STATE.UNREGISTERED;

				if (listener != null)
					listener.onRegistrationFailure(code, resp);
			}
		}
	}

	/** When timeout expires (Transaction Client). */
	public void onTransTimeout(TransactionClient tc) {
		Log.i("mediaring", "RegisterAgent onTransTimeout");

		currentState = STATE.UNREGISTERED;
		// When another server is available the failure is not reported; the request is rebuilt
		// from the profile and sent again.
		if (userProfile.tryNextServer() == false) {
			// Report timeout
			if (listener != null) {
				// 408 stands in for the transport timeout so the listener gets a status code; no
				// response message exists.
				int code = 408;
				listener.onRegistrationFailure(code, null);
			}
		}
		else {
			sipMsg = null;
			register();
		}
	}


	/**
	 * Allows up to MAX_ATTEMPTS (3) credentialed resends per register() call; returns false once
	 * exhausted or with no stored message.
	 */
	private boolean resendWithAuthentication(Message resp) {
		boolean ret = false;

		if (attempts < MAX_ATTEMPTS) {
			attempts++;

			if (sipMsg != null) {
				// Update message
				SipFormMessage.updateForNextTransaction(sipMsg);
				// Authorize new message
				SipFormMessage.generateRequestWithWwwAuthorizationheader(
						resp, sipMsg,
						userProfile.getUsername(),
						userProfile.getPassword());
				// Create transaction and send request
				TransactionClient t = new TransactionClient(sip_provider, sipMsg, this);
				t.request();
				ret = true;
			}
		}

		return ret;
	}

	
	// ***************************************
	// ****** Inner classes and Interfaces ****
	// ***************************************


	/** State of the controller */
	enum STATE {
		UNREGISTERED, REGISTERING, REGISTERED, DEREGISTERING
	};


	/** From TimerListener. */
	public void onTimeout(Timer timer) {
		if (timer == keepAlive_to)
		{
			Log.i("mediaring", "KeepAlive timeout");
			// Forcing UNREGISTERED lets register() accept the request, since it refuses while
			// REGISTERING or DEREGISTERING.
			attempts = 0;
			currentState = STATE.UNREGISTERED;
			register(expire_time);
		}
		if (timer == ping_to)
		{
			Log.i("mediaring", "ping");
			try {
				// The next ping is scheduled only after a successful send; after either exception
				// the ping chain stops until the next registration starts it. Only SocketException
				// reaches the listener.
				sip_provider.sendPing(dest_ipaddr, dest_port);
				ping_to = new Timer(20000L, "ping", this);
				ping_to.start();
			}
			catch(SocketException e) {
				ping_to = null;
				if (listener != null)
					listener.onSocketError();
			} 
			catch (IOException e) {
				ping_to = null;
			}
		}
	}
}
