// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.tools;

/** Told when a Timer expires. */
public interface TimerListener {
	void onTimeout(Timer t);
}
