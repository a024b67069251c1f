package com.lorledor.callrecording;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;

/**
 * Records one call per start into RecordCall/Incoming or RecordCall/Outgoing under external
 * storage. The folder depends on the stored incoming flag.
 */
public class RecordService extends Service {

    private MediaRecorder recorder = null;
    private boolean isRecording = false;
    private File recording = null;
    boolean dirCreated = false;
    String name;
    MySharedPreference mySharedPreference;


    private String fileName;
    private boolean incoming;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        recorder = new MediaRecorder();

    }

    public String getContactDisplayNameByNumber(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, null, null, null, null);
        // If no contact matches, or the cursor is null or empty, the number itself is returned.
        name=number;

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // Only the first matching contact's display name is used.
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mySharedPreference = new MySharedPreference(getApplicationContext());
        incoming = mySharedPreference.getIncoming();

        fileName = getContactDisplayNameByNumber(incoming ? intent.getStringExtra("phonenumber") : mySharedPreference.getPhoneNumber());

        if (!mySharedPreference.getBooleanRecord()) {
            // With recording turned off in preferences, nothing is recorded and no notification is
            // shown.
            return START_STICKY_COMPATIBILITY;
        }else {
            if (mySharedPreference.getBooleanNotification()) {
                createNotification();
            }

            try {
                File dir = creatDirectory();

                // A recording starts only when the folder exists or was just created.
                if (dirCreated) {
                    // Name pattern: "<contact name or number>_<current millis>_.amr".
                    recording = new File(dir,  fileName+"_"+System.currentTimeMillis()+"_" + ".amr");
                    /***
                     Call recoder initilisation
                     ***/
                    try {
                        // Reset returns the recorder to its initial state so it can be
                        // configured again. The setter order below (source, format, encoder,
                        // file, prepare, start) is what MediaRecorder requires.
                        recorder.reset();
                        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile(recording.getAbsolutePath());
                        recorder.prepare();
                        recorder.start();
                        isRecording = true;


                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "CallRecorder was unable to start recording: " + e, Toast.LENGTH_LONG).show();
                        // The recorder is released and dropped after a failed start, so
                        // onDestroy skips it.
                        recorder.release();
                        recorder = null;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Sets dirCreated as a side effect. It is true only if the folder already existed or mkdirs
     * succeeded.
     */
    public File creatDirectory() {
        File dir = null;
        try {
            if (incoming) {
                dir = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Incoming");
                if (!dir.exists()) {
                    dirCreated = dir.mkdirs();
                } else {
                    dirCreated = true;
                }
            } else {
                dir = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Outgoing");
                if (!dir.exists()) {
                    dirCreated = dir.mkdirs();
                } else {
                    dirCreated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }


    /**
     * Counts the entries in the current call's folder and creates the folder if it is missing.
     */
    private int fetch() {
        File dir = null;
        try {
            if (incoming) {
                dir = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Incoming");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } else {
                dir = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Outgoing");
                if (!dir.exists()) {
                    dir.mkdirs();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File[] files = dir.listFiles();
        // null when the folder can't be read, for example without the storage permission.
        return files == null ? 0 : files.length;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void createNotification() {

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.call_recording_icon);


        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle("Recording....")
                .setContentText("Recording is in progress")
                .setSmallIcon(R.mipmap.mic_icon)
                .setLargeIcon(largeIcon)
                .setContentIntent(pIntent).build();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 0 is reused, so each call replaces the previous notification instead of stacking.
        notificationManager.notify(0, noti);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    // When the Service pauses or dies release all recording resources.

    @Override
    public void onDestroy() {
        super.onDestroy();

        // At 200 or more files, the user is sent to MainActivity. NEW_TASK is needed because this
        // starts an activity from a service.
        if (fetch() >= 200) {

            Toast.makeText(getApplicationContext(), "Incoming is full, Delete some files", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);


        }


        if (recorder != null) {
            isRecording = false;
            recorder.release();

            stopService(new Intent(getApplicationContext(),RecordService.class));
        }

        // The id 0 matches the one used in createNotification.
        if (mySharedPreference.getBooleanRecord()) {
            if (mySharedPreference.getBooleanNotification()) {
                notificationManager.cancel(0);
            }
        }


    }

    // insure that our recording stops when an error occurs

    public void onInfo(MediaRecorder mr, int what, int extra) {
        isRecording = false;
    }

    /**
     * After an error the recorder is released and can no longer be used.
     */
    public void onError(MediaRecorder mr, int what, int extra) {
        isRecording = false;
        mr.release();
    }
}
