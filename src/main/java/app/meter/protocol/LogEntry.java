package app.meter.protocol;

import app.director.bits.Device;
import app.director.bits.SonoDeviceConfiguration;
import app.reader.format.ReadingFormatter;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Abstract base class for a log entry read from the device.
 * <p>
 * This class holds common properties and behavior for different types of logs
 * (error, change, and accounting logs). It is responsible for parsing the
 * common header of a log entry and validating its CRC checksum. Subclasses
 * implement the specific parsing logic for their payload.
 */
public abstract class LogEntry implements Serializable {
    final Device device;
    private final boolean checksumValid;
    final ReadingFormatter source;
    private final ProtocolVersion version;

    /**
     * Constructs a log entry by parsing the header and payload, and validating the checksum.
     *
     * @param dataWithCrc         Raw log entry data, including the CRC checksum.
     * @param device              The device associated with this log entry.
     * @param deviceConfiguration Unused in the implementation.
     * @param source              Reference to the reading source for additional context.
     */
    LogEntry(byte[] dataWithCrc, Device device, final SonoDeviceConfiguration deviceConfiguration, ReadingFormatter source) {
        this.source = source;
        this.device = device;

        // The header is 4 bytes: type, version, buffer index and reserved, as LogType.encodeHeader
        // writes them. The type and index bytes are read only to move past them, and the reserved
        // byte is never read. An unknown version code leaves version null.
        ByteBuffer bb = ByteBuffer.wrap(dataWithCrc);
        LogType.fromCode(bb.get());
        version = ProtocolVersion.fromCode(bb.get());
        bb.get();

        // Log checksum check
        byte[] dataWithoutCrc = Arrays.copyOfRange(dataWithCrc, 4, dataWithCrc.length - 4);
        byte[] dataWithoutSignature = Arrays.copyOfRange(dataWithCrc, 4, dataWithCrc.length);
        checksumValid = ByteUtils.hasValidCrc(dataWithoutSignature);

        // Verify the log checksum and parse the payload if valid.
        if (device != null && checksumValid) {
            parse(dataWithoutCrc);
        }
    }

    /**
     * Returns the protocol version associated with this log entry.
     *
     * @return The protocol version.
     */
    public ProtocolVersion getVersion() {
        return version;
    }

    /**
     * Returns whether the checksum of this log entry is valid.
     *
     * @return true if the CRC is valid, false otherwise.
     */
    public boolean isChecksumValid() {
        return checksumValid;
    }

    /**
     * Parses the payload of the log entry. Subclasses must implement this method
     * to handle the specific logic for their log type.
     *
     * @param dataWithoutCrc Payload data without the CRC checksum.
     */
    protected abstract void parse(byte[] dataWithoutCrc);
}
