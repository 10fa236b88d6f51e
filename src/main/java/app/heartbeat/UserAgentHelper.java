package app.heartbeat;

/**
 * Provides methods for User agent
 */
public final class UserAgentHelper {

  /**
   * Returns the current User agent.
   */
  public static String getUserAgent() {
    // Returns null when the class behind the user agent cannot be loaded, so callers must accept
    // null.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError ignored) {
      return null;
    }
  }
}
