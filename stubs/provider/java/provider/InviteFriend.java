// Part of the stand-in for the calling provider's servers: the invite-a-friend web service.
package provider;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POST /invitefriend with the form fields talkname (the user), email (the friend's address) and
 * message (URL-encoded by the app itself): the provider mails the friend an invitation from the
 * user. Here the mail goes to the log, and the address is added to the account's "invited" field
 * (comma-separated). An unknown user gets 404 "INVALID USER", a missing address 400.
 */
final class InviteFriend {
	private InviteFriend() {
	}

	static void handle(Provider provider, HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String user = form.get("talkname"), email = form.get("email");
		int code = 200;
		String body = "OK";
		if (!"POST".equals(ex.getRequestMethod()) || !provider.accounts.exists(user)) {
			code = 404;
			body = "INVALID USER";
		} else if (email == null || email.isBlank()) {
			code = 400;
			body = "NO EMAIL";
		} else {
			String message = URLDecoder.decode(form.getOrDefault("message", ""), StandardCharsets.UTF_8);
			Provider.log("MAIL to " + email + ": " + user + " invites you to chat. " + message);
			String invited = provider.accounts.get(user, "invited");
			provider.accounts.set(user, "invited", invited == null || invited.isEmpty() ? email : invited + "," + email);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
