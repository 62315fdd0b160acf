/*
 * Abstract description of how to read one meter. Subclasses build the request for each page and
 * name the records and fields involved; the device configuration and mapping are injected through
 * setters. Defaults accept every error, declare no optional records or fields, report
 * ErrorCode.NONE for any page, and treat an extension as supported when it is non-null with a
 * valid length.
 */
package meter.reading;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.director.bits.SonoDeviceConfiguration;
import app.meter.protocol.CommandCode;
import app.meter.protocol.Response2;
import app.reader.errors.ErrorCode;

public abstract class MeterProfile {

    protected SonoDeviceConfiguration deviceInfo;
    protected Device mapping;

    public SonoDeviceConfiguration getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Checks only the optional lists, so a profile with mandatory records or fields but no
     * optional ones returns false.
     */
    public boolean hasFields() {
        return this.getOptionalFields().length > 0 || this.getOptionalRecords().length > 0;
    }

    public abstract byte[] buildRequest(int page, Device mapp);
    public abstract CommandCode[] getRecords();
    public abstract MeterParameter[] getFields();
    public boolean acceptsError(ErrorCode errorCode) {
        return true;
    }
    public CommandCode[] getOptionalRecords() {
        return new CommandCode[0];
    }
    public MeterParameter[] getOptionalFields() {
        return new MeterParameter[0];
    }

    public void setDeviceInfo(SonoDeviceConfiguration deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMapping(Device mapping) {
        this.mapping = mapping;
    }

    public ErrorCode resolveState(int page, Device map) {
        return ErrorCode.NONE;
    }

    public boolean isSupported(Response2 extension) {
        return extension != null && extension.isLengthValid();
    }
}
