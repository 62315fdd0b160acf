/*
 * Defines a fixed catalogue of telegram register codes as an enum, where each constant carries a
 * one-byte code, a size, an extended-record flag, a visibility flag and an Android string resource
 * id for its display name. The codes run consecutively from 0x01 to 0xC7 in declaration order, so
 * each code maps to exactly one constant. fromValue turns a single code back into its constant,
 * and populateFromBytes uses it to collect the registers named in a byte array into a
 * caller-supplied set. The size is the only mutable part: it is shared, app-wide state on the enum
 * singletons. setSize writes it, and clearSizes resets it to 0 for extended records only.
 */
package app.meter.log;

import com.obronex.sonoapp.R;

import java.util.HashSet;

/**
 * Every constant is built from the same five constructor arguments: code, initial size,
 * extended-record flag, visible flag and string resource id. Because enum constants are
 * singletons, any size change made through setSize is seen by every part of the program that holds
 * the same constant.
 */
public enum TelegramRegister {

    /**
     * The first fifteen constants, codes 0x01 to 0x0F, are the only ones declared with a nonzero
     * initial size, and none of them is an extended record. clearSizes skips non-extended records,
     * so these preset sizes survive a reset.
     */
    ENERGY(0x0001, 12, false, true, R.string.activity_configure_module_setup_telegram_energy),
    VOLUME(0x0002, 10, false, true, R.string.activity_configure_module_setup_telegram_volumen),
    FLOW_RATE(0x0003, 6, false, true, R.string.activity_configure_module_setup_telegram_flow),
    POWER(0x0004, 6, false, true, R.string.activity_configure_module_setup_telegram_power),
    SUPPLY_TEMPERATURE(0x0005, 8, false, true, R.string.activity_configure_module_setup_telegram_supply_temp),
    RETURN_TEMPERATURE(0x0006, 8, false, true, R.string.activity_configure_module_setup_telegram_return_temp),
    DIFFERENCE_TEMPERATURE(0x0007, 6, false, true, R.string.activity_configure_module_setup_telegram_diff_temp),
    EXTERNAL_TEMPERATURE(0x0008, 6, false, true, R.string.activity_configure_module_setup_telegram_external_temp),
    CURRENT_TIME(0x0009, 6, false, true, R.string.activity_configure_module_setup_telegram_current_time),
    HOUR_COUNTER_FACTORY(0x000A, 6, false, true, R.string.activity_configure_module_setup_telegram_house_ctr_factory),
    HOUR_COUNTER_OK(0x000B, 6, false, true, R.string.activity_configure_module_setup_telegram_house_ctr_ok),
    HOUR_COUNTER_ALARM(0x000C, 7, false, true, R.string.activity_configure_module_setup_telegram_hour_ctr_alarm),
    REMAINING_BATTERY_LIFE_TIME(0x000D, 7, false, true, R.string.activity_configure_module_setup_telegram_remaining_battery_life),
    TIME_ON_BATTERY(0x000E, 7, false, true, R.string.activity_configure_module_setup_telegram_time_on_battery),
    ACCOUNTING_DATE(0x000F, 6, false, true, R.string.activity_configure_module_setup_telegram_accounting_date),

