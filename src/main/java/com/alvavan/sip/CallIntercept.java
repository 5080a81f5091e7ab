/*
 * Reroutes outgoing phone calls to VoIP. When interception is on, VoIP is on and the account is
 * registered, it takes the dialed number from the broadcast, cancels the native call and hands the
 * number to SunnoFactory.makeCall. The static flags are shared by all instances and set through
 * the static methods.
 */
package com.alvavan.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.SunnoFactory;

public class CallIntercept extends BroadcastReceiver
{
    private static boolean intercept = true;
    private static boolean callFromHere = false;

    public static void disableIntercept()
    {
        intercept = false;
    }

    public static void enableIntercept()
    {
        intercept = true;
    }

    public static void setMakeCallFromHere(boolean on)
    {
        callFromHere = on;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("mediaring", "onReceive Call Intercept");
        
        if (intercept)
        {
            if ( !SunnoFactory.isVoipOn() || !SunnoFactory.getCallMgr().isRegister())
                return;

            // In PSTN call mode, calls pass through to the network unless callFromHere is set.
            if (!callFromHere && SunnoFactory.getUser().getCallMode() == Define.CALL_MODES.PSTN)
                return;

            String action = intent.getAction();
            // For the outgoing-call broadcast the result data holds the dialed number.
            String number = getResultData();
            String scheme = intent.getScheme();

            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) || 
            		action.equals(Intent.ACTION_CALL)
            		)
            {
                Log.i("mediaring", "processing ACTION_NEW_OUTGOING_CALL");
                // A null result stops the system from placing the native call.
                setResultData(null);
                SunnoFactory.makeCall(context, number, scheme, callFromHere);
            }
        }
    }

}
