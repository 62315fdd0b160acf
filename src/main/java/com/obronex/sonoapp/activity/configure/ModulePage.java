/*
 * Base for the pages the ModuleSetup activity shows, one subclass per module type. createModule
 * maps a device's type string to a concrete page, and returns null for any other type. Subclasses
 * build request frames with buildRequest, filter replies with acceptsReply and handleReply, and
 * show their state through createView and refresh. The helpers here read values from meter
 * replies: readSerialNumber fills the field that getSerialNumber returns, so it has to run first.
 * The nested pager adapter and the diagnostics enum are shared UI pieces for the subclasses.
 */
package com.obronex.sonoapp.activity.configure;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.NbIotConfiguration;
import com.obronex.sonoapp.activity.configure.module.PulseOutConfiguration;
import com.obronex.sonoapp.activity.configure.module.VolumePulseConfiguration;
import com.obronex.sonoapp.activity.configure.module.WiredMBusSetup;
import com.obronex.sonoapp.activity.configure.module.WirelessMbusSetup;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog.RadioItem;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.CommandCode;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import meter.reading.MeterValueReader;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shares the skeleton of a page that can be shown on the ModuleSetup activity.
 */
public abstract class ModulePage implements DialogInterface.OnDismissListener {
    /**
     * Built once and shared by every page, so each request for a module response reuses the same
     * frame bytes.
     */
    public static final byte[] requestModuleResponse = ByteUtils.buildCommandFrame(CommandCode.REQUEST_MODULE_RESPONSE);
    protected ModuleSetup moduleSetup;

    private String serialNumber;

    protected ModulePage(ModuleSetup moduleSetup) {
        this.moduleSetup = moduleSetup;
    }

    /**
     * Given a value in microunits, places a '.' at the proper place, yielding 3 trailing
     * digits and returns it as a String.  1200000 -> "1.200"
     */
    public static String formatMicroUnits(BigInteger value) {
        // Locale.ENGLISH keeps '.' as the decimal separator, and turning grouping off avoids
        // thousands separators in large values.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        numberFormat.setMinimumFractionDigits(3);
        numberFormat.setMaximumFractionDigits(3);

        BigInteger millions = new BigInteger("1000000");

        // The value is split into whole units and a micro remainder, for example 1234567 gives [1,
        // 234567].
        BigInteger[] pair = value.divideAndRemainder(millions);

        // "%6d" pads the remainder with spaces, and the replace turns them into zeros: 5 becomes
        // ".000005", and 1234567 becomes "1.234567" before parsing.
        double processed = Double.valueOf(pair[0] + String.format(".%6d", pair[1]).replace(' ', '0'));

        // Rounding is HALF_UP to exactly three digits, so 1.234567 formats as "1.235" and 0.000005
        // as "0.000".
        return String.valueOf(numberFormat.format(processed));
    }
    static ModulePage createModule(ModuleSetup moduleSetup, Device module) {
        // Stays null when no case matches, so callers receive null for unrecognised module types.
        ModulePage result = null;

        switch (module.getType()) {
            case "MODULE_014C2606":
                return new PulseOutConfiguration(moduleSetup);

            case "MODULE_014C2608":
                return new VolumePulseConfiguration(moduleSetup);

            case "MODULE_014C2610":
                return new NbIotConfiguration(moduleSetup);

            case "MODULE_014C2628":
                return new WirelessMbusSetup(moduleSetup);

            case "MODULE_014C2638":
                return new WiredMBusSetup(moduleSetup);
        }

        return result;
    }

    //region Convenience methods

    protected int getIntOrDefault(MeterValueReader reader, MeterParameter pid, int defaultValue) {
        int value;
        try {
            // The default is used both when the reader has no value for the pid and when its
            // formatted text is not an integer; "12.5" throws NumberFormatException and falls
            // back.
            value = null != reader.readValue(pid) ? Integer.valueOf(reader.readValue(pid).getFormatted()) : defaultValue;
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        return value;
    }

    protected String getSerialNumber() {
        return serialNumber;
    }

    protected void readSerialNumber(Response2 response) {
        // Overwrites any serial number stored earlier with the formatted SerialNumber value from
        // this response.
        serialNumber = MeterValueReader.forDevice(response).readValue(MeterParameter.SerialNumber).getFormatted();
    }

    //endregion

    // Abstract Methods -------------------------------------------------------

    //region Abstract Methods

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards dialog dismissal to the subclass hook, so a page can register itself directly
        // as a dialog's dismiss listener.
        onDialogDismissed();
    }

    protected abstract void onDialogDismissed();

    public abstract int getPageCount();

    public abstract void createView(LayoutInflater inflater, ViewGroup container);

    public abstract MeterProfile getState();

    public abstract void setCallback(ModuleSetup.SetupItem callback);

    public abstract byte[] buildRequest(int i, Device meter, Device module);

    public abstract boolean acceptsReply(int id, Response2 reply);

    public void handleReply(int key, Response2 reply) { }

    public abstract boolean isSupportedPid(int i);

    public abstract void refresh();

    //endregion

    // Inner Classes ----------------------------------------------------------

    //region Inner Classes

    class PulsePagerAdapter extends PagerAdapter {
        /**
         * The pager whose layout already contains both pulse line views; the adapter looks pages
         * up here rather than inflating them.
         */
        private ViewPager pager;

        PulsePagerAdapter(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two positions handled in getPageTitle and
            // instantiateItem.
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return moduleSetup.getString(R.string.activity_readout_main_pulse_one_label);
            }
            return moduleSetup.getString(R.string.activity_readout_main_pulse_two_label);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int resId;
            switch (position) {
                case 0:
                    resId = R.id.pulse_line_one;
                    break;
                case 1:
                    resId = R.id.pulse_line_two;
                    break;
                default:
                    resId = 0;
                    break;
            }
            // Returns an existing child view of the pager instead of creating and adding one.
            return pager.findViewById(resId);
        }
    }

    /**
     * Diagnostics setting offered in a radio list; value holds the number stored for each mode, 1
     * for ON and 0 for OFF.
     */
    public enum DiagnosticsMode implements RadioItem {
        ON(1),
        OFF(0);

        private final int value;

        DiagnosticsMode(int value) {
            this.value = value;
        }

        public static DiagnosticsMode fromValue(int value) {
            for (DiagnosticsMode state : DiagnosticsMode.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            // Values other than 0 and 1 map to ON.
            return ON;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int getLocalizedName() {
            switch (this) {
                case ON:
                    return R.string.activity_configure_module_setup_diagnostics_enabled;

                case OFF:
                    return R.string.activity_configure_module_setup_diagnostics_disabled;

                // default is added to keep the compiler happy
                default:
                    return 0;
            }
        }
    }

    //endregion
}