    /**
     * From here on, every extended record is declared with size 0. Its size is meant to be filled
     * in later through setSize, and clearSizes returns it to 0. The visible flag varies within
     * this group: here it is false, while the year and month log entries that follow are true.
     */
    METER_TYPE(0x0010, 0, true, false, R.string.activity_configure_module_setup_telegram_meter_type),
    YEAR_LOG_1(0x0011, 0, true, true, R.string.activity_configure_module_setup_telegram_year_log_1),
    YEAR_LOG_2(0x0012, 0, true, true, R.string.activity_configure_module_setup_telegram_year_log_2),
    MONTH_LOG_1(0x0013, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_1),
    MONTH_LOG_2(0x0014, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_2),
    MONTH_LOG_3(0x0015, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_3),
    MONTH_LOG_4(0x0016, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_4),
    MONTH_LOG_5(0x0017, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_5),
    MONTH_LOG_6(0x0018, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_6),
    MONTH_LOG_7(0x0019, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_7),
    MONTH_LOG_8(0x001A, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_8),
    MONTH_LOG_9(0x001B, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_9),
    MONTH_LOG_10(0x001C, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_10),
    MONTH_LOG_11(0x001D, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_11),
    MONTH_LOG_12(0x001E, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_12),
    MONTH_LOG_13(0x001F, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_13),
    MONTH_LOG_14(0x0020, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_14),
    MONTH_LOG_15(0x0021, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_15),
    MONTH_LOG_16(0x0022, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_16),
    MONTH_LOG_17(0x0023, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_17),
    MONTH_LOG_18(0x0024, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_18),
    MONTH_LOG_19(0x0025, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_19),
    MONTH_LOG_20(0x0026, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_20),
    MONTH_LOG_21(0x0027, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_21),
    MONTH_LOG_22(0x0028, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_22),
    MONTH_LOG_23(0x0029, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_23),
    MONTH_LOG_24(0x002A, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_24),
    ENERGY_COOLING(0x002B, 0, true, true, R.string.activity_configure_module_setup_telegram_energy_cooling),
    VOLUME_COOLING(0x002C, 0, true, true, R.string.activity_configure_module_setup_telegram_volume_cooling),
    /**
     * The high-resolution cooling registers are extended but not visible. isVisible is the only
     * place this flag is read in the shown code, so hiding an entry means changing the fourth
     * constructor argument here.
     */
    HIGH_RESOLUTION_ENERGY_COOLING(0x002D, 0, true, false, R.string.activity_configure_module_setup_telegram_high_resolution_energy_cooling),
    HIGH_RESOLUTION_VOLUME_COOLING(0x002E, 0, true, false, R.string.activity_configure_module_setup_telegram_high_resolution_volume_cooling),
    MASS(0x002F, 0, true, true, R.string.activity_configure_module_setup_telegram_mass),
    /**
     * The two pulse counters are the only non-extended records declared with size 0. clearSizes
     * never touches them, so any size set on them through setSize stays until setSize is called
     * again.
     */
    PULSE_COUNTER_1(0x0030, 0, false, true, R.string.activity_configure_module_setup_telegram_pulse_counter_1),
    PULSE_COUNTER_2(0x0031, 0, false, true, R.string.activity_configure_module_setup_telegram_pulse_counter_2),
    FW_CHECKSUM(0x0032, 0, true, false, R.string.activity_configure_module_setup_telegram_fw_checksum),
    CORRECTION_FACTOR(0x0033, 0, true, false, R.string.activity_configure_module_setup_telegram_correction_factor),
    HIGH_RESOLUTION_ENERGY(0x0034, 0, true, false, R.string.activity_configure_module_setup_telegram_high_resolution_energy),
    HIGH_RESOLUTION_VOLUME(0x0035, 0, true, false, R.string.activity_configure_module_setup_telegram_high_resolution_volume),
    TARIFF_REGISTER_1(0x0036, 0, true, false, R.string.activity_configure_module_setup_telegram_tariff_register_1),
    TARIFF_REGISTER_2(0x0037, 0, true, false, R.string.activity_configure_module_setup_telegram_tariff_register_2),
    YEAR_LOG_ENERGY_1(0x0038, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_energy_1),
    YEAR_LOG_ENERGY_2(0x0039, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_energy_2),
    MONTH_LOG_ENERGY_1(0x003A, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_1),
    MONTH_LOG_ENERGY_2(0x003B, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_2),
    MONTH_LOG_ENERGY_3(0x003C, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_3),
    MONTH_LOG_ENERGY_4(0x003D, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_4),
    MONTH_LOG_ENERGY_5(0x003E, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_5),
    MONTH_LOG_ENERGY_6(0x003F, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_6),
    MONTH_LOG_ENERGY_7(0x0040, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_7),
    MONTH_LOG_ENERGY_8(0x0041, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_8),
    MONTH_LOG_ENERGY_9(0x0042, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_9),
    MONTH_LOG_ENERGY_10(0x0043, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_10),
    MONTH_LOG_ENERGY_11(0x0044, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_11),
    MONTH_LOG_ENERGY_12(0x0045, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_12),
    MONTH_LOG_ENERGY_13(0x0046, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_13),
    MONTH_LOG_ENERGY_14(0x0047, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_14),
    MONTH_LOG_ENERGY_15(0x0048, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_15),
    MONTH_LOG_ENERGY_16(0x0049, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_16),
    MONTH_LOG_ENERGY_17(0x004A, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_17),
    MONTH_LOG_ENERGY_18(0x004B, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_18),
    MONTH_LOG_ENERGY_19(0x004C, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_19),
    MONTH_LOG_ENERGY_20(0x004D, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_20),
    MONTH_LOG_ENERGY_21(0x004E, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_21),
    MONTH_LOG_ENERGY_22(0x004F, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_22),
    MONTH_LOG_ENERGY_23(0x0050, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_23),
    MONTH_LOG_ENERGY_24(0x0051, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_24),
    YEAR_LOG_VOLUME_1(0x0052, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_volume_1),
    YEAR_LOG_VOLUME_2(0x0053, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_volume_2),
    MONTH_LOG_VOLUME_1(0x0054, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_1),
    MONTH_LOG_VOLUME_2(0x0055, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_2),
    MONTH_LOG_VOLUME_3(0x0056, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_3),
    MONTH_LOG_VOLUME_4(0x0057, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_4),
    MONTH_LOG_VOLUME_5(0x0058, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_5),
    MONTH_LOG_VOLUME_6(0x0059, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_6),
    MONTH_LOG_VOLUME_7(0x005A, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_7),
    MONTH_LOG_VOLUME_8(0x005B, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_8),
    MONTH_LOG_VOLUME_9(0x005C, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_9),
    MONTH_LOG_VOLUME_10(0x005D, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_10),
    MONTH_LOG_VOLUME_11(0x005E, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_11),
    MONTH_LOG_VOLUME_12(0x005F, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_12),
    MONTH_LOG_VOLUME_13(0x0060, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_13),
    MONTH_LOG_VOLUME_14(0x0061, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_14),
    MONTH_LOG_VOLUME_15(0x0062, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_15),
    MONTH_LOG_VOLUME_16(0x0063, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_16),
    MONTH_LOG_VOLUME_17(0x0064, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_17),
    MONTH_LOG_VOLUME_18(0x0065, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_18),
    MONTH_LOG_VOLUME_19(0x0066, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_19),
    MONTH_LOG_VOLUME_20(0x0067, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_20),
    MONTH_LOG_VOLUME_21(0x0068, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_21),
    MONTH_LOG_VOLUME_22(0x0069, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_22),
    MONTH_LOG_VOLUME_23(0x006A, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_23),
    MONTH_LOG_VOLUME_24(0x006B, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_24),
    UH_RESOLUTION_VOLUME(0x006C, 0, true, false, R.string.activity_configure_module_setup_telegram_uh_resolution_volume),
    UH_RESOLUTION_VOLUME_COOLING(0x006D, 0, true, false, R.string.activity_configure_module_setup_telegram_uh_resolution_volume_cooling),
    MAX_FLOW_RATE_HEAT_TIMESTAMP(0x006E, 0, true, true, R.string.activity_configure_module_setup_telegram_max_flow_heating_timestamp),
    MAX_FLOW_RATE_HEAT(0x006F, 0, true, true, R.string.activity_configure_module_setup_telegram_max_flow_heating_value),
    MAX_FLOW_RATE_COOLING_TIMESTAMP(0x0070, 0, true, true, R.string.activity_configure_module_setup_telegram_max_flow_cooling_timestamp),
    MAX_FLOW_RATE_COOLING(0x0071, 0, true, true, R.string.activity_configure_module_setup_telegram_max_flow_cooling_value),
    MAX_POWER_HEAT_TIMESTAMP(0x0072, 0, true, true, R.string.activity_configure_module_setup_telegram_max_power_heating_timestamp),
    MAX_POWER_HEAT(0x0073, 0, true, true, R.string.activity_configure_module_setup_telegram_max_power_heating_value),
    MAX_POWER_COOLING_TIMESTAMP(0x0074, 0, true, true, R.string.activity_configure_module_setup_telegram_max_power_cooling_timestamp),
    MAX_POWER_COOLING(0x0075, 0, true, true, R.string.activity_configure_module_setup_telegram_max_power_cooling_value),
    UH_RESOLUTION_HEAT_ENERGY(0x0076, 0, true, false, R.string.activity_configure_module_setup_telegram_uh_resolution_heating_energy),
    UH_RESOLUTION_COOLING_ENERGY(0x0077, 0, true, false, R.string.activity_configure_module_setup_telegram_uh_resolution_cooling_energy),
    PULSE_1_ADDRESS(0x0078, 0, true, true, R.string.activity_configure_module_setup_telegram_pulse_1_address),
    PULSE_2_ADDRESS(0x0079, 0, true, true, R.string.activity_configure_module_setup_telegram_pulse_2_address),
    YEAR_LOG_3(0x007A, 0, true, true, R.string.activity_configure_module_setup_telegram_year_log_3),
    YEAR_LOG_4(0x007B, 0, true, true, R.string.activity_configure_module_setup_telegram_year_log_4),
    MONTH_LOG_25(0x007C, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_25),
    MONTH_LOG_26(0x007D, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_26),
    MONTH_LOG_27(0x007E, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_27),
    MONTH_LOG_28(0x007F, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_28),
    /**
     * From this constant onward the codes are 0x80 or higher. The byte cast in the constructor
     * stores them as negative numbers. For example, 0x80 becomes -128 and the last code, 0xC7,
     * becomes -57.
     */
    MONTH_LOG_29(0x0080, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_29),
    MONTH_LOG_30(0x0081, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_30),
    MONTH_LOG_31(0x0082, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_31),
    MONTH_LOG_32(0x0083, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_32),
    MONTH_LOG_33(0x0084, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_33),
    MONTH_LOG_34(0x0085, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_34),
    MONTH_LOG_35(0x0086, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_35),
    MONTH_LOG_36(0x0087, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_36),
    MONTH_LOG_37(0x0088, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_37),
    MONTH_LOG_38(0x0089, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_38),
    MONTH_LOG_39(0x008A, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_39),
    MONTH_LOG_40(0x008B, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_40),
    MONTH_LOG_41(0x008C, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_41),
    MONTH_LOG_42(0x008D, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_42),
    MONTH_LOG_43(0x008E, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_43),
    MONTH_LOG_44(0x008F, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_44),
    MONTH_LOG_45(0x0090, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_45),
    MONTH_LOG_46(0x0091, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_46),
    MONTH_LOG_47(0x0092, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_47),
    MONTH_LOG_48(0x0093, 0, true, true, R.string.activity_configure_module_setup_telegram_month_log_48),
    YEAR_LOG_ENERGY_3(0x0094, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_energy_3),
    YEAR_LOG_ENERGY_4(0x0095, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_energy_4),
    MONTH_LOG_ENERGY_25(0x0096, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_25),
    MONTH_LOG_ENERGY_26(0x0097, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_26),
    MONTH_LOG_ENERGY_27(0x0098, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_27),
    MONTH_LOG_ENERGY_28(0x0099, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_28),
    MONTH_LOG_ENERGY_29(0x009A, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_29),
    MONTH_LOG_ENERGY_30(0x009B, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_30),
    MONTH_LOG_ENERGY_31(0x009C, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_31),
    MONTH_LOG_ENERGY_32(0x009D, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_32),
    MONTH_LOG_ENERGY_33(0x009E, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_33),
    MONTH_LOG_ENERGY_34(0x009F, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_34),
    MONTH_LOG_ENERGY_35(0x00A0, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_35),
    MONTH_LOG_ENERGY_36(0x00A1, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_36),
    MONTH_LOG_ENERGY_37(0x00A2, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_37),
    MONTH_LOG_ENERGY_38(0x00A3, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_38),
    MONTH_LOG_ENERGY_39(0x00A4, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_39),
    MONTH_LOG_ENERGY_40(0x00A5, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_40),
    MONTH_LOG_ENERGY_41(0x00A6, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_41),
    MONTH_LOG_ENERGY_42(0x00A7, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_42),
    MONTH_LOG_ENERGY_43(0x00A8, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_43),
    MONTH_LOG_ENERGY_44(0x00A9, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_44),
    MONTH_LOG_ENERGY_45(0x00AA, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_45),
    MONTH_LOG_ENERGY_46(0x00AB, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_46),
    MONTH_LOG_ENERGY_47(0x00AC, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_47),
    MONTH_LOG_ENERGY_48(0x00AD, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_energy_48),
    YEAR_LOG_VOLUME_3(0x00AE, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_volume_3),
    YEAR_LOG_VOLUME_4(0x00AF, 0, true, false, R.string.activity_configure_module_setup_telegram_year_log_volume_4),
    MONTH_LOG_VOLUME_25(0x00B0, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_25),
    MONTH_LOG_VOLUME_26(0x00B1, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_26),
    MONTH_LOG_VOLUME_27(0x00B2, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_27),
    MONTH_LOG_VOLUME_28(0x00B3, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_28),
    MONTH_LOG_VOLUME_29(0x00B4, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_29),
    MONTH_LOG_VOLUME_30(0x00B5, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_30),
    MONTH_LOG_VOLUME_31(0x00B6, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_31),
    MONTH_LOG_VOLUME_32(0x00B7, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_32),
    MONTH_LOG_VOLUME_33(0x00B8, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_33),
    MONTH_LOG_VOLUME_34(0x00B9, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_34),
    MONTH_LOG_VOLUME_35(0x00BA, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_35),
    MONTH_LOG_VOLUME_36(0x00BB, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_36),
    MONTH_LOG_VOLUME_37(0x00BC, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_37),
    MONTH_LOG_VOLUME_38(0x00BD, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_38),
    MONTH_LOG_VOLUME_39(0x00BE, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_39),
    MONTH_LOG_VOLUME_40(0x00BF, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_40),
    MONTH_LOG_VOLUME_41(0x00C0, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_41),
    MONTH_LOG_VOLUME_42(0x00C1, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_42),
    MONTH_LOG_VOLUME_43(0x00C2, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_43),
    MONTH_LOG_VOLUME_44(0x00C3, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_44),
    MONTH_LOG_VOLUME_45(0x00C4, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_45),
    MONTH_LOG_VOLUME_46(0x00C5, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_46),
    MONTH_LOG_VOLUME_47(0x00C6, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_47),
    /**
     * The last code, 0xC7, still fits in one unsigned byte. Adding a constant above 0xFF would
     * make the byte cast wrap it onto a lower code, and fromValue would then return whichever of
     * the two is declared first.
     */
    MONTH_LOG_VOLUME_48(0x00C7, 0, true, false, R.string.activity_configure_module_setup_telegram_month_log_volume_48);

