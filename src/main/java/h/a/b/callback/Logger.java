package h.a.b.callback;

/**
 * Subclasses must implement all five levels; each one receives a tag and a message.
 */
public abstract class Logger {
    public abstract void debug(String tag, String message);

    public abstract void error(String tag, String message);

    public abstract void warn(String tag, String message);

    public abstract void verbose(String tag, String message);

    public abstract void info(String tag, String message);

    public void log(String tag, String message) {
        debug(tag, message);
    }
}
