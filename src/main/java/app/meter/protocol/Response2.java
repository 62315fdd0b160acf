package app.meter.protocol;

import app.crypto.params.ByteCodec;
import app.director.bits.AccessLevel;
import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.reader.format.ReadingFormatter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A reply frame from the meter: code and length (big-endian 16 bit, the length being the payload
 * size plus 4), payload, and CRC32, as ByteUtils lays it out.
 * <p>
 * PID replies carry records of a little-endian PID followed by its value, whose type and length
 * the PID's bit fields give; they are resolved against the device mapping. A module reply sits
 * nested in the payload of a REQUEST_MODULE_RESPONSE reply and is resolved against the module's
 * mapping. The flags are set by the request that received the reply.
 */
public class Response2 {

    private final byte[] frame;
    private final Device device;
    private final SonoDeviceConfiguration config;
    private final ReadingFormatter formatter;
    private final int sequenceNumber;

    private CommandCode commandType;
    private byte[] header;
    private byte[] lengthBytes;
    private byte[] payload = new byte[0];
    private byte[] checksum;
    private boolean lengthValid;
    private final Map<MeterParameter, byte[]> values = new LinkedHashMap<>();
    private final Map<MeterParameter, PidDefinition> definitions = new LinkedHashMap<>();
    private Response2 nested;
    private LogEntry logEntry;
    private final ReadingFormatter unitSettings;

    private boolean pending;
    private boolean valid = true;
    private boolean complete;
    private boolean partial;
    private boolean retryable;
    private AccessLevel originator;
    private AccessLevel responseTo;

    /**
     * @param frame          the received frame; null gives an empty error reply with an invalid
     *                       length
     * @param device         the mapping that resolves the PIDs of this reply
     * @param config         the meter configuration
     * @param module         the mapping that resolves the PIDs of a nested module reply
     * @param formatter      the session's unit settings, used when the reply brings none
     * @param sequenceNumber the record index; negative for the session's preamble steps
     */
    public Response2(byte[] frame, Device device, SonoDeviceConfiguration config, Device module, ReadingFormatter formatter, int sequenceNumber) {
        this.frame = frame;
        this.device = device;
        this.config = config;
        this.formatter = formatter;
        this.sequenceNumber = sequenceNumber;

        if (frame != null && frame.length >= 8) {
            header = Arrays.copyOfRange(frame, 0, 2);
            lengthBytes = Arrays.copyOfRange(frame, 2, 4);
            payload = Arrays.copyOfRange(frame, 4, frame.length - 4);
            checksum = Arrays.copyOfRange(frame, frame.length - 4, frame.length);
            commandType = CommandCode.fromCode(ByteBuffer.wrap(header).getShort() & 0xffff);
            lengthValid = (ByteBuffer.wrap(lengthBytes).getShort() & 0xffff) == frame.length - 4;

            if (commandType.isPidPayload()) {
                parseRecords();
            } else if (commandType == CommandCode.REQUEST_MODULE_RESPONSE_REPLY) {
                nested = new Response2(payload, module, config, null, formatter, sequenceNumber);
            }
        } else {
            // No code to read: taken as CommandCode.fromCode takes a code it does not list.
            commandType = CommandCode.ERROR_REPLY;
        }
        // Built last: the unit and decimals values read here need the records parsed above.
        unitSettings = new ReadingFormatter(this);
    }

    public Response2(byte[] frame, Device device, ReadingFormatter formatter) {
        this(frame, device, null, null, formatter, 0);
    }

    private void parseRecords() {
        ByteBuffer bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        while (bb.remaining() >= 4) {
            PidDefinition pid = PidDefinition.fromNumber(bb.getInt(), device);
            // An unknown PID has no known length, so nothing after it can be read.
            if (pid == null || bb.remaining() < pid.getLength()) {
                break;
            }
            byte[] value = new byte[pid.getLength()];
            bb.get(value);
            values.put(pid.getKey(), value);
            definitions.put(pid.getKey(), pid);
        }
    }

