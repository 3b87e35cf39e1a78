package dev.calbevel.armalib.core.registry;

/**
 * Open until the loader event it feeds fires; a registration after that is rejected rather than
 * silently lost.
 */
public final class RegistrationWindow {
    private final String what;
    private volatile String closedBy;

    public RegistrationWindow(String what) {
        this.what = what;
    }

    /** Idempotent: the first closer is kept. */
    public synchronized void close(String closedBy) {
        if (this.closedBy == null) this.closedBy = closedBy;
    }

    public void requireOpen(String item) {
        String closer = closedBy;
        if (closer != null) {
            throw new IllegalStateException(item + " came after " + what + " closed with " + closer
                    + "; register it during mod construction");
        }
    }
}
