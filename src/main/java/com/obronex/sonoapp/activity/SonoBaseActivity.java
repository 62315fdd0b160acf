/*
 * Sends meter requests through the shared BluetoothApp controller and turns the replies and errors
 * it receives as a BluetoothListener into dialogs and subclass callbacks. sendRequest records the
 * pending profile and its tag, and onMessage and onError route what comes back. Plain replies go
 * to onReply, and everything else goes through handleCommError. handleCommError either shows the
 * alert in place, or finishes with result code 425475 so that the calling activity's
 * onActivityResult shows it. The paused flag, together with register/unregister in
 * onResume/onPause, gates every callback. The dialog fields carry the power-source and
 * tamper-reset flows across several calls.
 */
package com.obronex.sonoapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.ErrorMessages;
import com.obronex.sonoapp.view.Header;

import app.bluetooth.BluetoothApp;
import app.bluetooth.BluetoothListener;
import app.director.bits.AccessLevel;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.reader.command.SingleCommand;
import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.Operation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base activity that sends requests through {@link BluetoothApp} and shows the communication alerts
 * it receives as a {@link BluetoothListener}.
 */
public abstract class SonoBaseActivity extends PermissionActivity implements BluetoothListener {
  /**
   * Power-source dialog opened for USE_APP_ACTIVE. While it is non-null, a second one is not
   * opened, and a SET_POWER_SOURCE_REPLY is routed to the set-time check in onMessage.
   */
  private AlertDialog activeDialog;
  /**
   * Last profile given to sendRequest. showAlert filters alerts with its acceptsError, and the
   * tamper-reset command resends it once the reset resolves.
   */
  private MeterProfile pendingRequest;
  /**
   * Tag that goes with pendingRequest in log lines, and is reused whenever the request is sent
   * again.
   */
  private String requestTag;
  /**
   * Read only through getShowAlerts in this class.
   */
  private boolean showAlerts = true;
  private boolean allowBack = false;
  /**
   * Starts true so that callbacks arriving before the first onResume are ignored.
   */
  private boolean paused = true;
  /**
   * When false, showAlert drops TAMPER_ALERT before any other tamper handling.
   */
  private boolean tamperAlertsEnabled = true;
  /**
   * Spinner shown after Save in the power-source dialog; dismissDialogs closes it.
   */
  private ProgressDialog progressDialog = null;
  /**
   * Spinner shown while TAMPER_RESET runs. It is closed by the next plain reply in onMessage, or
   * by onPause.
   */
  private ProgressDialog tamperDialog = null;
  /**
   * Set when the TAMPER_ALERT dialog is built so that repeats are dropped. It is cleared together
   * with tamperDialog.
   */
  private boolean tamperAlertShown = false;

