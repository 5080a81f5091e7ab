package com.alvavan.sip.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import java.net.DatagramSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * J13: the UDP test at sign-in finds UDP working (no tunnel); a call's audio goes to the voice engine,
 * whose licence check refuses it, so the call goes on without audio and the media port is let go.
 */
public class CallAudioTest extends CallJob {
	@Test
	public void callAudioStopsAtTheEngineLicenceCheck() throws Exception {
		provider.accounts.set("alice", "settings", "tunnel@mode=2");
		signedIn("alice", "alice123");
		assertFalse(SunnoFactory.getUser().useTunnel());
		provider.sip.calls.answerMs = 0;
		InCallNew call = dial("6591230009");
		awaitStatus(call, "In call");
		assertTrue(await(() -> ShadowLog.getLogsForTag(Define.MYLOG).stream()
				.anyMatch(l -> l.msg.contains("the voice engine did not start"))));
		new DatagramSocket(SunnoFactory.getUser().audio_port).close();
		click(call, R.id.endButton);
		assertTrue(await(call::isFinishing));
	}
}
