/*
 * Meter type enum that pairs a one-byte id with a display name, with lookups by either one and the
 * name served as a RadioListDialog.RadioItem.
 */
package app.meter.log;

import app.ui.dialog.RadioListDialog;

public enum MeterType implements RadioListDialog.RadioItem {
    /**
     * The ids are not contiguous: 16 to 19, 29 to 31, 34 to 36 and 38 to 39 have no constant, so
     * getByID returns null for them.
     */
    Other               (0 , "Other"),
    OilMeter            (1 , "Oil Meter"),
    ElectricityMeter    (2 , "Electricity Meter"),
    GasMeter            (3 , "Gas Meter"),
    HeatMeterOutlet     (4 , "Heat Meter Outlet"),
    SteamMeter          (5 , "Steam Meter"),
    WarmWaterMeter      (6 , "Warm Water Meter"),
    WaterMeter          (7 , "Water Meter"),
    HeatCostAllocator   (8 , "Heat Cost Allocator"),
    CompressedAir       (9 , "Compressed Air"),
    CoolingMeterOutlet  (10, "Cooling Meter Outlet"),
    CoolingMeterInlet   (11, "Cooling Meter Inlet"),
    HeatMeterInlet      (12, "Heat Meter Inlet"),
    BifunctionalMeter   (13, "Bifunctional Meter"),
    BusSystemComponent  (14, "Bus System Component"),
    UnknownDevice       (15, "Unknown Device"),
    CalorificValue      (20, "Calorific Value"),
    HotWaterMeterAbove90C(21, "Hot water Meter Above 90C"),
    ColdWaterMeter      (22, "Cold Water Meter"),
    DualRegisterHotColdWaterMeter(23, "Dual register hot and cold water meter"),
    PressureMeter       (24, "Pressure Meter"),
    ADConverter         (25, "A/D Converter"),
    SmokeDetector       (26, "Smoke Detector"),
    RoomSensor          (27, "Room Sensor"),
    GasDetector         (28, "Gas Detector"),
    BreakerElectricity  (32, "Breaker Electricity"),
    ValveGasOrWater     (33, "Valve Gas or Water"),
    CustomerUnit        (37, "Customer Unit"),
    WasteWaterMeter     (40, "Waste Water Meter"),
    Garbage             (41, "Garbage");

    private final byte mID;
    private final String mName;

    MeterType(int id, String name){
        // Every id here is at most 41, so the narrowing cast keeps its value.
        mID = (byte)id;
        mName = name;
    }

    /**
     * Scans values() in order and returns null when no constant has the id, so callers must check
     * the result.
     */
    public static MeterType getByID(byte id){
        for(MeterType t:MeterType.values()){
            if(t.mID == id){
                return t;
            }
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive on the display name, such as "Gas Meter" rather than
     * "GasMeter", and no match yields null.
     */
    public static MeterType getByName(String name){
        for(MeterType t:MeterType.values()){
            if(t.mName.equals(name)){
                return t;
            }
        }
        return null;
    }

    public byte getID(){
        return mID;
    }

    @Override
    public String getName(){
        return mName;
    }

}
