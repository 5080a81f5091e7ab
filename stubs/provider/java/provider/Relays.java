// Part of the stand-in for the calling provider's servers: its UDP-test echo and its HTTP tunnel relay for call audio.
package provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wire forms are the app's (com.alvavan.util.HTTPTunnel): the UDP-test server sends each
 * datagram back to where it came from; the tunnel takes "POST /tunnel" on TCP, answers 200 with
 * X-Client-Address, then sends each frame from the client (length, IPv4 address, port, payload) as a
 * datagram from one UDP socket of its own, and each datagram that reaches that socket back to the
 * client as a frame with its source. Datagrams go to this machine's addresses only.
 */
final class Relays {
	private final DatagramSocket echo;
	private final ServerSocket tunnel;
	private final Set<java.io.Closeable> open = ConcurrentHashMap.newKeySet();

	Relays(int udpTestPort, int tunnelPort) throws IOException {
		echo = new DatagramSocket(new InetSocketAddress(Provider.HOST, udpTestPort));
		try {
			tunnel = new ServerSocket();
			tunnel.bind(new InetSocketAddress(Provider.HOST, tunnelPort));
		} catch (IOException e) {
			echo.close();
			throw e;
		}
		daemon(this::echo, "provider-udptest");
		daemon(this::accept, "provider-tunnel");
	}

	void stop() {
		echo.close();
		try {
			tunnel.close();
			for (java.io.Closeable c : open)
				c.close();
		} catch (IOException e) {
			// closing
		}
	}

	private void echo() {
		byte[] buf = new byte[65535];
		while (!echo.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				echo.receive(p);
				echo.send(p);
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void accept() {
		while (!tunnel.isClosed()) {
			try {
				Socket s = tunnel.accept();
				daemon(() -> relay(s), "provider-tunnel-" + s.getPort());
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void relay(Socket s) {
		try (Socket client = s; DatagramSocket udp = new DatagramSocket(new InetSocketAddress(Provider.HOST, 0))) {
			open.add(client);
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			String request = line(in), header;
			while ((header = line(in)) != null && !header.isEmpty())
				;
			if (request == null || !request.startsWith("POST /tunnel ")) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write(("HTTP/1.1 200 OK\r\nX-Client-Address: " + client.getInetAddress().getHostAddress() + ":"
					+ client.getPort() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Provider.log("tunnel: open for " + client.getRemoteSocketAddress());
			daemon(() -> {
				byte[] buf = new byte[65535];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						synchronized (out) {
							out.writeShort(p.getLength());
							out.write(p.getAddress().getAddress());
							out.writeShort(p.getPort());
							out.write(p.getData(), 0, p.getLength());
							out.flush();
						}
					}
				} catch (IOException e) {
					// the tunnel closed
				}
			}, "provider-tunnel-udp");
			while (true) {
				int len = in.readUnsignedShort();
				byte[] ip = new byte[4];
				in.readFully(ip);
				int port = in.readUnsignedShort();
				byte[] data = new byte[len];
				in.readFully(data);
				if (InetAddress.getByAddress(ip).isLoopbackAddress())
					udp.send(new DatagramPacket(data, len, InetAddress.getByAddress(ip), port));
			}
		} catch (IOException e) {
			// the client closed the tunnel
		} finally {
			open.remove(s);
		}
	}

	/** One CRLF-ended line of ASCII, or null at the end. */
	private static String line(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