    /**
     * This holds the register code as a signed Java byte. Codes 0x80 to 0xC7 are therefore stored
     * as negative numbers, and every comparison against this field has to use the same signed
     * form.
     */
    private final byte value;
    /**
     * This is the one non-final field, so it is mutable state shared through the enum singleton.
     * Extended records start at 0 and get their real size only through setSize.
     */
    private int size;
    /**
     * This flag decides whether clearSizes resets the size. It is true for every constant from
     * code 0x10 upward except the two pulse counters.
     */
    private final boolean isExtendedRecord;
    private final boolean visible;
    /**
     * This holds an Android string resource id, an R.string value, that names the register for
     * display. The number itself is only meaningful when resolved through the app's resources.
     */
    private final int localization;

    /**
     * The constructor is called once per constant when the enum class loads. It narrows the int
     * code to a byte, and every code declared here fits in one unsigned byte.
     */
    TelegramRegister(final int value, final int size, final boolean isExtendedRecord, final boolean visible, final int localization) {
        this.localization = localization;
        // The cast keeps the low eight bits. For example, 0x0010 becomes 16 and 0x00A0 becomes
        // -96, and getValue returns this signed byte.
        this.value = (byte) value;
        this.size = size;
        this.isExtendedRecord = isExtendedRecord;
        this.visible = visible;
    }

