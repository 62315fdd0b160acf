/*
 * Maps the numeric device-type code carried in a radio telegram to a named meter kind with a
 * readable label. TelegramParser reads the code byte from the telegram and passes it to fromCode.
 * It hands getDescription's text to the listener, and a result of UnknownDevice makes the parser
 * drop the reading.
 */
package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

/**
 * Meter device types with their descriptions.
 */
public enum MeterType {
    Other("Other"),
    OilMeter("Oil Meter"),
    ElectricityMeter("Electricity Meter"),
    GasMeter("Gas Meter"),
    HeatMeterOutlet("Heat Meter Outlet"),
    SteamMeter("Steam Meter"),
    WarmWaterMeter("Warm Water Meter"),
    WaterMeter("Water Meter"),
    HeatCostAllocator("Heat Cost Allocator"),
    CompressedAir("Compressed Air"),
    CoolingMeterOutlet("Cooling Meter Outlet"),
    CoolingMeterInlet("Cooling Meter Inlet"),
    HeatMeterInlet("Heat Meter Inlet"),
    CombinedHeatCooling("Combined Heat Cooling Meter"),
    BusSystemComponent("Bus System Component"),
    UnknownDevice("Unknown Device"),
    CalorificValue("Calorific Value"),
    HotWaterMeterAbove90C("Hot water Meter Above 90C"),
    ColdWaterMeter("Cold Water Meter"),
    DualRegisterHotColdWaterMeter("Dual register hot and cold water meter"),
    PressureMeter("Pressure Meter"),
    ADConverter("AD Converter"),
    SmokeDetector("Smoke Detector"),
    RoomSensor("Room Sensor"),
    GasDetector("Gas Detector"),
    BreakerElectricity("Breaker Electricity"),
    ValveGasOrWater("Valve Gas or Water"),
    CustomerUnit("Customer Unit"),
    WasteWaterMeter("Waste Water Meter"),
    Garbage("Garbage");
    /**
     * Human-readable label passed to TelegramListener.onReading as its description argument; it is
     * assigned only in the constructor, once per constant.
     */
    private String description;

    private MeterType(String description) {
        this.description = description;
    }

    /**
     * Declared on instances, so callers invoke it through any constant (TelegramParser calls it on
     * MeterType.UnknownDevice); the receiver does not affect the result, which starts as
     * UnknownDevice and is replaced only by a matching case.
     */
    public MeterType fromCode(int code) {
        MeterType meterType = UnknownDevice;
        // Codes 0 to 15 are contiguous, then the table has gaps: 16 to 19, 29 to 31, 34 to 36, 38,
        // 39 and everything from 42 up match no case. TelegramParser passes a sign-extended byte,
        // so a code byte such as 0x96 arrives as -106 and also falls through to the default.
        switch (code) {
            case 0:
                meterType = Other;
                break;
            case 1:
                meterType = OilMeter;
                break;
            case 2:
                meterType = ElectricityMeter;
                break;
            case 3:
                meterType = GasMeter;
                break;
            case 4:
                meterType = HeatMeterOutlet;
                break;
            case 5:
                meterType = SteamMeter;
                break;
            case 6:
                meterType = WarmWaterMeter;
                break;
            case 7:
                meterType = WaterMeter;
                break;
            case 8:
                meterType = HeatCostAllocator;
                break;
            case 9:
                meterType = CompressedAir;
                break;
            case 10:
                meterType = CoolingMeterOutlet;
                break;
            case 11:
                meterType = CoolingMeterInlet;
                break;
            case 12:
                meterType = HeatMeterInlet;
                break;
            case 13:
                meterType = CombinedHeatCooling;
                break;
            case 14:
                meterType = BusSystemComponent;
                break;
            // Code 15 maps explicitly to UnknownDevice, so it gives the same result as an unlisted
            // code, and TelegramParser discards those readings.
            case 15:
                meterType = UnknownDevice;
                break;
            case 20:
                meterType = CalorificValue;
                break;
            case 21:
                meterType = HotWaterMeterAbove90C;
                break;
            case 22:
                meterType = ColdWaterMeter;
                break;
            case 23:
                meterType = DualRegisterHotColdWaterMeter;
                break;
            case 24:
                meterType = PressureMeter;
                break;
            case 25:
                meterType = ADConverter;
                break;
            case 26:
                meterType = SmokeDetector;
                break;
            case 27:
                meterType = RoomSensor;
                break;
            case 28:
                meterType = GasDetector;
                break;
            case 32:
                meterType = BreakerElectricity;
                break;
            case 33:
                meterType = ValveGasOrWater;
                break;
            case 37:
                meterType = CustomerUnit;
                break;
            case 40:
                meterType = WasteWaterMeter;
                break;
            case 41:
                meterType = Garbage;
                break;
            // Unmatched codes keep the UnknownDevice value set before the switch.
            default:
                break;

        }
        return meterType;
    }
    public String getDescription() {
        return description;
    }
}
