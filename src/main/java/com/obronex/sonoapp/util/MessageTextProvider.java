/*
 * Maps numeric codes, AlarmType constants and alarm name strings to localized display text from
 * the app's string resources. Every method is static and keeps no state. Each one picks a single
 * R.string id with a switch and reads that string through App.getInstance().getResources() at call
 * time, so the text follows the resource configuration that is current at that moment. Unknown
 * inputs mostly fall back to the not_available string, with two exceptions: getEnergyUnit falls
 * back to the joule unit, and getErrorCodeText turns an unlisted name into space-separated words.
 * None of the methods call one another, so they can be used in any order.
 */
package com.obronex.sonoapp.util;

import com.obronex.sonoapp.R;
import diagnostics.alarms.AlarmType;

import org.apache.commons.lang3.StringUtils;

/**
 * Class containing static methods to get text resources services.
 */

public class MessageTextProvider {

    /**
     * @param flowUnitType Type of flow unit: m3/h, l/h, m3/s.
     * @return String with flow unit.
     */
    public static String getFlowUnit(int flowUnitType) {
        // The codes are small indexes starting at 0. A negative or larger value, for example 3, is
        // not an error: it reaches default and returns placeholder text instead of throwing.
        switch (flowUnitType) {
            case 0:
                return App.getInstance().getResources().getString(R.string.unit_cubic_meters_hour);
            case 1:
                return App.getInstance().getResources().getString(R.string.unit_liters_hour);
            case 2:
                return App.getInstance().getResources().getString(R.string.unit_cubic_meters_second);
            default:
                // This is the same not_available id that the other lookups use for unknown input,
                // so the UI shows one shared placeholder for every unrecognized code.
                return App.getInstance().getResources().getString(R.string.not_available);
        }
    }

    /**
     * @param energyUnitType Type of energy unit: kWh, GJ, MWh, Gcal.
     * @return String with energy unit.
     */
    public static String getEnergyUnit(int energyUnitType) {
        // Only 0 to 3 have cases. Any other value, for example -1 or 4, is taken by default.
        switch (energyUnitType) {
            case 0:
                return App.getInstance().getResources().getString(R.string.unit_kilo_watt_hours);
            case 1:
                return App.getInstance().getResources().getString(R.string.unit_giga_joule);
            case 2:
                return App.getInstance().getResources().getString(R.string.unit_mega_watt_hours);
            case 3:
                return App.getInstance().getResources().getString(R.string.unit_giga_calorie);
            default:
                // The fallback here is a real unit label, not not_available. An unknown energy
                // code therefore returns the same text as a genuine joule setting. A caller that
                // must detect unknown codes has to check the int itself rather than the returned
                // string.
                return App.getInstance().getResources().getString(R.string.unit_joule);
        }
    }

    /**
     * @param supplyReturnResponseData Response flag for supply/return direction: 0 - supply, 1 - return.
     * @return String containing supply or return word.
     */
    public static String getSupplyReturnText(Integer supplyReturnResponseData) {
        // The parameter is a boxed Integer, and the switch unboxes it before testing any case, so
        // null throws NullPointerException. Only 0 and 1 are known; any other value, for example
        // 2, returns not_available.
        switch (supplyReturnResponseData) {
            case 0:
                // Both texts reuse the activity_configure_supply_return_* string ids rather than
                // ids of their own. Editing those strings therefore also changes what this method
                // returns.
                return App.getInstance().getResources().getString(R.string.activity_configure_supply_return_supply);
            case 1:
                return App.getInstance().getResources().getString(R.string.activity_configure_supply_return_return);
            default:
                return App.getInstance().getResources().getString(R.string.not_available);
        }
    }