    /**
     * This resets the size of every extended record to 0 and leaves non-extended records
     * unchanged. For example, after setSize(5) on YEAR_LOG_1 and setSize(9) on ENERGY, a call here
     * leaves YEAR_LOG_1 at 0 and ENERGY at 9. Since the sizes are global, the reset is seen
     * everywhere the constants are used.
     */
    public static void clearSizes() {
        for (final TelegramRegister tr : values()) {
            // Only extended records are reset, because the first fifteen registers keep their
            // declared sizes. Without this check, their preset sizes (12, 10, 6 and so on) would
            // be lost, since nothing in this enum restores them.
            if (tr.isExtendedRecord()) {
                tr.setSize(0);
            }
        }
    }

    /**
     * This scans every constant in declaration order and returns the one whose byte code equals
     * the argument, or null when none matches. The comparison widens the stored byte to an int
     * with sign extension. As a result, codes 0x80 and above match only their negative form:
     * fromValue(-128) returns MONTH_LOG_29, but fromValue(128) returns null.
     */
    public static TelegramRegister fromValue(int value) {
        // No constant has code 0, so 0 returns null straight away without scanning. The loop below
        // would reach the same null after checking all 199 constants.
        if (value == 0) {
            return null;
        }
        // values() builds a fresh array on every call, so each lookup is a linear scan over all
        // constants. A lookup with no match checks all 199 constants before returning null.
        for (final TelegramRegister tr : values()) {
            // Because the codes are unique, the first match is the only possible match, and the
            // order of declaration does not change the result.
            if (value == tr.getValue()) {
                return tr;
            }
        }
        return null;
    }

