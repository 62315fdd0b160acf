package app.director.bits;

/**
 * Named capabilities a device may support, checked through `FeatureConfiguration` per firmware.
 */
public enum Feature {
    DailyLog,
    ExtendedMBusRecords,
    ApplicationSetupBits,
    ApplicationSetupBitsInstallation,
    UseAppState,
    EnergyMeterMode,
    ModulePulseInOwnMBusAddress,
    Tariff,
    ModulePulseOutWithValveControl,
    ExtendedAccountingLog
}
