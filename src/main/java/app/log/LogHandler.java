package app.log;

/**
 * Receives the messages that {@link Logger} sends to its {@link LoggerBackend}.
 */
public interface LogHandler {
  /**
   * Handles one message; called only when {@link #isLoggable} accepted its priority and tag.
   */
  void log(int priority, String tag, String message);

  boolean isLoggable(int priority, String tag);
}
