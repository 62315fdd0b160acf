/*
 * Lists the alarm and error conditions a device can report, with a lookup that turns a constant's
 * exact name into its value.
 */
package app.director.bits;

public enum DeviceAlarm
{
    BatteryConsumptionAlarm,
    BatteryEmptyAlarm,
    BatteryLowAlarm,
    BatteryVoltageLevelAlarm,
    DeltaTError,
    DifferenceTemperatureAlarmHigh,
    DifferenceTemperatureAlarmNegative,
    DisplayOverflow,
    DownstreamTransducerCableAlarm,
    DualSlopeCircuitAlarm,
    FlowRateHighAlarm,
    LegalBackupCRCAlarm,
    MainClockDeviationAlarm,
    ParameterCRCAlarm,
    ProgramCodeCRCAlarm,
    ReverseFlowAlarm,
    RxSignalLevelLow,
    RxSignalMissingAlarm,
    SignalNoiseRatioTooLow,
    TamperAlarm,
    TemperatureCircuitAlarm,
    TemperatureInhibitAccumulation,
    TemperatureReturnCircuitAlarmHigh,
    TemperatureReturnCircuitAlarmLow,
    TemperatureReturnDefectOpen,
    TemperatureReturnDefectShort,
    TemperatureSupplyCircuitAlarmHigh,
    TemperatureSupplyCircuitAlarmLow,
    TemperatureSupplyDefectOpen,
    TemperatureSupplyDefectShort,
    UpstreamTransducerCableAlarm;

    public static DeviceAlarm byString(String name)
    {
        try
        {
            // valueOf matches the name exactly, including case, and throws for unknown or null
            // names; both are caught, so "TamperAlarm" gives TamperAlarm but "tamperalarm" or null
            // gives null.
            return DeviceAlarm.valueOf(name);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
