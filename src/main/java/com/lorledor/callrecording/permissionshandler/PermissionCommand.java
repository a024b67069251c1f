package com.lorledor.callrecording.permissionshandler;

/**
 * Callbacks from CheckPermission. The implementer must be an AppCompatActivity.
 */
public interface PermissionCommand {

    void permissionGranted(int requestCode);

    void permissionNotGranted(int requestCode);
}