    public byte[] getRawFrame() {
        return frame;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getLengthBytes() {
        return lengthBytes;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public CommandCode getCommandType() {
        return commandType;
    }

    public boolean isLengthValid() {
        return lengthValid;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * True when this is an error reply; getError then tells which error.
     */
    public boolean isError() {
        return commandType.isErrorPayload();
    }

    /**
     * The error an error reply reports, UNKNOWN_PCP_ERROR when its code is not listed; null for
     * any other reply.
     */
    public ErrorCode getError() {
        if (!isError()) {
            return null;
        }
        ErrorCode error = payload.length > 0 ? ErrorCode.fromCode(payload[0] & 0xff) : null;
        return error != null ? error : ErrorCode.UNKNOWN_PCP_ERROR;
    }

    public Set<MeterParameter> getParamIds() {
        return values.keySet();
    }

    public boolean containsParam(MeterParameter param) {
        return values.containsKey(param);
    }

    public byte[] getRawValue(MeterParameter param) {
        return values.get(param);
    }

    /**
     * The value as a number, read by the PID's data type; null when the reply lacks it.
     */
    public Long getLongValue(MeterParameter param) {
        byte[] value = values.get(param);
        if (value == null) {
            return null;
        }
        switch (definitions.get(param).getDataType()) {
            case FLOAT:
                return (long) readFloat(value);
            case SIGNED_INT:
                return readSigned(value).longValue();
            case BCD:
                return ByteCodec.fromBcd(value).longValue();
            case STRING:
                return Long.valueOf(ByteCodec.readUtf8(value).trim());
            default:
                return ByteCodec.readBigLe(value).longValue();
        }
    }

    public Float getFloatValue(MeterParameter param) {
        byte[] value = values.get(param);
        if (value == null) {
            return null;
        }
        if (definitions.get(param).getDataType() == DataType.FLOAT) {
            return readFloat(value);
        }
        return getLongValue(param).floatValue();
    }

    public String getStringValue(MeterParameter param) {
        byte[] value = values.get(param);
        if (value == null) {
            return null;
        }
        if (definitions.get(param).getDataType() == DataType.STRING) {
            return ByteCodec.readUtf8(value);
        }
        return String.valueOf(getLongValue(param));
    }

    public BigInteger getBigIntegerValue(MeterParameter param) {
        byte[] value = values.get(param);
        if (value == null) {
            return null;
        }
        if (definitions.get(param).getDataType() == DataType.SIGNED_INT) {
            return readSigned(value);
        }
        return ByteCodec.readBigLe(value);
    }

    private static float readFloat(byte[] value) {
        if (value.length == 8) {
            return (float) ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        }
        return ByteCodec.readFloatLe(value);
    }

    private static BigInteger readSigned(byte[] value) {
        byte[] bigEndian = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bigEndian[i] = value[value.length - 1 - i];
        }
        return new BigInteger(bigEndian);
    }

    public Device getAddress() {
        return device;
    }

    public SonoDeviceConfiguration getChannel() {
        return config;
    }

    /**
     * The module reply inside a REQUEST_MODULE_RESPONSE reply; null for any other reply.
     */
    public Response2 getNested() {
        return nested;
    }

    /**
     * The log entry of a GET_LOG reply, by the log type in its header; null for any other reply.
     */
    public LogEntry getLogEntry() {
        if (logEntry == null && commandType == CommandCode.GET_LOG_REPLY && payload.length > 0) {
            LogType type = LogType.fromCode(payload[0]);
            if (type == LogType.ERROR_LOG) {
                logEntry = new ErrorLogEntry(payload, getAddress(), getChannel(), getExtension());
            } else if (type == LogType.MONTHLY_ACCOUNTING_LOG) {
                logEntry = new PrimaryRecord(payload, getAddress(), getChannel(), getExtension());
            } else if (type == LogType.YEARLY_ACCOUNTING_LOG) {
                logEntry = new SecondaryRecord(payload, getAddress(), getChannel(), getExtension());
            } else if (type == LogType.CHANGE_LOG) {
                logEntry = new StatusRecord(payload, getAddress(), getChannel(), getExtension());
            }
        }
        return logEntry;
    }

    /**
     * True when this reply brings unit or decimals settings of its own.
     */
    public boolean hasExtension() {
        return unitSettings != null && unitSettings.hasUnitSettings();
    }

    /**
     * The unit settings this reply brings, else the session's.
     */
    public ReadingFormatter getExtension() {
        return hasExtension() ? unitSettings : formatter;
    }

    /**
     * Pending: the reply is to be handed to the screen.
     */
    public boolean isIncomplete() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Set while a tamper is ongoing.
     */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * The meter's access level.
     */
    public AccessLevel getOriginator() {
        return originator;
    }

    public void setOriginator(AccessLevel originator) {
        this.originator = originator;
    }

    /**
     * The access level the request needs.
     */
    public AccessLevel getResponseTo() {
        return responseTo;
    }

    public void setResponseTo(AccessLevel responseTo) {
        this.responseTo = responseTo;
    }
}
