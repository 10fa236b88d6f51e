/*
 * Builds a component runtime holding the heartbeat info component and two heartbeat entries
 * contributed into a set, then prints the header built from them.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

/** README example: builds the heartbeat component in a firebase-components runtime. */
public final class HeartbeatExample {
  public static void main(String[] args) {
    // Runnable::run gives the runtime an executor that runs its work on the calling thread.
    ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
        .addComponent(HeartbeatInfoImpl.getComponent())
        .addComponent(Component.intoSet(new HeartbeatEntry("kotlin", "2024-05-01"), HeartbeatEntry.class))
        .addComponent(Component.intoSet(new HeartbeatEntry("fire-core", "2024-05-02"), HeartbeatEntry.class))
        .build();
    System.out.println(runtime.get(HeartbeatInfo.class).getHeartbeatHeader());
  }
}
