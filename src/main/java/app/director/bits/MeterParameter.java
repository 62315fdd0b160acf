/*
 * Lists meter parameters as enum constants and gives each one three things: a lookup by exact
 * identifier, a display name built from that identifier, and a boolean flag. byString maps text to
 * a constant or to null. getName splits the constant's own identifier wherever the character type
 * changes and joins the pieces with spaces. isUnitOrDecimal returns false unless a constant
 * overrides it in its own body. The identifier and the declaration position are the only data a
 * constant carries, so renaming a constant changes both its lookup key and its display text, and
 * moving one changes ordinal-based results.
 */
package app.director.bits;

/**
 * The constants have no fields or constructor arguments. values() returns them in declaration
 * order, and valueOf matches the identifier exactly, so this list is both the table byString
 * searches and the source of every getName result.
 */
public enum MeterParameter {

    /**
     * Declaration order is roughly alphabetical, but nothing here enforces it. It still fixes
     * ordinal(), compareTo() and the iteration order of values(), EnumSet and EnumMap, so
     * inserting a constant in the middle shifts the ordinal of every later constant.
     */
    AccessLevel,
    AccessLevelStartup,
    AccountingDate,

    AccumulatedEnergy,
    AccumulatedEnergyCooling,
    AccumulatedEnergyDeadband,

    AccumulatedMass,

    AccumulatedVolume,
    AccumulatedVolumeCooling,
    AccumulatedVolumeDeadband,
    /**
     * An underscore is a character type of its own, so getName keeps it as a separate word and
     * renders this identifier as "Accumulated Volume Pulse _ I".
     */
    AccumulatedVolumePulse_I,
    AccumulatedVolumePulse_II,

    ActualDateTime,

    AdcPtSensorMax,
    AdcPtSensorMin,

    AdcToRScaleA0,
    AdcToRScaleA0Max,
    AdcToRScaleA0Min,
    AdcToRScaleA1,
    AdcToRScaleA1Max,
    AdcToRScaleA1Min,

    /**
     * In a run of capitals followed by a lowercase letter, the split falls before the last
     * capital. getName therefore yields "AES Encryption Code" rather than a word for each capital.
     */
    AESEncryptionCode,

    AnticipatedHMCurrentConsumption,
    AnticipatedLeakCurrent,

    ApplicationSetupBits,
    ApplicationSetupBitsInstallation,

    AreaInlet,
    AreaLiner,

    AutomaticDiagnosisInterval,

    BatteryActivationDate,
    BatteryExpectedLifetime,

    BatteryHourCounter,

    BatteryLeakCurrents0CTo5C,
    BatteryLeakCurrents10CTo15C,
    BatteryLeakCurrents15CTo20C,
    BatteryLeakCurrents20CTo25C,
    BatteryLeakCurrents25CTo30C,
    BatteryLeakCurrents30CTo35C,
    BatteryLeakCurrents35CTo40C,
    BatteryLeakCurrents40CTo45C,
    BatteryLeakCurrents45CTo50C,
    BatteryLeakCurrents50CTo55C,
    BatteryLeakCurrents55CTo60C,
    /**
     * This sits after 55CTo60C because the order compares characters, not numbers, and 'C' follows
     * '5'. For the same reason the Above, Below and Neg ranges come after all the positive ranges.
     */
    BatteryLeakCurrents5CTo10C,
    BatteryLeakCurrents60CTo65C,
    BatteryLeakCurrents65CTo70C,
    BatteryLeakCurrents70CTo75C,
    BatteryLeakCurrents75CTo80C,
    BatteryLeakCurrents80CTo85C,
    BatteryLeakCurrentsAbove85C,
    /**
     * A multi-digit number stays one token, so getName gives "Battery Leak Currents Below Neg 20
     * C".
     */
    BatteryLeakCurrentsBelowNeg20C,
    BatteryLeakCurrentsNeg10CToNeg5C,
    BatteryLeakCurrentsNeg15CToNeg10C,
    BatteryLeakCurrentsNeg20CToNeg15C,
    BatteryLeakCurrentsNeg5CTo0C,
    BatteryRemainingCapacity,
    BatteryRemainingLifetime,
    BatteryStatus,
    BatteryVoltage,
    BatteryVoltageLowAlarmThreshold,
    BatteryVoltageLowLimit,

