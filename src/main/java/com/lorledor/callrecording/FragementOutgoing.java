/*
 * Shows the .amr recordings in RecordCall/Outgoing on external storage and offers play, delete and
 * share for each. fetch lists that folder into the adapter during onActivityCreated, onStart and
 * onResume, and again after a delete. Each row's age text is computed from the stamp in its file
 * name by secondsToString. A tap opens a dialog whose buttons read the adapter item at the tapped
 * position. fetch depends on onActivityCreated having set up the adapter first.
 */
package com.lorledor.callrecording;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FragementOutgoing extends Fragment {

    private AudioRecordsAdapter audioAdapter;
    private MySharedPreference mySharedPreference;

    public FragementOutgoing() {
        // Required empty public constructor
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Frangment one", "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragement_outgoing, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // This needs getActivity, so it runs here. It must come before fetch, which hands its list
        // to this adapter.
        audioAdapter = new AudioRecordsAdapter(getActivity());
        ListView listView = (ListView) getView().findViewById(R.id.list1);
        listView.setAdapter(audioAdapter);
        listClickListener(listView);
        fetch();
    }

    /**
     * Each tap inflates custom_menu_dialog without a title and shows the item's name and age. The
     * play, delete and share buttons all read the item at the captured position when clicked, then
     * close the dialog.
     */
    public void listClickListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_menu_dialog);
                TextView name = (TextView) dialog.findViewById(R.id.name);
                TextView time = (TextView) dialog.findViewById(R.id.time);
                name.setText(audioAdapter.getItem(position).getName());
                time.setText(audioAdapter.getItem(position).getValue());
                ImageView layoutplay = (ImageView) dialog.findViewById(R.id.play);
                ImageView layoutdelete = (ImageView) dialog.findViewById(R.id.delete);
                ImageView layoutshare = (ImageView) dialog.findViewById(R.id.share);

                layoutplay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        // setFlags overwrites any earlier flags, so the read grant is added after
                        // it with addFlags.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        File file = audioAdapter.getItem(position).getFile();
                        // This works only if a FileProvider with the authority package name plus
                        // ".provider" covers this path. Otherwise getUriForFile throws
                        // IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

                        intent.setDataAndType(uri, "audio");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                layoutdelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        File file = audioAdapter.getItem(position).getFile();
                        file.delete();
                        // Rescanning the folder right away drops the row, as long as the file was
                        // removed.
                        fetch();
                        Toast.makeText(getActivity(), "File Deleted", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                layoutshare.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The share path is built from the Outgoing folder and the full file name.
                        // It points to the listed file because fetch reads only this folder.
                        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/RecordCall/Outgoing/" + audioAdapter.getItem(position).getFullName());
                        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", path);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("audio/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(Intent.createChooser(shareIntent, "Share audio File"));
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }
        });
    }

    /**
     * Makes sure RecordCall/Outgoing exists, then takes its entries from last to first and keeps
     * those ending in ".amr". Each becomes a MediaRecord of file, shown name, age text and full
     * name. A null from listFiles, which happens when the path cannot be read as a directory,
     * leaves the list empty.
     */
    private void fetch() {
        final ArrayList<MediaRecord> records = new ArrayList<>();
        File path = new File(Environment.getExternalStorageDirectory(), "/RecordCall/Outgoing");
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
                    // Names are split on "_": parts[0] is the shown name and parts[1] should be
                    // epoch milliseconds with nothing after it, as in "x_1500000000000_y.amr".
                    // Other names, such as "x_1500000000000.amr" or one with no "_", get the
                    // current time and so no age.
                    String[] parts = fullName.split("_");
                    try {
                        time = Long.valueOf(parts[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        time = new Date().getTime();
                    }
                    // Example: stamp 1500000000000 and now 1500003600000 give a difference of
                    // 3600000 ms. That is 3600 seconds, shown as "1 hours ago".
                    millis = new Date().getTime();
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

    @Override
    public void onStart() {
        super.onStart();
        // A rescan on each start shows recordings made while this screen was away.
        fetch();
        Log.d("Frangment one", "onStart");
    }

    /**
     * Converts seconds into a single "N unit ago" phrase for the largest nonzero unit. It uses 60
     * s minutes, 60 min hours, 24 h days, 30-day months and 12-month years, checked from years
     * down. For 45 s every larger unit is 0, giving "45 seconds ago". For 2592000 s the day count
     * is 30, which makes one month, so the months branch wins. Zero or negative input returns
     * null.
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
    public void onResume() {
        super.onResume();
        fetch();
        Log.d("Frangment one", "onResume");
    }
}
