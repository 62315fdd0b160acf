package com.obronex.sonoapp.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.DialogHelper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity designed to provide functionality for runtime permissions handling.
 */
public abstract class RuntimePermissionActivity extends FragmentActivity {

    private PermissionActivity.PermissionCallback pendingCallback = null;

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
        // Only exact GRANTED entries count. An empty permissions array returns true, and
        // grantResults must be at least as long as permissions.
        return granted.size() == permissions.length;
    }

    /**
     * Returns list of denied permissions based on request result.
     */
    private List<String> deniedPermissions(final String[] permissions, final int[] grantResults) {
        final List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                denied.add(permissions[i]);
            }
        }
        return denied;
    }

    /**
     * Returns array of missing permissions
     */
    private String[] missingPermissions(final List<String> permissions) {
        final List<String> missing = new ArrayList<>();
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Returns true if all permissions are already granted and false otherwise.
     */
    private boolean hasAllPermissions(final List<String> permissions) {
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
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
        // The callback is cleared whatever the request code, which makes each one one-shot; an
        // unrelated result drops it.
        pendingCallback = null;
    }

    /**
     * Requests permissions to perform protected operations during runtime.
     * If rationale should be shown, a dialog will be displayed first to provide it.
     * PermissionCallback.onPermissionsGranted is invoked immediately if all permissions are already granted, without asking user.
     */
    @SuppressLint("NewApi")
    private void requestPermissionsWithRationale(final List<String> permissions, final String rationale, final PermissionActivity.PermissionCallback callback) {
        // The callback is stored before any check so the later asynchronous result can reach it.
        // It must be non-null when everything is already granted, because it is then called
        // directly.
        pendingCallback = callback;
        // With a null list nothing is requested and the callback simply stays pending.
        if (permissions != null) {
            if (hasAllPermissions(permissions)) {
                pendingCallback.onPermissionsGranted();
            } else {
                if (shouldShowRationale(permissions)) {
                    // The system prompt appears only after this rationale dialog is dismissed.
                    DialogHelper.showAlertWithCancelable(RuntimePermissionActivity.this, getString(R.string.android_permissions_rationale_title), rationale, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            dialog.dismiss();
                            // The missing list is recomputed at dismissal, so only permissions
                            // still missing are asked for. The code 42 must match the one checked
                            // in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(RuntimePermissionActivity.this, missingPermissions(permissions), 42);
                        }
                    }, false);
                } else {
                    ActivityCompat.requestPermissions(RuntimePermissionActivity.this, missingPermissions(permissions), 42);
                }
            }
        }
    }

    /**
     * Returns true if any of the permissions should be shown a rationale.
     */
    private boolean shouldShowRationale(final List<String> permissions) {
        for (final String permission : permissions) {
            // One permission needing a rationale is enough to show it for the whole request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests permissions to perform protected operations during runtime.
     */
    protected void requestPermission(final String permission, final String rationale, final PermissionActivity.PermissionCallback callback) {
        // The single permission is wrapped in a list. The rationale text is used only when the
        // system reports that one should be shown.
        requestPermissionsWithRationale(new ArrayList<>(Arrays.asList(permission)), rationale, callback);
    }
}
