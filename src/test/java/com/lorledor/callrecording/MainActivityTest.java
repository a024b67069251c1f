/*
 * Starts the app the way a launcher would and checks the result. It checks the tabs and the record
 * switch, and that the switch's value persists across launches. It follows the permission flow
 * through the request, the explanation dialog, the settings screen and the stored outcome. It also
 * checks how often the interstitial loader shows its progress dialog. Each check reads the outcome
 * back through a fresh MySharedPreference or through the Robolectric shadows, not through
 * MainActivity's fields.
 */
package com.lorledor.callrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The app's start, its record switch, its permissions and its interstitial ad. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the same five permissions that MainActivity puts in its map. Assertions compare
     * them as sets, because the map's order is not fixed.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Starts the activity that the manifest's launcher intent names, as a launcher does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the package manager checks that the manifest declares a
        // launcher activity at all; if it declares none, the intent is null and the next line
        // throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so onCreate's permission
        // check and ad load have run before the test sees it.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void launcherOpensMainActivityWithThreeTabsAndRecordSwitch() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof MainActivity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Switch recordSwitch = (Switch) activity.findViewById(R.id.record_switch);
        // Builds a one-line summary of the screen for the test's output only; the assertions below
        // do the checking.
        StringBuilder screen = new StringBuilder("Screen: " + activity.getTitle() + "; switch \""
                + recordSwitch.getText() + "\" " + (recordSwitch.isChecked() ? "on" : "off") + "; tabs:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            screen.append(' ').append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println(screen);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Incoming", pager.getAdapter().getPageTitle(0));
        assertEquals("Outgoing", pager.getAdapter().getPageTitle(1));
        assertEquals("Saved", pager.getAdapter().getPageTitle(2));
        // Only the lists of the first two tabs are checked, because the ViewPager has built only
        // those pages while the first tab is shown.
        assertTrue(activity.findViewById(R.id.list) != null && activity.findViewById(R.id.list1) != null);
    }

    @Test
    public void recordSwitchShowsAndStoresTheSetting() throws Exception {
        Activity activity = launch().get();
        Switch recordSwitch = (Switch) activity.findViewById(R.id.record_switch);
        // In a fresh test environment nothing is stored yet, so the test expects the switch to
        // start off.
        assertFalse(recordSwitch.isChecked());
        // setChecked fires the change listener, which writes the new value to the preferences read
        // back on the next line.
        recordSwitch.setChecked(true);
        assertTrue(new MySharedPreference(activity).getRecord());
        // A second launch must show the stored value, through onCreate's setChecked(getRecord()).
        assertTrue(((Switch) launch().get().findViewById(R.id.record_switch)).isChecked());
    }

    @Test
    public void refusedPermissionsLeadToSettingsAndTheirResultIsStored() throws Exception {
        Activity activity = launch().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // The first request must name exactly the five permissions, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)),
                new HashSet<>(Arrays.asList(shadowActivity.getLastRequestedPermission().requestedPermissions)));
        shadowActivity.getNextStartedActivityForResult(); // the system's permission request

        // With a rationale flag set for one permission, the test expects the explanation dialog
        // instead of a silent refusal.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Request code 1 matches REQUEST_CODE_PERMISSIONS, so MainActivity forwards this result to
        // CheckPermission.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[PERMISSIONS.length]);
        // Lets pending main-thread work run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The positive button must open this app's own details page in the system settings.
        assertEquals("package:com.lorledor.callrecording", settings.intent.getDataString());

        // Back from settings with nothing granted, then with everything granted.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Calls can't be recorded without these permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(new MySharedPreference(activity).getPermssionCheck());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The same cancelled result now yields a granted outcome, which shows that the check reads
        // the permissions actually held.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new MySharedPreference(activity).getPermssionCheck());
    }

    @Test
    public void permissionsRefusedForGoodAtTheFirstRequestAreNotGranted() throws Exception {
        Activity activity = launch().get();
        int[] denied = new int[PERMISSIONS.length];
        // Every permission is denied and no rationale flag is set, so the test expects a refusal
        // that leads to no dialog.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertFalse(new MySharedPreference(activity).getPermssionCheck());
        assertEquals("Calls can't be recorded without these permissions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionDialogNoAndAllGrantedAtStart() throws Exception {
        // Setting the rationale flags before launch means that onCreate's check already finds
        // every permission refused before.
        for (String permission : PERMISSIONS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        Activity activity = launch().get();
        // The flag is seeded as true, so the false read after the negative button proves that the
        // refusal was stored.
        new MySharedPreference(activity).setPermssionCheck(true);
        // All were refused before, so the dialog comes without a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(new MySharedPreference(activity).getPermssionCheck());
        // Choosing the negative button must not open the settings screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // When every permission is held at launch, the check must store a grant without any
        // dialog.
        assertTrue(new MySharedPreference(launch().get()).getPermssionCheck());
    }

    @Test
    public void everySixthLoadShowsTheProgressDialogUntilTheAdAnswers() throws Exception {
        Activity activity = launch().get();
        // The count is static and every start adds one, so call until the sixth call shows the dialog.
        Dialog shown = null;
        // The loop stops at the first call that leaves a ProgressDialog showing. Six calls are
        // enough to reach the one that shows it, whatever the count is when the test starts.
        for (int i = 0; i < 6 && shown == null; i++) {
            IntertitialAd.getInstance().loadIntertitial(activity);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof ProgressDialog && latest.isShowing()) {
                shown = latest;
            }
        }
        assertTrue(shown != null);
        // Running the main looper lets the ad's answer arrive, and that answer must close the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // The next five calls load nothing.
        for (int i = 0; i < 5; i++) {
            IntertitialAd.getInstance().loadIntertitial(activity);
        }
        // The latest dialog is still the same object, so none of the five calls opened a new one.
        assertTrue(ShadowDialog.getLatestDialog() == shown);
    }
}
