// Part of the stand-in for the calling provider's servers: its account web services (call forward, callback, fund transfer, recharge) and the content app download.
package provider;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account services, each working on the accounts file (paths as the app's *_URL strings and
 * UrlInfo build them; POST fields form-encoded):
 * <ul>
 * <li>/callforwardrandom?username= : "ok|no=&lt;nonce&gt;"</li>
 * <li>/callforward?username=&amp;key=&amp;number=&amp;enable=&amp;timeout= : key is the hex MD5 of that
 * nonce + password; sets (enable=1) or clears the account's forward number and timeout; answers
 * "result|status=success" or "result|status=&lt;what is wrong&gt;"</li>
 * <li>POST /callback (destphno, username, passwd, brand, accessno): "0" when the server calls the
 * user's handphone back and connects destphno; otherwise a negative code and its reason</li>
 * <li>POST /fundtransfer (target_username, source_username, source_password, amount) and POST
 * /recharge (target_username, source_account = voucher code, source_pin, amount; an empty amount
 * takes what the voucher holds): move the balances and answer a sentence for the user</li>
 * <li>/yuuzoo : the content app's apk, a minimal one built with aapt2 (package CONTENT_PACKAGE)</li>
 * </ul>
 */
final class Services {
	static final String CONTENT_PACKAGE = "provider.content";
	private static final String NUMBER = "\\+?[0-9]{6,15}";
	private static final String AMOUNT = "[0-9]{1,6}(\\.[0-9]{1,2})?";

	private static final SecureRandom random = new SecureRandom();
	/** The outstanding call-forward nonce of each user. */
	private static final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
	private static byte[] apk;

	private final Provider provider;

	private Services(Provider provider) {
		this.provider = provider;
	}

	/** Answers the request when path is one of these services; false otherwise. */
	static boolean handle(Provider provider, HttpExchange ex, String path, Map<String, String> q) throws IOException {
		return new Services(provider).handle(ex, path, q);
	}

