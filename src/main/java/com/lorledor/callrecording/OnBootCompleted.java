/*
 * When the device finishes booting and recording is switched on, registers a PhoneListener for
 * call-state changes on the TelephonyManager.
 */
package com.lorledor.callrecording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class OnBootCompleted extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // After a restart, call states drive RecordService through PhoneListener while recording is on.
        if (new MySharedPreference(context).getRecord()) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_CALL_STATE delivers only changes in call state to the listener.
            telephonyManager.listen(new PhoneListener(context), PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
