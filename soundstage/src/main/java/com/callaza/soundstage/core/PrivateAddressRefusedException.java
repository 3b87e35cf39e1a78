package com.callaza.soundstage.core;

import java.net.UnknownHostException;

/**
 * A host refused because it resolves only to non-public addresses. It is an
 * {@link UnknownHostException} so it passes through both a DNS resolver and a connection operator
 * unchanged, and so HTTP clients treat it as the host being unreachable.
 */
public final class PrivateAddressRefusedException extends UnknownHostException {

    private final boolean platform;

    /**
     * @param platform true when a platform source's resolver refused the host, false for the
     *                 operator screen
     */
    public PrivateAddressRefusedException(String message, boolean platform) {
        super(message);
        this.platform = platform;
    }

    /** Whether a platform source refused the host, which points at the server's DNS rather than the link. */
    public boolean platform() {
        return platform;
    }
}
