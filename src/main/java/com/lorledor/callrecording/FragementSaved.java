/*
 * Lists the .amr files in RecordCall/Saved on external storage in a ListView, with an age text for
 * each. No tap actions are attached to the rows. fetch builds the rows and runs after
 * onActivityCreated creates the adapter, and again on every start and resume.
 */
package com.lorledor.callrecording;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FragementSaved extends Fragment {

    private AudioRecordsAdapter audioAdapter;

    public FragementSaved() {
        // Required empty public constructor
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Frangment one", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Frangment one", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Frangment one", "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragement_saved, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is made here, where the activity exists, and must be in place before the
        // fetch calls that fill it.
        audioAdapter = new AudioRecordsAdapter(getActivity());
        ListView listView = (ListView) getView().findViewById(R.id.list3);
        listView.setAdapter(audioAdapter);
        fetch();
    }

    /**
     * Creates the Saved folder when it is missing and visits its entries in reverse listFiles
     * order. Only ".amr" names are kept, each as a MediaRecord of file, first name part, age text
     * and full name. If listFiles returns null, the adapter receives an empty list.
     */
    public void fetch() {
        final ArrayList<MediaRecord> records = new ArrayList<>();
        File path = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Saved");
        if (!path.exists()) {
            path.mkdirs();
        }

        long time;
        long millis;
        String value;
        MediaRecord mediaRecord;
        final File[] listFile = path.listFiles();
        if (listFile != null) {
            int fileLength = listFile.length;
            for (int i = fileLength - 1; i >= 0; i--) {
                String fullName = listFile[i].getName();
                if (fullName.endsWith(".amr")) {
                    // Names should have the form name_millis_rest.amr; where parts[1] is not
                    // digits only, the current time is taken and the file gets no age.
                    String[] parts = fullName.split("_");
                    try {
                        time = Long.valueOf(parts[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        time = new Date().getTime();
                    }
                    millis = new Date().getTime();
                    // The difference in milliseconds becomes whole seconds. For example, 7200000
                    // ms is 7200 s, which is "2 hours ago".
                    long diff = millis - time;
                    diff = diff / 1000;
                    value = secondsToString(diff);
                    mediaRecord = new MediaRecord(listFile[i], parts[0], value, fullName);
                    records.add(mediaRecord);
                }
            }

        }
        audioAdapter.swapAudioRecords(records);
    }

    /**
     * Reports the largest whole unit, checking years first, on a scale of 60 s, 60 min, 24 h,
     * 30-day months and 12-month years. 90000 s is 25 hours, which is 1 day, so it reports "1 days
     * ago". Zero and negative ages return null.
     */
    public String secondsToString(long pTime) {
        int numSeconds = (int) pTime;
        int numMinutes = (int) pTime / 60;
        int numHours = numMinutes / 60;
        int numDays = numHours / 24;
        int numMonths = numDays / 30;
        int numYears = numMonths / 12;

        if (numYears >= 1) {
            return String.valueOf(numYears) + " year ago";
        } else if (numMonths >= 1 && numMonths < 12) {
            return String.valueOf(numMonths) + " months ago";
        } else if (numDays >= 1 && numDays < 31) {
            return String.valueOf(numDays) + " days ago";
        } else if (numHours >= 1 && numHours < 24) {
            return String.valueOf(numHours) + " hours ago";
        } else if (numMinutes >= 1 && numMinutes < 60) {
            return String.valueOf(numMinutes) + " minutes ago";
        } else if (numSeconds >= 1 && numSeconds < 60) {
            return String.valueOf(numSeconds) + " seconds ago";
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start rescans the folder, so newly saved files appear.
        fetch();
        Log.d("Frangment one", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        fetch();
        Log.d("Frangment one", "onResume");
    }
}
