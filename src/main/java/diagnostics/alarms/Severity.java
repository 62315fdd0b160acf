/*
 * Declaration order matters: AlarmReport.setStatus treats lower ordinals as more severe.
 */
package diagnostics.alarms;

public enum Severity {
    ALARM,
    ATTENTION,
    OK
}
