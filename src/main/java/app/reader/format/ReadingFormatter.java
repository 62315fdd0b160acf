/*
 * Reads unit and decimal-place settings from a meter response into fields. The constructor keeps
 * only the response's unit or decimals parameters and reads each one's formatted value through
 * MeterValueReader. It stores units via byString and decimal counts as parsed integers. Settings
 * missing from the response stay null. A parse failure or an unexpected parameter aborts
 * construction with an exception.
 */
package app.reader.format;

import app.director.bits.EnergyUnit;
import app.director.bits.FlowRateUnit;
import app.director.bits.MeterParameter;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ReadingFormatter {

    private final boolean hasUnitSettings;
    private FlowRateUnit flowRateUnit;
    private EnergyUnit energyUnit;
    /**
     * Decimal counts are Integer, so null can mean the response did not carry that setting.
     */
    private Integer flowRateDecimals;
    private Integer powerDecimals;
    private Integer volumeDecimals;

    private Integer energyDecimals;
    private Integer differenceTemperatureDecimals;
    private Integer temperatureDecimals;

    public ReadingFormatter(Response2 response) {
        Set<MeterParameter> paramIds = filterUnitSettings(response);
        MeterValueReader genericMeter = MeterValueReader.forDevice(response);

        // Taken from the filtered set, so other parameters in the response do not count.
        hasUnitSettings = paramIds.size() > 0;

        try {
            final NumberFormat nf = createNumberFormat();

            for (MeterParameter pid : paramIds) {
                String value = genericMeter.readValue(pid).getFormatted();
                // Every parameter for which isUnitOrDecimal is true needs a case here; one without
                // a case reaches the default and throws.
                switch (pid) {
                    case EnergyUnit:
                        energyUnit = EnergyUnit.byString(value);
                        break;
                    case FlowRateUnit:
                        flowRateUnit = FlowRateUnit.byString(value);
                        break;
                    // EpochOffset fills no field. A non-numeric value throws
                    // NumberFormatException, which the ParseException handler does not catch.
                    case EpochOffset:
                        // only parsed, the offset itself is not kept
                        Long.valueOf(value);
                        break;
                    case TemperatureDecimals:
                    case DifferenceTemperatureDecimals:
                    case EnergyDecimals:
                    case VolumeDecimals:
                    case PowerDecimals:
                    case FlowRateDecimals:
                        // parse reads the longest valid prefix, so "2" gives 2, and "2.9" gives
                        // 2.9, which intValue truncates to 2. Text with no leading number throws
                        // ParseException.
                        Number number = nf.parse(value);
                        int decimals = number != null ? number.intValue() : 0;
                        // A nested switch on the same pid picks the field, so all six decimals
                        // cases share one parse.
                        switch (pid) {
                            case TemperatureDecimals:
                                temperatureDecimals = decimals;
                                break;
                            case DifferenceTemperatureDecimals:
                                differenceTemperatureDecimals = decimals;
                                break;
                            case EnergyDecimals:
                                energyDecimals = decimals;
                                break;
                            case VolumeDecimals:
                                volumeDecimals = decimals;
                                break;
                            case PowerDecimals:
                                powerDecimals = decimals;
                                break;
                            case FlowRateDecimals:
                                flowRateDecimals = decimals;
                                break;
                        }
                        break;
                    default:
                        throw new IllegalStateException("Not a unit or decimals: " + pid);
                }
            }
        } catch (ParseException e) {
            // Callers see IllegalStateException both for parse errors and for unknown parameters.
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static Set<MeterParameter> filterUnitSettings(Response2 response) {
        final Set<MeterParameter> pids = response.getParamIds();
        final HashSet<MeterParameter> units = new HashSet<>();

        if (pids.size() > 0)
            for (MeterParameter pid : pids) {
                if (pid.isUnitOrDecimal()) {
                    units.add(pid);
                }
            }

        return units;
    }

    private NumberFormat createNumberFormat() {
        // The English locale fixes '.' as the decimal separator. With grouping off, a comma ends
        // the number, so "1,5" parses as 1. RoundingMode DOWN affects only formatting, not parse.
        final NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setRoundingMode(RoundingMode.DOWN);
        return nf;
    }


    public Integer getEnergyDecimals() {
        return energyDecimals;
    }

    public EnergyUnit getEnergyUnit() {
        return energyUnit;
    }

    public Integer getFlowRateDecimals() {
        return flowRateDecimals;
    }

    public FlowRateUnit getFlowRateUnit() {
        return flowRateUnit;
    }

    public Integer getPowerDecimals() {
        return powerDecimals;
    }

    public Integer getTemperatureDecimals() {
        return temperatureDecimals;
    }

    public Integer getDifferenceTemperatureDecimals() {
        return differenceTemperatureDecimals;
    }

    public Integer getVolumeDecimals() {
        return volumeDecimals;
    }

    public boolean hasUnitSettings() {
        return hasUnitSettings;
    }

}
