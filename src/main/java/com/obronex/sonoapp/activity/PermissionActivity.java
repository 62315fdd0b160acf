package com.obronex.sonoapp.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionActivity superclass designed to provide functionality for runtime permissions handling.
 */
public abstract class PermissionActivity extends Activity {

    private PermissionCallback pendingCallback = null;

    /**
     * Returns true if all permissions are granted (or there are none) and false otherwise.
     */
    private boolean allGranted(final String[] permissions, final int[] grantResults) {
        final List<String> granted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        // Only exact GRANTED entries count. With an empty permissions array this returns true.
        // grantResults must be at least as long as permissions.
        return granted.size() == permissions.length;
    }

    /**
     * Returns list of denied permissions based on request result.
     */
    private List<String> deniedPermissions(final String[] permissions, final int[] grantResults) {
        final List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // Only entries equal to DENIED are listed.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                denied.add(permissions[i]);
            }
        }
        return denied;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 42 is the request code used for permission requests
        if (requestCode == 42) {
            if (allGranted(permissions, grantResults)) {
                if (pendingCallback != null) {
                    pendingCallback.onPermissionsGranted();
                }
            } else {
                if (pendingCallback != null) {
                    pendingCallback.onPermissionsDenied(deniedPermissions(permissions, grantResults));
                }
            }
        }
        // The callback is cleared whatever the request code, so it runs at most once, and any
        // other permission result discards it.
        pendingCallback = null;
    }

    /**
     * Callback for permission results
     */
    public interface PermissionCallback {
        void onPermissionsDenied(List<String> deniedPermissions);

        void onPermissionsGranted();
    }
}
