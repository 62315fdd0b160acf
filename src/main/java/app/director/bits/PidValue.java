package app.director.bits;

/**
 * Holds a parameter and its textual value. Encoding is deferred until `infuse` supplies a device,
 * whose definition may be missing, giving null.
 */
public class PidValue {
    private final MeterParameter genericPID;
    private final String value;

    public PidValue(MeterParameter genPid, String value) {
        this.genericPID = genPid;
        this.value = value;
    }

    public MeterParameter getGenericPID() {
        return genericPID;
    }

    public PidPayload infuse(Device device) {
        return PidPayload.prepare(genericPID, value, device);
    }
}
