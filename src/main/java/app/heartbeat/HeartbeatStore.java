package app.heartbeat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Process-wide store of heartbeat entries. */
final class HeartbeatStore {
  private static final HeartbeatStore INSTANCE = new HeartbeatStore();

  private final Set<HeartbeatEntry> heartbeats = Collections.synchronizedSet(new LinkedHashSet<>());

  private HeartbeatStore() {}

  static HeartbeatStore getInstance() {
    return INSTANCE;
  }

  /** A copy of the entries held at call time. */
  Set<HeartbeatEntry> getHeartbeats() {
    synchronized (heartbeats) {
      return new LinkedHashSet<>(heartbeats);
    }
  }
}
