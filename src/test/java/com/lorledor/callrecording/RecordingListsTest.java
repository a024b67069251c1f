/*
 * Writes recording files into the Incoming, Outgoing and Saved folders before each test and then
 * launches the app. Rows are read back through each list's adapter, and tapping a row opens a
 * dialog for that recording. The tests check the row text and the age text, and that play, delete
 * and share send the file's FileProvider content uri. File names carry a time in milliseconds, so
 * the ages are measured from now, which is taken once per test.
 */
package com.lorledor.callrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

/** The three tabs list their recordings, and play, delete and share them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListsTest {

    private static final long HOUR = 3600 * 1000L;
    /**
     * Because now is fixed when the test starts, a slow test still reads the same unit: for
     * example, 330 s shows as 5 minutes until the age passes 359 s.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void writeRecordings() throws IOException {
        // FileProvider keeps its roots in a static cache, and each test has its own external storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        record("Incoming", "Alice", now - 2 * HOUR);
        record("Incoming", "Bob", now - 3 * 24 * HOUR);
        // A file without the .amr ending, which the lists are expected to leave out: no Incoming
        // row shows it.
        record("Incoming", "notes.txt", 0);
        record("Outgoing", "Carol", now - 330 * 1000L);
        record("Outgoing", "5550000", now - 2 * HOUR);
        record("Saved", "Dan", now - 40 * 24 * HOUR);
        record("Saved", "Eve", now - 400 * 24 * HOUR);
    }

    /** Writes a file named as RecordService names recordings, or plainly for a name with a dot. */
    private static File record(String folder, String name, long millis) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "RecordCall/" + folder);
        dir.mkdirs();
        // A name with a dot is written as it stands, while any other name becomes
        // name_millis_.amr, for example Alice_<now − 7200000>_.amr.
        File file = new File(dir, name.contains(".") ? name : name + "_" + millis + "_.amr");
        file.createNewFile();
        return file;
    }

    private static String rows(ListView list) {
        // The TreeSet sorts the rows, so the expected strings do not depend on the listing order.
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a new row every time, so no reused view can hide
            // a wrong text.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows.toString();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MediaRecord) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the row that shows the given name and returns the dialog it opens. */
    private static Dialog tap(ListView list, String name) {
        int i = position(list, name);
        // The position is passed as the row id as well, to match the adapter's getItemId.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachTabListsItsRecordingsWithAgesAndRescansOnResume() throws Exception {
        // Names without millis after the first "_" are listed with no age.
        record("Incoming", "memo.amr", 0);
        record("Outgoing", "memo.amr", 0);
        record("Saved", "Gina_1500000000000.amr", 0);
        ActivityController<? extends Activity> controller = MainActivityTest.launch();
        Activity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        // 2 × 3600 s reads as 2 hours and 3 × 86400 s as 3 days. memo.amr has no time in its name,
        // so its age text is empty.
        assertEquals("[Alice 2 hours ago, Bob 3 days ago, memo.amr ]", rows((ListView) activity.findViewById(R.id.list)));
        assertEquals("[5550000 2 hours ago, Carol 5 minutes ago, memo.amr ]",
                rows((ListView) activity.findViewById(R.id.list1)));
        // 40 days reads as 1 months, counting 30-day months, and 400 days as 1 year, counting
        // 360-day years. Gina's name has no trailing underscore, so her row shows only the part
        // before the first underscore, with no age.
        assertEquals("[Dan 1 months ago, Eve 1 year ago, Gina ]", rows((ListView) activity.findViewById(R.id.list3)));

        // The file added while the activity is stopped must appear after resume: 630 s reads as 10
        // minutes.
        controller.pause().stop();
        record("Incoming", "Frank", System.currentTimeMillis() - 630 * 1000L);
        controller.start().resume();
        assertEquals("[Alice 2 hours ago, Bob 3 days ago, Frank 10 minutes ago, memo.amr ]",
                rows((ListView) activity.findViewById(R.id.list)));
    }

    @Test
    public void playSendsTheRecordingsContentUri() throws Exception {
        Activity activity = MainActivityTest.launch().get();
        // The same checks run on the first two tabs.
        for (int listId : new int[] {R.id.list, R.id.list1}) {
            ListView list = (ListView) activity.findViewById(listId);
            Dialog dialog = tap(list, listId == R.id.list ? "Bob" : "Carol");
            assertEquals(listId == R.id.list ? "3 days ago" : "5 minutes ago",
                    ((TextView) dialog.findViewById(R.id.time)).getText().toString());
            dialog.findViewById(R.id.play).performClick();

            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            Uri uri = play.getData();
            assertEquals("content", uri.getScheme());
            // The uri must come from the app's FileProvider authority, and its read-grant flag
            // lets the receiving player open the file.
            assertEquals("com.lorledor.callrecording.provider", uri.getAuthority());
            assertTrue(uri.getPath(), uri.getPath().matches(
                    listId == R.id.list ? ".*/Incoming/Bob_\\d+_\\.amr" : ".*/Outgoing/Carol_\\d+_\\.amr"));
            assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void deleteRemovesTheFileAndRescans() throws Exception {
        Activity activity = MainActivityTest.launch().get();
        for (int listId : new int[] {R.id.list, R.id.list1}) {
            ListView list = (ListView) activity.findViewById(listId);
            String name = listId == R.id.list ? "Alice" : "5550000";
            Dialog dialog = tap(list, name);
            assertEquals(name, ((TextView) dialog.findViewById(R.id.name)).getText().toString());
            // The file is read before the delete, because its row is gone afterwards.
            File file = ((MediaRecord) list.getAdapter().getItem(position(list, name))).getFile();
            dialog.findViewById(R.id.delete).performClick();

            assertFalse(file.exists());
            // Each of these tabs listed two recordings, so exactly one must remain.
            assertEquals(1, list.getAdapter().getCount());
            assertFalse(rows(list).contains(name));
            assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void shareOffersTheRecordingInAChooser() throws Exception {
        Activity activity = MainActivityTest.launch().get();
        for (int listId : new int[] {R.id.list, R.id.list1}) {
            String name = listId == R.id.list ? "Alice" : "Carol";
            Dialog dialog = tap((ListView) activity.findViewById(listId), name);
            dialog.findViewById(R.id.share).performClick();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share audio File", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("audio/*", send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.lorledor.callrecording.provider", uri.getAuthority());
            // The shared file must be the one tapped: its last path segment starts with the name
            // and an underscore.
            assertTrue(uri.getLastPathSegment().startsWith(name + "_"));
            assertTrue(uri.getPath().contains(listId == R.id.list ? "/Incoming/" : "/Outgoing/"));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void secondsToStringNamesTheLargestWholeUnit() {
        long day = 86400;
        // The ages are given in seconds and paired with the texts below. Each unit switches at its
        // boundary: 59 s reads as seconds and 60 s as 1 minutes, 3599 s as 59 minutes and 86399 s
        // as 23 hours. 359 days reads as 11 months (359 / 30) and 360 days as 1 year. An age of 0
        // must give null.
        long[] ages = {0, 1, 59, 60, 3599, 3600, 86399, day, 29 * day, 30 * day, 359 * day, 360 * day};
        String[] texts = {null, "1 seconds ago", "59 seconds ago", "1 minutes ago", "59 minutes ago",
                "1 hours ago", "23 hours ago", "1 days ago", "29 days ago", "1 months ago", "11 months ago",
                "1 year ago"};
        for (int i = 0; i < ages.length; i++) {
            // All three fragments must convert ages the same way.
            assertEquals(texts[i], new FragementIncoming().secondsToString(ages[i]));
            assertEquals(texts[i], new FragementOutgoing().secondsToString(ages[i]));
            assertEquals(texts[i], new FragementSaved().secondsToString(ages[i]));
        }
        // A negative age must give null as well.
        assertNull(new FragementIncoming().secondsToString(-5));
    }
}
