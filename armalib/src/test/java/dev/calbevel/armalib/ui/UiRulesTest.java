/*
 * Unit checks for pure UI rules that need no host. Artwork.contentBounds trims letterbox bars and
 * transparent margins from an ARGB frame. Artwork.fit scales a picture into a box and centres it.
 * TextMarquee.offset gives an overflowing label's scroll position over time. PublicAddress decides
 * which IP addresses count as public.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.core.ui.Artwork;
import dev.calbevel.armalib.core.ui.PublicAddress;
import dev.calbevel.armalib.core.ui.TextMarquee;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UiRulesTest {
    /**
     * A width-by-height ARGB buffer in row-major order, every pixel set to fill.
     */
    private static int[] frame(int width, int height, int fill) {
        int[] argb = new int[width * height];
        Arrays.fill(argb, fill);
        return argb;
    }

    @Test
    void contentBoundsDropsBarsAndTransparentMarginsAndKeepsAFrameWithNone() {
        // 6x4 black with a 2x2 picture (noisy black bars, as a JPEG leaves them) at (3, 1).
        int[] letterboxed = frame(6, 4, 0xFF000000);
        // Pixel (5,0) is near-black noise in the top bar and must still count as bar.
        letterboxed[5] = 0xFF050307;
        // In a 6-wide frame, indices 9, 10, 15 and 16 are (3,1), (4,1), (3,2) and (4,2): a 2x2
        // block at (3,1).
        for (int i : new int[] {9, 10, 15, 16}) letterboxed[i] = 0xFFFF8800;
        assertEquals(new Artwork.Bounds(3, 1, 2, 2), Artwork.contentBounds(letterboxed, 6, 4));

        int[] clear = frame(3, 3, 0x00FFFFFF);
        clear[4] = 0xFF123456;
        // Fully transparent pixels are trimmed too, leaving only the centre pixel of the 3x3.
        assertEquals(new Artwork.Bounds(1, 1, 1, 1), Artwork.contentBounds(clear, 3, 3));

        int[] full = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        assertEquals(new Artwork.Bounds(0, 0, 2, 2), Artwork.contentBounds(full, 2, 2));
        // A frame that is all bar keeps its full size instead of collapsing to nothing.
        assertEquals(new Artwork.Bounds(0, 0, 5, 3), Artwork.contentBounds(frame(5, 3, 0xFF000000), 5, 3));
    }

    @Test
    void fitKeepsTheAspectAndCentres() {
        // A 2:1 picture in a 50x50 box becomes 50x25, with y = 20 + (50 - 25) / 2 = 32.5.
        assertEquals(new Artwork.Box(10, 32.5, 50, 25), Artwork.fit(200, 100, 10, 20, 50, 50));
        // A 1:2 picture in a 50x30 box becomes 15x30, with x = 10 + (50 - 15) / 2 = 27.5.
        assertEquals(new Artwork.Box(27.5, 20, 15, 30), Artwork.fit(1, 2, 10, 20, 50, 30));
    }

    @Test
    void theMarqueeHoldsScrollsHoldsAndReturns() {
        assertEquals(0, TextMarquee.offset(60, 1.0));
        // After HOLD the offset grows at SPEED, so 30 / SPEED later it has reached 30.
        assertEquals(30, TextMarquee.offset(60, TextMarquee.HOLD + 30 / TextMarquee.SPEED));
        // Past the full 60 the offset stays capped at the overflow.
        assertEquals(60, TextMarquee.offset(60, TextMarquee.HOLD + 60 / TextMarquee.SPEED + 1.0));
        int previous = 60;
        // On the way back the offset never rises and never drops below 0.
        for (double t = 2 * TextMarquee.HOLD + 2.0; t < 2 * TextMarquee.HOLD + 4.0; t += 0.1) {
            int offset = TextMarquee.offset(60, t);
            assertTrue(offset <= previous && offset >= 0);
            previous = offset;
        }
        assertEquals(0, TextMarquee.offset(60, 2 * TextMarquee.HOLD + 4.0 + 0.5));
        // Zero overflow never scrolls.
        assertEquals(0, TextMarquee.offset(0, 3.0));
    }

    @Test
    void onlyGlobalUnicastAddressesArePublic() throws Exception {
        for (String local : new String[] {"127.0.0.1", "0.0.0.0", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1",
                "100.64.0.1", "224.0.0.1", "255.255.255.255", "::1", "::", "fd00::1", "fe80::1", "ff02::1",
                "2001:db8::1", "::ffff:10.0.0.1", "2002:c0a8:0101::1", "64:ff9b::7f00:1"}) {
            // Each of these is loopback, unspecified, private, link-local, shared, multicast,
            // broadcast or documentation space, or wraps such an address via IPv4 mapping, 6to4 or
            // the NAT64 prefix.
            assertFalse(PublicAddress.isPubliclyRoutable(InetAddress.getByName(local)), local);
        }
        for (String open : new String[] {"8.8.8.8", "100.128.0.1", "172.32.0.1", "2606:4700::1111", "64:ff9b::808:808"}) {
            assertTrue(PublicAddress.isPubliclyRoutable(InetAddress.getByName(open)), open);
        }
    }
}
