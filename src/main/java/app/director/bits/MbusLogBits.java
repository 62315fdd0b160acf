/*
 * Wraps an M-Bus logging bitmask so each logged register can be tested by its named bit position.
 */
package app.director.bits;

import java.io.Serializable;
import java.math.BigInteger;

public class MbusLogBits implements Serializable
{
    private BigInteger mValue;


    public MbusLogBits(BigInteger value)
    {
        mValue = value;
    }

    /**
     * Tests one bit counted from the least significant end; e.g. 0x20000 has only bit 17 set, so
     * only MAX_VALUES_LOGGED reports true, and a null value throws NullPointerException.
     */
    public boolean isSet(MbusRegister register)
    {
        return mValue.testBit(register.getBitNumber());
    }

    /**
     * Bit numbers run from 0 to 17 without gaps; higher bits in the value are never consulted.
     */
    public enum MbusRegister
    {
        MBUS_LOG_ENERGY_HEAT_REGISTER(0),
        MBUS_LOG_ENERGY_COOLING_REGISTER(1),
        MBUS_LOG_VOLUME_HEAT_REGISTER(2),
        MBUS_LOG_VOLUME_COOLING_REGISTER(3),
        MBUS_LOG_ACCOUNTING_DATE_REGISTER(4),
        MBUS_LOG_PULSE_COUNTER_ONE_REGISTER(5),
        MBUS_LOG_PULSE_COUNTER_TWO_REGISTER(6),
        MBUS_LOG_TARIFF_ONE_REGISTER(7),
        MBUS_LOG_TARIFF_TWO_REGISTER(8),
        MBUS_LOG_MAX_POWER_HEAT_TIME_STAMP_REGISTER(9),
        MBUS_LOG_MAX_POWER_HEAT_REGISTER(10),
        MBUS_LOG_MAX_POWER_COOLING_TIME_STAMP_REGISTER(11),
        MBUS_LOG_MAX_POWER_COOLING_REGISTER(12),
        MBUS_LOG_MAX_FLOW_RATE_HEAT_TIME_STAMP_REGISTER(13),
        MBUS_LOG_MAX_FLOW_RATE_HEAT_REGISTER(14),
        MBUS_LOG_MAX_FLOW_RATE_COOLING_TIME_STAMP_REGISTER(15),
        MBUS_LOG_MAX_FLOW_RATE_COOLING_REGISTER(16),
        MAX_VALUES_LOGGED(17);

        private final int bitNumber;

        MbusRegister(int number)
        {
            bitNumber = number;
        }

        public int getBitNumber()
        {
            return bitNumber;
        }
    }
}
