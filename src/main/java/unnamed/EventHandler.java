package unnamed;

/** Receives the events of a Publisher topic. */
public interface EventHandler {
    /**
     * id is the Publisher topic widened from short; calls come on the main thread.
     */
    void onEvent(int id, int size, Object object);
}
