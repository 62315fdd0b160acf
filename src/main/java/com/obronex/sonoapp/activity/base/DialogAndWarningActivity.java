/*
 * Keeps one lazily created progress dialog per activity, plus a warning flag that subclasses can
 * only set. The show, get and dismiss methods build the dialog through the overridable factory
 * methods whenever the field is null. Dismiss clears the field, so the next show builds a fresh
 * dialog. Acknowledging any alert finishes the activity.
 */
package com.obronex.sonoapp.activity.base;

import android.app.ProgressDialog;

import app.meter.MeterController;
import app.reader.errors.ErrorCode;
import com.obronex.sonoapp.activity.SonoBaseActivity;
import com.obronex.sonoapp.util.DialogHelper;

public abstract class DialogAndWarningActivity extends SonoBaseActivity {
    /**
     * Null until first needed and again after each dismiss; only isLoadingDialogShowing reads it
     * without creating one.
     */
    private ProgressDialog loadingDialog;
    private boolean warningShown = false;

    public DialogAndWarningActivity() {
        super();
    }

    public DialogAndWarningActivity(SonoBaseActivity.AlertMode alertMode) {
        super(alertMode);
    }

    private void ensureDialog() {
        if (loadingDialog == null) {
            loadingDialog = createDialog();
        }
    }

    /**
     * The message takes effect only when no dialog is held yet; if one already exists, it is shown
     * unchanged and the message is ignored.
     */
    private void ensureDialogWithMessage(String message) {
        if (loadingDialog == null) {
            loadingDialog = createDialogWithMessage(message);
        }
    }

    protected ProgressDialog createDialog() {
        return DialogHelper.createLoadingDialog(this, false);
    }

    protected ProgressDialog createDialogWithMessage(String message) {
        return DialogHelper.createProgressDialog(this, message);
    }

    protected boolean isWarningShown() {
        return warningShown;
    }

    /**
     * If no dialog is held, one is created first and then dismissed; either way the reference is
     * dropped afterwards.
     */
    public final void dismissLoadingDialog() {
        MeterController.getController().getLogger().info("DialogAndWarningSonoActivity", "Dismiss loading dialog");
        ensureDialog();
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    public final ProgressDialog getLoadingDialog() {
        ensureDialog();
        return loadingDialog;
    }

    /**
     * Never creates a dialog, so with none held it reports false.
     */
    public boolean isLoadingDialogShowing() {
        if (loadingDialog == null) return false;
        return loadingDialog.isShowing();
    }

    protected void setWarningShown() {
        warningShown = true;
    }

    public final void showLoadingDialog() {
        MeterController.getController().getLogger().info("DialogAndWarningSonoActivity", "Show loading dialog");
        ensureDialog();
        loadingDialog.show();
    }

    public final void showLoadingDialogWithMessage(String message) {
        MeterController.getController().getLogger().info("DialogAndWarningSonoActivity", "Show loading dialog");
        ensureDialogWithMessage(message);
        loadingDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes the activity whatever error code was acknowledged.
     */
    @Override
    public void onAlertAcknowledged(ErrorCode code) {
        finish();
    }
}
