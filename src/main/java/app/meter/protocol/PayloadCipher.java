package app.meter.protocol;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.DeviceAlarm;
import app.director.bits.ErrorCode;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Utility class for handling encoding and decoding of device payload data.
 * <p>
 * Provides methods to generate default device configurations, create mock responses
 * for device parameters, logs, and diagnostic data, and to parse incoming command
 * frames from a simulated device.
 * <p>
 * Thread safety:
 * - All methods are stateless and thread-safe.
 */
public class PayloadCipher {

    /**
     * Creates a default device configuration for testing.
     * <p>
     * Includes default parameter mappings and error codes.
     *
     * @return A {@link Device} instance configured with default values.
     */
    public static Device createDefaultConfig() {
        // The keys are MeterParameter names and the values carry PIDs as hex strings.
        // buildLogResponse reads the AccumulatedEnergy entry, so without it CHANGE_LOG replies
        // throw NullPointerException.
        HashMap<String, MappingEntry> mapping = new HashMap<>();
        mapping.put(MeterParameter.AccumulatedVolume.name(), new MappingEntry("0x10B42000", 1));
        mapping.put(MeterParameter.HourCounterOK.name(), new MappingEntry("0x4124106F", 1));
        mapping.put(MeterParameter.ActualDateTime.name(), new MappingEntry("0x02A40001", 1));
        mapping.put(MeterParameter.CustomerLocation.name(), new MappingEntry("0x21D44004", 1));
        mapping.put(MeterParameter.AccumulatedEnergy.name(), new MappingEntry("0x10B42001", 1));
        mapping.put(MeterParameter.EnergyDecimals.name(), new MappingEntry("0x31043003", 1));
        mapping.put(MeterParameter.EnergyUnit.name(), new MappingEntry("0x31043001", 1));
        mapping.put(MeterParameter.FWVersion.name(), new MappingEntry("0x01C40002", 1));
        mapping.put(MeterParameter.FlowRateFiltered.name(), new MappingEntry("0x00240031", 1));
        mapping.put(MeterParameter.FlowRateDecimals.name(), new MappingEntry("0x31043008", 1));
        mapping.put(MeterParameter.FlowRateUnit.name(), new MappingEntry("0x31043002", 1));
        mapping.put(MeterParameter.HourCounterFactory.name(), new MappingEntry("0x01240019", 1));
        mapping.put(MeterParameter.PowerFiltered.name(), new MappingEntry("0x0024006D", 1));
        mapping.put(MeterParameter.PowerDecimals.name(), new MappingEntry("0x31043005", 1));
        mapping.put(MeterParameter.SerialNumber.name(), new MappingEntry("0x21D41001", 1));
        mapping.put(MeterParameter.TemperatureDecimals.name(), new MappingEntry("0x31043009", 1));
        mapping.put(MeterParameter.TemperatureDifference.name(), new MappingEntry("0x00240022", 1));
        mapping.put(MeterParameter.DifferenceTemperatureDecimals.name(), new MappingEntry("0x3104300A", 1));
        mapping.put(MeterParameter.TemperatureReturn.name(), new MappingEntry("0x00240012", 1));
        mapping.put(MeterParameter.TemperatureSupply.name(), new MappingEntry("0x00240011", 1));
        mapping.put(MeterParameter.VolumeDecimals.name(), new MappingEntry("0x31043006", 1));
        mapping.put(MeterParameter.EpochOffset.name(), new MappingEntry("0x32A44005", 1));
        mapping.put(MeterParameter.FlowSensorInstallation.name(), new MappingEntry("0x31043016", 1));
        mapping.put(MeterParameter.FWCrc32Checksum.name(), new MappingEntry("0x01240005", 1));
        mapping.put(MeterParameter.Configuration.name(), new MappingEntry("0x21D41002", 1));
        mapping.put(MeterParameter.CodeNumber.name(), new MappingEntry("0x21D41000", 1));
        mapping.put(MeterParameter.BaudrateWired.name(), new MappingEntry("0x4114100F", 1));
        mapping.put(MeterParameter.PrimaryDeviceAddress.name(), new MappingEntry("0x41044015", 1));
        mapping.put(MeterParameter.SecondaryDeviceAddress.name(), new MappingEntry("0x22244001", 1));
        mapping.put(MeterParameter.ModuleDeviceType.name(), new MappingEntry("0x0114402B", 1));
        mapping.put(MeterParameter.AccountingDate.name(), new MappingEntry("0x22A43003", 1));
        mapping.put(MeterParameter.AccumulatedVolumePulse_I.name(), new MappingEntry("0x0024309D", 1));
        mapping.put(MeterParameter.AccumulatedVolumePulse_II.name(), new MappingEntry("0x0024309E", 1));
        mapping.put(MeterParameter.TamperStatus.name(), new MappingEntry("0x01040019", 1));
        mapping.put(MeterParameter.ParameterVersion.name(), new MappingEntry("0x01B40003", 1));
        mapping.put(MeterParameter.CJT188Address.name(), new MappingEntry("0x21341010", 1));

        HashMap<String, ErrorCode> ecReplies = new HashMap<>();
        ecReplies.put(DeviceAlarm.TamperAlarm.name(), new ErrorCode("E12", 0));

        // Major version 1 is at or below 137, so log replies for this device use the float
        // accounting layout.
        final Short modVersion = Integer.valueOf(1).shortValue();

        Device device = new Device();
        device.setMajorVersion(modVersion);
        device.setId(Short.toString(device.getMajorVersion()));
        device.setModified((new Date()).getTime());
        device.setMapping(mapping);
        device.setErrorCodes(ecReplies);

        return device;
    }

