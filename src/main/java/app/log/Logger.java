package app.log;

/**
 * Static front end that passes log messages to a shared {@link LoggerBackend}.
 */
public final class Logger {

  /**
   * One static backend shared by all callers, so handlers added anywhere receive every message.
   */
  private static LoggerBackend backend = new DefaultLoggerBackend();

  /**
   * Adds a {@link LogHandler} that receives every logged message.
   *
   * @param handler the new {@link LogHandler} to use
   */
  public static void addHandler(LogHandler handler) {
    // A null handler throws NullPointerException before the backend is touched.
    backend.addHandler(LogUtils.requireNonNull(handler));
  }

  /**
   * Removes all configured {@link LogHandler}s.
   */
  public static void clearHandlers() { backend.clearHandlers(); }

  /**
   * Sends a message to the log with priority {@code level} and a tag of {@code tag}.
   * Additionally, the {@code Throwable}'s stack trace will be appended to the message.
   */
  public static void println(int level, String tag, String message, Throwable t) {
    // The message and stack trace are combined in the backend, not here.
    backend.println(level, tag, message, t);
  }

}