    /**
     * This adds the register for each byte in the array to the given set and returns that same
     * set, not a copy. For example, the bytes {0x01, 0x00, 0x01, 0x80} add ENERGY and MONTH_LOG_29
     * to the set. The 0 is skipped, and the second 0x01 has no effect because the set already
     * holds ENERGY.
     */
    public static HashSet<TelegramRegister> populateFromBytes(HashSet<TelegramRegister> possibleTelegramRegisters, final byte[] bytes) {
        // Each byte is passed to fromValue as a sign-extended int. This is what lets bytes 0x80 to
        // 0xC7 find their negative-coded constants, as long as the input is a byte array. A null
        // array throws a NullPointerException from the for-each loop.
        for (final byte b : bytes) {
            final TelegramRegister tr = fromValue(b);
            // Bytes that are 0 or match no code are skipped without any error. The result
            // therefore only ever grows by known registers, and an array with no known codes
            // leaves the set unchanged.
            if (null == tr) {
                continue;
            }
            // HashSet ignores duplicates, so a code repeated in the array is added only once.
            // Registers already in the set from earlier calls stay there, because nothing here
            // removes entries.
            possibleTelegramRegisters.add(tr);
        }

        // The same set is both changed and returned, so a caller can chain the result or keep
        // using its own reference. With an empty array, it comes back exactly as it was passed in.
        return possibleTelegramRegisters;
    }

    /**
     * This returns the string resource id given at construction, for resolving the register's
     * display name through the app's resources.
     */
    public int getLocalization() {
        return localization;
    }

    /**
     * This returns the current shared size. For extended records, it is 0 until setSize is called,
     * and 0 again after clearSizes.
     */
    public int getSize() {
        return this.size;
    }

    /**
     * This returns the signed byte code. Codes above 0x7F come back negative, for example -57 for
     * MONTH_LOG_VOLUME_48, which is code 0xC7.
     */
    public byte getValue() {
        return this.value;
    }

    /**
     * This flag is fixed at construction. clearSizes reads it to decide which sizes to reset.
     */
    public boolean isExtendedRecord() {
        return this.isExtendedRecord;
    }

    /**
     * This returns the fixed visibility flag from the fourth constructor argument. It does not
     * depend on the size or on the extended-record flag.
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * This overwrites the size on the shared constant with no range check, so any int, including a
     * negative one, is stored as given. The new value stays until the next setSize, or until
     * clearSizes runs if the constant is an extended record.
     */
    public void setSize(final int i) {
        this.size = i;
    }

}
