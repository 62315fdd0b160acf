/*
 * Maps each numeric command code of the meter protocol to a constant that carries a payload type
 * and an access level, and maps raw codes back to constants through fromCode. Requests and replies
 * are declared in pairs, and the reply is usually one above its request. A few requests have no
 * reply constant. The is...Payload predicates let a caller pick a decoder from the payload type
 * alone.
 */
package app.meter.protocol;

import app.director.bits.AccessLevel;

public enum CommandCode {
    /**
     * GET_PID 0x0000 pairs with reply 0x0001, and most pairs below follow the same
     * request-plus-one pattern, such as SET_PID 0x0002 and 0x0003.
     */
    GET_PID(0x0000, PayloadType.PID, AccessLevel.END_USER),
    GET_PID_REPLY(0x0001, PayloadType.PID, AccessLevel.END_USER),

    SET_PID(0x0002, PayloadType.PID, AccessLevel.END_USER),
    SET_PID_REPLY(0x0003, PayloadType.PID, AccessLevel.END_USER),

    GET_LOG(0x0004, PayloadType.LOG, AccessLevel.END_USER),
    GET_LOG_REPLY(0x0005, PayloadType.LOG, AccessLevel.END_USER),

    /**
     * This pair starts at an odd code, 0x0011 with reply 0x0012, so a reply is not always its
     * request with the low bit set.
     */
    GET_PARAMETER_VERSION(0x0011, PayloadType.RAW_DATA, AccessLevel.END_USER),
    GET_PARAMETER_VERSION_REPLY(0x0012, PayloadType.RAW_DATA, AccessLevel.END_USER),

    GET_ALARM_E_CODE(0x0013, PayloadType.RAW_DATA, AccessLevel.END_USER),

    GET_ALARM_E_CODE_REPLY(0x0014, PayloadType.RAW_DATA, AccessLevel.END_USER),


