package app.heartbeat;

/** One heartbeat: a user agent and the date it was seen. */
public final class HeartbeatEntry {
  private final String userAgent;
  private final String date;

  public HeartbeatEntry(String userAgent, String date) {
    this.userAgent = userAgent;
    this.date = date;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getDate() {
    return date;
  }
}
