package app.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link LoggerBackend} that passes each message to every registered
 * {@link LogHandler}.
 */
class DefaultLoggerBackend implements LoggerBackend {
  /**
   * Handlers are called in the order they were added.
   */
  private final List<LogHandler> handlers = new ArrayList<>();

  @Override
  public void clearHandlers() {
    handlers.clear();
  }

  @Override
  public void addHandler(LogHandler handler) {
    handlers.add(LogUtils.requireNonNull(handler));
  }

  /**
   * {@inheritDoc}
   *
   * If a throwable is given, its stack trace is appended to the message.
   */
  @Override
  public synchronized void println(int level, String tag, String message, Throwable t) {
    // With both a message and a throwable, the result is "message : trace". An
    // UnknownHostException in the cause chain gives an empty trace, e.g. "Failed : ".
    if (t != null && message != null) {
      message = message + " : " + LogUtils.getStackTraceString(t);
    }
    if (t != null && message == null) {
      message = LogUtils.getStackTraceString(t);
    }
    // A null or empty result, including a throwable whose trace was suppressed, is replaced so
    // handlers never receive an empty message.
    if (LogUtils.isEmpty(message)) {
      message = "Empty/NULL log message";
    }

    // Each handler decides for itself through isLoggable. A handler that declines is skipped, and
    // the others still run.
    for (LogHandler handler : handlers) {
      if (handler.isLoggable(level, tag)) {
        handler.log(level, tag, message);
      }
    }
  }
}