    /**
     * @param alarmType {@link AlarmType} class instance
     * @return String containing text for specified problem.
     */
    public static String getDiagnosticMessage(AlarmType alarmType) {
        // A switch on an enum reads the constant's ordinal, so a null alarmType throws
        // NullPointerException. Each constant is paired with its resource id by hand. Adding a
        // constant to AlarmType needs both a new case here and a matching string resource;
        // otherwise that constant silently falls through to not_available.
        switch (alarmType) {
            // Every case returns immediately, so nothing falls through from one case to the next,
            // and reordering the cases does not change any result.
            case PeriodicErrorAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_periodicerroralarm);
            case LiquidDensityChangeAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_liquiddensitychangealarm);
            case TemperatureInhibitAccumulation:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperatureinhibitaccumulation);
            case DisplayOverflowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_displayoverflowattention);
            // Alarm and Attention variants of the same condition, such as these two dual slope
            // cases, map to separate resources. Each severity can therefore carry its own wording.
            case DualSlopeCircuitAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_dualslopecircuitalarm);
            case DualSlopeCircuitAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_dualslopecircuitattention);
            case TemperatureCircuitAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturecircuitalarm);
            case TemperatureCircuitAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturecircuitattention);
            // The receive-signal cases come in combined, Up and Down forms, each at alarm and
            // attention level. Every combination is its own case, so an Up or Down constant never
            // falls back to the combined text.
            case RxSignalMissingAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxsignalmissingalarm);
            case RxSignalMissingAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxsignalmissingattention);
            case RxUpSignalMissingAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxupsignalmissingalarm);
            case RxUpSignalMissingAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxupsignalmissingattention);
            case RxDownSignalMissingAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxdownsignalmissingalarm);
            case RxDownSignalMissingAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxdownsignalmissingattention);
            case RxSignalLevelLowAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxsignallevellowalarm);
            case RxSignalLevelLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxsignallevellowattention);
            case RxUpSignalLevelLowAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxupsignallevellowalarm);
            case RxUpSignalLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxupsignallowattention);
            case RxDownSignalLowAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxdownsignallowalarm);
            case RxDownSignalLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rxdownsignallowattention);
            case TxUpConnectorOpenAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txupconnectoropenalarm);
            case TxDownConnectorOpenAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txdownconnectoropenalarm);
            case TxUpCableShortedAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txupcableshortedalarm);
            case TxUpCableOpenAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txupcableopenalarm);
            case TxDownCableShortedAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txdowncableshortedalarm);
            case TxDownCableOpenAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txdowncableopenalarm);
            case TxUpDegradedAdhesiveGlueAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txupdegradedadhesivegluealarm);
            case TxUpDegradedAdhesiveGlueAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txupdegradedadhesiveglueattention);
            case TxDownDegradedAdhesiveGlueAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txdowndegradedadhesivegluealarm);
            case TxDownDegradedAdhesiveGlueAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_txdowndegradedadhesiveglueattention);
            case DifferenceTemperatureAlarmNegative:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_differencetemperaturealarmnegative);
            case DifferenceTemperatureAlarmHigh:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_differencetemperaturealarmhigh);
            case DifferenceTemperatureLegalWarning:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_differencetemperaturelegalwarning);
            case AirbubblesInPipeAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_airbubblesinpipealarm);
            case AirbubblesInPipeAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_airbubblesinpipeattention);
            case SignalNoiseRatioTooLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_signalnoiseratiotoolowattention);
            // This constant has no severity suffix but is matched like the others. The switch
            // compares enum constants, not name text, so a suffix carries no meaning in the
            // matching.
            case SignalNoiseRatioTooLow:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_signalnoiseratiotoolow);
            case EmptyPipeAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_emptypipealarm);
            case EmptyPipeAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_emptypipeattention);
            case ReverseFlowAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_reverseflowalarm);
            case FlowRateHighAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_flowratehighalarm);
            case FlowRateHighAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_flowratehighattention);
            case SystemWatchdogResetCountAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_systemwatchdogresetcountattention);
            case SystemBrownOutResetCountAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_systembrownoutresetcountattention);
            case HumidityLevelHighAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_humiditylevelhighattention);
            case HumidityLevelMediumAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_humiditylevelmediumattention);
            case TemperatureSupplyDefectOpen:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturesupplydefectopen);
            case TemperatureSupplyDefectShort:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturesupplydefectshort);
            case TemperatureReturnDefectOpen:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturereturndefectopen);
            case TemperatureReturnDefectShort:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturereturndefectshort);
            case DiagnosticCRCAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_diagnosticcrcattention);
            case ParameterCRCAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_parametercrcalarm);
            case LegalBackupCRCAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_legalbackupcrcalarm);
            case ProgramCodeCRCAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_programcodecrcalarm);
            case MainClockDeviationAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_mainclockdeviationalarm);
            case RCOClockDeviationAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_rcoclockdeviationalarm);
            case FlowCircuirOperationpointAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_flowcircuiroperationpointalarm);
            case MainClockDeviationAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_mainclockdeviationattention);
            case FlowCircuirOperationpointAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_flowcircuiroperationpointattention);
            case BatteryAverageTemperaturHighAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryaveragetemperaturhighattention);
            case BatteryConsumptionAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryconsumptionalarm);
            case BatteryConsumptionAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryconsumptionattention);
            case BatteryVoltageLevelAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryvoltagelevelalarm);
            case BatteryAverageTemperaturMediumAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryaveragetemperaturmediumattention);
            case BatteryVoltageLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryvoltagelowattention);
            case BatteryEmptyAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batteryemptyalarm);
            case BatteryLowAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_batterylowalarm);
            case Zx0DSA0Attention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_zx0dsa0attention);
            case Zx0DSA1Attention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_zx0dsa1attention);
            case DeltaTError:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_deltaterror);
            // The A0 and A1 scale constants each have both an alarm and an attention case. The
            // index in the constant name selects a different resource, so the two scales can be
            // worded separately.
            case AdcToRScaleA0Alarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_adctorscalea0aarm);
            case AdcToRScaleA1Alarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_adctorscalea1alarm);
            case AdcToRScaleA0Attention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_adctorscalea0attention);
            case AdcToRScaleA1Attention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_adctorscalea1attention);
            case TemperatureReturnCircuitAlarmLow:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturereturncircuitalarmlow);
            case TemperatureReturnCircuitAlarmHigh:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturereturncircuitalarmhigh);
            case TemperatureSupplyCircuitAlarmLow:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturesupplycircuitalarmlow);
            case TemperatureSupplyCircuitAlarmHigh:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_temperaturesupplycircuitalarmhigh);
            // The Module, IR and Wired byte counter families each have an attention and an alarm
            // case, and each of the six has its own resource.
            case ModuleCommTotalBytesCounterAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_modulecommtotalbytescounterattention);
            case ModuleCommTotalBytesCounterAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_modulecommtotalbytescounteralarm);
            case EnclosureTemperatureHighAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_enclosuretemperaturehighattention);
            case EnclosureTemperatureLowAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_enclosuretemperaturelowattention);
            case NoiseLevelAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_noiselevelattention);
            case IRCommTotalBytesCounterAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_ircommtotalbytescounterattention);
            case IRCommTotalBytesCounterAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_ircommtotalbytescounteralarm);
            case WiredCommTotalBytesCounterAttention:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_wiredcommtotalbytescounterattention);
            case WiredCommTotalBytesCounterAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_wiredcommtotalbytescounteralarm);
            case DownstreamTransducerCableAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_downstreamtransducercablealarm);
            case UpstreamTransducerCableAlarm:
                return App.getInstance().getResources().getString(R.string.diagnostic_info_message_upstreamtransducercablealarm);
        }
        // Reached for every AlarmType constant that has no case above, because the switch has no
        // default. Placing the return after the switch also gives the compiler a return on every
        // path.
        return App.getInstance().getResources().getString(R.string.not_available);
    }

    /**
     * @param alarmName String containing an alarm name
     * @return String containing text with a problem description.
     */
    public static String getErrorCodeText(String alarmName) {
        // Null is checked first because a switch on a null String throws NullPointerException. The
        // early return gives null the same not_available text that the other lookups use for
        // unknown input.
        if(alarmName == null){
            return App.getInstance().getResources().getString(R.string.not_available);
        }
        // A String switch matches by exact, case-sensitive equality, so keys must be spelled
        // exactly as the incoming names. For example, "batterylowalarm" does not match
        // "BatteryLowAlarm"; it goes to default, splits into a single token and comes back
        // unchanged as "batterylowalarm".
        switch (alarmName) {
            case "PeriodicErrorAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_periodic_error_alarm);
            // These keys resolve to error_code_ resources, a separate string family from the
            // diagnostic_info_message_ texts used by getDiagnosticMessage. The same name, for
            // example BatteryLowAlarm, can therefore read differently in the two lookups.
            case "BatteryVoltageLevelAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_battery_voltage_level_alarm);
            case "BatteryLowAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_battery_low_alarm);
            case "BatteryEmptyAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_battery_empty_alarm);
            case "DualSlopeCircuitAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_dual_slope_circuit_alarm);
            case "DeltaTError":
                return App.getInstance().getResources().getString(R.string.error_code_delta_t_error);
            case "BatteryConsumptionAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_battery_consumption_alarm);
            case "RCOClockDeviationAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_rco_clock_deviation_alarm);
            case "TemperatureLegalWarning": // Temperature legal warning
                return App.getInstance().getResources().getString(R.string.error_code_temperature_legal_warning);
            case "TemperatureSupplyCircuitAlarmLow":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_supply_circuit_alarm_low);
            case "TemperatureSupplyCircuitAlarmHigh":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_supply_circuit_alarm_high);
            case "TemperatureReturnCircuitAlarmLow":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_return_circuit_alarm_low);
            case "TemperatureReturnCircuitAlarmHigh":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_return_circuit_alarm_high);
            case "ModuleInterfaceRxShortCircuit":
                return App.getInstance().getResources().getString(R.string.error_code_module_interface_rx_short_circuit);
            case "ModuleErrorAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_module_error);
            case "DownstreamTransducerCableAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_downstream_transducer_cable_alarm);
            case "UpstreamTransducerCableAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_upstream_transducer_cable_alarm);
            case "RecordNotRetrievableEM":
                return App.getInstance().getResources().getString(R.string.error_code_record_not_retrievable_em);
            case "EnclosureTemperatureAlarmHigh":
                return App.getInstance().getResources().getString(R.string.error_code_enclosure_temperature_alarm_high);
            case "EnclosureTemperatureAlarmLow":
                return App.getInstance().getResources().getString(R.string.error_code_enclosure_temperature_alarm_low);
            // The match is on the key exactly as written here. The resource id spells the words
            // differently, so searching the keys by resource name will not find this case.
            case "ToManyRecordsInserted":
                return App.getInstance().getResources().getString(R.string.error_code_too_many_mbus_records_inserted);
            case "ProgramCodeCRCAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_program_code_crc_alarm);
            case "FlashOutOfBounds":
                return App.getInstance().getResources().getString(R.string.error_code_flash_out_of_bounds);
            case "BiasInPingRunUpCountAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_bias_in_ping_run_up_count);
            case "RxSignalMissingAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_rx_signal_missing_alarm);
            case "ReverseFlowAlarm": // Reverse Flow Alarm
                return App.getInstance().getResources().getString(R.string.error_code_reverse_flow_alarm);
            case "FlowRateHighAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_flow_rate_high_alarm);
            case "SignalNoiseRatioTooLow":
                return App.getInstance().getResources().getString(R.string.error_code_signal_noise_ratio_too_low);
            // This key has no severity suffix. An input of "RxSignalLevelLowAlarm" does not match
            // it and goes to default, returning "Rx Signal Level Low Alarm" instead of this
            // resource's text.
            case "RxSignalLevelLow":
                return App.getInstance().getResources().getString(R.string.error_code_rx_signal_level_low);
            case "BlockFlowSensorInReturn": // Block flow sensor in return
                return App.getInstance().getResources().getString(R.string.error_code_block_flow_sensor_in_return);
            case "BlockFlowSensorInSupply": // Block flow sensor in supply
                return App.getInstance().getResources().getString(R.string.error_code_block_flow_sensor_in_supply);
            case "HumidSensorAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_humidity_sensor_alarm);
            case "LegalBackupCRCAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_legal_backup_crc_alarm);
            case "ParameterCRCAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_parameter_crc_alarm);
            case "DifferenceTemperatureLegalWarning":
                return App.getInstance().getResources().getString(R.string.error_code_difference_temperature_legal_warning);
            case "DifferenceTemperatureAlarmHigh": // Difference temperature too high
                return App.getInstance().getResources().getString(R.string.error_code_difference_temperature_alarm_high);
            case "DifferenceTemperatureAlarmNegative":
                return App.getInstance().getResources().getString(R.string.error_code_difference_temperature_alarm_negative);
            case "TemperatureInhibitAccumulation":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_inhibit_accumulation);
            case "DisplayOverflow":
                return App.getInstance().getResources().getString(R.string.error_code_display_overflow);
            case "CoolingTemperatureReturnHigh": // Cooling return temperature too high
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_return_high);
            case "CoolingTemperatureReturnLow":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_return_low);
            case "CoolingTemperatureSupplyHigh":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_supply_high);
            case "CoolingTemperatureSupplyLow":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_supply_low);
            case "CoolingTemperatureLegalWarning":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_legal_warning);
            // The Cooling names have their own keys and resources, separate from similar
            // non-cooling names above such as TemperatureInhibitAccumulation. Each spelling needs
            // its own case to get a resource text.
            case "CoolingTemperatureInhibitAccumulation":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_temperature_inhibit_accumulation);
            case "TemperatureReturnDefectShort": // Temperature return defect short
                return App.getInstance().getResources().getString(R.string.error_code_temperature_return_defect_short);
            case "TemperatureReturnDefectOpen":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_return_defect_open);
            case "TemperatureSupplyDefectShort":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_supply_defect_short);
            case "TemperatureSupplyDefectOpen":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_supply_defect_open);
            case "CoolingDifferenceTemperatureAlarmHigh":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_difference_temperature_alarm_high);
            case "CoolingDifferenceTemperatureAlarmLow":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_difference_temperature_alarm_low);
            case "CoolingDifferenceTemperatureLegalWarning":
                return App.getInstance().getResources().getString(R.string.error_code_cooling_difference_temperature_legal_warning);
            case "TamperAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_tamper_alarm);
            case "MainClockDeviationAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_main_clock_deviation_alarm);
            case "FlowCircuirOperationpointAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_flow_circuir_operationpoint_alarm);
            case "TemperatureCircuitAlarm":
                return App.getInstance().getResources().getString(R.string.error_code_temperature_circuit_alarm);
            case "FlowLegalWarning":
                return App.getInstance().getResources().getString(R.string.error_code_flow_legal_warning);
            // Every non-null name without a case lands here. For non-null input this method
            // therefore never returns not_available; it always returns either a resource text or
            // the spaced form of the name.
            default:
                // Unmapped names: the split parts of the name joined with spaces
                String[] splited = StringUtils.splitByCharacterTypeCamelCase(alarmName);
                // splitByCharacterTypeCamelCase cuts wherever the character type changes. It keeps
                // an upper-case letter with the lower-case run that follows it and gives digits
                // their own token. For example, "Zx0DSA0Attention" splits into Zx, 0, DSA, 0 and
                // Attention, and is returned as "Zx 0 DSA 0 Attention".
                StringBuilder stringBuilder = new StringBuilder();
                // A space goes only between tokens, never after the last one, and tokens keep
                // their original case. For example, "RCOClockDeviationAttention" becomes "RCO
                // Clock Deviation Attention" with no trailing space.
                for(int idx = 0; idx < splited.length; idx++){
                    stringBuilder.append(splited[idx]);
                    if(idx < splited.length -1)
                        stringBuilder.append(" ");
                }

                // This text is not localized. It is built from the input name alone, so an
                // unmapped name appears as the caller spelled it, whatever the current locale.
                return stringBuilder.toString();
        }
    }

    /**
     * Returns the correction proposal text for a numeric proposal id. Cases are grouped by
     * thousands: 1000 to 1003, 2000 to 2013, 3000 to 3004, 4000, 5000, 6000 to 6004, and 7000 to
     * 7001. Ids between or beyond these, such as 2014 or 4001, return not_available. Each resource
     * name embeds its id, so a new id needs both a case here and a matching
     * correction_proposal_message_ string.
     */
    public static String getCorrectionProposalMessage(int correctionProposalId) {
        // Unlike the unit lookups, these ids are not indexes starting at 0. Zero, and every value
        // below 1000, has no case and returns not_available.
        switch (correctionProposalId) {
            case 1000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_1000);
            case 1001:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_1001);
            case 1002:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_1002);
            case 1003:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_1003);
            case 2000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2000);
            case 2001:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2001);
            case 2002:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2002);
            case 2003:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2003);
            case 2004:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2004);
            case 2005:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2005);
            case 2006:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2006);
            case 2007:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2007);
            case 2008:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2008);
            case 2009:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2009);
            case 2010:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2010);
            case 2011:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2011);
            case 2012:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2012);
            case 2013:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_2013);
            case 3000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_3000);
            case 3001:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_3001);
            case 3002:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_3002);
            case 3003:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_3003);
            case 3004:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_3004);
            case 4000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_4000);
            case 5000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_5000);
            case 6000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_6000);
            case 6001:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_6001);
            case 6002:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_6002);
            case 6003:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_6003);
            case 6004:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_6004);
            case 7000:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_7000);
            case 7001:
                return App.getInstance().getResources().getString(R.string.correction_proposal_message_7001);
            default:
                // An unknown id raises no exception. The placeholder text is the only signal that
                // the id was not recognized, so callers that must react to unknown ids should
                // check the id range themselves.
                return App.getInstance().getResources().getString(R.string.not_available);
        }

    }
}
