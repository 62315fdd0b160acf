package diagnostics.alarms;

import java.util.ArrayList;

/**
 * Holding the most severe alarm status plus the alarm messages collected for it
 */
public class AlarmReport {

    /**
     * Starts at OK, the least severe, so any ALARM or ATTENTION passed to setStatus replaces it.
     */
    private Severity status = Severity.OK;
    private ArrayList<AlarmType> messages = new ArrayList<>();

    /**
     * Messages are kept in arrival order. Duplicates are not filtered.
     */
    public void addMessage(AlarmType message) {
        this.messages.add(message);
    }

    public ArrayList<AlarmType> getMessages() {
        return messages;
    }

    public Severity getStatus() {
        return status;
    }

    // Only raises the severity: a lower ordinal is more severe
    public void setStatus(Severity status) {
        if (status.ordinal() < this.status.ordinal()) {
            this.status = status;
        }
    }
}
