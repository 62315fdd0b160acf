/*
 * Holds the configuration of two tariff registers and converts it to and from a fixed 24-byte
 * little-endian block. Each tariff has a lower and an upper float limit, an enabled flag per
 * limit, an accumulated value type and a limit source type, both stored by their numeric codes.
 * toArray writes the layout the byte constructor reads: limits at 0–15, codes at 16–19, flags at
 * 20–23.
 */
package app.meter.log;

import com.obronex.sonoapp.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog.RadioItem;

public class LimitSource {
    /**
     * 24 bytes: four 4-byte floats, four one-byte enum codes and four one-byte flags.
     */
    private final int TariffConfigurationLength = 24;

    /**
     * Codes 0 to 4 are written as single bytes by toArray and looked up again by byValue.
     */
    public enum AccumulatedValueType implements RadioItem {
        Disabled(0),
        EnergySupply(1),
        EnergyReturn(2),
        Energy(3),
        Volume(4);

        private int value;
        AccumulatedValueType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in order and returns the first with a matching code; an unknown code
         * such as 9 yields null.
         */
        public static AccumulatedValueType byValue(int value) {
            for (AccumulatedValueType e : values()) {
                if (e.value == value)
                    return e;
            }
            return (AccumulatedValueType) null;
        }
        @Override
        public int getLocalizedName() {
            int nRes = R.string.activity_configure_tariff_register_disabled;
            switch (this) {
                // The default label falls through into the Disabled branch, so the method always
                // returns a resource id.
                default:
                case Disabled:
                    nRes = R.string.activity_configure_tariff_register_disabled;
                    break;
                case EnergySupply:
                    nRes = R.string.activity_configure_tariff_register_energy_supply;
                    break;
                case EnergyReturn:
                    nRes = R.string.activity_configure_tariff_register_energy_return;
                    break;
                case Energy:
                    nRes = R.string.activity_configure_tariff_register_energy;
                    break;
                case Volume:
                    nRes = R.string.activity_configure_tariff_register_volume;
                    break;
            }
            return nRes;
        }
    }

    public enum LimitSourceType implements RadioItem {
        Power(0),
        Flow(1),
        DeltaTemp(2),
        TempSupply(3),
        TempReturn(4),
        Time(5),
        EnergySupply(6),
        EnergyReturn(7),
        PowerXVolume(8);

        private int value;
        LimitSourceType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Same lookup as AccumulatedValueType.byValue, over codes 0 to 8; unknown codes return
         * null.
         */
        public static LimitSourceType byValue(int value) {
            for (LimitSourceType e : values()) {
                if (e.value == value)
                    return e;
            }
            return (LimitSourceType) null;
        }
        @Override
        public int getLocalizedName() {
            int nRes = R.string.activity_configure_tariff_register_power;
            switch (this) {
                default:
                case Power:
                    nRes = R.string.activity_configure_tariff_register_power;
                    break;
                case Flow:
                    nRes = R.string.activity_configure_tariff_register_flow;
                    break;
                case DeltaTemp:
                    nRes = R.string.activity_configure_tariff_register_delta_temp;
                    break;
                case TempSupply:
                    nRes = R.string.activity_configure_tariff_register_temp_supply;
                    break;
                case TempReturn:
                    nRes = R.string.activity_configure_tariff_register_temp_return;
                    break;
                case Time:
                    nRes = R.string.activity_configure_tariff_register_time;
                    break;
                case EnergySupply:
                    nRes = R.string.activity_configure_tariff_register_energy_supply;
                    break;
                case EnergyReturn:
                    nRes = R.string.activity_configure_tariff_register_energy_return;
                    break;
                case PowerXVolume:
                    nRes = R.string.activity_configure_tariff_register_power_volume;
                    break;
            }
            return nRes;
        }
    }

    public float tariffOneLowerLimit;
    public float tariffOneUpperLimit;
    public float tariffTwoLowerLimit;
    public float tariffTwoUpperLimit;
    /**
     * The enum fields start null after the no-argument constructor. toArray calls getValue on
     * them, so all four must be set before toArray, or it throws NullPointerException.
     */
    public AccumulatedValueType tariffOneAccumulatedValue;
    public LimitSourceType tariffOneLimitSource;
    public AccumulatedValueType tariffTwoAccumulatedValue;
    public LimitSourceType tariffTwoLimitSource;
    public boolean tariffOneLowerLimitEnabled;
    public boolean tariffOneUpperLimitEnabled;
    public boolean tariffTwoLowerLimitEnabled;
    public boolean tariffTwoUpperLimitEnabled;

    public LimitSource() {
    }

    /**
     * Each wrap(result, offset, 4) sets the buffer position to offset, so the relative putFloat
     * writes into that slice of result; for example, tariffOneUpperLimit 1.0f, bits 0x3F800000,
     * lands as bytes 00 00 80 3F at indexes 4 to 7.
     */
    public byte[] toArray(){
        final byte[] result = new byte[TariffConfigurationLength];
        ByteBuffer.wrap(result, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(tariffOneLowerLimit);
        ByteBuffer.wrap(result, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(tariffOneUpperLimit);
        ByteBuffer.wrap(result, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(tariffTwoLowerLimit);
        ByteBuffer.wrap(result, 12, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(tariffTwoUpperLimit);

        // All codes are 0 to 8, so the byte cast keeps them unchanged.
        result[16]= (byte)tariffOneAccumulatedValue.getValue();
        result[17]= (byte)tariffOneLimitSource.getValue();
        result[18]= (byte)tariffTwoAccumulatedValue.getValue();
        result[19]= (byte)tariffTwoLimitSource.getValue();

        // Flags are written as exactly 1 or 0.
        result[20] = (byte)(tariffOneLowerLimitEnabled ? 1 :0);
        result[21] = (byte)(tariffOneUpperLimitEnabled ? 1 :0);
        result[22] = (byte)(tariffTwoLowerLimitEnabled ? 1 :0);
        result[23] = (byte)(tariffTwoUpperLimitEnabled ? 1 :0);

        return result;
    }
    /**
     * Rejects any array whose length is not exactly 24 with IllegalArgumentException; a null array
     * fails with NullPointerException on the length check.
     */
    public LimitSource(byte[] data){
        if (data.length != TariffConfigurationLength)
            throw new IllegalArgumentException();

        // Reads each float from its 4-byte slice in the same little-endian order toArray uses, so
        // a round trip restores the same limits.
        tariffOneLowerLimit= ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        tariffOneUpperLimit= ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        tariffTwoLowerLimit= ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        tariffTwoUpperLimit= ByteBuffer.wrap(data, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        // The signed byte widens to int before lookup; a code outside the enum's range leaves the
        // field null, which makes a later toArray call throw NullPointerException.
        tariffOneAccumulatedValue = LimitSource.AccumulatedValueType.byValue(data[16]);
        tariffOneLimitSource = LimitSource.LimitSourceType.byValue(data[17]);
        tariffTwoAccumulatedValue = LimitSource.AccumulatedValueType.byValue(data[18]);
        tariffTwoLimitSource = LimitSource.LimitSourceType.byValue(data[19]);

        // Any non-zero byte reads as enabled, so 0x02 becomes true and toArray writes it back as
        // 1.
        tariffOneLowerLimitEnabled =  (data[20] != 0);
        tariffOneUpperLimitEnabled =  (data[21] != 0);
        tariffTwoLowerLimitEnabled =  (data[22] != 0);
        tariffTwoUpperLimitEnabled =  (data[23] != 0);
    }
}
