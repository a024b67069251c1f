/*
 * Shows each MediaRecord as a two-line platform row, with its name on the first line and its age
 * text on the second. swapAudioRecords hands the adapter a whole new list and then notifies it, so
 * the ListView asks again for the count and the rows.
 */
package com.lorledor.callrecording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of recordings for the three lists: the shown name above its age.
 */
public class AudioRecordsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MediaRecord> audioRecords = new ArrayList<>();

    public AudioRecordsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces all rows and redraws the list.
     */
    public void swapAudioRecords(ArrayList<MediaRecord> records) {
        // Keeps the caller's list itself rather than a copy. Changes the caller makes to that list
        // appear after the next notify, and a null list would make getCount throw.
        audioRecords = records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return audioRecords.size();
    }

    @Override
    public MediaRecord getItem(int position) {
        return audioRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so the ids move whenever rows before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Both text lines are set on every call, so a recycled row never keeps the text of an
        // earlier recording.
        MediaRecord record = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(record.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(record.getValue());
        return convertView;
    }
}
