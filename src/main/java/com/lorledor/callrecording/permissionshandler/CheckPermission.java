package com.lorledor.callrecording.permissionshandler;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks for a set of runtime permissions. Keys of the map are permission names, and values are the
 * explanations shown in the denial dialog.
 */
public class CheckPermission {


    private final String TAG = CheckPermission.class.getSimpleName();
    private final int requestCodePermissions;
    private final int requesCodeSettings;
    private Set<String> setPermissionsDenied;
    private Set<String> setPermissionsNotGranted;
    private HashMap<String, String> permissions;

    private PermissionCommand permissionCommand;
    private AppCompatActivity activity;



    public CheckPermission(PermissionCommand permissionCommand, HashMap<String, String> permissions, int requestCodePermissions, int requesCodeSettings) {
        this.permissionCommand = permissionCommand;
        // The command must also be an AppCompatActivity, or this cast throws.
        this.activity = (AppCompatActivity) permissionCommand;
        this.permissions = permissions;
        this.requestCodePermissions = requestCodePermissions;
        this.requesCodeSettings = requesCodeSettings;
    }


    public void checkPermissions() {

        try {
            setPermissionsNotGranted = getPermissionsNotGrantedSet();
            if (setPermissionsNotGranted.size() == 0) {
                // All the permissions are granted
                permissionCommand.permissionGranted(requestCodePermissions);
            } else {
                // One or more permissions are not granted
                setPermissionsDenied = getDeniedPermissionSet();
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "never ask again", so an empty set means nothing was refused before.
                if (setPermissionsDenied.size() == 0) {
                    // First time when permissions are requested(popup)
                    requestPermissions();
                } else if (setPermissionsDenied.size() == permissions.size()) {
                    // All permissions are denied
                    showPermissionsDialog();
                } else if (setPermissionsDenied.size() == setPermissionsNotGranted.size()) {
                    // All the not granted permissions are denied/never ask again
                    showPermissionsDialog();
                } else {
                    // Other permissions are denied on popup(request for again in popup)
                    requestPermissions();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*It request for Permissions*/
    private void requestPermissions() {

        // Only permissions not yet refused are requested again. Refused ones are left to the
        // settings dialog.
        for (String key :setPermissionsDenied) {
            setPermissionsNotGranted.remove(key);
        }

        String arrayPermissions [] = new String[setPermissionsNotGranted.size()];
        setPermissionsNotGranted.toArray(arrayPermissions);

        ActivityCompat.requestPermissions(activity, arrayPermissions, requestCodePermissions);

    }

    /*List of permissions that are not granted*/

    private Set<String> getPermissionsNotGrantedSet() {
        Set<String> permissionsNotGranted = new LinkedHashSet<>();

        Set<String> keySet=permissions.keySet();
        for (String key : keySet) {
            if (ContextCompat.checkSelfPermission(activity, key) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(key);
            }
        }

        return permissionsNotGranted;
    }

    /*List of permissions that are denied*/
    private Set<String> getDeniedPermissionSet() {
        Set<String> permissionsDenied = new LinkedHashSet<>();

        Set<String> keySet=permissions.keySet();
        for (String key : keySet) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, key)) {
                permissionsDenied.add(key);
            }
        }

        return permissionsDenied;

    }

    /*
        This function will call after onRequestResultPermissions
    */

    public void handleOnRequestPermissionResult(int requestCode) {


        // Relies on setPermissionsDenied set by checkPermissions, so that method must run first.
        if (setPermissionsDenied.size() == 0) {
            // No permissions were denied before the request
            setPermissionsDenied = getDeniedPermissionSet();
            if (setPermissionsDenied.size() == 0) {
                // None can be asked for again: all are granted, or the rest were refused with
                // "never ask again", which shows no rationale either.
                if (getPermissionsNotGrantedSet().size() == 0) {
                    permissionCommand.permissionGranted(requestCode);
                } else {
                    permissionCommand.permissionNotGranted(requestCode);
                }
            } else {
                // Permissions are denied
                showPermissionsDialog();
            }
        } else {
            // Some permissions were already denied before the request
            setPermissionsDenied = getDeniedPermissionSet();
            showPermissionsDialog();
        }


    }

    /**
     * Called after returning from the app settings screen. Grants are re-read because the user may
     * have changed them there.
     */
    public void handleOnActivityResult(int requestCode) {

        setPermissionsNotGranted = getPermissionsNotGrantedSet();
        if (setPermissionsNotGranted.size() == 0) {
            // All the requested permissions are granted
            permissionCommand.permissionGranted(requestCode);
        } else {
            // All the requested permissions are not granted
            permissionCommand.permissionNotGranted(requestCode);
        }

    }

    public void showPermissionsDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle("Permissions Denied");
        alertBuilder.setMessage(getPermissionsMessage());
        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int i) {
                dialogInterface.dismiss();
                permissionCommand.permissionNotGranted(requestCodePermissions);
            }
        });
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                activity.startActivityForResult(intent, requesCodeSettings);
            }
        });

        final AlertDialog dialog = alertBuilder.create();
        // Not cancelable, so the user must choose Yes or No and a callback always fires.
        dialog.setCancelable(false);

        // The dialog is shown after a short delay on the UI thread, so it is not built during the
        // current callback.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.show();
                    }
                });
            }
        }, 10);

    }

    /**
     * One explanation paragraph per refused permission, taken from the map values.
     */
    private String getPermissionsMessage() {
        StringBuilder message = new StringBuilder();
        message.append("You denied some permissions");
        for (String permission : setPermissionsDenied) {
            message.append("\n\n").append(permissions.get(permission));
        }
        message.append("\n\nEnable Permissions Now ?");
        return message.toString();
    }

}