    /**
     * Generates a random float value within the specified range, optionally scaled by divisor.
     *
     * @param lowerBound Lower bound (inclusive).
     * @param upperBound Upper bound (inclusive).
     * @param divisor    Divisor for scaling. If zero, no scaling is applied.
     * @return Random float value.
     */
    private static float randomValue(int lowerBound, int upperBound, int divisor) {
        // Both bounds are inclusive: nextInt(n) yields 0..n-1, and n is the span plus one. For
        // example, (697, 708, 2) halves 697..708, giving 348.5 to 354.0. Each call creates a new
        // Random.
        float out = new Random().nextInt((upperBound - lowerBound) + 1) + lowerBound;
        out = divisor != 0 ? out / divisor : out;
        return out;
    }

    /**
     * Generates a simulated log response for a given log type.
     *
     * @param logType         Type of log requested.
     * @param protocolVersion Protocol version used in the request.
     * @param log             Index of the requested log buffer.
     * @param logIndex        Unused.
     * @param deviceConfig    Device configuration containing mapping info.
     * @return Byte array representing the simulated log response including CRC.
     * @throws RuntimeException If the log type is not supported.
     */
    private static byte[] buildLogResponse(final LogType logType, ProtocolVersion protocolVersion, int log, final int logIndex, final Device deviceConfig) {
        // The value is unboxed for the comparison, so a device without a major version throws
        // NullPointerException.
        Short majorVersion = deviceConfig.getMajorVersion();
        ByteBuffer bb = null;
        boolean version137AndBelow = majorVersion <= 137;

        switch (logType) {
            case MONTHLY_ACCOUNTING_LOG:
            case YEARLY_ACCOUNTING_LOG:
                // The 28 bytes fit the float layout exactly: 8 + 8 + 4 + 4 + 4.
                bb = ByteBuffer.allocate(28);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putLong(8);
                bb.putLong(3);
                bb.putInt(3);

                // 137 is also the default that GET_PARAMETER_VERSION reports in buildReply.
                if (version137AndBelow) {
                    bb.putFloat(2);
                    bb.putFloat(1);
                } else {
                    bb.putLong(2);
                    bb.putLong(1);
                }
                break;

            case CHANGE_LOG:
                // The four ints take 16 of the 20 bytes, so the encoded parameter must be at most
                // 4 bytes or the put overflows.
                bb = ByteBuffer.allocate(20);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Buffers 0 to 4 return fixed records. Any higher buffer number returns all fields
                // as -1, the end-of-log marker.
                if (log > 4) {
                    // Mimic end of log - EOL
                    bb.putInt(-1);
                    bb.putInt(-1);
                    bb.put(ByteUtils.pidToBytes(new PidDefinition(deviceConfig.getMapping().get(MeterParameter.AccumulatedEnergy.name()).getPid(), 4, MeterParameter.AccumulatedEnergy)));
                    bb.putInt(-1);
                    bb.putInt(-1);
                } else {
                    bb.putInt(1);
                    bb.putInt(2);
                    bb.put(ByteUtils.pidToBytes(new PidDefinition(deviceConfig.getMapping().get(MeterParameter.AccumulatedEnergy.name()).getPid(), 4, MeterParameter.AccumulatedEnergy)));
                    bb.putInt(3);
                    bb.putInt(4);
                }

                break;
            case ERROR_LOG:
                // This is three ints, 12 bytes, with the same buffer rule as CHANGE_LOG: above 4,
                // every field is -1.
                bb = ByteBuffer.allocate(12);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if (log > 4) {
                    // Mimic end of log - EOL
                    bb.putInt(-1);
                    bb.putInt(-1);
                    bb.putInt(-1);
                } else {
                    bb.putInt(3);
                    bb.putInt(2);
                    bb.putInt(1);
                }

                break;
            // This is reached only for a non-null type not handled above. bb is still null there,
            // so it always throws. A null logType throws NullPointerException at the switch
            // itself.
            default:
                final boolean byteBufferDataIsEmpty = bb == null;
                if (byteBufferDataIsEmpty) {
                    throw new RuntimeException("byteBuffer == null");
                }
        }

        byte[] reply = bb.array();
        // The CRC covers the payload only, and the header is prepended afterwards. This matches
        // LogEntry, which checks the CRC from offset 4.
        byte[] replyWithCrc = ByteUtils.appendCrc(reply);
        // This is the same 4-byte layout as LogType.encodeHeader: type, version, buffer number
        // (low 8 bits), reserved 0. A null protocolVersion throws at getCode.
        byte[] gatewayHeader = new byte[4];
        gatewayHeader[0] = (byte) logType.getCode();
        gatewayHeader[1] = (byte) protocolVersion.getCode();
        gatewayHeader[2] = (byte) log;
        gatewayHeader[3] = (byte) 0;

        ByteBuffer outBb = ByteBuffer.allocate(replyWithCrc.length + gatewayHeader.length);
        outBb.put(gatewayHeader[0]);
        outBb.put(gatewayHeader[1]);
        outBb.put(gatewayHeader[2]);
        outBb.put(gatewayHeader[3]);
        outBb.put(replyWithCrc);

        return outBb.array();
    }

