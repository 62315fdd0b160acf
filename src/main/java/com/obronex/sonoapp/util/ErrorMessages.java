/*
 * Turns a reader ErrorCode into user-facing text taken from the app's string resources. Most codes
 * map to a fixed string. A few codes (invalid telegram, general failure, unknown firmware, unknown
 * module) put errorCode.getDescription() into a format pattern, so the message carries detail from
 * the code itself.
 */
package com.obronex.sonoapp.util;

import android.content.Context;

import com.obronex.sonoapp.R;

import app.reader.errors.ErrorCode;

public class ErrorMessages {

    /**
     * Any code not handled in the switch returns an empty string rather than failing, so callers
     * get blank text for codes added later.
     */
    public static String getErrorMessage(Context context, ErrorCode errorCode) {
        switch (errorCode) {
            case PID_MISSING:
                return context.getString(R.string.error_pid_missing);
            case RESPONSE_MISSING:
                return context.getString(R.string.error_response_missing);
            case MISSING_BLUETOOTH:
                return context.getString(R.string.error_missing_bluetooth);
            case FAILED_BLUETOOTH:
                return context.getString(R.string.error_failed_bluetooth);
            case NO_BLUETOOTH_DEVICE:
                return context.getString(R.string.error_no_bluetooth_device);
            case INVALID_DATA_RECEIVED:
                return context.getString(R.string.error_invalid_data_received);
            case INVALID_TELEGRAM:
                // String.format fills the resource's placeholder with the code's description. A
                // pattern with no placeholder just drops the description.
                return String.format(context.getString(R.string.error_invalid_telegram), errorCode.getDescription());
            case GENERAL_FAILURE:
                return String.format(context.getString(R.string.error_general_failure), errorCode.getDescription());
            case NO_METER_DEVICE:
                return context.getString(R.string.error_no_meter_device);
            case INVALID_PID:
                return context.getString(R.string.error_invalid_pid);
            case UNKNOWN_FIRMWARE:
                return String.format(context.getString(R.string.error_unknown_firmware), errorCode.getDescription());
            case WRITE_BEFORE_SET:
                return context.getString(R.string.error_write_before_set);
            case UNKNOWN_PID_IN_FIRMWARE:
                return context.getString(R.string.error_unknown_pid_in_firmware);
            case DISABLED_FEATURE:
                return context.getString(R.string.error_disabled_feature);
            case TOO_LOW_ACCESS_LEVEL:
                return context.getString(R.string.error_too_low_access_level);
            // Descriptor and characteristic failures reuse the generic Bluetooth failure text, so
            // the user sees one message for all three cases.
            case FAILED_DESCRIPTOR_BLUETOOTH:
                return context.getString(R.string.error_failed_bluetooth);
            case FAILED_CHARACTERISTIC_BLUETOOTH:
                return context.getString(R.string.error_failed_bluetooth);
            case TAMPER_ALERT:
                return context.getString(R.string.error_tamper_alert);
            case ONGOING_TAMPER_ALERT:
                return context.getString(R.string.error_ongoing_tamper_alert);
            case NO_MODULE:
                return context.getString(R.string.error_no_module);
            case UNKNOWN_MODULE:
                return String.format(context.getString(R.string.error_unknown_module), errorCode.getDescription());
            case UNSUPPORTED_MANUFACTURER:
                return context.getString(R.string.error_unsupported_manufacturer);
        }
        return "";
    }
}
