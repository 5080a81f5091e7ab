// Stand-in for the calling provider's servers, which cannot be had: its SIP server (UDP 127.0.0.1:5060) with calls and a PSTN side, web services (HTTP 127.0.0.1:8080), UDP-test echo (UDP 127.0.0.1:5070) and HTTP tunnel relay (TCP 127.0.0.1:8081), working on a plain accounts file.
package provider;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the provider's servers on this machine. Run: java provider.Provider [accounts file]
 * (default stubs/provider/accounts.txt). The settings document served is read at start from the
 * system property provider.settings, by default the app's bundled src/main/assets/default-android.xml.
 */
public final class Provider {
	public static final String HOST = "127.0.0.1";
	public static final int SIP_PORT = 5060;
	public static final int HTTP_PORT = 8080;
	public static final int UDP_TEST_PORT = 5070;
	public static final int TUNNEL_PORT = 8081;

	public final Accounts accounts;
	public final SipServer sip;
	private final WebServer web;
	private final Relays relays;
	/** The longest registration granted, in seconds (a test may shorten it). */
	public volatile int maxExpires = 3600;

	private Provider(Path accountsFile) throws IOException {
		accounts = new Accounts(accountsFile);
		web = new WebServer(this, HTTP_PORT,
				Paths.get(System.getProperty("provider.settings", "src/main/assets/default-android.xml")));
		try {
			sip = new SipServer(this, SIP_PORT);
		} catch (IOException e) {
			web.stop();
			throw e;
		}
		try {
			relays = new Relays(UDP_TEST_PORT, TUNNEL_PORT);
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/provider/accounts.txt"));
		log("SIP on udp " + HOST + ":" + SIP_PORT + ", HTTP on " + HOST + ":" + HTTP_PORT + ", UDP test on udp " + HOST
				+ ":" + UDP_TEST_PORT + ", tunnel on tcp " + HOST + ":" + TUNNEL_PORT);
	}

	public static Provider start(Path accountsFile) throws IOException {
		return new Provider(accountsFile);
	}

	public void stop() {
		web.stop();
		sip.stop();
		if (relays != null)
			relays.stop();
	}

	static void log(String s) {
		System.out.println("[provider] " + s);
	}
}
