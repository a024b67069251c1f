package com.lorledor.callrecording;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Drives RecordService from call-state changes: off-hook starts recording while the record switch
 * is on, idle stops it and clears the incoming mark, and ringing marks the call as incoming.
 */
class PhoneListener extends PhoneStateListener {

    private Context context;
    MySharedPreference mySharedPreference;

    public PhoneListener(Context c) {
        context = c;

    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        mySharedPreference = new MySharedPreference(context);

        switch (state) {

            case TelephonyManager.CALL_STATE_OFFHOOK:

                // Only while the record switch is on, as in MyReciver.
                if (!mySharedPreference.getRecord()) {
                    break;
                }
                Intent callIntent = new Intent(context, RecordService.class);
                callIntent.putExtra("phonenumber", incomingNumber);
                context.startService(callIntent);

                break;


            // Ringing comes before off-hook on an incoming call, so this flag is stored before
            // RecordService reads it to pick the Incoming folder.
            case TelephonyManager.CALL_STATE_RINGING:
                mySharedPreference.setIncoming(true);
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // Stopping the service triggers its onDestroy, which releases the recorder.
                context.stopService(new Intent(context, RecordService.class));
                // The next call is outgoing unless it rings first.
                mySharedPreference.setIncoming(false);
                break;

            default:
                break;
        }

    }

}
