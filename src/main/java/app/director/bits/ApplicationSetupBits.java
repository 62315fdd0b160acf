/*
 * Wraps a setup bitmask so each setup option can be tested by its named bit position.
 */
package app.director.bits;

import java.io.Serializable;
import java.math.BigInteger;

public class ApplicationSetupBits implements Serializable
{

    private final static String TAG = "ApplicationSetupBits";
    private BigInteger mValue;


    public ApplicationSetupBits(BigInteger value)
    {
        mValue = value;
    }


    /**
     * Bits count from the least significant end, so 0x300 reports HEATING_METER and COOLING_METER
     * as set; a null value throws NullPointerException.
     */
    public boolean isSet(SetupFlag flag)
    {
        return mValue.testBit(flag.getBitNumber());
    }


    public enum SetupFlag
    {
        SIMULATED_FLOW(0),
        ACCUMULATE_MASS(1),
        FILTER_FLOW_RATE(2),
        POWER_RATE(3),
        ANALYZE_TX_DECAY(4),
        ALLOW_NEGATIVE_FLOW(5),
        ADJUSTABLE_SUPPLY_RETURN(6),
        CHECK_BIAS_IN_PING(7),
        HEATING_METER(8),
        COOLING_METER(9),
        UNUSED(10),
        DAILY_VALUES_LOGGED(11),
        LEAKAGE_DETECTION(12);

        private final int bitNumber;

        SetupFlag(int bitNumber)
        {
            this.bitNumber = bitNumber;
        }


        public int getBitNumber()
        {
            return bitNumber;
        }
    }
}
