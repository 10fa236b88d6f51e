package app.log;

/**
 * A {@link LogHandler} that forwards log messages to a {@link LogWriter}.
 */
public class ForwardingLogHandler implements LogHandler {

  private final LogWriter delegate;

  /**
   * Creates a new instance which forwards log messages to {@code delegate}.
   */
  public ForwardingLogHandler(LogWriter delegate) {
    // A null delegate fails here with a NullPointerException rather than on the first log call.
    this.delegate = LogUtils.requireNonNull(delegate);
  }

  /**
   * {@inheritDoc}
   *
   * The message is forwarded to the {@link LogWriter} without question.
   */
  @Override
  public void log(int priority, String tag, String message) {
    delegate.log(priority, tag, message);
  }

  /**
   * {@inheritDoc}
   *
   * This implementation always returns true.
   */
  @Override
  public boolean isLoggable(int priority, String tag) {
    // Since every priority and tag is accepted, the backend never filters messages for this
    // handler.
    return true;
  }
}
