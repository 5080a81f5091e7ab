// Stand-in for the GIPS voice engine, a licensed native library that cannot be had. It is plain:
// its licence check refuses every key, as a licence server's stand-in must, so Initialize fails,
// no call audio starts and the other members find no running engine.
package com.alvavan.gips;

import android.content.Context;
import android.util.Log;

public class GIPS_VE {
	private static final int NOT_RUNNING = -1;

	/**
	 * owner is the launcher that the engine would hand each encoded RTP packet to (sendRTP).
	 */
	public GIPS_VE(GIPS_AudioLauncher owner) {
	}

	/** Checks the licence key; 0 would mean the engine is ready. No key is accepted. */
	public int Initialize(Context context, int a, int b, int c, String licenseKey, boolean debug) {
		Log.i("mediaring", "GIPS_VE: licence key refused, the voice engine does not start");
		return NOT_RUNNING;
	}

	public int StartCall(int payloadType, int audioFramesFlag) {
		return NOT_RUNNING;
	}

	/** Stopping an engine that does not run has nothing to do. */
	public int StopCall() {
		return 0;
	}

	public int Terminate() {
		return 0;
	}

	public void unregister() {
	}

	public int Mute(boolean mute) {
		return NOT_RUNNING;
	}

	public int SetAGCStatus(boolean enable, int mode) {
		return NOT_RUNNING;
	}

	public int SetVADStatus(boolean enable, int mode) {
		return NOT_RUNNING;
	}

	public int GetVADStatus() {
		return NOT_RUNNING;
	}

	public int PutOnHold(boolean hold, int playId) {
		return NOT_RUNNING;
	}

	public int SetSpeakerPhone(boolean enable) {
		return NOT_RUNNING;
	}

	/** A received RTP packet; with no engine running it is dropped. */
	public int forwardRTP(byte[] data, int length) {
		return NOT_RUNNING;
	}
}
