// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zoolu.net.IpAddress;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * The SIP transport over UDP. A receive thread reads datagrams; every message, retransmission and
 * timeout is then handled on the provider's own thread, which also makes all the callbacks.
 * Responses go to client transactions (by Via branch and method), in-dialog requests to their
 * call (by Call-ID), a new INVITE to the listening call. Server side, a retransmitted request is
 * answered with the last response, and a final response to an INVITE is retransmitted until ACK.
 */
public class SipProvider {
	private String viaAddress;
	private DatagramSocket socket;
	private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "SipProvider");
		t.setDaemon(true);
		return t;
	});
	private Map<String, TransactionClient> clients = new HashMap<String, TransactionClient>();
	private Map<String, Call> calls = new HashMap<String, Call>();
	private Map<String, Message[]> servers = new HashMap<String, Message[]>();
	private Map<String, Boolean> acked = new HashMap<String, Boolean>();
	private Call listeningCall;

	/** Opens the UDP socket on via_addr and port (0 = any free port) and starts receiving. */
	public SipProvider(String via_addr, int port) {
		viaAddress = via_addr;
		try {
			socket = new DatagramSocket(port, InetAddress.getByName(via_addr));
		} catch (IOException e) {
			throw new IllegalStateException("cannot open SIP port " + via_addr + ":" + port, e);
		}
		Thread t = new Thread(this::receive, "SipProvider-receive");
		t.setDaemon(true);
		t.start();
	}

	public String getViaAddress() {
		return viaAddress;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Stops the threads, closes the socket and drops pending transactions and timers. */
	public void halt() {
		exec.shutdownNow();
		socket.close();
	}

	/** Sends a keep-alive (CRLF CRLF, RFC 5626) from the SIP socket; fails once the socket is gone. */
	public void sendPing(IpAddress dest, int port) throws IOException {
		byte[] b = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		socket.send(new DatagramPacket(b, b.length, dest.getInetAddress(), port));
	}

	/** "user@host" or "sip:user@host" or a name-address, as a full name-address. */
	public NameAddress completeNameAddress(String s) {
		s = s.trim();
		if (s.indexOf('<') < 0 && !s.regionMatches(true, 0, "sip:", 0, 4))
			s = "sip:" + s;
		return new NameAddress(s);
	}

	// ---- used by the stack's transactions and calls ----

	/** Runs r on the provider's thread. */
	public void post(Runnable r) {
		schedule(r, 0);
	}

	/** Runs r on the provider's thread after ms milliseconds. */
	public void schedule(Runnable r, long ms) {
		try {
			exec.schedule(() -> {
				try {
					r.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}, ms, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// halted
		}
	}

	public void addTransactionClient(TransactionClient tc) {
		clients.put(tc.getKey(), tc);
	}

	public void removeTransactionClient(TransactionClient tc) {
		clients.remove(tc.getKey(), tc);
	}

	public void addCall(String callId, Call call) {
		calls.put(callId, call);
	}

	public void removeCall(String callId) {
		calls.remove(callId);
	}

	/** The call that gets the next new INVITE (it replaces any earlier one). */
	public void setListeningCall(Call call) {
		listeningCall = call;
	}

	/** Sends a request to its first Route, else to its request URI. */
	public void sendRequest(Message req) {
		String route = req.getHeaderValue("Route");
		SipURL dest = (route != null) ? new NameAddress(route.split(",")[0]).getAddress() : new SipURL(req.getRequestUri());
		try {
			send(req, InetAddress.getByName(dest.getHost()), dest.getPort());
		} catch (IOException e) {
			System.err.println("SipProvider: " + e);
		}
	}

	/** Sends a response to its request's source; a final response to an INVITE is repeated until ACK. */
	public void respond(Message req, Message resp) {
		Message[] st = servers.get(serverKey(req, req.getMethod()));
		if (st != null)
			st[1] = resp;
		sendResponse(resp);
		int code = resp.getStatusCode();
		if (req.getMethod().equals("INVITE") && code >= 200) {
			String ackKey = req.getCallId() + " " + req.getCSeqNumber();
			acked.put(ackKey, false);
			retransmitResponse(resp, ackKey, SipStack.retransmission_timeout, 0);
			schedule(() -> acked.remove(ackKey), 64 * SipStack.retransmission_timeout);
		}
	}

	private void retransmitResponse(Message resp, String ackKey, long interval, long elapsed) {
		schedule(() -> {
			if (Boolean.FALSE.equals(acked.get(ackKey)) && elapsed + interval < 64 * SipStack.retransmission_timeout) {
				sendResponse(resp);
				retransmitResponse(resp, ackKey, Math.min(interval * 2, SipStack.max_retransmission_timeout),
						elapsed + interval);
			}
		}, interval);
	}

	private void sendResponse(Message resp) {
		try {
			send(resp, resp.remoteAddress, resp.remotePort);
		} catch (IOException e) {
			System.err.println("SipProvider: " + e);
		}
	}

	private void send(Message m, InetAddress addr, int port) throws IOException {
		byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
		if (SipStack.debug_level > 0)
			System.out.println("SipProvider " + getPort() + " sends to " + addr.getHostAddress() + ":" + port + "\n" + m);
		socket.send(new DatagramPacket(b, b.length, addr, port));
	}

	private static String serverKey(Message req, String method) {
		return req.getViaBranch() + " " + method;
	}

	private void receive() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				break;
			}
			Message m;
			try {
				m = Message.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				m = null;
			}
			if (m == null)
				continue;
			m.remoteAddress = p.getAddress();
			m.remotePort = p.getPort();
			final Message msg = m;
			post(() -> dispatch(msg));
		}
	}

	private void dispatch(Message m) {
		if (SipStack.debug_level > 0)
			System.out.println("SipProvider " + getPort() + " received from " + m.remotePort + "\n" + m);
		if (!m.isRequest()) {
			TransactionClient tc = clients.get(m.getViaBranch() + " " + m.getCSeqMethod());
			Call call = calls.get(m.getCallId());
			if (tc != null)
				tc.onResponse(m);
			else if (call != null)
				call.onStrayResponse(m);
			return;
		}
		String method = m.getMethod();
		if (method.equals("ACK")) {
			acked.replace(m.getCallId() + " " + m.getCSeqNumber(), true);
			return;
		}
		String key = serverKey(m, method);
		Message[] st = servers.get(key);
		if (st != null) {
			if (st[1] != null)
				sendResponse(st[1]);
			return;
		}
		servers.put(key, new Message[] { m, null });
		schedule(() -> servers.remove(key), 64 * SipStack.retransmission_timeout);
		Call call = calls.get(m.getCallId());
		if (method.equals("CANCEL")) {
			Message[] inv = servers.get(serverKey(m, "INVITE"));
			respond(m, MessageFactory.createResponse(this, m, inv != null ? 200 : 481, null, null, null, null));
			if (inv != null && (inv[1] == null || inv[1].getStatusCode() < 200) && call != null)
				call.onCancel(inv[0], m);
		} else if (call != null)
			call.onRequest(m);
		else if (method.equals("INVITE") && m.getTag("To") == null && listeningCall != null) {
			Call l = listeningCall;
			listeningCall = null;
			l.onInvite(m);
		} else
			respond(m, MessageFactory.createResponse(this, m, method.equals("INVITE") ? 486 : 481, null, null, null, null));
	}
}