    DIAGNOSTIC_ACTION_REQUEST(0x0018, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    DIAGNOSTIC_ACTION_REQUEST_REPLY(0x0019, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),

    /**
     * A request and its reply can have different payload types: TAMPER_RESET is EMPTY_REPLY, while
     * its reply 0x001b carries RAW_DATA.
     */
    TAMPER_RESET(0x001a, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),

    TAMPER_RESET_REPLY(0x001b, PayloadType.RAW_DATA, AccessLevel.END_USER),

    GET_PIDS(0x0020, PayloadType.PID, AccessLevel.END_USER),

    GET_PIDS_REPLY(0x0021, PayloadType.PID, AccessLevel.END_USER),

    DIAGNOSTIC_DATA_REQUEST(0x0022, PayloadType.RAW_DATA, AccessLevel.END_USER),
    DIAGNOSTIC_DATA_REQUEST_REPLY(0x0023, PayloadType.RAW_DATA, AccessLevel.END_USER),

    MODULE_COMMAND(0x0024, PayloadType.RAW_DATA, AccessLevel.END_USER),
    MODULE_COMMAND_REPLY(0x0025, PayloadType.RAW_DATA, AccessLevel.END_USER),

    REQUEST_MODULE_RESPONSE(0x0028, PayloadType.RAW_DATA, AccessLevel.END_USER),
    REQUEST_MODULE_RESPONSE_REPLY(0x0029, PayloadType.RAW_DATA, AccessLevel.END_USER),

    /**
     * Some constants are tagged INSTALLATION instead of END_USER, and only the
     * RE_VERIFICATION_RESET pair uses RE_VERIFICATION; this enum stores the tag and never checks
     * it.
     */
    SET_POWER_SOURCE_REQUEST(0x0030, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    SET_POWER_SOURCE_REPLY(0x0031, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    VALVE_CONTROL_REQUEST(0x0034, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    VALVE_CONTROL_REPLY(0x0035, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),

    SET_TARIFF_CONFIGURATION_REQUEST(0x003a, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    SET_TARIFF_CONFIGURATION_REQUEST_REPLY(0x003b, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    GET_TARIFF_CONFIGURATION_REQUEST(0x003c, PayloadType.RAW_DATA, AccessLevel.END_USER),
    GET_TARIFF_CONFIGURATION_REQUEST_REPLY(0x003d, PayloadType.RAW_DATA, AccessLevel.END_USER),

    NB_IOT_STATUS_INFORMATION_REQUEST(0x0040, PayloadType.RAW_DATA, AccessLevel.END_USER),
    NB_IOT_STATUS_INFORMATION_REPLY(0x0041, PayloadType.RAW_DATA, AccessLevel.END_USER),

    NB_IOT_SET_SERVER_CONFIGURATION_REQUEST(0x0042, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    NB_IOT_SET_SERVER_CONFIGURATION_REPLY(0x0043, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    NB_IOT_CONNECT_REQUEST(0x0044, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    NB_IOT_CONNECT_REPLY(0x0045, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    BATTERY_ACTIVATE(0x0108, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    BATTERY_ACTIVATE_REPLY(0x0109, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),

    GET_DAILY_LOG_REQUEST(0x0206, PayloadType.RAW_DATA, AccessLevel.END_USER),
    GET_DAILY_LOG_REPLY(0x0207, PayloadType.RAW_DATA, AccessLevel.END_USER),

    ACCESS_CONTROL_END_USER(0x0300, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),
    ACCESS_CONTROL_END_USER_REPLY(0x0301, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    SET_MBUS_RECORDS(0x03f8, PayloadType.RAW_DATA, AccessLevel.END_USER),
    SET_MBUS_RECORDS_REPLY(0x03f9, PayloadType.RAW_DATA, AccessLevel.END_USER),
    GET_MBUS_RECORD_SIZES(0x03fa, PayloadType.RAW_DATA, AccessLevel.END_USER),
    GET_MBUS_RECORD_SIZES_REPLY(0x03fb, PayloadType.RAW_DATA, AccessLevel.END_USER),

    SET_CURRENT_TIME(0x03fc, PayloadType.RAW_DATA, AccessLevel.END_USER),
    SET_CURRENT_TIME_REPLY(0x03fd, PayloadType.RAW_DATA, AccessLevel.END_USER),

    CHANGE_WIRED_BAUDRATE(0x0400, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    CHANGE_WIRED_BAUDRATE_REPLY(0x0401, PayloadType.RAW_DATA, AccessLevel.END_USER),

    CHANGE_FLOW_SENSOR_INSTALLATION(0x0402, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),
    CHANGE_FLOW_SENSOR_INSTALLATION_REPLY(0x0403, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    RE_VERIFICATION_RESET(0x0406, PayloadType.EMPTY_REPLY, AccessLevel.RE_VERIFICATION),
    RE_VERIFICATION_RESET_REPLY(0x0407, PayloadType.RAW_DATA, AccessLevel.RE_VERIFICATION),

    ACCESS_LEVEL_UPDATE_REQUEST(0x040a, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),

    CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN(0x0600, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    CHANGE_ACCUMULATED_VOLUME_AND_VOLUME_PER_PULSE_IN_REPLY(0x0601, PayloadType.RAW_DATA, AccessLevel.END_USER),

    MODULE_FORCE_UPDATE_REQUEST(0x0602, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    MODULE_FORCE_UPDATE_REPLY(0x0603, PayloadType.RAW_DATA, AccessLevel.END_USER),

    MODULE_WMBUS_CONFIGURE_REQUEST(0x0606, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    MODULE_WMBUS_CONFIGURE_REPLY(0x0607, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),

    MODULE_CONNECT_REQUEST(0x0608, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),

    PULSE_IN_GET_VOL_REQUEST(0x060a, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    PULSE_IN_GET_VOL_REPLY(0x060b, PayloadType.RAW_DATA, AccessLevel.END_USER),

    PULSE_OUT_GET_CONFIGURATION_REQUEST(0x0614, PayloadType.EMPTY_REPLY, AccessLevel.END_USER),
    PULSE_OUT_GET_CONFIGURATION_REPLY(0x0615, PayloadType.RAW_DATA, AccessLevel.END_USER),

    PULSE_OUT_SET_CONFIGURATION_REQUEST(0x0616, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),
    PULSE_OUT_SET_CONFIGURATION_REPLY(0x0617, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    PULSE_OUT_TEST_REQUEST(0x0618, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),
    PULSE_OUT_TEST_REPLY(0x0619, PayloadType.EMPTY_REPLY, AccessLevel.INSTALLATION),

    PULSE_IN_GET_CONFIGURATION_REQUEST(0x0620, PayloadType.RAW_DATA, AccessLevel.END_USER),
    PULSE_IN_GET_CONFIGURATION_REPLY(0x0621, PayloadType.RAW_DATA, AccessLevel.END_USER),

    PULSE_IN_SET_CONFIGURATION_REQUEST(0x0622, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),
    PULSE_IN_SET_CONFIGURATION_REPLY(0x0623, PayloadType.RAW_DATA, AccessLevel.INSTALLATION),

    /**
     * 0xffff is 65535, and fromCode also returns this constant for any unmatched code, so
     * ERROR_REPLY alone does not show that the peer sent an error.
     */
    ERROR_REPLY(0xffff, PayloadType.ERROR, AccessLevel.END_USER),
    ;


    /**
     * Codes must stay unique, because fromCode returns the first constant in declaration order
     * whose code matches.
     */
    private final int code;
    private final PayloadType payloadType;
    private final AccessLevel accessLevel;

    CommandCode(int code, PayloadType payloadType, AccessLevel accessLevel) {
        this.code = code;
        this.payloadType = payloadType;
        this.accessLevel = accessLevel;
    }

    /**
     * Linear scan over values(), which builds a new array on each call; for example 0x0021 gives
     * GET_PIDS_REPLY and 0x0007 gives ERROR_REPLY.
     */
    public static CommandCode fromCode(int code) {
        // 0xffff read as a signed 16-bit value is -1, which the scan would not match against
        // 65535, so it is routed to ERROR_REPLY here.
        if (code == -1) return ERROR_REPLY;

        for (CommandCode cmd : CommandCode.values()) {
            if (cmd.code == code) return cmd;
        }

        // The result is never null.
        return ERROR_REPLY;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for GET_LOG and GET_LOG_REPLY.
     */
    public boolean isLogPayload() {
        return payloadType == PayloadType.LOG;
    }

    /**
     * True for the six PID constants: GET_PID, SET_PID, GET_PIDS and their replies.
     */
    public boolean isPidPayload() {
        return payloadType == PayloadType.PID;
    }

    /**
     * True only for ERROR_REPLY, including when fromCode fell back to it.
     */
    public boolean isErrorPayload() {
        return payloadType == PayloadType.ERROR;
    }
}
