/*
 * Names the bit positions of the field mask that LogItem decodes, one constant per optional field
 * of a daily-log record. Each constant also supplies a string id from R.string, which lets the
 * fields be offered as switchable options in a dialog. LogItem shifts by the bit value, not the
 * ordinal: a field with bit b is present when (mask >> b) & 1 is 1. For example, MINIMUM_FLOW is
 * bit 8, which is mask value 256.
 */
package app.meter.log;

import com.obronex.sonoapp.R;

import app.ui.dialog.GenericSwitchDialog.Switchable;

public enum LogFieldBit implements Switchable {
    ENERGY(0),
    VOLUME(1),
    FLOW(2),
    POWER(3),
    RETURN_TEMPERATURE(4),
    SUPPLY_TEMPERATURE(5),
    MINIMUM_DIFFERENCE_TEMPERATURE(6),
    MAXIMUM_DIFFERENCE_TEMPERATURE(7),
    MINIMUM_FLOW(8),
    MAXIMUM_FLOW(9),
    ERRORS(10),
    MINIMUM_POWER(11),
    MAXIMUM_POWER(12);

    private final int bit;
    LogFieldBit(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }

    @Override
    public int getLocalizedName() {
        // Every constant has its own case, so the trailing 0 is returned only for a constant that
        // is given no case.
        switch (this) {
            case ENERGY:
                return R.string.activity_readout_daily_log_mask_energy;
            case VOLUME:
                return R.string.activity_readout_daily_log_mask_volume;
            case FLOW:
                return R.string.activity_readout_daily_log_mask_flow;
            case POWER:
                return R.string.activity_readout_daily_log_mask_power;
            case RETURN_TEMPERATURE:
                return R.string.activity_readout_daily_log_mask_return_temp;
            case SUPPLY_TEMPERATURE:
                return R.string.activity_readout_daily_log_mask_supply_temp;
            case MINIMUM_DIFFERENCE_TEMPERATURE:
                return R.string.activity_readout_daily_log_mask_min_diff_temp;
            case MAXIMUM_DIFFERENCE_TEMPERATURE:
                return R.string.activity_readout_daily_log_mask_max_diff_temp;
            case MINIMUM_FLOW:
                return R.string.activity_readout_daily_log_mask_min_flow;
            case MAXIMUM_FLOW:
                return R.string.activity_readout_daily_log_mask_max_flow;
            case ERRORS:
                return R.string.activity_readout_daily_log_mask_errors;
            case MINIMUM_POWER:
                return R.string.activity_readout_daily_log_mask_min_power;
            case MAXIMUM_POWER:
                return R.string.activity_readout_daily_log_mask_max_power;
        }
        return 0;
    }
}
