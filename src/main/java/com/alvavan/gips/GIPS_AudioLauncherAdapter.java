package com.alvavan.gips;

import com.alvavan.sip.IAudioLauncher;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.ConnectionField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

/**
 * Builds a GIPS_AudioLauncher from the remote SDP: the audio block's address and port, its x-mr
 * values joined with spaces and its direction.
 */
public class GIPS_AudioLauncherAdapter
{
	public static final int SENDRECV = 0;
	public static final int SENDONLY = 1;
	public static final int RECVONLY = 2;
	public static final int INACTIVE = 3;

	/**
	 * Returns null when the remote SDP has no audio block or no connection address.
	 */
	public static IAudioLauncher create(int localPort, int avp, SessionDescriptor remoteSdp)
	{
		MediaDescriptor audio = (remoteSdp != null) ? remoteSdp.getMediaDescriptor("audio") : null;
		if (audio == null)
			return null;

		// A media-level c= line overrides the session-level one.
		ConnectionField connection = audio.getConnection();
		if (connection == null)
			connection = remoteSdp.getConnection();
		if (connection == null)
			return null;

		StringBuilder x_mr_values = new StringBuilder();
		for (AttributeField a : audio.getAttributes("x-mr"))
		{
			if (a.getAttributeValue() == null)
				continue;
			if (x_mr_values.length() > 0)
				x_mr_values.append(' ');
			x_mr_values.append(a.getAttributeValue());
		}

		// A media-level direction overrides the session-level one; sendrecv when neither is given.
		int direction = direction(audio.getAttributes());
		if (direction == -1)
			direction = direction(remoteSdp.getAttributes());
		if (direction == -1)
			direction = SENDRECV;

		return new GIPS_AudioLauncher(localPort, x_mr_values.toString(),
				connection.getAddress(), audio.getPort(), direction, avp);
	}

	private static int direction(Iterable<AttributeField> attributes)
	{
		for (AttributeField a : attributes)
		{
			String name = a.getAttributeName();
			if (name.equalsIgnoreCase("sendrecv"))
				return SENDRECV;
			if (name.equalsIgnoreCase("sendonly"))
				return SENDONLY;
			if (name.equalsIgnoreCase("recvonly"))
				return RECVONLY;
			if (name.equalsIgnoreCase("inactive"))
				return INACTIVE;
		}
		return -1;
	}
}
