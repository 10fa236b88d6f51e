package app.log;

/**
 * Implementation of Log-output, responsible for combining a string message and a Throwable
 * together and forwarding it to a backing implementation.
 */
public interface LoggerBackend  {
  /**
   * Removes all {@link LogHandler}s.
   */
  void clearHandlers();
  /**
   * Adds a {@link LogHandler} which will receive every log until all handlers are cleared.
   */
  void addHandler(LogHandler handler);

  /**
   * Sends a message to the log with priority {@code level} and a tag of {@code tag}.
   * Additionally, the {@code Throwable}'s stack trace will be printed to the log after the
   * message, if available.
   */
  void println(int level, String tag, String message, Throwable t);
}
