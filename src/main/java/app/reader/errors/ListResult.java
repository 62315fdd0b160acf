/*
 * Carries a list of names as an operation result that always reports itself unfinished, unlike
 * EnumResult.
 */
package app.reader.errors;

import meter.reading.Operation;

import java.util.List;

public class ListResult extends Operation {

    private final List<String> names;

    public ListResult(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
