/*
 * Builds progress dialogs and shows OK-only alerts. The progress factories return dialogs that are
 * not shown yet, so callers call show() themselves; touches outside never cancel them.
 */
package com.obronex.sonoapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obronex.sonoapp.R;

public class DialogHelper {

    public static ProgressDialog createProgressDialog(final Activity activity, String message) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(null);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling with the back key closes the whole activity, not just the dialog.
                activity.finish();
            }
        });
        return progressDialog;
    }

    public static ProgressDialog createCancelableProgressDialog(final Activity activity, String message, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(null);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        // The caller decides what cancelling does; a null listener makes a cancel only dismiss the
        // dialog.
        progressDialog.setOnCancelListener(cancelListener);
        return progressDialog;
    }

    public static ProgressDialog createLoadingDialog(final Activity activity, boolean isDeterminate) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(null);
        progressDialog.setMessage(activity.getResources().getString(R.string.loadingdialog));
        // Determinate mode switches to a horizontal bar with a range of 0 to 100, so callers pass
        // percentages; otherwise the spinner style stays.
        if (isDeterminate) {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        });
        return progressDialog;
    }

    public static void showAlert(Context context, String title, String message, DialogInterface.OnDismissListener dismissListener) {
        // Alerts shown through this entry point can be closed with the back key.
        showAlertWithCancelable(context, title, message, dismissListener, true);
    }

    public static void showAlertWithCancelable(Context context, String title, String message, DialogInterface.OnDismissListener dismissListener, boolean cancelable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        // The OK button has no click handler, so tapping it only dismisses the alert, which still
        // fires dismissListener.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setOnDismissListener(dismissListener);
        // When false, the back key does not close the alert, and only OK dismisses it.
        alertDialogBuilder.setCancelable(cancelable);
        alertDialogBuilder.create().show();
    }
}
