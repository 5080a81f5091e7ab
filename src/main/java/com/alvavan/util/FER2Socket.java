/*
 * Wraps a tunnelled UDP socket to carry RTP audio, optionally XOR-scrambling the start of each
 * datagram with a key and re-encoding outgoing RTP into a compact "format A". The constructor
 * parses space-separated settings (len=, port-start=, key=). On send, RTP either passes straight
 * through, or a 12-byte command 0 first announces the stream until receive sees its ACK, after
 * which packets go out in the chosen format. receive unscrambles every datagram and consumes
 * command ACKs, handing only other packets to the caller, so cmd_ok links the receive and send
 * paths.
 */
package com.alvavan.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class FER2Socket extends DatagramSocketWithTunnel {
	public static boolean Crypto_Enabled = true;
	public static boolean Multiplex_Port_Enabled = true;
	public static final int TimestampIncrement = 80;
	public static final byte SF_RTP = 0;
	public static final byte SF_FER2_A = 1;
	public static final byte SF_FER2_B = 2;
	public static final byte RF_Ignore = 0;
	public static final byte RF_RTP = 1;
	public static final byte RF_FER2_A = 2;
	public static final byte RF_FER2_B = 3;
	public static final byte RF_No_Audio = 15;
	public static byte Send_Format = SF_RTP;
	public static byte Receive_Format = RF_RTP;
	public static final int MaxRetrials = 10;
	int key[] = null;
	int data_len = 0;
	int FER2_port = 0;
	/**
	 * Copied from the static defaults at construction, so later changes to Send_Format or
	 * Receive_Format affect only sockets created afterwards.
	 */
	int send_format = Send_Format;
	int receive_format = Receive_Format;
	boolean cmd_ok = false;
	int retrials = 0;

	public FER2Socket(int port, String x_mr_values) throws SocketException, UnknownHostException {
		super(port);
		String k = null;
		String[] arg = x_mr_values.split(" ");
		for (int i = 0, cnt = arg.length; i != cnt; i++) {
			if (arg[i].startsWith("len="))
				data_len = Integer.parseInt(arg[i].substring("len=".length()));
			if (arg[i].startsWith("port-start="))
				FER2_port = Integer.parseInt(arg[i].substring("port-start=".length()));
			if (arg[i].startsWith("key=")) {
				k = arg[i].substring("key=".length());
			}
		}
		Log.i("mediaring", "FER2Socket datalen " + data_len + " FER2_port " + FER2_port);

		// Without a length or a key, key stays null and crypto does nothing.
		if (data_len == 0 || k == null)
			return;

		// Two hex digits per key byte; e.g. key=0a1b2c gives kl 3, so len=5 is cut to data_len 3
		// and key becomes {10, 27, 44}.
		int kl = (k.length() >> 1);
		if (kl < data_len)
			data_len = kl;
		key = new int[data_len];
		for (int i = 0; i != data_len; i++) {
			String tmp = k.substring(2 * i, 2 * i + 2);

			key[i] = Integer.parseInt(tmp, 16);
		}
	}

	/**
	 * XORs the first data_len bytes of the packet buffer in place, cycling through the key; a key
	 * longer than 8 bytes disables it. Applying it twice restores the bytes, so the same call
	 * serves both send and receive.
	 */
	private void crypto(DatagramPacket pack) {
		if (key == null || key.length == 0 || key.length > 8 || data_len == 0)
			return;

		byte[] data = pack.getData();
		int len = data_len < data.length ? data_len : data.length;
		for (int i = 0, c = 0; len-- > 0; i++) {
			data[i] ^= key[c];
			if (++c == key.length)
				c = 0;
		}
	}

	int count = 0;

	public void receive(DatagramPacket pack) throws IOException {
		for (;;) {
			super.receive(pack);
			crypto(pack);

			byte[] data = pack.getData();
			Log.e("mediaring", "FER2Socket pack.getLength():" + pack.getLength());

			// A 5-byte packet starting 0x00 0x80 is taken as the ACK to command 0; a zero in byte
			// 4 marks success and stops further command sends.
			if (pack.getLength() == 5 && data[0] == 0 /* Command 0 */
					&& FER2Utility.uint8(data[1]) == 0x80 /* ACK */) {
				Log.i("mediaring", "FER2Socket Recv Command 0 ACK");
				if (data[4] == 0) {
					cmd_ok = true;
					continue;
				}
				Log.d("FER2", "FER2Socket Command ACK error = " + data[4]);
				continue;
			}
			break;
		}
	}

	public void send(DatagramPacket pack) throws IOException {

		// With no FER2 port and plain RTP, the packet is scrambled and sent unchanged, and a send
		// failure is only printed.
		if (FER2_port == 0 && send_format == SF_RTP) {
			crypto(pack);
			try {

				super.send(pack);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		// The command goes out ahead of at most MaxRetrials outgoing packets, one per send, until
		// an ACK sets cmd_ok.
		if (cmd_ok == false && retrials < MaxRetrials) {
			send_command(pack);
			retrials++;
		}

		if (send_format == SF_FER2_A)
			send_format_A(pack);
		else if (send_format == SF_FER2_B)
			Log.i("mediaring", "FER2Socket send_format_b");
		else {
			if (FER2_port != 0)
				pack.setPort(FER2_port);
			crypto(pack);
			printInterval("send_rtp",pack.getLength());
			super.send(pack);
		}
	}

	private void send_command(DatagramPacket pack) throws IOException {
		byte[] RTP_packet = pack.getData();
		int real_port = pack.getPort();

		// Layout: command byte, zero, 16-bit random serial low byte first, RTP payload type,
		// 4-byte SSRC from RTP offset 8, the real port high byte first, and the receive format in
		// the low nibble.
		byte[] data = new byte[12];
		data[0] = 0; /* Command 0 */
		data[1] = 0;
		int SerialNumber = new Random().nextInt();
		data[2] = (byte) SerialNumber;
		data[3] = (byte) (SerialNumber >> 8);
		data[4] = (byte) (RTP_packet[1] & 0x7F); /* RTP PT */
		for (int i = 0; i < 4; i++)
			data[i + 5] = RTP_packet[i + 8]; /* SSRC */
		data[9] = (byte) (real_port >> 8);
		data[10] = (byte) real_port;
		data[11] = (byte) (receive_format & 0x0f);

		int port = (FER2_port == 0) ? real_port : FER2_port;
		DatagramPacket cmd = new DatagramPacket(data, data.length, pack.getAddress(), port);
		crypto(cmd);

		super.send(cmd);
		Log.i("mediaring", "FER2Socket Send Command 0");
		Log.i("mediaring", "FER2Socket real_port: " + real_port);
		Log.i("mediaring", "FER2Socket FER2_port: " + FER2_port);
	}

	private void send_format_A(DatagramPacket pack) throws IOException {
		printInterval("send_format_A",pack.getLength());

		byte[] RTP_packet = pack.getData();
		int M = (RTP_packet[1] & 0x80) != 0 ? 1 : 0;
		int RTP_SequenceNumber = FER2Utility.uint16(RTP_packet, 2);
		int RTP_Timestamp = FER2Utility.uint32(RTP_packet, 4);
		int SC = FER2Utility.encode(RTP_SequenceNumber, 4, 1);
		int TC = FER2Utility.encode(RTP_Timestamp, 9, TimestampIncrement);
		// The 12-byte RTP header is dropped; e.g. a 172-byte packet yields 160 payload bytes and a
		// 162-byte datagram after the 2-byte format-A header.
		int InBandPayloadLength = pack.getLength() - 12;

		byte[] data = new byte[2 + InBandPayloadLength];
		// Sets the top two bits, puts the marker at bit 5, SC shifted up from bit 1, and the bits
		// of TC above its low 8 in the lowest bits; byte 1 holds TC's low 8 bits.
		data[0] = (byte) (0xC0 | (M << 5) | (SC << 1) | (TC >> 8));
		data[1] = (byte) TC;
		System.arraycopy(RTP_packet, 12, data, 2, InBandPayloadLength);

		int port = (FER2_port == 0) ? pack.getPort() : FER2_port;
		DatagramPacket formata = new DatagramPacket(data, data.length, pack.getAddress(), port);
		crypto(formata);

		super.send(formata);
	}

	/**
	 * Logs on the first call and then once every 11 calls, since count runs 0 to 10 before
	 * resetting; the counter is shared by both send paths.
	 */
	private void printInterval(String from,int len)
	{
		if (count == 0)
			Log.i("mediaring", "FER2Socket" + from + " "+len);
		if (++count > 10)
			count = 0;
	}
}
