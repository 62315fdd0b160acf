/*
 * Wraps an ErrorCode as an operation result that always reports itself finished.
 */
package app.reader.errors;

import meter.reading.Operation;

public class EnumResult extends Operation {

    private final ErrorCode code;

    public EnumResult(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    @Override
    public String toString() {
        // isFinished is always true here, so toString returns the code's constant name unless a
        // subclass overrides isFinished.
        if (isFinished()) {
            return getCode().toString();
        }

        return super.toString();
    }

    @Override
    public boolean isFinished() {
        return true;
    }
}
