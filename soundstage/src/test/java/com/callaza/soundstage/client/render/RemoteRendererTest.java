/*
 * Bakes the remote's body and icon meshes through a geometry sink into a node storage, then checks
 * the winding of each upward-facing quad. Each group of four vertices is a quad; the sign of the
 * x/z cross product of its edges from the first corner flags quads that wind the wrong way.
 */
package com.callaza.soundstage.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.screens.UiStage;
import com.mojang.blaze3d.vertex.PoseStack;

import host.ExampleHost;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.junit.jupiter.api.Test;

/** The remote's meshes, as its item renderer bakes them, under a culling render type: an upward face winds upward. */
class RemoteRendererTest {

    @Test
    void everyUpwardFaceOfTheRemoteWindsUpward() throws Exception {
        ExampleHost host = UiStage.joined("UiRemote", 50400, 100);
        SubmitNodeStorage into = new SubmitNodeStorage();
        ExampleHost.call(host.client, () -> {
            GeometrySink sink = GeometrySinks.submit(new PoseStack(), into);
            RemoteRenderer.body(SpeakerFinish.DEFAULT, sink, 0xF000F0, OverlayTexture.NO_OVERLAY);
            RemoteRenderer.icon(SpeakerFinish.DEFAULT, sink, 0xF000F0, OverlayTexture.NO_OVERLAY);
            return null;
        });
        int away = 0, up = 0;
        for (SubmitNodeStorage.Geometry geometry : into.geometry()) {
            List<SubmitNodeStorage.Vertex> v = geometry.vertices();
            // A trailing partial group is skipped; for example, 10 vertices give quads at 0 and 4,
            // and the last two vertices are dropped.
            for (int q = 0; q + 3 < v.size(); q += 4) {
                SubmitNodeStorage.Vertex a = v.get(q), b = v.get(q + 1), c = v.get(q + 2);
                // Only the first corner's normal decides whether a quad counts as upward.
                if (a.normalY() < 0.99f) continue;
                up++;
                // Seen from above, the corners turn counter-clockwise: the edges' cross product points up.
                if ((c.x() - a.x()) * (b.z() - a.z()) - (b.x() - a.x()) * (c.z() - a.z()) < -1e-9f) away++;
            }
        }
        // Requiring up > 0 stops the test passing when nothing upward was baked.
        assertTrue(up > 0 && away == 0, away + " of " + up + " upward faces wind downward");
    }
}
