package app.log;

/**
 * Writes log messages to their destination, for a {@link ForwardingLogHandler}.
 */
public interface LogWriter {
  void log(int priority, String tag, String message);
}
