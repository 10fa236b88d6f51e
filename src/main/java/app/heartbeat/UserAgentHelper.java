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
      return g.a_2.f.toString();
    } catch (NoClassDefFoundError ignored) {
      return null;
    }
  }
}