    BaudrateWired,

    BiasInPingDownstream,
    BiasInPingRunUpCount,
    BiasInPingRunUpCountFilter,
    BiasInPingRunUpCountLimit,
    BiasInPingRunUpCountThreshold,
    BiasInPingUpstream,

    BlockEepromWrite,
    BlockMeasurement,

    CalibratedHFRCO,
    CalibrationFactor,
    /**
     * Letters and digits split apart, so getName renders this as "CJT 188 Address".
     */
    CJT188Address,

    CodeNumber,
    CodeNumberPCBA,

    CombinedMeterDifferenceTemperatureLimit,
    CombinedMeterSupplyTemperatureLimit,

    CommunicationEnableBitsOne,
    CommunicationEnableBitsThree,
    CommunicationEnableBitsTwo,

    Configuration,

    CorrectionFactor,
    CorrectionFactorMax,
    CorrectionFactorMin,

    CountEnclosureTemp0CTo5C,
    CountEnclosureTemp10CTo15C,
    CountEnclosureTemp15CTo20C,
    CountEnclosureTemp20CTo25C,
    CountEnclosureTemp25CTo30C,
    CountEnclosureTemp30CTo35C,
    CountEnclosureTemp35CTo40C,
    CountEnclosureTemp40CTo45C,
    CountEnclosureTemp45CTo50C,
    CountEnclosureTemp50CTo55C,
    CountEnclosureTemp55CTo60C,
    CountEnclosureTemp5CTo10C,
    CountEnclosureTemp60CTo65C,
    CountEnclosureTemp65CTo70C,
    CountEnclosureTemp70CTo75C,
    CountEnclosureTemp75CTo80C,
    CountEnclosureTemp80CTo85C,
    CountEnclosureTempAbove85C,
    CountEnclosureTempBelowNeg20C,
    CountEnclosureTempNeg10CToNeg5C,
    CountEnclosureTempNeg15CToNeg10C,
    CountEnclosureTempNeg20CToNeg15C,
    CountEnclosureTempNeg5CTo0C,
    CountsInMinute,

    Customer,
    CustomerLocation,
    CustomerText,
    DailyLoggingTime,

    DataRecordOne,
    DataRecordThree,
    DataRecordTwo,

    DefaultWMBusOMSRecords,

    DensityFactorA0,
    DensityFactorA1,
    DensityFactorA2,
    DensityFactorA3,
    DensityFactorA4,

    DiagnosisSNR,
    DiagnosisSNR_Noise,
    DiagnosisSNR_Signal,

    DiagnosticAESEnable,
    DiagnosticAESKey,

    DiameterInlet,
    DiameterLiner,