    /**
     * Produces mock payload data for given device parameters
     *
     * @param pids Set of PidDefinition objects representing requested device parameters.
     * @return Byte array representing the mock payload for all requested parameters.
     */
    public static byte[] encodeValues(Set<PidDefinition> pids, Device deviceConfig) {
        // Each parameter's bytes are appended in HashSet iteration order, which Java does not tie
        // to the order entries were added.
        byte[] out = new byte[]{};
        for (PidDefinition pidDefinition : pids) {
            int length = pidDefinition.getLength();
            byte[] payloadToDataLink;
            // Each value makes a full round trip. A GET_PID request frame is built, answered
            // through buildReplyWithData, and then parsed by Response2, so the appended bytes are
            // what Response2 extracts from the reply.
            byte[] pidPaylodWithPid = ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PID, ByteUtils.pidToBytes(pidDefinition));
            switch (pidDefinition.getKey()) {
                case TemperatureSupply:
                    float temperatureSupply = randomValue(697, 708, 2);
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(temperatureSupply).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case TemperatureReturn:
                    // Halved, this gives 323.5 to 349.5.
                    float temperatureReturn = randomValue(647, 699, 2);
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(temperatureReturn).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case TemperatureDecimals:
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case TemperatureDifference:
                    // Halved, this gives 4.5 to 28.0.
                    float temperatureDifference = randomValue(9, 56, 2);
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(temperatureDifference).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case DifferenceTemperatureDecimals:
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccumulatedVolume:
                    // Floats between 2^27 and 2^28 are spaced 16 apart, so the long written is
                    // always a multiple of 16.
                    float flow = randomValue(152000000, 153000000, 0);
                    payloadToDataLink = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long) flow).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case EnergyDecimals:
                    // Assume 2 decimals.
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccumulatedEnergy:
                    // Divisor 0 means no scaling: whole numbers 3000 to 5000, written as an 8-byte
                    // little-endian long.
                    payloadToDataLink = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((long) randomValue(3000, 5000, 0)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case VolumeDecimals:
                    payloadToDataLink = new byte[]{4};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case HourCounterOK:
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) randomValue(2000, 2003, 0)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case EnergyUnit:
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case HourCounterFactory:
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) randomValue(7740, 30360, 0)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ActualDateTime:
                    long epochTime = new Date().getTime();
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) epochTime).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case PowerFiltered:
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(randomValue(200000, 200300, 0)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case PowerDecimals:
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FlowRateFiltered:
                    float flowRate = randomValue(1100, 1303, 0);
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(flowRate).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FlowRateDecimals:
                    payloadToDataLink = new byte[]{4};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FlowRateUnit:
                    payloadToDataLink = new byte[]{1};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FWVersion:
                    // Each string is padded to the length the PidDefinition declares. These ASCII
                    // literals give the same bytes under any default charset.
                    byte[] data = "1.0.mock".getBytes();
                    payloadToDataLink = ByteUtils.padTo(data, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ParameterVersion:
                    byte[] pVdata = "1.0.mock".getBytes();
                    payloadToDataLink = ByteUtils.padTo(pVdata, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case EpochOffset:
                    long epochOffset = new Date().getTime() * 1000;
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) epochOffset).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FlowSensorInstallation:
                    payloadToDataLink = new byte[]{1};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FWCrc32Checksum:
                    int lower = 1540;
                    int upper = 10402;
                    int fwCrc32Checksum = (int) randomValue(lower, upper, 0);
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fwCrc32Checksum).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case Configuration:
                    byte[] configNr = "DN15Qp1.5Trd14Di11.0Dm08.0".getBytes();
                    payloadToDataLink = ByteUtils.padTo(configNr, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case CodeNumber:
                    byte[] codeNr = "014Uxxxx".getBytes();
                    payloadToDataLink = ByteUtils.padTo(codeNr, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case CustomerLocation:
                    byte[] location = "Here".getBytes();
                    payloadToDataLink = ByteUtils.padTo(location, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case SerialNumber:
                    byte[] serialNr = "SSwwaauuyyyy".getBytes();
                    payloadToDataLink = ByteUtils.padTo(serialNr, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case BaudrateWired:
                    payloadToDataLink = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2400).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case PrimaryDeviceAddress:
                    payloadToDataLink = new byte[]{3};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case SecondaryDeviceAddress:
                    // Divisor 10000 gives 0.11 to 0.1303.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(randomValue(1100, 1303, 10000)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ModuleDeviceType:
                    payloadToDataLink = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccountingDate:
                    epochTime = new Date().getTime() * 1000;
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) epochTime).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccumulatedVolumePulse_I:
                    // This gives 0.02 to 0.05.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(randomValue(2, 5, 100)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccumulatedVolumePulse_II:
                    // This gives 0.6 to 0.9.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(randomValue(6, 9, 10)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case TamperStatus:
                    payloadToDataLink = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case CJT188Address:
                    // The float fills the first 4 of the 8 bytes; the last 4 stay zero.
                    payloadToDataLink = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(randomValue(1100, 1303, 10000)).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                default:
                    byte[] erroCodeFrame002_8 = ByteUtils.buildCommandFrame(CommandCode.ERROR_REPLY);
                    byte[] pidEC = "148.00".getBytes();
                    byte[] payload = new byte[]{0};
                    payloadToDataLink = ByteCodec.concat(pidEC, payload);
                    payloadToDataLink = buildReplyWithData(erroCodeFrame002_8, payloadToDataLink, deviceConfig);
            }

            Response2 rc = new Response2(payloadToDataLink, deviceConfig, null);
            // An invalid length returns the raw reply frame at once. Payloads already gathered are
            // dropped and the remaining parameters are skipped.
            if (!rc.isLengthValid()) {
                // If the length is invalid, the raw reply frame is returned.
                return payloadToDataLink;
            } else {
                out = ByteCodec.concat(out, rc.getPayload());
            }
        }
        return out;
    }

    /**
     * Generates mock diagnostic data according to provided start and length.
     *
     * @param start  Starting index for diagnostic data.
     * @param length Number of bytes to generate.
     * @return Byte array of mock diagnostic data.
     */
    private static byte[] buildDiagnosticData(int start, int length) {
        // The output is exactly length bytes, one per index from start to start+length-1. A
        // negative length makes allocate throw.
        ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        int end = length + start;

        for (int index = start; index < end; ++index) {
            // Index 0 takes the int 1500 (bytes DC 05 00 00) and skips three indices so the
            // positions stay aligned. For example, start 0 and length 6 give DC 05 00 00 FF FF. If
            // fewer than 4 bytes remain from index 0, putInt throws BufferOverflowException.
            if (index == 0) {
                bb.putInt(1500);
                index += 3;
            } else {
                bb.put((byte) -1);
            }
        }

        return bb.array();
    }

    /**
     * Decodes a PIDDefinition from the given payload.
     *
     * @param payload      Array representing the PIDDefinition code.
     * @param deviceConfig Device configuration to validate the PID.
     * @return The decoded {@link PidDefinition}. Null if not supported.
     */
    private static PidDefinition decodeParameter(byte[] payload, Device deviceConfig) {

        // Bytes are copied as:
        // a->b->c-d interpreted as d, c, b, a.
        int pidCode = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return PidDefinition.fromNumber(pidCode, deviceConfig);
    }

    /**
     * Parses a command frame and generates the simulated response.
     *
     * @param frame        Entire command frame received from the device, including command header.
     * @param data         Optional payload data to include in the response.
     * @param logIndex     Optional index for log retrieval commands.
     * @param deviceConfig Device configuration used to build the response.
     * @return Byte array representing the simulated response frame, including CRC.
     */
    private static byte[] buildReply(final byte[] frame, byte[] data, int logIndex, final Device deviceConfig) {
        // Most payloads are empty, but some contain records on
        // which the pids payload will be based.
        byte[] payload;
        CommandCode reqPidCc;

        if (frame == null) {
            return null;
        }

        // The request is big-endian: a 1-byte gateway header, a 2-byte command code, a 2-byte
        // length, the payload, then a 4-byte CRC. The length field is the payload size plus 4, so
        // a 4-byte payload has length 8.
        ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);

        try {
            // Below may throw a BufferOverflowException and
            // BufferUnderflowException.

            // Skip the gateway header.
            bb.get();
            reqPidCc = CommandCode.fromCode(bb.getShort()); // 2 bytes
            int length = bb.getShort() - 4;
            payload = new byte[length];
            // Reading through a slice leaves bb just past the length field at offset 5, which
            // GET_PIDS relies on.
            ByteBuffer payloadSlice = bb.slice();
            // A frame too short for its stated payload and CRC underflows here and returns null
            // before the CRC check.
            payloadSlice.get(payload, 0, length);
            // Skip crc32.
            payloadSlice.get(new byte[4], 0, 4);

            // Verify CRC without gateway header.
            byte[] dataWithoutGwHeader = new byte[frame.length - 1];
            System.arraycopy(frame, 1, dataWithoutGwHeader, 0, frame.length - 1);
            var hasValidCrc = ByteUtils.hasValidCrc(dataWithoutGwHeader);

            if (!hasValidCrc) {
                return null;
            }
        } catch (BufferOverflowException | BufferUnderflowException bex) {
            return null;
        }
        // Both 512-byte buffers cap the reply. The payload puts below run outside the try, so more
        // than 512 payload bytes throw BufferOverflowException. With the 4-byte code and length
        // prefix, a payload over 508 bytes returns null.
        ByteBuffer outBb = ByteBuffer.allocate(512);
        CommandCode pidCc;
        switch (reqPidCc) {
            case SET_PID: {

                pidCc = CommandCode.SET_PID_REPLY;
                // Only the encoded parameter is echoed; any value sent with SET_PID is not
                // returned.
                outBb.put(ByteUtils.pidToBytes(decodeParameter(payload, deviceConfig)));
                break;
            }
            case GET_PID: {
                pidCc = CommandCode.GET_PID_REPLY;
                PidDefinition rcDef = decodeParameter(payload, deviceConfig);
                var keys = new HashSet<>(Collections.singletonList(rcDef));
                // Supplied data replaces the generated value, but the encoded parameter still
                // comes first; a generated record already starts with it.
                byte[] dataPayload = data != null ? ByteCodec.concat(ByteUtils.pidToBytes(rcDef), data) : encodeValues(keys, deviceConfig);
                outBb.put(dataPayload);
                break;
            }
            case GET_LOG: {
                pidCc = CommandCode.GET_LOG_REPLY;
                ByteBuffer payloadBb = ByteBuffer.wrap(payload);

                // This is the same 4-byte layout as LogType.encodeHeader: type, version, buffer
                // number, reserved.
                int logTypeVal = payloadBb.get();
                int protocolVersionVal = payloadBb.get();
                int bufferNrVal = payloadBb.get();
                // Reserved byte.
                payloadBb.get();

                // An unknown code gives null, and a null type makes buildLogResponse throw
                // NullPointerException.
                LogType logType = LogType.fromCode(logTypeVal);
                ProtocolVersion protocolVersion = ProtocolVersion.fromCode(protocolVersionVal & 0xff);
                int bufferNr = bufferNrVal;

                byte[] logPayload = buildLogResponse(logType, protocolVersion, bufferNr, logIndex, deviceConfig);

                outBb.put(logPayload);
                break;
            }
            case GET_PARAMETER_VERSION: {
                pidCc = CommandCode.GET_PARAMETER_VERSION_REPLY;
                // 137 matches the log-layout threshold in buildLogResponse.
                byte[] pV = data != null ? data : app.director.bits.ProtocolVersion.toBytes((short) 137);
                outBb.put(pV);
                break;
            }
            case GET_PIDS: {
                pidCc = CommandCode.GET_PIDS_REPLY;
                Set<PidDefinition> keys = new HashSet<>();
                // Keys are little-endian 4-byte codes, unlike the big-endian header. Reading runs
                // to the end of the frame, including the 4 CRC bytes, unless a code fromNumber
                // cannot resolve stops it earlier. A tail shorter than 4 bytes throws
                // BufferUnderflowException.
                bb.order(ByteOrder.LITTLE_ENDIAN);
                while (bb.remaining() > 0) {
                    int key = bb.getInt();
                    PidDefinition pDef = PidDefinition.fromNumber(key, deviceConfig);

                    if (pDef == null) {
                        break;
                    }

                    keys.add(pDef);
                }

                byte[] pidPayload = data != null ? data : encodeValues(keys, deviceConfig);
                outBb.put(pidPayload);
                break;
            }
            case DIAGNOSTIC_DATA_REQUEST: {

                pidCc = CommandCode.DIAGNOSTIC_DATA_REQUEST_REPLY;
                // The payload needs 6 little-endian bytes: reserved, start and length. Fewer bytes
                // throw BufferUnderflowException, which is not caught here.
                ByteBuffer bRc = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                // Reserved, skip 2 bytes.
                bRc.getShort();
                short start = bRc.getShort();
                short length = bRc.getShort();
                byte[] diagData = data != null ? data : buildDiagnosticData(start, length);
                outBb.put(diagData);
                break;
            }
            case GET_ALARM_E_CODE: {
                pidCc = CommandCode.GET_ALARM_E_CODE_REPLY;
                // Without given data, no alarm flags are set.
                if (data == null) {
                    // This writes four zero bytes, a 32-bit flag word with no flags set.
                    byte[] flags = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
                    outBb.put(flags);
                    break;
                }

                outBb.put(data);
                break;
            }
            // These commands reply with an empty payload, so the length field is 4.
            case CHANGE_FLOW_SENSOR_INSTALLATION: {
                pidCc = CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION_REPLY;
                break;
            }
            case CHANGE_WIRED_BAUDRATE: {
                pidCc = CommandCode.CHANGE_WIRED_BAUDRATE_REPLY;
                break;
            }
            case DIAGNOSTIC_ACTION_REQUEST: {
                pidCc = CommandCode.DIAGNOSTIC_ACTION_REQUEST_REPLY;
                break;
            }
            case RE_VERIFICATION_RESET: {
                pidCc = CommandCode.RE_VERIFICATION_RESET_REPLY;
                break;
            }
            // Other command codes get no reply.
            default: {
                return null;
            }
        }
        ByteBuffer outPayloadFrame = ByteBuffer.allocate(512);
        try {
            // The reply is a 2-byte code, a 2-byte length (payload + 4), the payload, then the CRC
            // from appendCrc. Unlike the request, it has no gateway byte.
            outPayloadFrame.putShort((short) pidCc.getCode());
            outPayloadFrame.putShort((short) (4 + outBb.position()));
            ByteBuffer encodedPayload = outBb.duplicate();
            // duplicate keeps the position, which equals the number of bytes written, so only
            // those bytes are copied.
            byte[] encodedPayloadArr = new byte[encodedPayload.position()];
            System.arraycopy(outBb.array(), 0, encodedPayloadArr, 0, encodedPayload.position());
            outPayloadFrame.put(encodedPayloadArr);
            ByteBuffer cc = outPayloadFrame.duplicate();
            byte[] ccArr = new byte[cc.position()];
            System.arraycopy(outPayloadFrame.array(), 0, ccArr, 0, cc.position());

            return ByteUtils.appendCrc(ccArr);
        } catch (BufferOverflowException | BufferUnderflowException ex) {
            return null;
        }
    }

    /**
     * Generates a default reply to a command frame.
     *
     * @param frame        Received binary command frame.
     * @param deviceConfig The device configuration to use when building the reply.
     * @return Byte array containing the generated response.
     */
    public static byte[] buildDefaultReply(final byte[] frame, final Device deviceConfig) {
        // Null data makes every command generate its own default payload.
        return buildReply(frame, null, 0, deviceConfig);
    }

    /**
     * Generates a response to a command frame with specific payload data.
     *
     * @param frame Received binary command frame.
     * @param data  Payload data to include in the response.
     * @param deviceConfig The device configuration to use when building the reply.
     * @return Byte array containing the generated response.
     */
    public static byte[] buildReplyWithData(final byte[] frame, final byte[] data, final Device deviceConfig) {
        // data replaces only the generated part of the reply payload. For GET_PID, the encoded
        // parameter is still put before it.
        return buildReply(frame, data, 0, deviceConfig);
    }
}
