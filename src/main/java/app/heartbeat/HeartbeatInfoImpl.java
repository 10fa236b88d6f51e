/*
 * Builds a header string from the heartbeat entries the component container injects, formatting
 * them once at construction, and appends the entries held in the shared store each time the header
 * is requested. getComponent registers the type with a dependency on the set of entries and hands
 * creation to the shared factory.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class HeartbeatInfoImpl implements HeartbeatInfo {
  private final HeartbeatStore heartbeatStore;
  private final String heartbeatHeader;

  HeartbeatInfoImpl(Set<HeartbeatEntry> heartbeats, HeartbeatStore heartbeatStore) {
    this.heartbeatHeader = formatHeartbeats(heartbeats);
    this.heartbeatStore = heartbeatStore;
  }

  public static Component<HeartbeatInfo> getComponent() {
    Component.Builder builder = Component.builder(HeartbeatInfo.class);
    builder.add(Dependency.setOf(HeartbeatEntry.class));
    builder.factory(HeartbeatComponentFactory.getInstance());
    return builder.build();
  }

  /**
   * Joins each entry as agent/date with single spaces, for example entries (a, d1) and (b, d2)
   * give "a/d1 b/d2"; an empty set gives "".
   */
  private static String formatHeartbeats(Set<HeartbeatEntry> heartbeats) {
    StringBuilder stringBuilder = new StringBuilder();
    Iterator<HeartbeatEntry> iterator = heartbeats.iterator();
    while (iterator.hasNext()) {
      HeartbeatEntry heartbeatEntry = iterator.next();
      stringBuilder.append(heartbeatEntry.getUserAgent());
      stringBuilder.append('/');
      stringBuilder.append(heartbeatEntry.getDate());
      if (iterator.hasNext()) {
        stringBuilder.append(' ');
      }
    }
    return stringBuilder.toString();
  }

  @Override
  public String getHeartbeatHeader() {
    // Stored entries are appended after a space, so an empty injected set with one stored entry
    // gives " a/d1".
    Set<HeartbeatEntry> storedHeartbeat = heartbeatStore.getHeartbeats();
    if (storedHeartbeat.isEmpty()) {
      return heartbeatHeader;
    } else {
      return heartbeatHeader + " " + formatHeartbeats(storedHeartbeat);
    }
  }
}
