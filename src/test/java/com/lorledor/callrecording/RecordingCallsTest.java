/*
 * Records calls by sending the broadcasts the system would send, then checks what the receivers
 * stored and which service they asked to start or stop. Robolectric only records a startService
 * request, so startRequestedService builds RecordService from that exact intent and reads its
 * private recorder to check the source, format, output path and state. A local ContactsContract
 * provider answers PhoneLookup for one number, which lets incoming recordings carry a contact
 * name. setUp turns the record switch on, so each test records unless it turns the switch off
 * itself.
 */
package com.lorledor.callrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Broadcasts and call states record calls through RecordService. */
@RunWith(RobolectricTestRunner.class)
public class RecordingCallsTest {

    /**
     * These are the recorder states compared against ShadowMediaRecorder.getState().
     */
    private static final int RECORDING = 5;
    private static final int RELEASED = 6;

    private Application app;
    private MySharedPreference preference;

    /** Answers PhoneLookup for one number, as the contacts provider would. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The PhoneLookup uri ends with the number looked up; any other number gets an empty
            // cursor.
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {"Alice"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preference = new MySharedPreference(app);
        preference.setRecord(true);
        // The provider is registered under the contacts authority so that PhoneLookup queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
        // Broadcasts for the idle state and for outgoing calls carry no number, so the extra is
        // added only when one is given.
        if (number != null) {
            intent.putExtra("incoming_number", number);
        }
        app.sendBroadcast(intent);
        // Runs the main looper so the receivers have handled the broadcast before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts RecordService with the intent that a receiver asked to start, as the system would. */
    private ServiceController<RecordService> startRequestedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        // Passing the requested intent on unchanged keeps its extras; startCommand(0, 1) delivers
        // it with no flags as the first start.
        return Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
    }

    private static ShadowMediaRecorder recorder(ServiceController<RecordService> service) {
        // Reads RecordService's private field named recorder, so renaming that field breaks these
        // tests.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "recorder"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "RecordCall/" + name);
    }

    @Test
    public void incomingCallIsRecordedUnderTheContactsNameUntilIdle() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // Ringing only marks the call as incoming; the service is asked to start only when the
        // call goes off-hook.
        assertTrue(preference.getIncoming());
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        ServiceController<RecordService> service = startRequestedService();

        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        // The expected file name is the contact's name, an underscore, a run of digits and then
        // "_.amr", inside the Incoming folder.
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath()
                .matches(folder("Incoming").getAbsolutePath() + "/Alice_\\d+_\\.amr"));
        assertEquals(RECORDING, recorder.getState());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle state asks for the service to stop. The controller does not destroy the service
        // on that request, so the test calls destroy and then expects the recorder to be released.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(RELEASED, recorder.getState());
    }

    @Test
    public void outgoingCallIsRecordedUnderTheDialledNumber() {
        // The flag is set to true first, so that its being cleared by the outgoing-call broadcast
        // can be seen.
        preference.setIncoming(true);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550000"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preference.getIncoming());
        assertEquals("5550000", preference.getPhoneNumber());

        // The off-hook broadcast has no number, so the file must be named after the number stored
        // from the outgoing-call broadcast.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ShadowMediaRecorder recorder = recorder(startRequestedService());
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath()
                .matches(folder("Outgoing").getAbsolutePath() + "/5550000_\\d+_\\.amr"));
        assertEquals(RECORDING, recorder.getState());
    }

    @Test
    public void switchOffStartsNoRecording() {
        preference.setRecord(false);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550000"));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        assertNull(shadowOf(app).getNextStartedService());
        // With the switch off, the outgoing-call broadcast must not even store the dialled number.
        assertNull(preference.getPhoneNumber());
    }

    @Test
    public void recordingPreferencesTurnOffRecordingOrTheNotification() {
        // With this setting off, the service still starts, but the test expects no output path to
        // be set and no notification to be shown.
        preference.setBooleanRecord(false);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        ServiceController<RecordService> service = startRequestedService();
        assertNull(recorder(service).getOutputPath());
        assertEquals(0, shadowOf(notifications()).size());
        service.destroy();

        preference.setBooleanRecord(true);
        // With recording on but the notification setting off, recording must go ahead with no
        // notification.
        preference.setBooleanNotificatin(false);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        assertEquals(RECORDING, recorder(startRequestedService()).getState());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notificationShowsWhileRecordingAndOpensTheApp() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        ServiceController<RecordService> service = startRequestedService();

        // The test expects the notification under id 0.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Recording....", shadowOf(notification).getContentTitle());
        assertEquals("Recording is in progress", shadowOf(notification).getContentText());
        assertEquals(R.mipmap.mic_icon, notification.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.destroy();
        // Destroying the service must remove the notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void fullFolderWarnsAndOpensTheAppFromTwoHundredFiles() throws Exception {
        preference.setIncoming(true);
        folder("Incoming").mkdirs();
        // With 199 files, the first call must neither warn nor open the app. The 200th file added
        // below must trigger both at the next start.
        for (int i = 0; i < 199; i++) {
            new File(folder("Incoming"), "x_" + i + "_.amr").createNewFile();
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        startRequestedService().destroy();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        new File(folder("Incoming"), "x_199_.amr").createNewFile();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        startRequestedService().destroy();
        assertEquals("Incoming is full, Delete some files", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is started from outside an activity, and the platform requires
        // FLAG_ACTIVITY_NEW_TASK for that, so the flag is checked.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void afterARestartCallStatesDriveRecording() {
        // After the boot broadcast, call states set on the telephony shadow, which notifies the
        // registered listeners, must drive recording without any phone-state broadcasts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertTrue(preference.getIncoming());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Returning to idle must ask for the service to stop, and it must also clear the incoming
        // flag, as the next line checks.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The next call is outgoing unless it rings, and with the switch off it isn't recorded.
        assertFalse(preference.getIncoming());
        preference.setRecord(false);
        // Even off-hook, this call must start no service, because the switch was turned off after
        // boot.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterARestartWithRecordingOffNothingListens() {
        // The switch is off before the boot broadcast, so no call state is expected to start
        // recording.
        preference.setRecord(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
