/*
 * Holds a reading both as its raw string and as a formatted display string. toString prints both
 * under the label ValueTuple.
 */
package app.reader.format;

public class FormattedValue {

    private final String raw;
    private final String formatted;

    public FormattedValue(String raw, String formatted) {
        this.raw = raw;
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }

    public String getRaw() {
        return raw;
    }

    @Override
    public String toString() {
        return "ValueTuple{" +
                "raw='" + raw + '\'' +
                ", formatted='" + formatted + '\'' +
                '}';
    }
}
