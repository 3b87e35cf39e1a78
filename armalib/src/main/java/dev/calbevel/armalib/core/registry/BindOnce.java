/*
 * Keeps one non-null value that bind sets under the instance lock, while isBound and get read the
 * volatile field without locking; get throws until bind has run.
 */
package dev.calbevel.armalib.core.registry;

/** A value bound once, at registrar commit, and read from any thread after. */
public final class BindOnce<T> {
    private final String label;
    private volatile T value;

    public BindOnce(String label) {
        this.label = label;
    }

    public synchronized void bind(T value) {
        if (this.value != null) throw new IllegalStateException(label + " is already bound");
        // Checked after the already-bound test, so null passed to a bound instance reports it as
        // already bound.
        if (value == null) throw new NullPointerException(label + " bound to null");
        this.value = value;
    }

    public boolean isBound() {
        return value != null;
    }

    public T get() {
        // One volatile read into a local, so the null test and the return use the same value.
        T bound = value;
        if (bound == null) throw new IllegalStateException(label + " is not bound yet");
        return bound;
    }
}
