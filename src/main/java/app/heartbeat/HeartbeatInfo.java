package app.heartbeat;

/** The heartbeat header a component publishes. */
public interface HeartbeatInfo {
  /** Entries as "userAgent/date", separated by single spaces. */
  String getHeartbeatHeader();
}
