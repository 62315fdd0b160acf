/*
 * Payload categories that CommandCode constants are tagged with for decoding.
 */
package app.meter.protocol;

public enum PayloadType {
    PID, LOG, RAW_DATA, RESERVED, EMPTY_REPLY, ERROR
}
