/*
 * Factory returning a new file-based FirmwareSource on each call.
 */
package firmware.source;

import firmware.file.FileFirmwareSource;

public class FirmwareSources {
    public static FirmwareSource create() {
        return new FileFirmwareSource();
    }
}
