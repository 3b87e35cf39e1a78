package dev.calbevel.armalib.core.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A list of listeners of one type, run in registration order.
 *
 * <p>Listeners register at init and are invoked from server, client, network and render threads,
 * so the list is copy-on-write. A listener that throws does not stop the ones after it; once all
 * have run, the first failure is rethrown with the others attached as suppressed.
 */
public final class Event<T> {
    private final String name;
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    private Event(String name) {
        this.name = name;
    }

    /** {@code name} is for diagnostics. */
    public static <T> Event<T> create(String name) {
        return new Event<>(Objects.requireNonNull(name, "name"));
    }

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void invoke(Consumer<? super T> action) {
        RuntimeException failure = null;
        for (T listener : listeners) {
            try {
                action.accept(listener);
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        if (failure != null) throw failure;
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @Override
    public String toString() {
        return "Event[" + name + "]";
    }
}
