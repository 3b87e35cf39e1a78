/*
 * Builds a map key that matches another only when both hold the very same scope object and equal
 * local values; both parts are required non-null at construction.
 */
package com.callaza.soundstage.core;

import java.util.Objects;

/**
 * Identifies {@code local} within the exact scope object supplied, without trusting
 * third-party equality implementations.
 */
public final class IdentityScopedKey<S, L> {

    private final S scope;
    private final L local;

    private IdentityScopedKey(S scope, L local) {
        this.scope = Objects.requireNonNull(scope, "scope");
        this.local = Objects.requireNonNull(local, "local");
    }

    public static <S, L> IdentityScopedKey<S, L> of(S scope, L local) {
        return new IdentityScopedKey<>(scope, local);
    }

    public S scope() {
        return scope;
    }

    public L local() {
        return local;
    }

    @Override
    public boolean equals(Object other) {
        // Scope is compared by reference, never through its equals, so two equal but distinct
        // scopes give distinct keys.
        return this == other || other instanceof IdentityScopedKey<?, ?> key
                && scope == key.scope && local.equals(key.local);
    }

    @Override
    public int hashCode() {
        // Identity hash matches the reference comparison of scope in equals.
        return 31 * System.identityHashCode(scope) + local.hashCode();
    }
}
