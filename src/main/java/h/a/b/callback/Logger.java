package h.a.b.callback;

/**
 * Subclasses must implement all five outcomes; each one receives a tag and a message.
 */
public abstract class Logger {
    public abstract void onSuccess(String tag, String message);

    public abstract void onFailure(String tag, String message);

    public abstract void onProgress(String tag, String message);

    public abstract void onCancel(String tag, String message);

    public abstract void onTimeout(String tag, String message);
}
