/*
 * Checks ArtworkCache on the client thread. A loopback URL yields no image and never reaches a
 * local HTTP server that counts requests. An image put under a key comes back with the rectangle
 * its opaque art occupies and as an ARGB copy.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.core.ui.Artwork;

import host.ExampleHost;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class ArtworkCacheTest {
    @Test
    void aLoopbackUrlIsNeverFetched() throws Exception {
        Minecraft client = ExampleHost.load(Dist.CLIENT).client;
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free loopback port. Each request is counted and answered 404 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            // The client is the executor, so get runs on the client thread; the result is null.
            assertNull(CompletableFuture.supplyAsync(() -> ArtworkCache.get(url), client).join());
            // Gives any background fetch time to hit the server before the count is checked.
            Thread.sleep(500);
            assertNull(CompletableFuture.supplyAsync(() -> ArtworkCache.get(url), client).join());
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aGivenImageIsHeldWithItsPixelsAndWhereItsArtSits() {
        Minecraft client = ExampleHost.load(Dist.CLIENT).client;
        // 4x4, a black bar above and below two rows of opaque red (ABGR 0xFF0000FF).
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 4, 4, true);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) image.setPixelRGBA(x, y, y == 0 || y == 3 ? 0xFF000000 : 0xFF0000FF);
        }
        // put and get run in the same client-thread task.
        ArtworkCache.Art art = CompletableFuture.supplyAsync(() -> {
            ArtworkCache.put("test:cover", image);
            return ArtworkCache.get("test:cover");
        }, client).join();
        // x 0, y 1, width 4, height 2: the two red rows, with the black bars dropped.
        assertEquals(new Artwork.Bounds(0, 1, 4, 2), art.content());
        BufferedImage copy = CompletableFuture.supplyAsync(() -> ArtworkCache.copyImage("test:cover"), client).join();
        // The copy is ARGB, so the ABGR red 0xFF0000FF reads back as 0xFFFF0000; row 3 stays
        // black.
        assertEquals(0xFFFF0000, copy.getRGB(2, 1));
        assertEquals(0xFF000000, copy.getRGB(2, 3));
    }
}
