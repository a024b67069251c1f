/*
 * Reacts to phone-state and new-outgoing-call broadcasts when the stored "RecordCall" flag is on.
 * It records the call direction and number in MySharedPreference and starts RecordService when the
 * state extra is OFFHOOK. IDLE stops the service again. Because getRecord defaults to false,
 * nothing happens until that flag has been set to true.
 */
package com.lorledor.callrecording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class MyReciver extends BroadcastReceiver {
    private static final String ACTION_IN = "android.intent.action.PHONE_STATE";
    private static final String ACTION_OUT = "android.intent.action.NEW_OUTGOING_CALL";
    MySharedPreference mySharedPreference;
    private String phoneNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A new preference wrapper is created for each broadcast, because receivers get a fresh
        // context on every call.
        mySharedPreference = new MySharedPreference(context);

        if (intent.getAction().equals(ACTION_OUT)) {
            if (mySharedPreference.getRecord()) {
                phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // The dialed number and the outgoing direction are stored before any state
                // handling, so RecordService can read them later from preferences.
                mySharedPreference.setPhoneNumber(phoneNumber);
                mySharedPreference.setIncoming(false);

                trueCallerOutgoing(context, intent);
            }

        } else if (intent.getAction().equals(ACTION_IN)) {
            if (mySharedPreference.getRecord()) {
                inComing(context, intent);
            }
        }
    }

    private void inComing(Context context, Intent intent) {
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String incomingNo = intent.getExtras().getString("incoming_number");

        // RINGING only marks the call as incoming. Recording starts on OFFHOOK and stops on IDLE.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            mySharedPreference.setIncoming(true);

        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            Intent callIntent = new Intent(context, RecordService.class);
            // The number passed on comes from the "incoming_number" extra and may be absent.
            callIntent.putExtra("phonenumber", incomingNo);
            context.startService(callIntent);

        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
            context.stopService(new Intent(context, RecordService.class));
        }
    }

    private void trueCallerOutgoing(Context context, Intent intent) {
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String incomingNo = intent.getExtras().getString("incoming_number");

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            mySharedPreference.setIncoming(false);

        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            Intent callIntent = new Intent(context, RecordService.class);
            callIntent.putExtra("phonenumber", incomingNo);
            context.startService(callIntent);

        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
            context.stopService(new Intent(context, RecordService.class));
        }
    }
}
