/*
 * Checks the header that the heartbeat info component builds from the HeartbeatEntry values
 * contributed into the runtime's set. Entries are joined as user-agent/date pairs separated by
 * single spaces, in either order, and an empty set gives an empty string. A last test ties the
 * user agent helper to the Kotlin runtime version.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import org.junit.Test;

public class HeartbeatInfoImplTest {

  /**
   * Each test starts from a builder that already holds the info component, then adds its own
   * entries before build.
   */
  private static ComponentRuntime.Builder runtime() {
    return ComponentRuntime.builder(Runnable::run).addComponent(HeartbeatInfoImpl.getComponent());
  }

  @Test
  public void headerJoinsTheContainersEntries() {
    ComponentRuntime container = runtime()
        .addComponent(Component.intoSet(new HeartbeatEntry("ua1", "d1"), HeartbeatEntry.class))
        .addComponent(Component.intoSet(new HeartbeatEntry("ua2", "d2"), HeartbeatEntry.class))
        .build();

    String header = container.get(HeartbeatInfo.class).getHeartbeatHeader();

    // The container's set has no fixed order.
    assertTrue(header, header.equals("ua1/d1 ua2/d2") || header.equals("ua2/d2 ua1/d1"));
  }

  @Test
  public void oneEntryHasNoSeparator() {
    ComponentRuntime container = runtime()
        .addComponent(Component.intoSet(new HeartbeatEntry("ua", "2024-01-02"), HeartbeatEntry.class))
        .build();

    assertEquals("ua/2024-01-02", container.get(HeartbeatInfo.class).getHeartbeatHeader());
  }

  @Test
  public void noEntriesGiveAnEmptyHeader() {
    assertEquals("", runtime().build().get(HeartbeatInfo.class).getHeartbeatHeader());
  }

  @Test
  public void userAgentIsTheKotlinRuntimeVersion() {
    assertEquals(kotlin.KotlinVersion.CURRENT.toString(), UserAgentHelper.getUserAgent());
  }
}
