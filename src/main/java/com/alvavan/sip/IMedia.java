package com.alvavan.sip;

import org.zoolu.sdp.SessionDescriptor;

/**
 * The audio of one call: started towards the remote SDP, held, muted and routed to the speaker.
 */
public interface IMedia
{
	/**
	 * Starts audio with payload type avp towards remoteSdp. A second call restarts it with the new
	 * description (a 183 and then a 200 can both carry SDP).
	 */
	boolean startMedia(int avp, SessionDescriptor remoteSdp);

	void stopMedia();

	void setHold(boolean on);

	void setMute(boolean on);

	void setSpeaker(boolean on);

	boolean isSpeaker();
}
