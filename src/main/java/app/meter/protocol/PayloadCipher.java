package app.meter.protocol;

import app.crypto.params.ByteCodec;
import app.director.bits.Device;
import app.director.bits.DeviceAlarm;
import app.director.bits.ErrorCode;
import app.director.bits.MappingEntry;
import app.director.bits.MeterParameter;
import firmware.file.FileFirmwareSource;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class for handling encoding and decoding of device payload data.
 * <p>
 * Provides methods to generate default device configurations, create mock responses
 * for device parameters, logs, and diagnostic data, and to parse incoming command
 * frames from a simulated device.
 * <p>
 * Thread safety:
 * - All methods are thread-safe. The only state is what was written to the meter (see
 *   writtenValues).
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
        mapping.put(MeterParameter.InstallationSetupMode.name(), new MappingEntry("0x31043017", 1));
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
        mapping.put(MeterParameter.ProductDifferentiation.name(), new MappingEntry("0x0104001A", 1));
        mapping.put(MeterParameter.ErrorBits.name(), new MappingEntry("0x01240011", 1));
        // The simulated module answers from this same table.
        mapping.put(MeterParameter.ModuleConnectionStatus.name(), new MappingEntry("0x01044030", 1));
        mapping.put(MeterParameter.FWIdentification.name(), new MappingEntry("0x01C4000F", 1));
        mapping.put(MeterParameter.VolumePerPulseIn_I.name(), new MappingEntry("0x212410D8", 3));
        mapping.put(MeterParameter.VolumePerPulseIn_II.name(), new MappingEntry("0x212410D9", 3));
        mapping.put(MeterParameter.WMBusEnableRadio.name(), new MappingEntry("0x21044040", 3));
        mapping.put(MeterParameter.WMBusMode.name(), new MappingEntry("0x21044041", 3));
        mapping.put(MeterParameter.WMBusEnableEncryption.name(), new MappingEntry("0x21044042", 3));
        mapping.put(MeterParameter.WMBusEnableDiagnostic.name(), new MappingEntry("0x21044043", 3));
        mapping.put(MeterParameter.WirelessSendInterval.name(), new MappingEntry("0x21144044", 3));
        mapping.put(MeterParameter.WirelessDiagnosisPackageSize.name(), new MappingEntry("0x21044045", 3));
        mapping.put(MeterParameter.WMBusRecords.name(), new MappingEntry("0x21444046", 3));
        mapping.put(MeterParameter.DataRecordOne.name(), new MappingEntry("0x21344050", 3));
        mapping.put(MeterParameter.DataRecordTwo.name(), new MappingEntry("0x21344051", 3));
        mapping.put(MeterParameter.DataRecordThree.name(), new MappingEntry("0x21344052", 3));
        mapping.put(MeterParameter.WiredMBusEnableDiagnostic.name(), new MappingEntry("0x21043048", 3));
        mapping.put(MeterParameter.WiredDiagnosisPackageSize.name(), new MappingEntry("0x21043049", 3));
        mapping.put(MeterParameter.AccessLevel.name(), new MappingEntry("0x0104002F", 1));
        mapping.put(MeterParameter.ApplicationSetupBits.name(), new MappingEntry("0x31243018", 1));
        mapping.put(MeterParameter.ApplicationSetupBitsInstallation.name(), new MappingEntry("0x31243019", 1));
        mapping.put(MeterParameter.UseAppState.name(), new MappingEntry("0x3104301A", 1));
        mapping.put(MeterParameter.EnergyMeterMode.name(), new MappingEntry("0x3104301B", 1));

        HashMap<String, ErrorCode> ecReplies = new HashMap<>();
        ecReplies.put(DeviceAlarm.TamperAlarm.name(), new ErrorCode("E12", 0));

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
                // The Version1 layout of ReadingRecord, 36 bytes: energy and volume totals, ranges
                // A and B (u64 each), then the date (u32). Whatever version was asked for, the
                // reply header names the one this layout is.
                bb = ByteBuffer.allocate(36);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putLong(8);
                bb.putLong(3);
                bb.putLong(2);
                bb.putLong(1);
                bb.putInt(3);
                protocolVersion = ProtocolVersion.Version1;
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
     * @param module Whether the meter's module is asked (a request nested in MODULE_COMMAND).
     * @return Byte array representing the mock payload for all requested parameters.
     */
    public static byte[] encodeValues(Set<PidDefinition> pids, Device deviceConfig, boolean module) {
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
                    // Minutes since the factory date, so the counter runs on as the meter's does.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(hourCounterMinutes()).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ActualDateTime:
                    long epochTime = new Date().getTime() / 1000L;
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
                    // The firmware of a current meter of identification FIRMWARE_IDENTIFICATION, the
                    // version from which FeatureConfiguration lists all of its features.
                    byte[] data = "1.06.00".getBytes();
                    payloadToDataLink = ByteUtils.padTo(data, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ParameterVersion:
                    byte[] pVdata = "1.0.mock".getBytes();
                    payloadToDataLink = ByteUtils.padTo(pVdata, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case EpochOffset:
                    // The factory date: with the hour counter's minutes since then, the meter's
                    // clock (offset + counter * 60 + 1) shows the present time.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) FACTORY_EPOCH_SECONDS).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FlowSensorInstallation:
                    payloadToDataLink = new byte[]{1};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case InstallationSetupMode:
                    // 1: the installation setup mode is on, so supply or return may be chosen.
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
                    // Fixed positions (SonoDeviceConfiguration): manufacturer A, SonicHeat heating
                    // meter, DN15 qp1.5, thread, M-Bus, 2 AA, no module, EU, kWh, MID.
                    byte[] configNr = "ACAACBACAAABCABAAAABBBB".getBytes();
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
                    // 8: a module with two pulse inputs (Module.TWO_PULSE_IN), whose volumes the
                    // PULSE_IN_GET_VOL replies below give.
                    payloadToDataLink = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 8).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case AccountingDate:
                    epochTime = new Date().getTime() / 1000L;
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
                case AccessLevel:
                    // INSTALLATION (3): the level a meter has while it is being set up.
                    payloadToDataLink = new byte[]{3};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ApplicationSetupBits:
                    // HEATING_METER (bit 8) and DAILY_VALUES_LOGGED (bit 11): a heating meter that
                    // keeps its daily values.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1 << 8 | 1 << 11).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ApplicationSetupBitsInstallation:
                    // No M-Bus log bit set.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case UseAppState:
                    // 0: the meter does not ask the app to repeat requests.
                    payloadToDataLink = new byte[]{0};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case EnergyMeterMode:
                    // 0: heating loop (ReadoutAdapter2.LoopMode.Heating).
                    payloadToDataLink = new byte[]{0};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ProductDifferentiation:
                    // 1: an advanced meter, which keeps diagnosis records.
                    payloadToDataLink = new byte[]{1};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case ErrorBits:
                    // No error bit set.
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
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
                case ModuleConnectionStatus:
                    // 1 (connected) while a module is plugged in, 0 otherwise.
                    payloadToDataLink = new byte[]{(byte) (moduleIdentification() != null ? 1 : 0)};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case FWIdentification:
                    // The meter names its own identification, the module the module's.
                    String identification = module ? moduleIdentification() : FIRMWARE_IDENTIFICATION;
                    payloadToDataLink = ByteUtils.padTo((identification != null ? identification : "").getBytes(), length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case VolumePerPulseIn_I:
                    // In thousandths: 2.5 litres per pulse on input one; input two is off (0).
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2500).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case VolumePerPulseIn_II:
                    payloadToDataLink = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WMBusEnableRadio:
                    // 2: radio AUTO.
                    payloadToDataLink = new byte[]{2};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WMBusMode:
                    // 7: T1.
                    payloadToDataLink = new byte[]{7};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WMBusEnableEncryption:
                    payloadToDataLink = new byte[]{1};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WMBusEnableDiagnostic:
                case WiredMBusEnableDiagnostic:
                    payloadToDataLink = new byte[]{0};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WirelessSendInterval:
                    // 900 s: every 15 minutes.
                    payloadToDataLink = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 900).array();
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WirelessDiagnosisPackageSize:
                case WiredDiagnosisPackageSize:
                    payloadToDataLink = new byte[]{32};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case WMBusRecords:
                    // Register codes, zero-padded: energy, volume, flow, power, supply and return
                    // temperature, time and the factory hour counter.
                    payloadToDataLink = ByteUtils.padTo(new byte[]{1, 2, 3, 4, 5, 6, 9, 10}, length);
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case DataRecordOne:
                    // Registers 1 to 11 over the three records, eight codes to a record.
                    payloadToDataLink = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case DataRecordTwo:
                    payloadToDataLink = new byte[]{9, 10, 11, 0, 0, 0, 0, 0};
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                case DataRecordThree:
                    payloadToDataLink = new byte[8];
                    payloadToDataLink = buildReplyWithData(pidPaylodWithPid, payloadToDataLink, deviceConfig);
                    break;
                default:
                    byte[] erroCodeFrame002_8 = ByteUtils.buildCommandFrame(CommandCode.ERROR_REPLY);
                    byte[] pidEC = "148.00".getBytes();
                    byte[] payload = new byte[]{0};
                    payloadToDataLink = ByteCodec.concat(pidEC, payload);
                    payloadToDataLink = buildReplyWithData(erroCodeFrame002_8, payloadToDataLink, deviceConfig);
            }

            // A value written to the meter replaces the generated one.
            byte[] written = readStoredValue(pidDefinition.getPid());
            if (written != null) {
                payloadToDataLink = buildReplyWithData(pidPaylodWithPid, written, deviceConfig);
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
     * The factory date of the simulated meter in epoch seconds (2025-01-01 00:00 UTC). Its hour
     * counter (HourCounterFactory) counts the minutes since then, as a meter's own counter runs on.
     */
    private static final long FACTORY_EPOCH_SECONDS = 1735689600L;

    /**
     * One row per diagnosis section the meter keeps (0 manual, 1 automatic, 2 fingerprint): the
     * fifteen scores of the format 8 record in their order (zero-crossing delta T, speed of
     * sound, flow rate, supply, return and enclosure temperature, clock, dual-slope A0 and A1, ADC
     * scales A0 and A1, trigger levels, signal-to-noise ratio, noise level), then the burst
     * amplitudes of the received up and down signal and of the transmitted up and down signal.
     */
    private static final float[][] DIAGNOSIS_VALUES = {
            {0.118f, 1554.2f, 0.412f, 70.2f, 34.8f, 57.5f, 32768.4f, 1.21f, 1.18f, 0.98f, 0.97f, 0.45f, 0.52f, 31.2f, 48f, 910f, 870f, 620f, 600f},
            {0.121f, 1553.8f, 0.398f, 69.8f, 35.1f, 41.0f, 32768.3f, 1.20f, 1.18f, 0.98f, 0.97f, 0.45f, 0.52f, 30.7f, 51f, 900f, 860f, 615f, 598f},
            {0.115f, 1555.0f, 0.405f, 70.0f, 35.0f, 24.5f, 32768.1f, 1.19f, 1.17f, 0.99f, 0.98f, 0.46f, 0.53f, 33.0f, 44f, 1000f, 960f, 640f, 620f}};

    /**
     * Per section: battery voltage in mV, system, brown-out and watchdog reset counts, RX sample
     * start count, RX virtual ground level and humidity sensor reading.
     */
    private static final int[][] DIAGNOSIS_TALLIES = {
            {3580, 2, 0, 0, 412, 2048, 38},
            {3581, 2, 0, 0, 412, 2048, 37},
            {3650, 0, 0, 0, 410, 2048, 31}};

    /**
     * Counted per minute of the hour counter: task history, IRQ history, flow measurements OK,
     * failed on a low level and aborted, module, IR and wired communication bytes.
     */
    private static final float[] DIAGNOSIS_COUNTS_PER_MINUTE = {4f, 9f, 120f, 0.002f, 0.0005f, 0f, 0.05f, 0f};

    /** Hours the battery spent in each 5 °C band, from below -20 to above 85 (23 bands). */
    private static final int[] BATTERY_TEMPERATURE_HOURS = {0, 0, 0, 0, 0, 12, 140, 820, 2310, 3950, 2760, 1130, 410, 96, 18, 3, 0, 0, 0, 0, 0, 0, 0};

    /** Measurements per noise level class (up to 4, 16, 64, ... 65536). */
    private static final int[] NOISE_LEVEL_COUNTS = {5210, 3020, 640, 85, 12, 2, 0, 0};

    /** Discarded signals per class (up to 8e3, 32e3, ... 67e6). */
    private static final int[] SIGNAL_DISCARD_COUNTS = {7200, 1480, 260, 41, 7, 1, 0, 0};

    /** Days the simulated daily log holds, one record a day, the newest at today's 00:00 UTC. */
    private static final int DAILY_LOG_DAYS = 60;

    /** Records a daily log reply carries at most, so that every field fits the 512-byte reply. */
    private static final int DAILY_LOG_PAGE = 5;

    /**
     * Answers GET_DAILY_LOG_REQUEST (mask, index and date, 4 little-endian bytes each): a record
     * count and the index of the next page (-1 at the end), then the records newest first, each
     * with the fields of the mask in bit order and its timestamp. A date other than 0 starts at the
     * newest record on or before it; 0 continues at the index.
     */
    private static byte[] buildDailyLog(byte[] payload) {
        ByteBuffer request = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int mask = request.getInt();
        int index = request.getInt();
        long date = request.getInt() & 0xFFFFFFFFL;
        long today = new Date().getTime() / 1000L / 86400L * 86400L;
        if (date != 0) {
            index = (int) Math.max(0, (today - date + 86399L) / 86400L);
        }
        int count = Math.max(0, Math.min(DAILY_LOG_PAGE, DAILY_LOG_DAYS - index));
        ByteBuffer bb = ByteBuffer.allocate(508).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(count);
        bb.putInt(index + count < DAILY_LOG_DAYS ? index + count : -1);
        for (int day = index; day < index + count; day++) {
            int timestamp = (int) (today - day * 86400L);
            // Energy in J (kWh counted down a day), volume in 1e-12 m3, flow in m3/s, power in W,
            // temperatures in degrees; the minimum and maximum values carry the time they occurred.
            if ((mask & 1) != 0) bb.putLong((5000L - day) * 3600000L);
            if ((mask & 1 << 1) != 0) bb.putLong((150000L - day * 10L) * 1000000000L);
            if ((mask & 1 << 2) != 0) bb.putFloat(0.0003f);
            if ((mask & 1 << 3) != 0) bb.putFloat(2500f);
            if ((mask & 1 << 4) != 0) bb.putFloat(40.5f);
            if ((mask & 1 << 5) != 0) bb.putFloat(60.25f);
            if ((mask & 1 << 6) != 0) bb.putFloat(15.5f).putInt(timestamp + 3 * 3600);
            if ((mask & 1 << 7) != 0) bb.putFloat(22.75f).putInt(timestamp + 14 * 3600);
            if ((mask & 1 << 8) != 0) bb.putFloat(0.0001f).putInt(timestamp + 4 * 3600);
            if ((mask & 1 << 9) != 0) bb.putFloat(0.0005f).putInt(timestamp + 18 * 3600);
            if ((mask & 1 << 10) != 0) bb.putInt(0);
            if ((mask & 1 << 11) != 0) bb.putFloat(800f).putInt(timestamp + 4 * 3600);
            if ((mask & 1 << 12) != 0) bb.putFloat(4200f).putInt(timestamp + 18 * 3600);
            bb.putInt(timestamp);
        }
        return Arrays.copyOf(bb.array(), bb.position());
    }

    private static int hourCounterMinutes() {
        return (int) ((new Date().getTime() / 1000L - FACTORY_EPOCH_SECONDS) / 60L);
    }

    /**
     * Puts a waveform of words 32-bit words, packed from 12-bit samples most significant bit first
     * (the order ByteCodec.splitBits12 unpacks): a burst at the virtual ground level 2048, twelve
     * samples a period, with a half-sine envelope from sample from to sample to.
     */
    private static void putWaveform(ByteBuffer bb, int words, int from, int to, float amplitude) {
        long[] packed = new long[words];
        for (int i = 0; i < words * 32 / 12; i++) {
            double envelope = i >= from && i < to ? Math.sin(Math.PI * (i - from) / (to - from)) : 0;
            long sample = 2048 + Math.round(amplitude * envelope * Math.sin(i * Math.PI / 6));
            for (int bit = 0; bit < 12; bit++) {
                int position = i * 12 + bit;
                packed[position / 32] |= ((sample >> (11 - bit)) & 1L) << (31 - position % 32);
            }
        }
        for (long word : packed) {
            bb.putInt((int) word);
        }
    }

    /**
     * Builds the diagnosis record of one section in the 1644-byte format 8 layout of Diagnosis,
     * unencrypted (flag bit 15 clear), with the length header that the app reads first and the
     * CRC32 trailer.
     *
     * @param section 0 manual, 1 automatic, 2 fingerprint diagnosis.
     * @return The whole record.
     */
    private static byte[] buildDiagnosisRecord(int section) {
        float[] values = DIAGNOSIS_VALUES[section];
        int[] tallies = DIAGNOSIS_TALLIES[section];
        int counter = hourCounterMinutes();
        // The manual run is the one just started, the automatic one ran at the last midnight of
        // the counter, and the fingerprint was taken half an hour after the factory.
        int startTime = section == 0 ? counter : section == 1 ? counter - counter % 1440 : 30;

        ByteBuffer bb = ByteBuffer.allocate(1644).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(1644);
        bb.putShort((short) 8);
        bb.putShort((short) 0);
        putWaveform(bb, 96, 40, 220, values[15]);
        putWaveform(bb, 96, 40, 220, values[16]);
        putWaveform(bb, 72, 4, 100, values[17]);
        putWaveform(bb, 72, 4, 100, values[18]);
        // The serial text, as the SerialNumber PID gives it.
        bb.put(ByteUtils.padTo("SSwwaauuyyyy".getBytes(), 32));
        for (int hours : BATTERY_TEMPERATURE_HOURS) {
            bb.putShort((short) hours);
        }
        bb.putShort((short) 0);
        for (int count : SIGNAL_DISCARD_COUNTS) {
            bb.putShort((short) count);
        }
        for (int count : NOISE_LEVEL_COUNTS) {
            bb.putShort((short) count);
        }
        // No error bits set.
        bb.putLong(0);
        bb.putInt(startTime);
        bb.putInt((int) (FACTORY_EPOCH_SECONDS + startTime * 60L));
        bb.putInt(0);
        bb.putInt(0);
        // Battery remaining life in hours: ten years less the time run.
        bb.putInt(87600 - startTime / 60);
        for (int i = 0; i < DIAGNOSIS_COUNTS_PER_MINUTE.length; i++) {
            // The word at 1500 is not used.
            if (i == 2) {
                bb.putInt(0);
            }
            bb.putInt(Math.round(DIAGNOSIS_COUNTS_PER_MINUTE[i] * startTime));
        }
        bb.position(1548);
        for (int i = 0; i < 15; i++) {
            bb.putFloat(values[i]);
        }
        bb.position(1616);
        for (int tally : tallies) {
            bb.putShort((short) tally);
        }
        bb.position(1634);
        // Flow sensor installation and module connection status.
        bb.put((byte) 1);
        bb.put((byte) 0);
        return ByteUtils.appendCrc(Arrays.copyOf(bb.array(), 1640));
    }

    /**
     * Gives the part of a diagnosis record that a DIAGNOSTIC_DATA_REQUEST asks for.
     *
     * @param section 0 manual, 1 automatic, 2 fingerprint diagnosis.
     * @param start   Starting index for diagnostic data.
     * @param length  Number of bytes asked for.
     * @return The bytes from start on, at most length of them.
     */
    private static byte[] buildDiagnosticData(int section, int start, int length) {
        byte[] record = buildDiagnosisRecord(section);
        return Arrays.copyOfRange(record, Math.min(start, record.length), Math.min(start + length, record.length));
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
     * @param module       Whether the request is the module's (nested in MODULE_COMMAND).
     * @return Byte array representing the simulated response frame, including CRC.
     */
    private static byte[] buildReply(final byte[] frame, byte[] data, int logIndex, final Device deviceConfig, boolean module) {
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
        // Codes CommandCode does not list arrive as ERROR_REPLY and are refused with
        // CMD_NOT_AVAILABLE; a PID the device does not map is refused with PID_INVALID.
        app.meter.protocol.ErrorCode refusal = app.meter.protocol.ErrorCode.CMD_NOT_AVAILABLE;
        // The module is asked for a PID that only it knows (MODULE_VALUES).
        int modulePid = module && payload.length >= 4 ? ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        boolean moduleValue = MODULE_VALUES.containsKey(modulePid);
        if (!moduleValue && (reqPidCc == CommandCode.SET_PID || reqPidCc == CommandCode.GET_PID) && decodeParameter(payload, deviceConfig) == null) {
            reqPidCc = CommandCode.ERROR_REPLY;
            refusal = app.meter.protocol.ErrorCode.PID_INVALID;
        }
        switch (reqPidCc) {
            case SET_PID: {

                pidCc = CommandCode.SET_PID_REPLY;
                // Only the encoded parameter is echoed; the value sent is kept for the next read.
                if (moduleValue) {
                    storeValue(modulePid, Arrays.copyOfRange(payload, 4, payload.length));
                    outBb.put(payload, 0, 4);
                    break;
                }
                storeValue(decodeParameter(payload, deviceConfig).getPid(), Arrays.copyOfRange(payload, 4, payload.length));
                outBb.put(ByteUtils.pidToBytes(decodeParameter(payload, deviceConfig)));
                break;
            }
            case GET_PID: {
                pidCc = CommandCode.GET_PID_REPLY;
                if (moduleValue) {
                    byte[] written = readStoredValue(modulePid);
                    outBb.put(payload, 0, 4).put(written != null ? written : MODULE_VALUES.get(modulePid));
                    break;
                }
                PidDefinition rcDef = decodeParameter(payload, deviceConfig);
                var keys = new HashSet<>(Collections.singletonList(rcDef));
                // Supplied data replaces the generated value, but the encoded parameter still
                // comes first; a generated record already starts with it.
                byte[] dataPayload = data != null ? ByteCodec.concat(ByteUtils.pidToBytes(rcDef), data) : encodeValues(keys, deviceConfig, module);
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
                // The app reads this device's PIDs from the firmware definition firmware_137.
                // The 4-byte version field: major, then minor 0 (a module's reply must hold all 4),
                // then the meter's firmware identification, which decides its features.
                byte[] pV = data != null ? data : ByteCodec.concat(PARAMETER_VERSION, FIRMWARE_IDENTIFICATION.getBytes());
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

                byte[] pidPayload = data != null ? data : encodeValues(keys, deviceConfig, module);
                outBb.put(pidPayload);
                break;
            }
            case DIAGNOSTIC_DATA_REQUEST: {

                pidCc = CommandCode.DIAGNOSTIC_DATA_REQUEST_REPLY;
                // The payload needs 6 little-endian bytes: section, start and length. Fewer bytes
                // throw BufferUnderflowException, which is not caught here.
                ByteBuffer bRc = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                // Section: 0 manual, 1 automatic, 2 fingerprint diagnosis.
                short section = bRc.getShort();
                short start = bRc.getShort();
                short length = bRc.getShort();
                byte[] diagData = data != null ? data : buildDiagnosticData(section, start, length);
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
            // The change commands keep their value for the PID that reads it back.
            case CHANGE_FLOW_SENSOR_INSTALLATION: {
                pidCc = CommandCode.CHANGE_FLOW_SENSOR_INSTALLATION_REPLY;
                storeValue(PidDefinition.fromKey(MeterParameter.FlowSensorInstallation, deviceConfig).getPid(), payload);
                break;
            }
            case CHANGE_WIRED_BAUDRATE: {
                pidCc = CommandCode.CHANGE_WIRED_BAUDRATE_REPLY;
                PidDefinition baudRate = PidDefinition.fromKey(MeterParameter.BaudrateWired, deviceConfig);
                storeValue(baudRate.getPid(), Arrays.copyOf(payload, baudRate.getLength()));
                break;
            }
            case ACCESS_CONTROL_END_USER: {
                pidCc = CommandCode.ACCESS_CONTROL_END_USER_REPLY;
                // END_USER (4) from now on.
                storeValue(PidDefinition.fromKey(MeterParameter.AccessLevel, deviceConfig).getPid(), new byte[]{4});
                break;
            }
            case DIAGNOSTIC_ACTION_REQUEST: {
                pidCc = CommandCode.DIAGNOSTIC_ACTION_REQUEST_REPLY;
                // Action 2 measures once and answers the signal-to-noise ratio up and down and the
                // noise level up and down (little-endian u16 each); action 1 starts a diagnosis run
                // and answers nothing.
                if (payload.length > 0 && payload[0] == 2) {
                    outBb.put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) randomValue(1800, 2300, 0)).putShort((short) randomValue(1700, 2200, 0))
                            .putShort((short) randomValue(40, 55, 0)).putShort((short) randomValue(42, 58, 0)).array());
                }
                break;
            }
            case RE_VERIFICATION_RESET: {
                pidCc = CommandCode.RE_VERIFICATION_RESET_REPLY;
                break;
            }
            case PULSE_OUT_GET_CONFIGURATION_REQUEST: {
                pidCc = CommandCode.PULSE_OUT_GET_CONFIGURATION_REPLY;
                // 5 Hz, every 15 s, default configuration on, both output kinds; output one heat
                // in kWh at 1 a pulse, output two cool in m3 at 10 a pulse.
                outBb.order(ByteOrder.LITTLE_ENDIAN);
                outBb.put(new byte[]{5, 0x0F, 1, 2, 1, 4});
                outBb.putShort((short) 1);
                outBb.put(new byte[]{2, 2});
                outBb.putShort((short) 10);
                break;
            }
            case GET_DAILY_LOG_REQUEST: {
                pidCc = CommandCode.GET_DAILY_LOG_REPLY;
                outBb.put(buildDailyLog(payload));
                break;
            }
            case PULSE_IN_GET_VOL_REQUEST: {
                pidCc = CommandCode.PULSE_IN_GET_VOL_REPLY;
                // The channel asked for, then its volume in millionths of m3 (12.345678).
                outBb.order(ByteOrder.LITTLE_ENDIAN);
                outBb.put(payload.length > 0 ? payload[0] : 0);
                outBb.putLong(12345678L);
                break;
            }
            case PULSE_IN_GET_CONFIGURATION_REQUEST: {
                pidCc = CommandCode.PULSE_IN_GET_CONFIGURATION_REPLY;
                // A configuration follows (0), the channel asked for, then input one: on, own M-Bus
                // address 12345678 (BCD), water meter, m3, 3 decimals, 2.5 l a pulse, 12.345678 m3;
                // input two: off, address 0, the same meter.
                boolean one = payload.length > 0 && payload[0] == 1;
                outBb.order(ByteOrder.LITTLE_ENDIAN);
                outBb.put(new byte[]{0, (byte) (payload.length > 0 ? payload[0] : 0), (byte) (one ? 1 : 0)});
                outBb.putInt(one ? 0x12345678 : 0);
                outBb.put(new byte[]{7, 0, 1, 3});
                outBb.putInt(2500);
                outBb.putLong(one ? 12345678L : 0L);
                break;
            }
            case GET_MBUS_RECORD_SIZES: {
                pidCc = CommandCode.GET_MBUS_RECORD_SIZES_REPLY;
                // The telegram limit, then the sizes of the first fifteen registers.
                outBb.put(new byte[]{(byte) 200, 12, 10, 6, 6, 8, 8, 6, 6, 6, 6, 6, 7, 7, 7, 6});
                break;
            }
            case NB_IOT_CONNECT_REQUEST: {
                pidCc = CommandCode.NB_IOT_CONNECT_REPLY;
                // 0: connection accepted.
                outBb.put((byte) 0);
                break;
            }
            case NB_IOT_STATUS_INFORMATION_REQUEST: {
                pidCc = CommandCode.NB_IOT_STATUS_INFORMATION_REPLY;
                // Update completed, no error, 3.6 V, then the averages: tx power, SNR, ECL, RSSI.
                outBb.order(ByteOrder.LITTLE_ENDIAN);
                outBb.put(new byte[]{2, 0});
                outBb.putShort((short) 3600);
                outBb.putFloat(10.5f);
                outBb.putFloat(12.25f);
                outBb.putFloat(0f);
                outBb.putFloat(-85f);
                break;
            }
            case GET_TARIFF_CONFIGURATION_REQUEST: {
                pidCc = CommandCode.GET_TARIFF_CONFIGURATION_REQUEST_REPLY;
                // The 24-byte tariff record (LimitSource), the one written last if there is one.
                byte[] tariffs = readStoredValue(CommandCode.SET_TARIFF_CONFIGURATION_REQUEST.getCode());
                if (tariffs == null) {
                    // Tariff one: energy, by power, upper limit 25 on; tariff two: volume, by
                    // supply temperature, lower limit 40 on. The other two limits are off.
                    outBb.order(ByteOrder.LITTLE_ENDIAN);
                    outBb.putFloat(0f).putFloat(25f).putFloat(40f).putFloat(0f);
                    outBb.put(new byte[]{3, 0, 4, 3, 0, 1, 1, 0});
                } else {
                    outBb.put(tariffs);
                }
                break;
            }
            case SET_TARIFF_CONFIGURATION_REQUEST: {
                pidCc = CommandCode.SET_TARIFF_CONFIGURATION_REQUEST_REPLY;
                // Kept under the command's code for the next GET_TARIFF_CONFIGURATION_REQUEST.
                storeValue(CommandCode.SET_TARIFF_CONFIGURATION_REQUEST.getCode(), payload);
                break;
            }
            case SET_MBUS_RECORDS: {
                pidCc = CommandCode.SET_MBUS_RECORDS_REPLY;
                // The register codes are kept eight to a data record, reversed in each as the app
                // writes them without extended records, so DataRecordOne to Three read them back.
                MeterParameter[] dataRecords = {MeterParameter.DataRecordOne, MeterParameter.DataRecordTwo, MeterParameter.DataRecordThree};
                for (int r = 0; r < dataRecords.length; r++) {
                    byte[] record = new byte[8];
                    for (int i = 0; i < 8 && r * 8 + i < payload.length; i++) {
                        record[7 - i] = payload[r * 8 + i];
                    }
                    storeValue(PidDefinition.fromKey(dataRecords[r], deviceConfig).getPid(), record);
                }
                break;
            }
            // The nested module reply is fetched with REQUEST_MODULE_RESPONSE, so it comes as data.
            case REQUEST_MODULE_RESPONSE: {
                pidCc = CommandCode.REQUEST_MODULE_RESPONSE_REPLY;
                outBb.put(data != null ? data : new byte[0]);
                break;
            }
            // Other command codes get their reply code (the request code plus one) with an empty
            // payload. One without a listed reply code gets the error reply.
            default: {
                pidCc = CommandCode.fromCode(reqPidCc.getCode() + 1);
                if (pidCc == CommandCode.ERROR_REPLY) {
                    outBb.put((byte) refusal.getCode());
                }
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
     * The 4-byte parameter version of the simulated meter and of its module: major 137, minor 0.
     */
    public static final byte[] PARAMETER_VERSION = ByteCodec.concat(app.director.bits.ProtocolVersion.toBytes((short) 137), new byte[2]);

    /**
     * The firmware identification the simulated meter names after its parameter version
     * (FirmwareVersion.FW014C2624). Its module names none there; the app asks for the module's
     * FWIdentification instead.
     */
    private static final String FIRMWARE_IDENTIFICATION = "014C2624";

    /**
     * PIDs that only the simulated module knows (ModuleSetupEditPulse reads them), with their
     * values until SET_PID writes others: the accumulated volumes of pulse inputs one and two in
     * millionths of m3, then their values a pulse in thousandths of a litre, as the pulse input
     * configuration gives them (input one 12.345678 m3 at 2.5 l a pulse, input two off).
     */
    private static final Map<Integer, byte[]> MODULE_VALUES = Map.of(
            0x01343018, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(12345678L).array(),
            0x01343019, new byte[8],
            0x29243001, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2500).array(),
            0x29243002, new byte[4]);

    /**
     * The values written to the simulated meter (SET_PID and the change commands), one a PID (the
     * tariff record under its command's code), so the next read returns them. A new simulated
     * meter starts from the generated values again.
     */
    private static final Map<Integer, byte[]> writtenValues = new ConcurrentHashMap<>();

    public static void forgetWrittenValues() {
        writtenValues.clear();
    }

    private static void storeValue(int pid, byte[] value) {
        writtenValues.put(pid, value);
    }

    /**
     * The value last written for the PID, or null when none was.
     */
    private static byte[] readStoredValue(int pid) {
        return writtenValues.get(pid);
    }

    /**
     * The identification of the module plugged into the simulated meter: the code of the module
     * definition (MODULE_<code>_<major>) present in the app's firmware folder, the first by name
     * when there are several; null when there is none.
     */
    private static String moduleIdentification() {
        String[] names = FileFirmwareSource.getFirmwareDirectory().list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        for (String name : names) {
            String[] parts = name.split("_");
            if (parts.length == 3 && parts[0].equals("MODULE")) {
                return parts[1];
            }
        }
        return null;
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
        return buildReply(frame, null, 0, deviceConfig, false);
    }

    /**
     * Generates the module's default reply to a command frame nested in MODULE_COMMAND.
     *
     * @param frame        The nested command frame, with a gateway byte in front.
     * @param deviceConfig The device configuration to use when building the reply.
     * @return Byte array containing the generated response.
     */
    public static byte[] buildModuleReply(final byte[] frame, final Device deviceConfig) {
        return buildReply(frame, null, 0, deviceConfig, true);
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
        return buildReply(frame, data, 0, deviceConfig, false);
    }
}