  // Writes the power source payload for a new battery
  private void writeCurveTable(ByteArrayOutputStream outputStream) throws IOException {
    // Payload layout: type byte 0x2, start voltage, end voltage, the first table entry, then one
    // step per remaining entry, each a little-endian 16-bit value. With 23 entries this is 1 + 2 +
    // 2 + 2 + 22 * 2 = 51 bytes.
    final int LiXoVStartVoltage = 18200;
    final int LiXoVEndVoltage = 12320;
    byte LiXoCurveTablePayload = 0x2;

    // Entries ascend, so every step written below is positive, and all values fit in a signed
    // short.
    int LiXoCurveTable[] = {
        2240,
        2720,
        3200,
        3520,
        3840,
        4480,
        5120,
        5760,
        6400,
        7520,
        8640,
        9600,
        10560,
        12320,
        14080,
        15520,
        16960,
        18400,
        19840,
        21973, 24107, 26240, 28373,
    };
    // Write table type
    outputStream.write(ByteBuffer.allocate(Byte.BYTES).order(ByteOrder.LITTLE_ENDIAN).put(LiXoCurveTablePayload).array());
    // Write curve table start voltage
    outputStream.write(ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort((short) LiXoVStartVoltage).array());
    // Write curve table end voltage
    outputStream.write(ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort((short) LiXoVEndVoltage).array());
    // The first curve entry is written as it is
    outputStream.write(ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort((short) LiXoCurveTable[0]).array());

    // The rest of the curve table entries are written as the step from the entry before
    for (int inLix = 1; inLix < LiXoCurveTable.length; inLix++) {
      // Delta encoding, for example entry 1 is written as 2720 - 2240 = 480 and the last as 28373
      // - 26240 = 2133.
      outputStream.write(ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (LiXoCurveTable[inLix] - LiXoCurveTable[inLix - 1])).array());
    }
  }

  /**
   * Unlike sendRequest, this leaves pendingRequest and requestTag untouched, so the interrupted
   * request can still be resent afterwards.
   */
  private void dispatchRequest(MeterProfile profile) {
    BluetoothApp.getInstance().getBluetoothController().requestConnection(profile, this);
  }

  /**
   * JUST_SHOW_ALERT shows the alert in this activity. FINISH_THEN_SHOW_ALERT finishes with the
   * error attached, and the caller shows it in onActivityResult.
   */
  public enum AlertMode {FINISH_THEN_SHOW_ALERT, JUST_SHOW_ALERT}

  private final AlertMode alertMode;

  public SonoBaseActivity() {
    this.alertMode = AlertMode.JUST_SHOW_ALERT;
  }

  public SonoBaseActivity(AlertMode alertMode) {
    this.alertMode = alertMode;
  }

  public void setShowAlerts(boolean showAlerts) {
    this.showAlerts = showAlerts;
  }

  public void setAllowBack(boolean allowBack) {
    this.allowBack = allowBack;
  }

  protected void showAlert(ErrorCode alert) {
    // The guards run in order. A null alert, or one that the pending request does not accept, is
    // dropped. Then disabled or already-shown tamper alerts are dropped, as is USE_APP_ACTIVE
    // while its dialog is open.
    if (alert == null || (pendingRequest != null && !pendingRequest.acceptsError(alert))) {
      return;
    }

    if (ErrorCode.TAMPER_ALERT.equals(alert) && !tamperAlertsEnabled) {
      return;
    }

    if (ErrorCode.USE_APP_ACTIVE.equals(alert) && activeDialog != null) {
      return;
    }

    if (ErrorCode.TAMPER_ALERT.equals(alert) && tamperAlertShown) {
      return;
    }

    // USE_APP_ACTIVE opens a non-cancelable power-source chooser. Its Save button sends
    // SET_POWER_SOURCE_REQUEST, and onMessage handles the reply.
    if (ErrorCode.USE_APP_ACTIVE.equals(alert) && activeDialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      View view = View.inflate(this, R.layout.dialog_use_app_dialog, null);
      final RadioButton noChangeButton = (RadioButton) view.findViewById(R.id.rbnNoChange);
      final RadioButton mainsPowerButton = (RadioButton) view.findViewById(R.id.rbnMainsPower);
      final RadioButton newBatteryButton = (RadioButton) view.findViewById(R.id.rbnNewBattery);

      View viewButton = view.findViewById(R.id.btnSave);
      viewButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Kept in the progressDialog field so that dismissDialogs can close it when the reply
          // flow ends.
          progressDialog = ProgressDialog.show(SonoBaseActivity.this, "Power Source", getResources().getString(R.string.loadingdialog), true);
          progressDialog.setCancelable(false);
          // Only step 0 builds a frame, and later steps return null. The payload is 0x00 for no
          // change, 0x01 for mains, or the 51-byte curve table for a new battery. It stays empty
          // if no button is checked or a write fails.
          MeterProfile setRequest = new MeterProfile() {
            public byte[] buildRequest(int step, Device device) {
              if (step == 0) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                  if (noChangeButton.isChecked()) {
                    outputStream.write(ByteBuffer.allocate(Byte.BYTES).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x00).array());
                  } else if (mainsPowerButton.isChecked()) {
                    outputStream.write(ByteBuffer.allocate(Byte.BYTES).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).array());
                  } else if (newBatteryButton.isChecked()) {
                    writeCurveTable(outputStream);
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_POWER_SOURCE_REQUEST, outputStream.toByteArray());
              }
              return null;
            }

            @Override
            public CommandCode[] getRecords() {
              return new CommandCode[]{CommandCode.SET_POWER_SOURCE_REQUEST};
            }

            @Override
            public MeterParameter[] getFields() {
              return new MeterParameter[0];
            }
          };
          // This replaces pendingRequest, so alert filtering and tamper resends now refer to the
          // power-source request.
          sendRequest(setRequest, "SonoActivity(setRequest)");
        }
      });

      builder.setView(view);
      // Assigned before show so that a repeated USE_APP_ACTIVE hits the early return while this
      // dialog is open.
      activeDialog = builder.create();
      activeDialog.show();
    } else {
      // Closes the power-source dialog and spinner before the error dialog appears. Because the
      // close is posted to the UI thread, it runs later.
      dismissDialogs();
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      switch (alert) {
        case USE_APP_ACTIVE:
          break;
        case TOO_LOW_ACCESS_LEVEL:
          String message;
          // Primary is shown as the current level and secondary as the required one. When both are
          // equal, the required level is replaced by the generic "higher" text.
          if (!alert.getPrimary().equals(alert.getSecondary())) {
            String access = getAccessLevelName(alert.getPrimary());
            String required = getAccessLevelName(alert.getSecondary());
            message = String.format(getString(R.string.error_wrong_access_level), access, required);
          } else {
            message = String.format(getString(R.string.error_wrong_access_level), getAccessLevelName(alert.getPrimary()), getString(R.string.access_level_higher));
          }
          builder.setMessage(message);
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              onAlertAcknowledged(alert);
            }
          });
          break;
        case ONGOING_TAMPER_ALERT:
        case TAMPER_ALERT:
          // Only TAMPER_ALERT offers a reset button, while ONGOING_TAMPER_ALERT just gets OK. The
          // flag keeps further TAMPER_ALERTs away until the reset reply or onPause clears it.
          if (ErrorCode.TAMPER_ALERT.equals(alert)) {
            tamperAlertShown = true;
            builder.setPositiveButton(R.string.dialog_tamper_reset_button_label, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Any older spinner is closed before the field is overwritten, so it is not left
                // on screen.
                if (tamperDialog != null) {
                  tamperDialog.dismiss();
                  tamperDialog = null;
                }
                tamperDialog = ProgressDialog.show(SonoBaseActivity.this, "Tamper", getResources().getString(R.string.loadingdialog), true);
                tamperDialog.setCancelable(false);
                // One-shot TAMPER_RESET command. When it resolves, it resends pendingRequest under
                // requestTag before deferring to the default resolution.
                SingleCommand setRequest = new SingleCommand() {
                  @Override
                  public CommandCode[] getRecords() {
                    return new CommandCode[]{CommandCode.TAMPER_RESET};
                  }

                  @Override
                  public boolean acceptsError(ErrorCode error) {
                    // don't alert the tamper while resetting it
                    return !ErrorCode.TAMPER_ALERT.equals(error) && !ErrorCode.ONGOING_TAMPER_ALERT.equals(error);
                  }

                  @Override
                  public ErrorCode resolveState(int step, Device device) {
                    if (pendingRequest != null) {
                      sendRequest(pendingRequest, requestTag);
                    }
                    return super.resolveState(step, device);
                  }

                  @Override
                  public byte[] buildRequest(Device device) {
                    return ByteUtils.buildCommandFrame(CommandCode.TAMPER_RESET);
                  }

                  @Override
                  public MeterParameter[] getFields() {
                    return new MeterParameter[0];
                  }
                };
                // Sent through dispatchRequest so that pendingRequest still names the interrupted
                // request, which resolveState then resends.
                dispatchRequest(setRequest);
              }
            });
          } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
          }

          // Both tamper cases show their message in a custom layout rather than with setMessage.
          View view = View.inflate(this, R.layout.tamper_alert_diaglog, null);
          TextView textView = (TextView) view.findViewById(R.id.text);
          textView.setText(ErrorMessages.getErrorMessage(this, alert));
          builder.setView(view);

          break;
        default:
          // Any other code gets its text from ErrorMessages and calls onAlertAcknowledged when OK
          // is pressed.
          builder.setMessage(ErrorMessages.getErrorMessage(this, alert));
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              onAlertAcknowledged(alert);
            }
          });
          break;
      }
      builder.create().show();
    }
  }

  /**
   * override this one to handle events after the alert is acknowledged
   */
  protected void onAlertAcknowledged(ErrorCode alert) {
  }

  // Dismisses the progress dialog and the power source dialog on the UI thread
  private void dismissDialogs() {
    // Posted to the UI thread because this runs from reply callbacks as well as from showAlert.
    // Both fields stay non-null until the runnable executes.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }

        if (activeDialog != null) {
          activeDialog.cancel();
          activeDialog = null;
        }
      }
    });
  }

  /**
   * gets called after a communication error was raised
   */
  protected void onCommError(EnumResult errorCode) {

  }

  @Override
  public void onMessage(Response2 response) {
    // All responses are dropped between onPause and the next onResume.
    if (paused) {
      paused = true;
      return;
    }
    // A response that is neither partial nor an error goes through the reply handling below. A
    // partial one raises TAMPER_ALERT, and any other raises its own error.
    if (!response.isPartial() && !response.isError()) {

      // A retryable reply while no power-source dialog is open becomes USE_APP_ACTIVE. In
      // JUST_SHOW_ALERT mode, this opens that dialog through showAlert.
      if (response.isRetryable() && activeDialog == null) {
        EnumResult result = Operation.resultOf(ErrorCode.USE_APP_ACTIVE);
        result.getCode().setPrimary(response.getOriginator());
        result.getCode().setSecondary(response.getResponseTo());
        handleCommError(result);
      } else if (response.getCommandType().equals(CommandCode.SET_POWER_SOURCE_REPLY) && activeDialog != null) {
        // The set-time checkbox is read from the still-open power-source dialog.
        CheckBox checkBox = (CheckBox) activeDialog.findViewById(R.id.chkSetTime);
        if (checkBox.isChecked()) {
          // Step 0 sends the time, and the next step closes the dialogs and ends the request by
          // returning null.
          MeterProfile setTimeRequest = new MeterProfile() {
            public byte[] buildRequest(int step, Device device) {
              if (step == 0) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                  Calendar calendar = Calendar.getInstance();
                  // Local epoch seconds are the UTC milliseconds plus the zone and DST offsets,
                  // divided by 1000. For example, UTC+1 without DST adds 3,600,000 ms, which is
                  // 3600 s.
                  long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
                  Long epoch = (calendar.getTime().getTime() + offset) / 1000L;
                  // Only the low 32 bits of the seconds are sent, as a 4-byte little-endian value.
                  int lowerInt = epoch.intValue();
                  outputStream.write(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(lowerInt).array());
                } catch (IOException e) {
                  e.printStackTrace();
                }
                return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_CURRENT_TIME, outputStream.toByteArray());
              } else {
                dismissDialogs();
                return null;
              }
            }

            @Override
            public CommandCode[] getRecords() {
              return new CommandCode[]{CommandCode.SET_CURRENT_TIME};
            }

            @Override
            public MeterParameter[] getFields() {
              return new MeterParameter[0];
            }
          };
          sendRequest(setTimeRequest, "SonoActivity(setRequest)");
        } else {
          dismissDialogs();
        }
      } else {
        // A complete reply shows the tamper label on the parent Header, and any other reply hides
        // it.
        Header headerParent = (Header) findViewById(R.id.custom_header).getParent();
        if (response.isComplete()) {
          if (headerParent != null) {
            headerParent.showTamperLabel();
          }
        } else {
          if (headerParent != null) {
            headerParent.hideTamperLabel();
          }
        }
        BluetoothApp.getInstance().getLogger().debug("SonoActivity", "Request: " + requestTag + " did receive " + response.getPayload().length + " bytes");
        // The reply to a tamper reset is kept from subclasses.
        if (!response.getCommandType().equals(CommandCode.TAMPER_RESET_REPLY)) {
          onReply(response);
        }
        // A plain reply ends a running tamper reset. The spinner closes and TAMPER_ALERT may be
        // shown again.
        if (!response.isPartial() && !response.isComplete() && tamperDialog != null) {
          tamperDialog.dismiss();
          tamperDialog = null;
          tamperAlertShown = false;
        }
      }
    } else {
      EnumResult result;
      if (response.isPartial()) {
        result = Operation.resultOf(ErrorCode.TAMPER_ALERT);
      } else {
        result = Operation.resultOfError(response.getError());
      }
      // Partial responses carry no description. Others get "ID: " followed by the
      // error code.
      result.getCode().setDescription(response.isPartial() ? "" : "ID: " + String.valueOf(response.getError().getCode()));
      // Originator and responseTo become primary and secondary, which the TOO_LOW_ACCESS_LEVEL
      // message renders as the current and required levels.
      result.getCode().setPrimary(response.getOriginator());
      result.getCode().setSecondary(response.getResponseTo());

      handleCommError(result);
    }
  }

  protected void onReply(Response2 reply) {

  }

  @Override
  public void onError(Operation operation) {
    if (paused) {
      return;
    }
    // Finished operations are handled as errors. An unfinished ListResult asks the user to pick a
    // dongle, and anything else is ignored.
    if (operation.isFinished()) {
      handleCommError((EnumResult) operation);
    } else if (operation instanceof ListResult) {
      showDongleChooser((ListResult) operation);
    }
  }

  private void showDongleChooser(final ListResult result) {
    final List<String> names = result.getNames();
    // Expects at least one name, because get(0) on an empty list throws. The first name is
    // preselected to match checked index 0.
    final String first = names.get(0);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      private String selected = first;

      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        // List taps deliver the item index through which, and the buttons deliver negative
        // constants. Cancel finishes the activity, and OK stores the choice and retries the
        // handler.
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            finish();
            break;

          case DialogInterface.BUTTON_POSITIVE:
            BluetoothApp.getInstance().setPreferredDongle(selected);
            // This goes through sendRequest, so the handler becomes pendingRequest under the
            // current tag.
            sendRequest(result.getHandler(), requestTag);
            break;

          default:
            selected = names.get(which);
            break;
        }
      }
    };
    new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.dialog_choose_dongle_title))
        .setCancelable(false).setNegativeButton(android.R.string.cancel, listener)
        .setPositiveButton(android.R.string.ok, listener)
        .setSingleChoiceItems(names.toArray(new String[names.size()]), 0, listener)
        .create().show();
  }

  private void handleCommError(EnumResult result) {
    BluetoothApp.getInstance().getLogger().error("SonoActivity", "Request: " + requestTag + " handling " + result);
    // The order differs by mode. JUST_SHOW_ALERT shows the alert and then calls onCommError.
    // FINISH_THEN_SHOW_ALERT calls onCommError, then finishes with code 425475 and the ErrorCode
    // as the SONO_COMMUNICATION_ERROR extra.
    if (AlertMode.JUST_SHOW_ALERT.equals(alertMode)) {
      BluetoothApp.getInstance().getLogger().debug("SonoActivity", " - show alert now");
      showAlert(result.getCode());
    }
    onCommError(result);
    if (AlertMode.FINISH_THEN_SHOW_ALERT.equals(alertMode)) {
      BluetoothApp.getInstance().getLogger().error("SonoActivity", "Request: " + requestTag + " - show alert later");
      Intent resultIntent = new Intent();
      resultIntent.putExtra("SONO_COMMUNICATION_ERROR", result.getCode());
      setResult(425475, resultIntent);
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The Bluetooth controller sees every result first. Code 425475 means a child activity
    // finished in FINISH_THEN_SHOW_ALERT mode, and its error is shown here, with data expected to
    // be non-null.
    BluetoothApp.getInstance().getBluetoothController().onActivityResult(requestCode, resultCode, data);
    if (resultCode == 425475) {
      ErrorCode error = (ErrorCode) data.getSerializableExtra("SONO_COMMUNICATION_ERROR");
      BluetoothApp.getInstance().getLogger().error("SonoActivity", "Request: " + requestTag + " found alert to show with " + error);
      showAlert(error);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    // Unregistering and setting the flag stop further callbacks. The tamper spinner is closed and
    // the flag reset so that the next TAMPER_ALERT shows again.
    paused = true;
    BluetoothApp.getInstance().getBluetoothController().unregister(this);
    if (tamperDialog != null) {
      tamperDialog.dismiss();
      tamperDialog = null;
      tamperAlertShown = false;
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    paused = false;
    // Registered again before the expiry check, so callbacks resume at once.
    BluetoothApp.getInstance().getBluetoothController().register(this);
    super.onResume();
    checkLicenseExpired();
  }

  private void checkLicenseExpired() {
    Date now = new Date();
    // After BluetoothApp's build date, every resume shows a non-cancelable dialog whose OK closes
    // all activities of the task with finishAffinity.
    if (now.after(BluetoothApp.getInstance().getBuildDate())) {
      final SonoBaseActivity activity = this;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setCancelable(false);
          builder.setMessage(R.string.error_application_expired);
          builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              finishAffinity();
            }
          });
          builder.create().show();
        }
      });
    }
  }

  public String getAccessLevelName(AccessLevel accessLevel) {
    // Unlisted levels fall back to the no-access text, and a null level throws
    // NullPointerException at the switch.
    switch (accessLevel) {
      case NO_ACCESS:
        return getString(R.string.access_level_no_access);
      case CALIBRATION_AND_FACTORY:
        return getString(R.string.access_level_calibration_and_factory);
      case RE_VERIFICATION:
        return getString(R.string.access_level_re_verification);
      case INSTALLATION:
        return getString(R.string.access_level_installation);
      case END_USER:
        return getString(R.string.access_level_end_user);
      default:
        return getString(R.string.access_level_no_access);
    }
  }

  public boolean getShowAlerts() {
    return showAlerts;
  }

  public boolean getAllowBack() {
    return allowBack;
  }

  protected void sendRequest(MeterProfile profile, String tag) {
    // Stored before requestConnection so that replies are logged under this tag, and so that
    // tamper resets and dongle retries resend this profile.
    this.pendingRequest = profile;
    this.requestTag = tag;
    BluetoothApp.getInstance().getLogger().debug("SonoActivity", "sendRequest: " + requestTag);
    BluetoothApp.getInstance().getBluetoothController().requestConnection(profile, this);
  }
}
