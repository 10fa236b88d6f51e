package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Static helpers for the logging classes.
 */
final class LogUtils {
  /**
   * Throws a NullPointerException with no message.
   */
  static <T> T requireNonNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /**
   * Returns the stack trace of {@code tr}, or an empty string if {@code tr} is null or was
   * caused by an {@link UnknownHostException}.
   */
  static String getStackTraceString(Throwable tr) {
    if (tr == null) {
      return "";
    }
    // Walks the whole cause chain, so an UnknownHostException nested at any depth suppresses the
    // entire trace.
    for (Throwable t = tr; t != null; t = t.getCause()) {
      if (t instanceof UnknownHostException) {
        return "";
      }
    }
    // Prints the outermost throwable, which includes its causes.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    tr.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  static boolean isEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }
}
