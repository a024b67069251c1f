/*
 * Builds the single screen in onCreate and then starts the permission check. The switch is loaded
 * from the stored record setting and writes every change back to it. The ViewPager gets one
 * fragment per tab index. A map from each needed permission to its reason goes to CheckPermission,
 * which starts the request. The system's answers come back through onRequestPermissionsResult and
 * onActivityResult. Each forwards to CheckPermission only its own request code, and the
 * PermissionCommand callbacks store whether the permissions were granted.
 */
package com.lorledor.callrecording;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.lorledor.callrecording.permissionshandler.CheckPermission;
import com.lorledor.callrecording.permissionshandler.PermissionCommand;

import java.util.HashMap;

/**
 * The app's screen: the record switch above three tabs of recordings (Incoming, Outgoing, Saved).
 * It asks for the permissions that recording needs when it starts.
 */
public class MainActivity extends AppCompatActivity implements PermissionCommand {

    /**
     * This code marks the answer to the system permission request, while the code below marks the
     * return from the settings screen. Keep them distinct, because each callback forwards only its
     * own code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SETTINGS = 2;

    private MySharedPreference mySharedPreference;
    private CheckPermission checkPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mySharedPreference = new MySharedPreference(this);

        Switch recordSwitch = (Switch) findViewById(R.id.record_switch);
        // The stored value is set before the listener is attached, so restoring it does not fire
        // the listener and write the same value back.
        recordSwitch.setChecked(mySharedPreference.getRecord());
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mySharedPreference.setRecord(isChecked);
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a position that has no fragment yet. The
        // page count comes from titles, so titles and the branches in getItem must stay in step:
        // every position past 1 yields the Saved fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            private final String[] titles = {"Incoming", "Outgoing", "Saved"};

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new FragementIncoming();
                } else if (position == 1) {
                    return new FragementOutgoing();
                }
                return new FragementSaved();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // A HashMap has no fixed order, so the order in which the permissions reach
        // CheckPermission is not fixed either.
        HashMap<String, String> permissions = new HashMap<>();
        permissions.put(Manifest.permission.RECORD_AUDIO, "Record Audio: to record the calls.");
        permissions.put(Manifest.permission.READ_PHONE_STATE, "Phone State: to know when a call starts and ends.");
        permissions.put(Manifest.permission.PROCESS_OUTGOING_CALLS, "Outgoing Calls: to know the number of an outgoing call.");
        permissions.put(Manifest.permission.READ_CONTACTS, "Contacts: to name recordings after the caller.");
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage: to save the recordings.");
        checkPermission = new CheckPermission(this, permissions, REQUEST_CODE_PERMISSIONS, REQUEST_CODE_SETTINGS);
        // This runs on every onCreate, including each time the activity is recreated.
        checkPermission.checkPermissions();

        IntertitialAd.getInstance().loadIntertitial(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded only for REQUEST_CODE_PERMISSIONS; any other code is left to the
        // superclass alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            checkPermission.handleOnRequestPermissionResult(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is passed on and the result code is dropped, so the outcome can
        // rest only on which permissions the app holds on its return from settings.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            checkPermission.handleOnActivityResult(requestCode);
        }
    }

    @Override
    public void permissionGranted(int requestCode) {
        // Stores the outcome so other code can read it later through getPermssionCheck.
        mySharedPreference.setPermssionCheck(true);
    }

    @Override
    public void permissionNotGranted(int requestCode) {
        // Stores the refusal as well, so an earlier grant does not stay on record, and tells the
        // user why it matters.
        mySharedPreference.setPermssionCheck(false);
        Toast.makeText(this, "Calls can't be recorded without these permissions", Toast.LENGTH_LONG).show();
    }
}
