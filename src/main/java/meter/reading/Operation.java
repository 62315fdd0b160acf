/*
 * Base for meter operations: each holds the MeterProfile it works with and reports completion
 * through isFinished, while static helpers wrap error codes and command lists into result objects.
 */
package meter.reading;

import app.reader.errors.EnumResult;
import app.reader.errors.ErrorCode;
import app.reader.errors.ListResult;

import java.util.List;

public abstract class Operation {
    private MeterProfile handler;

    public MeterProfile getHandler() {
        return handler;
    }
    public void setHandler(MeterProfile handler) {
        this.handler = handler;
    }

    public static EnumResult resultOf(ErrorCode resultCode) {
        return new EnumResult(resultCode);
    }

    public static ListResult resultOfList(List<String> commands) {
        return new ListResult(commands);
    }

    /**
     * The three PID errors collapse to INVALID_PID; the access level and not-implemented errors
     * get their own codes, and every other protocol error becomes GENERAL_FAILURE.
     */
    public static EnumResult resultOfError(app.meter.protocol.ErrorCode error) {
        switch(error) {
            case PID_INVALID:
            case PID_INVALID_SIZE:
            case PID_NOT_ALLOCATED_IN_RAM_OR_EEPROM:
                return new EnumResult(ErrorCode.INVALID_PID);
            case TOO_LOW_ACCESS_LEVEL:
                return new EnumResult(ErrorCode.TOO_LOW_ACCESS_LEVEL);
            case FEATURE_NOT_IMPLEMENTED:
                return new EnumResult(ErrorCode.DISABLED_FEATURE);
            default:
                return new EnumResult(ErrorCode.GENERAL_FAILURE);
        }
    }

    public abstract boolean isFinished();
}
