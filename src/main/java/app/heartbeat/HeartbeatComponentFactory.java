package app.heartbeat;

/**
 * Component factory for {@link HeartbeatInfo}.
 */
final class HeartbeatComponentFactory implements com.google.firebase.components.g_2 {
  /**
   * Stateless, so one shared instance serves every request; each call to a builds a new
   * HeartbeatInfoImpl.
   */
  private static final HeartbeatComponentFactory INSTANCE = new HeartbeatComponentFactory();

  private HeartbeatComponentFactory() {}

  public static com.google.firebase.components.g_2 getInstance() {
    return INSTANCE;
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    // The entry set taken from the container is formatted once, in the HeartbeatInfoImpl
    // constructor, and is not read again.
    return new HeartbeatInfoImpl(
            container.c(HeartbeatEntry.class),
            HeartbeatStore.getInstance());
  }
}