    /**
     * A constant with a body compiles to an anonymous subclass of MeterParameter, so getClass() on
     * it is not MeterParameter.class. getDeclaringClass() still returns MeterParameter, and ==,
     * switch and EnumMap keys treat it like any plain constant.
     */
    DifferenceTemperatureDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    DifferenceTemperatureDecimalsCalibrationMode{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    DimensionDN,
    DisplayLayoutType,
    DisplayResetTimeout,
    DisplayTimeout,

    /**
     * Two capitals before a capitalised word stay together, giving "DS Cal Long Run" from getName.
     */
    DSCalLongRun,
    DSCalShortRun,
    DSCalTimeBeforeCal,
    DSCalTimeBetweenCals,
    DSExpTimeout,

    DualSlopeCalibrationDISABLE,
    DualSlopeCalibrationRatio,
    DualSlopeMeasurementCalibrationInterval,
    DualSlopeMeasurementDuration,
    DualSlopeMeasurementNormalInterval,

    EchoSettlingTime,
    EMConnected,
    EMPidVersion,

    /**
     * Each constant that declares a body does so only to return true from isUnitOrDecimal. A newly
     * added constant is flagged only if it repeats this override, because the default is false.
     */
    EnergyDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    EnergyDecimalsCalibrationMode{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    EnergyDensity,
    EnergyDensityUnFiltered,
    EnergyMeterMode,
    EnergyMeterType,
    EnergyUnit{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    /**
     * Flagged like the other overriding constants although its identifier contains neither "Unit"
     * nor "Decimals". The flag comes from the override, not from the name.
     */
    EpochOffset{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    EqualDSStart_DeltaTLimit,

    ErrorBits,
    ErrorBlockedBits,
    ErrorEnableBits,

    FastCalibrationModeFlag,

    FilterConstantFlowRateCalibMode,
    FilterConstantFlowRateNormalMode,
    FilterConstantMaximumFlowRate,
    FilterConstantMaximumPower,
    FilterConstantPowerCalibMode,
    FilterConstantPowerNormalMode,
    FilterConstantTemperaturesCalibMode,
    FilterConstantTemperaturesNormalMode,
    FilterConstantTemperatureVarianceCalibration,
    FilterConstantZx0DeltaTVarianceCalibration,

    FlowADCBiasProg,
    FlowAlarmCountThreshold,
    FlowCreepLockMaxSamples,
    FlowCreepLockThreshold,
    FlowMeasurementCalibrationInterval,
    FlowMeasurementCount_Abort,
    FlowMeasurementCount_LowLevelFail,
    FlowMeasurementCount_Ok,
    FlowMeasurementDuration,
    FlowMeasurementNormalInterval,
    FlowMeasurementReuseMaxCount,
    /**
     * Lowercase letters after an underscore stay as one token, so getName renders this as "Flow
     * Rate _ qc".
     */
    FlowRate_qc,
    FlowRate_qi,
    FlowRate_qp,
    FlowRate_qs,
    FlowRate_qss,
    FlowRateDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },

    FlowRateFiltered,
    FlowRateMaximumCoolingLastMonth,
    FlowRateMaximumCoolingLastMonthTimestamp,
    FlowRateMaximumCoolingMonthly,
    FlowRateMaximumCoolingMonthlyTimestamp,
    FlowRateMaximumCoolingYearly,
    FlowRateMaximumCoolingYearlyTimestamp,
    FlowRateMaximumHeatingLastMonth,
    FlowRateMaximumHeatingLastMonthTimestamp,
    FlowRateMaximumHeatingMonthly,
    FlowRateMaximumHeatingMonthlyTimestamp,
    FlowRateMaximumHeatingYearly,
    FlowRateMaximumHeatingYearlyTimestamp,
    FlowRateMaximumReverse,
    FlowRateOffset,
    FlowRateUnFiltered,
    FlowRateUnit{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },

    /**
     * getName splits this into Flow, Re, Linearization, _, A, 0, _, 0 and joins them as "Flow Re
     * Linearization _ A 0 _ 0".
     */
    FlowReLinearization_A0_0,
    FlowReLinearization_A0_1,
    FlowReLinearization_A0_2,
    FlowReLinearization_A0_3,
    FlowReLinearization_A0_4,
    FlowReLinearization_A0_5,
    FlowReLinearization_A0_6,
    FlowReLinearization_A0_7,
    FlowReLinearization_A0_8,
    FlowReLinearization_A0_9,

    FlowReLinearization_A1_0,
    FlowReLinearization_A1_1,
    FlowReLinearization_A1_2,
    FlowReLinearization_A1_3,
    FlowReLinearization_A1_4,
    FlowReLinearization_A1_5,
    FlowReLinearization_A1_6,
    FlowReLinearization_A1_7,
    FlowReLinearization_A1_8,
    FlowReLinearization_A1_9,

    FlowReLinearization_A2_0,
    FlowReLinearization_A2_1,
    FlowReLinearization_A2_2,
    FlowReLinearization_A2_3,
    FlowReLinearization_A2_4,
    FlowReLinearization_A2_5,
    FlowReLinearization_A2_6,
    FlowReLinearization_A2_7,
    FlowReLinearization_A2_8,
    FlowReLinearization_A2_9,

    FlowReLinearization_Limit1,
    FlowReLinearization_Limit2,
    FlowReLinearization_Limit3,
    FlowReLinearization_Limit4,
    FlowReLinearization_Limit5,
    FlowReLinearization_Limit6,
    FlowReLinearization_Limit7,
    FlowReLinearization_Limit8,
    FlowReLinearization_Limit9,
    FlowReLinearizationFactor,

    FlowSensorInstallation,

    FlowSpeedLin,
    FlowSpeedNonLin,

    FlowTempLinearizationA0,
    FlowTempLinearizationA1,
    FlowTempLinearizationA2,
    FlowTempLinearizationFactor,
    FlowZeroPointOffset,

    FWCheckpointHistory,
    FWCrc32Checksum,
    FWIdentification,
    FWIdentificationTest,
    FWVersion,
    FWVersionTest,

    GeometryConstant,

    /**
     * Each underscore becomes its own word, producing "GP _ flash _ float" with the lowercase
     * parts unchanged.
     */
    GP_flash_float,
    GP_flash_uint32,
    GP_ram_float,
    GP_ram_uint32,
    GP2_ram_uint32,

    HFRCOBaseClock,

    HFRCOCalibrationTuningStep,
    HourCounterAlarm,
    HourCounterCooling,
    HourCounterDeadband,
    HourCounterFactory,
    HourCounterHeating,
    HourCounterOK,

    HRCOCalibrationLowerLimit,
    HRCOCalibrationUpperLimit,

    HumidAcmpCtrl,
    HumidAcmpInputsel,
    HumidAlarmThreshold,
    HumidCalibrationA0,
    HumidCalibrationA1,
    HumidLoopCount,
    HumidMeasurementInterval,

    HumidSelectCircuit,
    HumidSensorAlarmLimit,
    HumidSensorAlarmThreshold,
    HumidSensorReading,
    HumidSensorReadingCalibrated,

    InitialBatteryCapacity,

    InstallationModeExtraTime,
    InstallationModeTimeoutTime,
    InstallationSetupMode,
    InstallationSetupModeCorrectConditionTime,
    InstallationSetupModeFlowLimit,
    InstallationSetupModeTemperatureDifferenceLimit,

    InstantaneousErrorBits,
    InstantaneousErrorBlockedBits,

    IRActive,
    IRCommErrorCounter,
    IRCommFramingErrorCounter,
    IRCommLimitThreshold,
    IRCommOkCounter,
    IRCommTotalBytesCounter,
    IRCommTxCounter,
    IRCommTxTotalBytesCounter,
    IRFramingErrorLimit,
    IRFramingErrorOffTimeout,
    IRKeepaliveTime,

    IrqHistory,

    IssueNumberPCBA,

    LcdAlwaysOn,
    LCDReturnIndexZero,
    LCDTextString,
    LCDTextStringSegments,

    LeakageDetectionMaxNumberMeasurements,
    LeakageDetectionNumberOfMeasurements,

    LengthReflectors,
    LengthTransducers,

    LinearizationViscosity,
    LinearizationViscosityA0,
    LinearizationViscosityA1,
    LinearizationViscosityA2,
    LinearizationViscosityA3,
    LinearizationViscosityA4,
    LockProductionTextInLCD,

    LongestWakeUpCall_AC_idx,
    LongestWakeUpCall_RTCCnts,
    LongestWakeUpCall_Snooze,
    LongPressTimeLoop12,
    LongPressTimeLoop3,

    MainsCancellationTime,
    ManufacturerId,
    MaxLimitCalibratedHFRCO,

    McuUniqueId,
    MediaDensity,

    MenuItemsLoop1,
    MenuItemsLoop2,
    MenuItemsLoop3,
    MenuItemsSimulatedFlowLoop,
    MeterType,

    MinLimitCalibratedHFRCO,
    MinuteCntDriftAdjustment,
    MinuteCounterFactory,
    MinutesIn10Minutes,
    MinutesIn1Day,
    MinutesIn1Hour,
    MinutesLeftInCalibrationMode,
    MMIShowHeatCoolingApplication,

    ModuleAlarmCountThreshold,
    ModuleCodeNumber,
    ModuleCommErrorCounter,
    ModuleCommLimitThreshold,
    ModuleCommOkCounter,
    ModuleCommTotalBytesCounter,
    ModuleCommTxCounter,
    ModuleCommTxTotalBytesCounter,
    ModuleConfigured,
    ModuleConnectionStatus,
    ModuleDeviceType,
    ModuleFWVersion,
    ModuleIfShortCircuitErrorCnt,
    ModuleMMISymbols,
    ModuleParameterStatusFromModule,
    ModuleParameterStatusToModule,
    ModuleSerialNumber,

    MuxChangeSettlingTime,
    NumberEepromWrites,
    NumberOfButtonPress,
    NumberOfButtonPressLimitThreshold,

    ParameterCrc32Checksum,
    ParameterIdentificationConfiguration,
    ParameterIdentificationConfigurationText,
    ParameterIdentificationConfigurationVersion,
    ParameterIdentificationXML,
    ParameterIdentificationXMLTest,
    ParameterVersion,
    ParameterVersionConfiguration,
    ParameterVersionConfigurationText,
    ParameterVersionProductionXML,
    ParameterVersionXMLTest,

    PeriodicErrorHysteresis,
    PeriodicErrorLimit,

    PowerDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    PowerFiltered,
    PowerMaximumCoolingLastMonth,
    PowerMaximumCoolingLastMonthTimestamp,
    PowerMaximumCoolingMonthly,
    PowerMaximumCoolingMonthlyTimestamp,
    PowerMaximumCoolingYearly,
    PowerMaximumCoolingYearlyTimestamp,
    PowerMaximumHeatingLastMonth,
    PowerMaximumHeatingLastMonthTimestamp,
    PowerMaximumHeatingMonthly,
    PowerMaximumHeatingMonthlyTimestamp,
    PowerMaximumHeatingYearly,
    PowerMaximumHeatingYearlyTimestamp,
    PowerUnFiltered,
    PreProductionStatusCode,
    PrimaryDeviceAddress,

    ProcessState,
    ProcessStatePass,
    ProductDifferentiation,
    ProductionErrorCode,
    ProductionID,
    ProductionYearWeek,
    ProductVersion,

    PulseInACMPBiasLevel,
    PulseInACMPHystLevel,
    PulseInACMPVddLevel,
    PulseInSampleInterval,
    PulseInSampleOnTime,
    PulseInterfaceOneConfiguration,
    PulseInterfaceTwoConfiguration,
    PulseOut1PulseValue,
    PulseOut1Scale,
    PulseOut1Type,
    /**
     * Digits inside the identifier split it, so getName gives "Pulse Out 1 Unit". This constant's
     * body sets the flag to true.
     */
    PulseOut1Unit{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    PulseOut2Configured,
    PulseOut2PulseValue,
    PulseOut2Scale,
    PulseOut2Type,
    PulseOut2Unit{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    PulseOutConfigured,
    PulseOutFrequency,
    PulseOutUpdateInterval,

    RawDataEnableFlags,
    RawDataSelectGPData,
    ReferenceResistorBottom,
    ReferenceResistorTop,
    ResistanceFIRFilterEnable,
    ResonatorCalibrationRatio,
    ResonatorFrequency,
    ResonatorMeasurementCalibrationInterval,
    ResonatorMeasurementDuration,
    ResonatorMeasurementNormalInterval,
    ReVerificationExtraTime,
    ReVerificationTimeoutTime,
    RTCDelayEarlyWakeUpCounts,
    RxMagSqDownstream,
    RxMagSqMinimum,
    RxMagSqUpstream,
    RxNoiseSqDownstream,
    RxNoiseSqUpstream,
    RxSNRSqDownstream,
    RxSNRSqMinimum,
    RxSNRSqUpstream,
    RxVirtualGroundLevel,
    RxVirtualGroundLevelMaximum,
    RxVirtualGroundLevelMinimum,

    SampleIntervalCalibMode,
    SampleIntervalNormalMode,
    SecondaryDeviceAddress,
    SerialNumber,
    SerialNumberPCBA,
    SerialNumberWaterMeter1,
    SerialNumberWaterMeter2,
    ServerIpAddress,
    ServerPortNumber,
    SimulatedFlowAccumulatedEnergy,
    SimulatedFlowAccumulatedVolume,
    SimulatedFlowActive,
    SimulatedFlowFactor,
    SimulatedFlowTime,
    SpecificEnthalpiFactorA0,
    SpecificEnthalpiFactorA1,
    SpecificEnthalpiFactorA2,
    SpecificEnthalpiFactorA3,
    SpecificEnthalpiFactorA4,
    SpecificEnthalpiFactorA5,
    SpecificEnthalpiFactorA6,
    SpeedOfSound,
    SpeedOfSoundA0,
    SpeedOfSoundA1,
    SpeedOfSoundA2,
    SpeedOfSoundA3,
    SpeedOfSoundA4,
    SpeedOfSoundSquared,

    StatusFlags,

    SupersleeperMisuse_Cnts,
    SupersleeperMisuse_ReturnAdr,

    SystemBrownOutResetCount,
    SystemResetCause,
    SystemResetCount,

    SystemSetupBits,
    SystemSetupBitsInstallation,
    SystemWatchdogResetCount,

    TamperCount,
    TamperStatus,
    TariffConfiguration,
    TariffTotalizer1,
    TariffTotalizer2,

    TaskHistory,

    TClk,
    TClk_Max,
    TClk_Min,
    TClk_NumberOf32kCycles,

    TemperatureADCBiasProg,
    TemperatureAlarmCountThreshold,

    TemperatureDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    TemperatureDecimalsCalibrationMode{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },

    TemperatureDifference,
    TemperatureDifferenceCreeplockMaxSamples,
    TemperatureDifferenceCreeplockThreshold,
    TemperatureDifferenceCutOff,

    TemperatureDifferenceMaximumLegal,
    TemperatureDifferenceMaximumLegalCooling,
    TemperatureDifferenceMaximumLimit,
    TemperatureDifferenceMaximumLimitCooling,
    TemperatureDifferenceMinimumLegal,
    TemperatureDifferenceMinimumLegalCooling,
    TemperatureDifferenceMinimumLimit,
    TemperatureDifferenceMinimumLimitCooling,

    TemperatureDifferenceUnFiltered,
    TemperatureEnclosure,
    TemperatureEnclosureLimitMax,
    TemperatureEnclosureLimitMin,

    TemperatureFlowSensor,
    TemperatureFlowSensorHistogram_Bin0,
    TemperatureFlowSensorHistogram_Bin1,
    TemperatureFlowSensorHistogram_Bin2,
    TemperatureFlowSensorHistogram_Bin3,
    TemperatureFlowSensorHistogram_Limit1,
    TemperatureFlowSensorHistogram_Limit2,
    TemperatureFlowSensorHistogram_Limit3,

    TemperatureInverseBitfield,
    TemperatureMaximumForAccumulation,
    TemperatureMaximumForAccumulationCooling,

    TemperatureMaximumLegal,
    TemperatureMaximumLegalCooling,
    TemperatureMaximumLimit,
    TemperatureMaximumLimitCooling,
    TemperatureMeasurementCalibrationInterval,
    TemperatureMeasurementDuration,
    TemperatureMeasurementNormalInterval,
    TemperatureMinimumForAccumulation,
    TemperatureMinimumForAccumulationCooling,
    TemperatureMinimumLegal,
    TemperatureMinimumLegalCooling,
    TemperatureMinimumLimit,
    TemperatureMinimumLimitCooling,


    TemperatureOffsetFlow,
    TemperatureOffsetReturn,
    TemperatureOffsetSupply,

    TemperatureRefResistorsRatio,
    TemperatureReturn,
    TemperatureReturn_A,
    TemperatureReturn_B,
    TemperatureReturn_R0,
    TemperatureReturn_RCable,
    TemperatureReturnRunMeanCalibration,

    TemperatureReturnUnFiltered,
    TemperatureReturnVarianceCalibration,
    TemperatureSampleIntervalCalibMode,
    TemperatureSampleIntervalNormalMode,
    TemperatureSamplePauseCalibMode,
    TemperatureSamplePauseNormalMode,


    TemperatureSensorCodeNumber,
    TemperatureSensorPartID,
    TemperatureSensorSerialNumber,

    TemperatureSupply,
    TemperatureSupply_A,
    TemperatureSupply_B,
    TemperatureSupply_R0,
    TemperatureSupply_RCable,
    TemperatureSupplyRunMeanCalibration,
    TemperatureSupplyUnFiltered,
    TemperatureSupplyVarianceCalibration,
    TemperatureSupplyLimitBiFunctional,

    TransitTimeConstant,
    TransitTimeEstimated,
    TransitTimeOffset,

    TriggerDISABLERegister,
    TriggerDSWP,
    TriggerPOAA,

    TxBurstLen,
    TxSamplingChannel,

    TxTailAlarmCountThreshold,
    TxTailMagSqDownstream,
    TxTailMagSqMinimumLimit,
    TxTailMagSqUpstream,
    UseAppState,
    VbatteryMeasurementRatio,

    VolumeDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    VolumeDecimalsCalibrationMode{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    VolumePerPulseIn_I,
    VolumePerPulseIn_II,
    VolumePulseDecimals{
        @Override
        public boolean isUnitOrDecimal(){
            return true;
        }
    },
    VolumeUpdateInterval,
    VolumeVerificationEndLimit,
    VolumeVerificationEndTimeout,
    VolumeVerificationRemainingCharges,
    VTOnSettlingTime,
    WiredCommErrorCounter,
    WiredCommLimitThreshold,
    WiredCommOkCounter,
    WiredCommTotalBytesCounter,
    WiredCommTxCounter,
    WiredCommTxTotalBytesCounter,
    WiredDiagnosisPackageSize,
    WiredDiagnosisTransmission,
    WiredFramingErrorLimit,
    WiredFramingErrorOffTimeout,
    WiredMBusEnableDiagnostic,
    WiredMBusEnableEncryption,
    WirelessAutoRadioVolumeThreshold,
    WirelessCommTxCounter,
    WirelessCommTxTotalBytesCounter,
    WirelessDiagnosisPackageSize,
    WirelessDiagnosisTransmission,
    WirelessPALevel,
    WirelessSendInterval,
    WMBusEnableDiagnostic,
    WMBusEnableEncryption,
    WMBusEnableRadio,
    WMBusMode,
    WMBusRecords,

    Zx0DeltaTFiltered,
    Zx0DeltaTRunMeanCalibration,
    Zx0DeltaTUnFiltered,
    Zx0DeltaTVarianceCalibration,
    /**
     * Capitals directly before a digit stay in one token because no lowercase letter follows them,
     * so getName gives "Zx 0 DSA 0".
     */
    Zx0DSA0,
    Zx0DSA1,
    Zx0DSRunUpCntDownstream,
    Zx0DSRunUpCntUpstream,
    Zx0DSStartDownstream,
    Zx0DSStartUpstream,
    ZxDeltaTMax,
    ZxDeltaTMin,
    ZxDSA0Max,
    ZxDSA0Min,
    ZxDSA1Max,
    ZxDSA1Min,
    ZxDSRunUpCntNominel,
    ZxDSRunUpMaxCnt,
    /**
     * The semicolon ends the constant list. The members declared after it belong to every
     * constant, and the constant bodies above can override isUnitOrDecimal because it is not
     * final.
     */
    ZxDSRunUpMinCnt;


    /**
     * Returns the constant whose identifier equals name exactly, or null when none does. The match
     * is case-sensitive and keeps whitespace, so "energyunit", " EnergyUnit" and the getName text
     * "Energy Unit" all give null. Callers get null rather than an exception and must check for
     * it.
     */
    public static MeterParameter byString(String name) {
        try {
            // valueOf throws IllegalArgumentException for an unknown identifier and
            // NullPointerException for a null name.
            return MeterParameter.valueOf(name);
        } catch (Exception ignored) {
            // Catching Exception folds both failure cases, unknown text and null input, into the
            // same null result, so the two cannot be told apart afterwards.
            return null;
        }
    }

    /**
     * Builds display text from the constant's identifier. The pieces are produced by
     * StringUtils.splitByCharacterTypeCamelCase and joined with single spaces.
     */
    public String getName(){
        // For BatteryLeakCurrentsNeg5CTo0C the split yields Battery, Leak, Currents, Neg, 5, C,
        // To, 0, C, which the loop joins into "Battery Leak Currents Neg 5 C To 0 C".
        final String[] words = org.apache.commons.lang3.StringUtils.splitByCharacterTypeCamelCase(name());
        final StringBuilder sb = new StringBuilder();
        // Every word is appended in split order. words is never empty because no identifier is
        // empty.
        for (int i=0; i<words.length; i++){
            sb.append(words[i]);
            // A space goes only between words, never after the last one, so the result has no
            // trailing space. For a one-word identifier such as Configuration no separator is
            // added, and the result equals name().
            if( i < words.length-1)
                sb.append(" ");
        }
        // The text cannot be turned back into a constant: byString(getName()) returns null for any
        // multi-word identifier, because spaces are not part of a constant's name.
        return sb.toString();
    }

    /**
     * This is the result for every constant without a body of its own. The overriding constants
     * return true instead. Nothing in this enum reads the flag, so it only changes what callers of
     * this method see.
     */
    public boolean isUnitOrDecimal(){
        return false;
    }
}
