// Part of the stand-in for the calling provider's servers: the subscriber accounts, kept in one plain text file.
package provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The accounts file: one account a line, as space-separated key=value fields (no spaces in a value);
 * lines starting with '#' are comments. The file is read at start and written back whenever a
 * service changes an account. Lines of recharge vouchers (voucher=code) are kept the same way, under
 * VOUCHER + code. See accounts.txt for the keys.
 */
public final class Accounts {
	/** A recharge voucher's line (voucher=code ...) stands under this prefix and its code. */
	static final String VOUCHER = "voucher ";
	private final Path file;
	private final List<String> comments = new ArrayList<String>();
	private final Map<String, Map<String, String>> accounts = new LinkedHashMap<String, Map<String, String>>();

	Accounts(Path file) throws IOException {
		this.file = file;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				comments.add(line);
				continue;
			}
			Map<String, String> account = new LinkedHashMap<String, String>();
			for (String field : line.trim().split("\\s+")) {
				int eq = field.indexOf('=');
				if (eq > 0)
					account.put(field.substring(0, eq), field.substring(eq + 1));
			}
			if (account.containsKey("user"))
				accounts.put(account.get("user"), account);
			else if (account.containsKey("voucher"))
				accounts.put(VOUCHER + account.get("voucher"), account);
		}
	}

	/** The account's value for key, or null (also for an unknown user). */
	public synchronized String get(String user, String key) {
		Map<String, String> account = accounts.get(user);
		return account == null ? null : account.get(key);
	}

	public synchronized boolean exists(String user) {
		return user != null && accounts.containsKey(user) && accounts.get(user).containsKey("user");
	}

	/** Changes one field of a known account and writes the file back. */
	public synchronized void set(String user, String key, String value) throws IOException {
		accounts.get(user).put(key, value);
		List<String> lines = new ArrayList<String>(comments);
		for (Map<String, String> account : accounts.values()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : account.entrySet())
				sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
			lines.add(sb.toString());
		}
		Files.write(file, lines, StandardCharsets.UTF_8);
	}
}
