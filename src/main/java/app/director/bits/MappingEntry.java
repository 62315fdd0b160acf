package app.director.bits;

/**
 * Pairs a parameter identifier string with an integer write-access value for one mapping entry.
 */
public class MappingEntry {
    private String pid;
    private int writeAccess;

    public MappingEntry(String PID, int writeAccess) {
        this.pid = PID;
        this.writeAccess = writeAccess;
    }

    public String getPid() {
        return pid;
    }

    public int getWriteAccess() {
        return writeAccess;
    }
}
