/*
 * Turns meter parameter values held in a Response2 into FormattedValue pairs of raw text and
 * display text. readValue finds the parameter's MappingEntry in the response's mapping, resolves
 * its PidDefinition and dispatches on the data type. Strings and dates pass through unchanged,
 * 8-byte unsigned integers go through formatInteger, and other numeric types become a Double for
 * formatDisplay, with the response's extension acting as the ReadingFormatter. formatDisplay is
 * static and can be used without a reader instance.
 */
package meter.reading;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;
import app.meter.protocol.DataType;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import app.reader.format.FormattedValue;
import app.reader.format.ReadingFormatter;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class MeterValueReader {
    private final Response2 device;
    private MeterValueReader(Response2 deviceData) {
        this.device = deviceData;
    }
    //Format 8-byte unsigned integer values
    private String formatInteger(BigInteger value, MeterParameter field) {
        String formattedValue = value.toString();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Pulse counters are split at 1,000,000, and the remainder is zero-padded to six digits
        // before HALF_UP rounding to three decimals. For example, 12345678 gives 12 and 345678,
        // then "12.345678", then "12.346".
        if (MeterParameter.AccumulatedVolumePulse_I.equals(field) || MeterParameter.AccumulatedVolumePulse_II.equals(field)) {
            numberFormat.setMinimumFractionDigits(3);
            numberFormat.setMaximumFractionDigits(3);
            BigInteger boundary = new BigInteger("1000000"); // 1E6 pulses
            BigInteger[] divRem = value.divideAndRemainder(boundary);
            // %6d pads with spaces, which the replace turns into zeros, so a remainder of 45
            // becomes ".000045" rather than ".45".
            String fractionalPart = String.format(".%6d", divRem[1]).replace(' ', '0');
            String numberValue = String.valueOf(divRem[0]) + fractionalPart;
            Double realResult = Double.valueOf(numberValue);
            formattedValue = String.valueOf(numberFormat.format(realResult));
        }
        // Any field other than the pulse counters and this address keeps the plain decimal string
        // from toString.
        if (MeterParameter.CJT188Address.equals(field))
            formattedValue = ByteCodec.longToHex(value.longValue());
        return formattedValue;
    }

    //Display formating
    public static FormattedValue formatDisplay(ReadingFormatter reader, MeterParameter field, Double val, Response2 device) {
        FormattedValue formattedValue = null;
        // Every branch shares an English-locale formatter without grouping that truncates instead
        // of rounding, so 1.239 shown with two decimals becomes "1.23".
        NumberFormat numberformatter = NumberFormat.getInstance(Locale.ENGLISH);
        numberformatter.setGroupingUsed(false);
        numberformatter.setRoundingMode(RoundingMode.DOWN);
        // Power is divided by 1000, so 12345 with two power decimals shows "12.34".
        if (MeterParameter.PowerFiltered.equals(field)) {
            numberformatter.setMaximumFractionDigits(reader.getPowerDecimals());
            numberformatter.setMinimumFractionDigits(reader.getPowerDecimals());
            Double value = val.doubleValue() / Double.valueOf(1000);
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(value));
        } else if (MeterParameter.FlowRateFiltered.equals(field)) {
            String val2 = FlowRateUnit.fromUnitToUnit(val.toString(), FlowRateUnit.CUBIC_METRES_PER_SECOND, reader.getFlowRateUnit(), reader.getFlowRateDecimals().intValue());
            formattedValue = new FormattedValue(String.valueOf(val), val2);
        }
        else if (field.equals(MeterParameter.AccumulatedVolume) || field.equals(MeterParameter.AccumulatedVolumeCooling)) {
            numberformatter.setMaximumFractionDigits(reader.getVolumeDecimals());
            numberformatter.setMinimumFractionDigits(reader.getVolumeDecimals());
            // Volume is divided by 10^12, so 2.5E12 with three volume decimals shows "2.500".
            Double value = val.doubleValue() / Math.pow(10, 12);
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(value));
        } else if (MeterParameter.AccumulatedEnergy.equals(field) || MeterParameter.AccumulatedEnergyCooling.equals(field)) {
            // Check the EnergyUnit for conversion
            String val2 = EnergyUnit.fromUnitToUnit(val.toString(), EnergyUnit.J, reader.getEnergyUnit(), reader.getEnergyDecimals().intValue());
            formattedValue = new FormattedValue(String.valueOf(val), val2);
        } else if (MeterParameter.AccumulatedVolumePulse_I.equals(field) || MeterParameter.AccumulatedVolumePulse_II.equals(field)) {
            numberformatter.setMinimumFractionDigits(3);
            numberformatter.setMaximumFractionDigits(3);
            // This branch truncates, whereas formatInteger rounds: 12345678 pulses show "12.345"
            // here but "12.346" there.
            Double realResult = val.doubleValue() / 1E6; // 1E6 pulses
            String formattedNumber = String.valueOf(numberformatter.format(realResult));
            formattedValue = new FormattedValue(String.valueOf(val), formattedNumber);
        } else if (MeterParameter.VolumePerPulseIn_I.equals(field) || MeterParameter.VolumePerPulseIn_II.equals(field)) {
            numberformatter.setMinimumFractionDigits(0);
            numberformatter.setMaximumFractionDigits(3);
            // At most three decimals with no forced trailing zeros: 2500 shows "2.5".
            Double realResult = val.doubleValue() / 1000;
            formattedValue = new FormattedValue(String.valueOf(val), String.valueOf(numberformatter.format(realResult)));
        } else if (field.equals(MeterParameter.HourCounterFactory)) {
            numberformatter.setMaximumFractionDigits(0);
            numberformatter.setMinimumFractionDigits(0);
            // The value is divided by 60 and truncated to a whole number, so 125 shows "2".
            Double value = val.doubleValue() / Double.valueOf(60);
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(value));
        } else if(MeterParameter.TemperatureReturn.equals(field) || MeterParameter.TemperatureSupply.equals(field)) {
            // Temperatures are not scaled, only truncated to the formatter's temperature decimals;
            // the difference below uses its own decimal setting.
            numberformatter.setMaximumFractionDigits(reader.getTemperatureDecimals());
            numberformatter.setMinimumFractionDigits(reader.getTemperatureDecimals());
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(val));
        } else if(MeterParameter.TemperatureDifference.equals(field)) {
            numberformatter.setMaximumFractionDigits(reader.getDifferenceTemperatureDecimals());
            numberformatter.setMinimumFractionDigits(reader.getDifferenceTemperatureDecimals());
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(val));
        } else if (MeterParameter.FWCrc32Checksum.equals(field)) {
            // Only the low 32 bits are kept and printed in uppercase hex: 305441741 becomes "1234
            // ABCDH", and 255 is padded to "0000 00FFH".
            String checksum = Integer.toHexString(Long.valueOf(val.longValue()).intValue()).toUpperCase();
            // keep leading zeros so the checksum always has eight hex digits
            while (checksum.length() < 8)
                checksum = "0" + checksum;
            checksum = checksum.substring(0, 4) + " " + checksum.substring(4, 8) + "H";
            formattedValue = new FormattedValue(String.valueOf(val), checksum);
        } else {
            // Other fields are shown unscaled, with as many decimals as needed up to 1000 and no
            // trailing zeros.
            numberformatter.setMaximumFractionDigits(1000);
            numberformatter.setMinimumFractionDigits(0);
            formattedValue = new FormattedValue(String.valueOf(val), numberformatter.format(val));
        }

        return formattedValue;
    }

    private FormattedValue formatDisplayValue(ReadingFormatter reader, MeterParameter field, Double val, Response2 device) {
        return formatDisplay(reader, field, val, device);
    }

    public static MeterValueReader forDevice(Response2 device) {
        return new MeterValueReader(device);
    }

    public Response2 getDevice() {
        return device;
    }

    /**
     * Returns null when there is no response, the response lacks the parameter, no PidDefinition
     * matches the mapped PID, or the definition has no data type.
     */
    public FormattedValue readValue(MeterParameter field) {
        FormattedValue formattedValue = null;
        if (device != null && device.containsParam(field)) {
            /**
             * Searching element in json-mapping
             */
            Device mapping = device.getAddress();
            MappingEntry mappedEntry = mapping.getMapping().get(field.name());
            /**
             * Getting format rule based on PID
             */
            PidDefinition format = PidDefinition.findByPid(mappedEntry.getPid(), mapping);
            if(format == null)
                return null;

            /**
             * Formatting data value
             */
            DataType dataType = format.getDataType();
            if (null != dataType)
                switch (dataType) {
                    case STRING:
                        String formattedString = device.getStringValue(field);
                        formattedValue = new FormattedValue(formattedString, formattedString);
                        break;
                    case DATE:
                        String formattedDate = device.getLongValue(field).toString();
                        formattedValue = new FormattedValue(formattedDate, formattedDate);
                        break;
                    case UNSIGNED_INT:
                        // 8-byte unsigned values are read as BigInteger
                        if (format.getLength() == 8) {
                            BigInteger biValue = device.getBigIntegerValue(field);
                            String biValueFormatted = formatInteger(biValue, field);
                            formattedValue = new FormattedValue(biValue.toString(), biValueFormatted);
                            break;
                        }
                    // UNSIGNED_INT values whose length is not 8 reach this point by fall-through
                    // and are read with getLongValue like the signed and BCD types.
                    case SIGNED_INT:
                    case BCD:
                    case FLOAT:
                        Double valueDouble = 0D;
                        switch (dataType) {
                            case FLOAT:
                                valueDouble = Double.valueOf(device.getFloatValue(field));
                                break;
                            case UNSIGNED_INT:
                                valueDouble = Double.valueOf(device.getLongValue(field));
                                break;
                            case BCD:
                            case SIGNED_INT:
                                valueDouble = Double.valueOf(device.getLongValue(field));
                                break;
                        }
                        // The response's extension supplies units and decimals, and
                        // format.getKey() selects the formatting branch.
                        formattedValue = formatDisplayValue(device.getExtension(), format.getKey(), valueDouble, device);
                        break;
                }
        }
        return formattedValue;
    }
}
