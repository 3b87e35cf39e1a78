// Stand-in for Blaze3D's platform helpers: opening a link prints it (the host has no browser).
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        System.out.println("[open link] " + uri);
    }
}
