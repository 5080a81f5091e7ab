/*
 * Connects a voice engine to a UDP socket for one call's RTP audio. The constructor binds an
 * encrypted or plain socket to the local port and builds one reusable outgoing packet addressed to
 * the remote side. startMedia then creates and starts the engine with this object as its callback,
 * and starts a thread that passes every received datagram to the engine. RTP packets handed to
 * sendRTP are sent as they are, or several frames are packed into one datagram with a rewritten
 * sequence number. stopMedia needs a prior startMedia; it stops the engine and closes the socket,
 * which ends the receive loop.
 */
package com.alvavan.gips;

import android.content.Context;
import android.util.Log;

import com.alvavan.sip.IAudioLauncher;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.DatagramSocketWithTunnel;
import com.alvavan.util.FER2Socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class GIPS_AudioLauncher implements IAudioLauncher, Runnable
{
    static final String LicenseKey = "YOUR_GIPS_LICENSE_KEY";

    private Context context;

    private DatagramSocketWithTunnel socket = null;

    private IMediaEvents events;

    private GIPS_VE VoiceEngine = null;

    private int payloadtype;

    private boolean muted = false;

    /**
     * Fixed RTP header length. When frames are packed, every frame after the first is appended
     * without these bytes.
     */
    private static int RTP_HEADER = 12;

    /**
     * A packed datagram must fit in this buffer: 12 + numFrames * audio size must not exceed 600
     * bytes, or arraycopy throws.
     */
    private static int SEND_BUFFER_SIZE = 600;

    private byte sendBuffer[];

    private int sendBufferOffset;

    private int sendBufferLen;

    /**
     * Frames already in sendBuffer; between calls it stays below numFrames.
     */
    private int currentFrame;

    /**
     * Frames per outgoing datagram for this payload type; 1 turns packing off.
     */
    private int numFrames;

    /**
     * Expected length of one engine packet including its header. Packets of any other length skip
     * packing.
     */
    private int audioSizePerFrame;

    /**
     * Sequence counter for packed datagrams. It is seeded from the first engine packet and raised
     * once per datagram sent, so the receiver sees consecutive numbers per datagram, not per
     * frame.
     */
    private int rtp_sequence_no;

    /**
     * The RTP sequence number takes bytes 2 and 3 of the header.
     */
    private static int RTP_SEQUENCE_OFFSET = 2;

    private DatagramPacket datagramOut;

    public GIPS_AudioLauncher(int local_port, String x_mr_values,
            String remote_addr, int remote_port, int direction, int payload_type)
    {
        
        Log.i("mediaring", "GIPS_AudioLauncher "+ x_mr_values);

        sendBuffer = new byte[SEND_BUFFER_SIZE];
        sendBufferOffset = 0;
        currentFrame = 0;
        sendBufferLen = 0;

        payloadtype = payload_type;

        // For example, an audio size of 20 gives audioSizePerFrame 32, and numFrames 3 packs 32 +
        // 20 + 20 = 72 bytes.
        numFrames = SunnoFactory.getUser().getAudioFrame(payload_type);
        audioSizePerFrame = SunnoFactory.getUser().getAudioSize(payload_type)
                + RTP_HEADER;

        // A failure here (bind or host lookup) is only logged. socket or datagramOut then stays
        // null and startMedia returns false.
        try
        {
            if(SunnoFactory.useEncryption())
                socket = new FER2Socket(local_port, x_mr_values);
            else
                socket = new DatagramSocketWithTunnel(local_port);

            socket.useTunnel(SunnoFactory.getUser().useTunnel());

            // The one-byte buffer only holds the address; send() swaps in the real data before
            // each send.
            datagramOut = new DatagramPacket(new byte[1], 1, InetAddress
                    .getByName(remote_addr), remote_port);
        }
        catch(Exception e)
        {
            Log.e("mediaring", "GIPS_AudioLauncher " + e);
        }
    }

    public boolean startMedia(Context context, IMediaEvents x_events)
    {

        boolean returnStat = false;
        boolean GIPDebug;
         
        this.context = context;
        events = x_events;

        VoiceEngine = new GIPS_VE(this);

        
         GIPDebug = false;
         
         // Zero from Initialize and StartCall is treated as success. The receive thread starts
         // only when both return zero, and only with the socket and the remote address.
         if (socket != null && datagramOut != null && VoiceEngine.Initialize(SunnoFactory.getContext(),0, 0, 0,LicenseKey,
                 GIPDebug) == 0)
         {
                 Log.i("mediaring", "startMedia payload "+ payloadtype);
                 // Zero makes the next packed send reseed the counter from an engine packet.
                 rtp_sequence_no = 0;
                 int not_use_audio_frames = 1;
                 if(VoiceEngine.StartCall(payloadtype,not_use_audio_frames) == 0)
                 {
                         VoiceEngine.Mute(false); 
                         VoiceEngine.SetAGCStatus(true,1);                
                         VoiceEngine.SetVADStatus(true,0);
                         
                         int vadStatus = VoiceEngine.GetVADStatus();
                         
                         Log.i("mediaring", "VoiceEngine.GetVADStatus "+ vadStatus);
                         // The thread runs until receive throws, normally when stopMedia closes
                         // the socket.
                         new Thread(this).start();
                         returnStat = true;
                 }
         }

        return returnStat;
    }

    public boolean stopMedia()
    {
        boolean returnStat = false;
        // The engine is unregistered only if both StopCall and Terminate return zero; otherwise
        // false is returned. The socket is closed either way, which also ends the receive thread.
        if (VoiceEngine.StopCall() == 0)
        {
            if (VoiceEngine.Terminate() == 0)
            {
                VoiceEngine.unregister();
                returnStat = true;
            }
        }
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
        return (returnStat);
    }
    
    public int putOnHold(boolean hold, int onHoldPlayID)
    {
        Log.i("mediaring", "putOnHold "+ hold);
        return VoiceEngine.PutOnHold(hold, onHoldPlayID);
    }

    public int sendRTP(byte[] data)
    {
        if (data == null)
        {
            return 0;
        }

        // In single-frame mode send() leaves the sequence number untouched, so packets go out
        // exactly as the engine built them.
        if (numFrames == 1)
            return send(data, data.length);

        // Reads the engine's own big-endian sequence number so packed numbering continues from it.
        if (rtp_sequence_no == 0)
            rtp_sequence_no = convertByte(data, RTP_SEQUENCE_OFFSET);

        int data_len = data.length;
        boolean send_immediate = (data_len != audioSizePerFrame);

        // A packet of unexpected size first flushes any partly filled buffer, so packets keep
        // their order, and then goes out alone.
        if (send_immediate)
        {
            if (sendBufferLen != 0)
            {
                send(sendBuffer, sendBufferLen);
                resetBuffer();
            }
            send(data, data.length);
            return data.length;
        }

        // frames after the first are appended without their RTP header
        int src_offset = 0;
        if (currentFrame != 0)
        {
            src_offset = RTP_HEADER;
            data_len = data.length - RTP_HEADER;
        }
       
        // Example with 32-byte packets and 3 frames: the offset goes 0, 32, 52, and the datagram
        // goes out at 72.
        System.arraycopy(data, src_offset, sendBuffer, sendBufferOffset, data_len);
        sendBufferOffset += data_len;
        sendBufferLen += data_len;

        if (++currentFrame == numFrames)
        {
            send(sendBuffer, sendBufferLen);
            resetBuffer();
        }

        // Returns the caller's full length even when only the payload part was buffered.
        return data.length;
    }

    private void resetBuffer()
    {
        currentFrame = 0;
        sendBufferOffset = 0;
        sendBufferLen = 0;
    }

    private int send(byte[] data, int len)
    {
        
        if (numFrames != 1)
        {
            // Overwrites bytes 2 and 3 in whatever array is sent, including the caller's own array
            // on immediate sends.
            convertIntByte(data, RTP_SEQUENCE_OFFSET, ++rtp_sequence_no);
        }
        
        Log.i("mediaring", "send "+ len);

        int ret = len;
        datagramOut.setData(data, 0, len);
        try
        {           
             socket.send(datagramOut);
              }
        catch (SocketException e)
        {
            // Only the first SocketException is reported, because events is cleared afterwards.
            // Other IOExceptions just return -1.
            if ( events != null)
            {
               events.onSendMediaError(e.toString());
                events = null;
                  }
            ret = -1;
        }
        catch(IOException e)
        {
            ret = -1;
            
        }

        return ret;
    }

    public void setMute(boolean mute)
    {
        VoiceEngine.Mute(mute);
      }

   public int speakerMedia(int enable)
    {
        // Zero turns the speakerphone on; any other value turns it off.
        boolean enableSpeaker = (enable == 0);

        VoiceEngine.SetSpeakerPhone(enableSpeaker);
        
        return 0;
      
    }

    public void run()
    {
        try
        {
            byte buf[] = new byte[512];
            DatagramPacket data = new DatagramPacket(buf, buf.length);

            while (true)
            {
                // receive shrinks the length to the last datagram's size, so it is reset to the
                // full 512 each time. Longer datagrams are truncated.
                data.setLength(512);
                socket.receive(data);
                Log.i("mediaring", "recv " + data.getLength());
               
                VoiceEngine.forwardRTP(data.getData(), data.getLength());
                }
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * Writes the low 16 bits big-endian: 0x1234 becomes 0x12, 0x34, and 65536 wraps to 0x00, 0x00.
     */
    private void convertIntByte(byte[] container, int startPos, int input)
    {
        container[startPos] = (byte) ((input >> 8) & 0xFF);
        container[startPos + 1] = (byte) (input & 0xFF);
    }

    /**
     * Reads an unsigned big-endian 16-bit value from 0 to 65535, e.g. bytes 0x01, 0x02 give 258.
     */
    private int convertByte(byte[] container, int startPos)
    {
        int ret = container[startPos] & 0xFF;
        ret = ret << 8;
        return ret | (container[startPos + 1] & 0xFF);
    }
}
