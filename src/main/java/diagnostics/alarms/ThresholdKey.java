/*
 * Names every configurable threshold. Gson fills AlarmConfig's "threshold" field by matching the
 * JSON string to a constant name, and ThresholdMapper uses these constants as map keys. Renaming a
 * constant therefore changes which configuration strings are accepted.
 */
package diagnostics.alarms;

public enum ThresholdKey {

    FlowRateHighAttentionLimit,
    SignalNoiseRatioTooLowAttentionLimit,
    NoiseLevelAttentionLimit,
    HumidityLevelHighAttentionLimit,
    HumidityLevelMediumAttentionLimit,
    AirbubblesInPipeAttentionLimit,
    RequiredsqHistData,
    /**
     * These are eight separate keys distinguished by suffix 1 through 8, not an indexed array.
     */
    HistDataFactorArray_1,
    HistDataFactorArray_2,
    HistDataFactorArray_3,
    HistDataFactorArray_4,
    HistDataFactorArray_5,
    HistDataFactorArray_6,
    HistDataFactorArray_7,
    HistDataFactorArray_8,
    /**
     * These two keys have no Limit suffix and share their names with the AlarmType constants.
     */
    EnclosureTemperatureLowAttention,
    EnclosureTemperatureHighAttention,
    BatteryVoltageLevelAttentionLimit,
    BatteryAverageTemperatureLimit,
    BatteryTemperatureMediumBinFrom,
    BatteryTemperatureMediumBinTo,
    BatteryTemperatureHighBinFrom,
    BatteryTemperatureHighBinTo,
    ModuleCommTotalBytesCounterAttentionLimit,
    IRCommTotalBytesCounterAttentionLimit,
    WiredCommTotalBytesCounterAttentionLimit,
    /**
     * Max/Min keys come in pairs that bound a value from both sides.
     */
    MainClockDeviationAttentionLimitMax,
    MainClockDeviationAttentionLimitMin,
    FlowCircuirOperationpointAttentionLimitMax,
    FlowCircuirOperationpointAttentionLimitMin,
    Zx0DSA0AttentionLimitMax,
    Zx0DSA0AttentionLimitMin,
    Zx0DSA1AttentionLimitMax,
    Zx0DSA1AttentionLimitMin,
    AdcToRScaleA0AttentionLimitMax,
    AdcToRScaleA0AttentionLimitMin,
    AdcToRScaleA1AttentionLimitMax,
    AdcToRScaleA1AttentionLimitMin,
    RxUpSignalMissingAttentionLimit,
    RxDownSignalMissingAttentionLimit,
    RxUpSignalLowAttentionLimit,
    RxDownSignalLowAttentionLimit,
    TxCableShortedAttentionLimitMin,
    TxConnectorOpenAttentionLimitMin,
    TxConnectorOpenAttentionLimitMax,
    TxCableOpenAttentionLimitMin,
    TxCableOpenAttentionLimitMax,
    TxTailCableIssueAttentionLimit,
    TxUpDegradedAdhesiveGlueLimit,
    TxDownDegradedAdhesiveGlueLimit,
    EmptyPipeFactor,
    TxUpApplyMaxTolerance,
    TxUpApplyMinTolerance,
    TxDownApplyMaxTolerance,
    TxDownApplyMinTolerance,
    TxTailMaxTolerance,
    TxTailMinTolerance,
    SystemWatchdogResetCountAttentionLimit,
    SystemBrownOutResetCountAttentionLimit,
    DiagnosticPackageCRCCheck;

    // Returns null for unknown or null names
    public static ThresholdKey byString(String key) {
        // valueOf needs an exact, case-sensitive constant name. A null key throws
        // NullPointerException and an unknown name throws IllegalArgumentException.
        try {
            return ThresholdKey.valueOf(key);
        } catch (Exception e) {
            // Both exceptions are caught here, so callers must check for null rather than catch.
            return null;
        }
    }

}
