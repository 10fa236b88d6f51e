package app.heartbeat;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Component factory for {@link HeartbeatInfo}.
 */
final class HeartbeatComponentFactory implements ComponentFactory {
  /**
   * Stateless, so one shared instance serves every request; each call to create builds a new
   * HeartbeatInfoImpl.
   */
  private static final HeartbeatComponentFactory INSTANCE = new HeartbeatComponentFactory();

  private HeartbeatComponentFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // The entry set taken from the container is formatted once, in the HeartbeatInfoImpl
    // constructor, and is not read again.
    return new HeartbeatInfoImpl(
            container.setOf(HeartbeatEntry.class),
            HeartbeatStore.getInstance());
  }
}