	private boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		Accounts a = provider.accounts;
		String user = q.get("username");
		switch (path) {
		case "/callforwardrandom":
			if (!a.exists(user)) {
				WebServer.text(ex, 404, "INVALID USER");
				return true;
			}
			String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			nonces.put(user, nonce);
			WebServer.text(ex, 200, "ok|no=" + nonce);
			return true;
		case "/callforward":
			WebServer.text(ex, 200, "result|status=" + callForward(user, q));
			return true;
		case "/callback":
			WebServer.text(ex, 200, callback(form(ex)));
			return true;
		case "/fundtransfer":
			WebServer.text(ex, 200, fundTransfer(form(ex)));
			return true;
		case "/recharge":
			WebServer.text(ex, 200, recharge(form(ex)));
			return true;
		case "/yuuzoo":
			WebServer.reply(ex, 200, "application/vnd.android.package-archive", contentApk());
			return true;
		default:
			return false;
		}
	}

	private String callForward(String user, Map<String, String> q) throws IOException {
		String nonce = user == null ? null : nonces.remove(user);
		if (nonce == null || !provider.accounts.exists(user)
				|| !SipServer.md5(nonce + provider.accounts.get(user, "password")).equals(q.get("key")))
			return "invalid key";
		boolean on = "1".equals(q.get("enable"));
		String number = on ? q.getOrDefault("number", "") : "";
		String timeout = on ? q.getOrDefault("timeout", "") : "0";
		if (on && !number.matches(NUMBER))
			return "invalid number";
		if (on && (!timeout.matches("[0-9]{1,3}") || Integer.parseInt(timeout) < 5 || Integer.parseInt(timeout) > 120))
			return "invalid timeout";
		provider.accounts.set(user, "forward", number);
		provider.accounts.set(user, "forward_timeout", timeout);
		Provider.log("HTTP: call forward of " + user + (on ? " to " + number + " after " + timeout + " s" : " off"));
		return "success";
	}

	private String callback(Map<String, String> f) {
		String user = f.get("username");
		if (!provider.accounts.exists(user) || !provider.accounts.get(user, "password").equals(f.get("passwd")))
			return "-1 invalid user ID or password";
		String dest = f.getOrDefault("destphno", "");
		if (!dest.matches(NUMBER))
			return "-2 invalid number";
		String hp = provider.accounts.get(user, "hp");
		if (hp == null || hp.isEmpty())
			return "-3 no handphone to call back";
		Provider.log("HTTP: callback for " + user + ": calling " + hp + ", then " + dest + " through "
				+ f.get("accessno") + " (" + f.get("brand") + ")");
		return "0";
	}

	private String fundTransfer(Map<String, String> f) throws IOException {
		Accounts a = provider.accounts;
		String from = f.get("source_username"), to = f.getOrDefault("target_username", "").trim();
		String amount = f.getOrDefault("amount", "").trim();
		synchronized (a) {
			if (!a.exists(from) || !a.get(from, "password").equals(f.get("source_password")))
				return "Transfer failed: invalid user ID or password.";
			if (!a.exists(to) || to.equals(from))
				return "Transfer failed: there is no other account " + to + ".";
			if (!amount.matches(AMOUNT) || new BigDecimal(amount).signum() <= 0)
				return "Transfer failed: invalid amount " + amount + ".";
			String currency = a.get(from, "currency");
			if (!currency.equals(a.get(to, "currency")))
				return "Transfer failed: account " + to + " is kept in " + a.get(to, "currency") + ".";
			BigDecimal value = new BigDecimal(amount), left = new BigDecimal(a.get(from, "balance")).subtract(value);
			if (left.signum() < 0)
				return "Transfer failed: your balance is only " + currency + " " + a.get(from, "balance") + ".";
			a.set(from, "balance", money(left));
			a.set(to, "balance", money(new BigDecimal(a.get(to, "balance")).add(value)));
			return "Transferred " + currency + " " + money(value) + " to " + to + ". Your balance is " + currency + " "
					+ money(left) + ".";
		}
	}

	private String recharge(Map<String, String> f) throws IOException {
		Accounts a = provider.accounts;
		String user = f.get("target_username"), voucher = Accounts.VOUCHER + f.getOrDefault("source_account", "").trim();
		String amount = f.getOrDefault("amount", "").trim();
		synchronized (a) {
			if (!a.exists(user))
				return "Recharge failed: invalid user ID.";
			String pin = a.get(voucher, "pin");
			if (pin == null || !pin.equals(f.getOrDefault("source_pin", "").trim()))
				return "Recharge failed: invalid recharge code or PIN.";
			BigDecimal held = new BigDecimal(a.get(voucher, "value"));
			if (held.signum() <= 0)
				return "Recharge failed: this voucher is used up.";
			if (amount.isEmpty())
				amount = held.toPlainString();
			if (!amount.matches(AMOUNT) || new BigDecimal(amount).signum() <= 0)
				return "Recharge failed: invalid amount " + amount + ".";
			BigDecimal value = new BigDecimal(amount);
			if (value.compareTo(held) > 0)
				return "Recharge failed: this voucher holds only " + money(held) + ".";
			BigDecimal balance = new BigDecimal(a.get(user, "balance")).add(value);
			a.set(voucher, "value", money(held.subtract(value)));
			a.set(user, "balance", money(balance));
			String currency = a.get(user, "currency");
			return "Recharged " + currency + " " + money(value) + ". Your balance is " + currency + " " + money(balance) + ".";
		}
	}

	/** A minimal real apk with a launcher activity, built once with Debian's aapt2. */
	private static synchronized byte[] contentApk() throws IOException {
		if (apk != null)
			return apk;
		Path dir = Files.createTempDirectory("content-apk");
		Path manifest = dir.resolve("AndroidManifest.xml"), out = dir.resolve("content.apk");
		Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ CONTENT_PACKAGE + "\"><application android:label=\"Content\"><activity android:name=\".Main\""
				+ " android:exported=\"true\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
				+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
				+ "</application></manifest>");
		try {
			Process p = new ProcessBuilder("aapt2", "link", "-o", out.toString(), "-I",
					"/usr/share/android-framework-res/framework-res.apk", "--manifest", manifest.toString())
					.redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "aapt2.log")).start();
			if (p.waitFor() != 0)
				throw new IOException("aapt2 failed: " + Files.readString(dir.resolve("aapt2.log")));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		apk = Files.readAllBytes(out);
		return apk;
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, java.math.RoundingMode.DOWN).toPlainString();
	}

	/** The form fields of a POST (the app's client sends them ISO-8859-1 encoded). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return WebServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
				StandardCharsets.ISO_8859_1);
	}
}
