/*
 * Performs a browser sign-in: fetches a one-time value from the user's random URL, builds a
 * sign-in URL from it and opens that URL with ACTION_VIEW. Each method returns false when no user
 * exists, the fetch fails or the reply lacks a usable marker.
 */
package com.alvavan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavan.sip.User;
import com.alvavan.sunno.SunnoFactory;

public class HttpService {

	public static boolean autoLogin(Context context, String type) {
		boolean autologin = false;

		User user = SunnoFactory.getUser();
		if (user == null)
			return false;

		String random_no_uri = user.getUrl().random(type);
		String content = Http.get(random_no_uri);
		if (content != null) {
			int index = content.indexOf("|no=");
			// The marker must follow at least one character, so a reply starting with "|no=" is
			// rejected; everything after it, trimmed, is used.
			if (index > 0) {
				String nounce = content.substring(index + "|no=".length()).trim();
				String autoSigninUri = user.getUrl().autoSignin(nounce, type);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(autoSigninUri));
				context.startActivity(intent);
				autologin = true;

				// Only the replace-account type unregisters the call manager here.
				if (type.equals("replace-account") && SunnoFactory.getCallMgr() != null) {
					SunnoFactory.getCallMgr().unregister();
				}
			}
		}
		return autologin;
	}

	public static boolean autoLoginReplaceAccount(Context context, String type) {
		boolean replaceAccount = false;

		User user = SunnoFactory.getUser();
		if (user == null)
			return false;

		String random_no_uri = user.getUrl().random(type);
		String content = Http.get(random_no_uri);
		if (content != null) {
			int index = content.indexOf("|no=");
			if (index > 0) {
				String nounce = content.substring(index + "|no=".length()).trim();
				String autoSigninUri = user.getUrl().autoSignin(nounce, type);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(autoSigninUri));
				context.startActivity(intent);

				// Unregisters regardless of the type, unlike autoLogin.
				if (SunnoFactory.getCallMgr() != null) {
					SunnoFactory.getCallMgr().unregister();
				}
				replaceAccount = true;
			}
		}

		return replaceAccount;
	}
}
