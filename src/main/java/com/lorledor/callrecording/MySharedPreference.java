/*
 * Wraps one private SharedPreferences file that holds the call direction, the last number, several
 * switches and a permission flag. Every setter commits synchronously, so the value is on disk
 * before the setter returns.
 */
package com.lorledor.callrecording;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreference {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "InconingValue";
    /**
     * KEY_RECORDING and KEY_RECORD are separate keys. setBooleanRecord and setRecord therefore
     * store independent switches.
     */
    private static final String KEY_INCOMING = "Value";
    private static final String KEY_NUMBER = "Number";
    private static final String KEY_RECORDING = "Recording";
    private static final String KEY_NOTIFICATION = "Notification";
    private static final String KEY_VALUE = "Record";
    private static final String KEY_RECORD = "RecordCall";
    private static final String KEY_IS_PERMISSION = "Permission";


    public MySharedPreference(Context ctx) {
        this.context = ctx;
        pref = ctx.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept and reused by every setter.
        editor = pref.edit();
    }

    public void setIncoming(boolean incoming) {
        editor.putBoolean(KEY_INCOMING, incoming);
        editor.commit();
    }

    public boolean getIncoming() {
        return pref.getBoolean(KEY_INCOMING, false);
    }

    public void setPhoneNumber(String number) {
        editor.putString(KEY_NUMBER, number);
        editor.commit();
    }

    public String getPhoneNumber() {
        return pref.getString(KEY_NUMBER, null);
    }

    public void setBooleanRecord(boolean isRecoding) {
        editor.putBoolean(KEY_RECORDING, isRecoding);
        editor.commit();
    }

    public boolean getBooleanRecord() {
        // This switch defaults to true when it has never been stored, unlike getRecord.
        return pref.getBoolean(KEY_RECORDING, true);
    }

    public void setBooleanNotificatin(boolean showNotification) {
        editor.putBoolean(KEY_NOTIFICATION, showNotification);
        editor.commit();
    }

    public boolean getBooleanNotification() {
        return pref.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setRecord(boolean isRecoding) {
        editor.putBoolean(KEY_RECORD, isRecoding);
        editor.commit();
    }

    public boolean getRecord() {
        // This defaults to false, so the receivers do nothing until setRecord(true) has been
        // called.
        return pref.getBoolean(KEY_RECORD, false);
    }

    //Permission
    public void setPermssionCheck(boolean granted) {
        editor.putBoolean(KEY_IS_PERMISSION, granted);
        editor.commit();
    }

    public boolean getPermssionCheck() {
        return pref.getBoolean(KEY_IS_PERMISSION, false);
    }
}
