/*
 * Drives the mod's renderers through the host's level frame and a recording GPU device, then
 * inspects two outputs. The first is geometry and text submitted to the frame; the second is
 * retained mesh draws, read back from their DynamicTransforms uniform buffers. Frame captures both
 * for one rendered frame along with the camera position, and filters them by distance to a block
 * so each assertion looks only at one block's output. The tests place and link blocks with UiStage
 * commands, start or stop playback with SpeakerControlC2SPacket, and assert on needles, woofer
 * offset, screen slices, item models, the shader-pack overlay and pipeline compilation.
 */
package com.callaza.soundstage.render;

import static org.junit.jupiter.api.Assertions.*;

import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;
import com.callaza.soundstage.screens.UiStage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import host.ExampleHost;

import net.irisshaders.iris.api.v0.IrisApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * The renderers the mod registers through the host's client events, run by the host's level frame: what each
 * submits to the frame, and the retained meshes it draws on the (recording) GPU device.
 */
class RenderTest {

    /** One frame: what was submitted, and the GPU draws since the previous take. */
    record Frame(SubmitNodeStorage submitted, List<RenderPass.Draw> draws, Vec3 camera) {
        /**
         * The draws are taken once to discard anything recorded earlier. The second take after
         * renderFrame then holds only this frame's draws. The camera is read on the client thread.
         */
        static Frame of(ExampleHost host) {
            RenderSystem.getDevice().takeDraws();
            SubmitNodeStorage submitted = host.renderFrame(0f);
            return new Frame(submitted, RenderSystem.getDevice().takeDraws(),
                    ExampleHost.call(host.client, () -> host.client.gameRenderer.getMainCamera().position()));
        }

        /**
         * Offsets are relative to the camera, so the camera position is added back and compared
         * with the block's centre (corner plus 0.5), allowing 1.5 on each axis. For example,
         * camera (50000, 2, 100) plus offset (2.5, -0.5, 4.5) is (50002.5, 1.5, 104.5), which is
         * exactly the centre of block (50002, 1, 104).
         */
        boolean near(Vector3f offset, BlockPos pos) {
            return Math.abs(offset.x + camera.x - pos.getX() - 0.5) < 1.5 && Math.abs(offset.y + camera.y - pos.getY() - 0.5) < 1.5
                    && Math.abs(offset.z + camera.z - pos.getZ() - 0.5) < 1.5;
        }

        /** Geometry submitted at the block: its pose puts it within a block of the block's centre. */
        List<SubmitNodeStorage.Geometry> geometry(BlockPos pos) {
            // The pose's translation is its camera-relative position, which is what near expects.
            return submitted.geometry().stream().filter(g -> near(g.pose().getTranslation(new Vector3f()), pos)).toList();
        }

        /** Retained mesh draws at the block, as their DynamicTransforms (model view, colour, model offset). */
        List<ByteBuffer> draws(BlockPos pos) {
            // The buffer is read little-endian. Bytes 48, 52 and 56 are the translation column of
            // the column-major model-view matrix at the start of DynamicTransforms, which is its
            // camera-relative position. Draws without that uniform are not retained meshes and are
            // dropped.
            return draws.stream().filter(d -> d.uniforms().containsKey("DynamicTransforms"))
                    .map(d -> d.uniforms().get("DynamicTransforms").buffer().data().order(ByteOrder.LITTLE_ENDIAN))
                    .filter(b -> near(new Vector3f(b.getFloat(48), b.getFloat(52), b.getFloat(56)), pos)).toList();
        }
    }

    @Test
    void everyRendererRunsOverItsBlockEntityInTheHostsFrame() throws Exception {
        // Placements step by 2 in x from 50002, so the blocks do not touch.
        ExampleHost host = UiStage.joined("UiRender", 50000, 100);
        String[] blocks = {"receiver", "speaker", "satellite_speaker", "center_speaker", "subwoofer", "party_box", "screen"};
        for (int i = 0; i < blocks.length; i++) UiStage.run(host, "place soundstage:" + blocks[i] + " " + (50002 + 2 * i) + " 1 104");
        // Waits until the client has all seven block entities, so the frame includes every
        // renderer.
        UiStage.await("the blocks on the client", () -> ExampleHost.call(host.client, () -> host.client.level.blockEntities().size()) >= 7);
        Frame frame = Frame.of(host);
        for (int i = 0; i < blocks.length; i++) {
            BlockPos pos = new BlockPos(50002 + 2 * i, 1, 104);
            // A block passes if it submitted geometry or drew a retained mesh near itself. Either
            // path counts.
            assertTrue(frame.geometry(pos).size() + frame.draws(pos).size() > 0, blocks[i] + " drew nothing");
        }
    }

    @Test
    void theNeedlesWooferAndPictureSlicesFollowTheMusic() throws Exception {
        ExampleHost host = UiStage.joined("UiMusic", 50200, 100);
        BlockPos r = new BlockPos(50202, 1, 104);
        BlockPos speaker = new BlockPos(50204, 1, 104);
        // Two screens side by side at y 2 form the 2x1 display. The speaker_link is used on the
        // receiver, then the speaker, then one screen, linking the two blocks to the receiver.
        UiStage.run(host, "place soundstage:receiver 50202 1 104", "place soundstage:speaker 50204 1 104",
                "place soundstage:screen 50206 2 104", "place soundstage:screen 50207 2 104",
                "hold soundstage:speaker_link", "use 50202 1 104", "use 50204 1 104", "use 50206 2 104", "hold air");
        // Linking is checked on the client copy of the speaker, since the renderers read that
        // copy.
        UiStage.await("the speaker linked on the client", () -> ExampleHost.call(host.client, () -> host.client.level.getBlockEntity(speaker)
                instanceof com.callaza.soundstage.block.speaker.SpeakerBlockEntity s && s.getReceiverPos() != null));
        Frame silent = Frame.of(host);
        List<SubmitNodeStorage.Vertex> resting = needles(silent, r);
        // The woofer's offset is taken from byte 88 of DynamicTransforms. That is the third
        // component of the model offset, after the 64-byte model view and the 16-byte colour in
        // the order the Frame comment gives. At rest it is zero for every draw.
        assertTrue(silent.draws(speaker).stream().allMatch(b -> b.getFloat(88) == 0f), "a silent woofer at rest");
        // A 50 Hz sine at volume 0.9 for 20 seconds, low and loud enough to move both the needles
        // and the woofer.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.QUEUE,
                UiStage.media("ui-loud.wav", "-f", "lavfi", "-i", "sine=f=50:d=20", "-af", "volume=0.9"), 0));
        // Polling starts only once the client decoder has a stream for this speaker, so silent
        // frames before decoding are not counted.
        UiStage.await("sound at the speaker", () -> AudioDecoder.getReceiver(r) != null && AudioDecoder.getReceiver(r).streams.get(speaker) != null);
        boolean needlesMoved = false, wooferMoved = false;
        // Up to 100 frames, 30 ms apart, stopping as soon as both have moved. A single moved frame
        // is enough for each.
        for (int i = 0; i < 100 && !(needlesMoved && wooferMoved); i++) {
            Frame playing = Frame.of(host);
            // Any change in the needle vertices from their silent positions counts as movement.
            needlesMoved |= !needles(playing, r).equals(resting);
            wooferMoved |= playing.draws(speaker).stream().anyMatch(b -> b.getFloat(88) != 0f);
            Thread.sleep(30);
        }
        // With no picture the 2x1 display shows the now-playing card: each panel draws its own half of it.
        List<SubmitNodeStorage.Geometry> picture = Frame.of(host).submitted().geometry().stream()
                .filter(g -> g.renderType().name().equals("soundstage_video")).toList();
        // Playback is stopped before the assertions so that a failing assertion does not leave the
        // track playing.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.STOP, "", 0));
        assertTrue(needlesMoved, "the VU needles never left rest");
        assertTrue(wooferMoved, "the woofer never moved");
        assertEquals(2, picture.size());
        // Each quad's u range must be exactly one half of the card: one covers 0 to 0.5 and the
        // other 0.5 to 1.
        assertEquals(java.util.Set.of("0.0-0.5", "0.5-1.0"), picture.stream().map(g -> span(g, v -> v.u())).collect(java.util.stream.Collectors.toSet()));
        // The two halves must have different x ranges, so each is drawn on its own panel.
        assertNotEquals(span(picture.get(0), v -> v.x()), span(picture.get(1), v -> v.x()), "both halves on one panel");
    }

    /**
     * Gives the vertices' min and max on one axis as "min-max". For example, u values 0.0 and 0.5
     * give "0.0-0.5", which lets whole ranges be compared as strings or collected into a set.
     */
    static String span(SubmitNodeStorage.Geometry quad, java.util.function.ToDoubleFunction<SubmitNodeStorage.Vertex> axis) {
        var stats = quad.vertices().stream().mapToDouble(axis).summaryStatistics();
        return stats.getMin() + "-" + stats.getMax();
    }

    /** The two VU needles: the receiver's one submission of two quads (8 vertices). */
    static List<SubmitNodeStorage.Vertex> needles(Frame frame, BlockPos receiver) {
        // The needles are the first submission near the receiver with 8 vertices, which is two
        // quads of 4. orElseThrow fails the test if no such submission exists.
        return frame.geometry(receiver).stream().filter(g -> g.vertices().size() == 8).findFirst().orElseThrow().vertices();
    }

    @Test
    void theItemModelsDrawThroughTheSpecialRenderersRegisteredWithTheHost() throws Exception {
        ExampleHost host = UiStage.joined("UiItems", 50300, 100);
        for (String[] each : new String[][] {{"block_item", "soundstage:speaker"}, {"block_item", "soundstage:receiver"}, {"remote", "soundstage:remote"}}) {
            // Each item is baked and submitted on the client thread into a fresh
            // SubmitNodeStorage, so only its own output is counted.
            int drawn = ExampleHost.call(host.client, () -> {
                // Clears earlier draws so the count after submit covers only this item.
                RenderSystem.getDevice().takeDraws();
                var renderers = host.client.specialModelRenderers;
                // Each renderer is looked up by the type named in the pair's first element and
                // baked with no extra arguments.
                @SuppressWarnings("unchecked")
                var renderer = (net.minecraft.client.renderer.special.SpecialModelRenderer<Object>)
                        renderers.bake(net.minecraft.resources.Identifier.parse("soundstage:" + each[0]), java.util.Map.of());
                SubmitNodeStorage into = new SubmitNodeStorage();
                renderers.submit(renderer, new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getValue(net.minecraft.resources.Identifier.parse(each[1]))), into);
                // Either submitted geometry or a retained draw counts as drawn.
                return into.geometry().size() + RenderSystem.getDevice().takeDraws().size();
            });
            assertTrue(drawn > 0, each[1] + " drew nothing");
        }
    }

    @Test
    void withAShaderPackTheAfterLevelOverlayDrawsTheStagedPictureAndCaption() throws Exception {
        // The placements repeat the music test's pattern at z 204: receiver, speaker and one
        // screen, linked in the same order.
        ExampleHost host = UiStage.joined("UiOverlay", 50300, 200);
        BlockPos r = new BlockPos(50302, 1, 204);
        UiStage.run(host, "place soundstage:receiver 50302 1 204", "place soundstage:speaker 50304 1 204",
                "place soundstage:screen 50306 2 204", "hold soundstage:speaker_link", "use 50302 1 204", "use 50304 1 204",
                "use 50306 2 204", "hold air");
        java.nio.file.Path srt = java.nio.file.Files.createTempFile("ui", ".srt");
        java.nio.file.Files.writeString(srt, "1\n00:00:00,000 --> 00:00:30,000\nUi caption\n");
        // The video is 160x90 at 25 fps for 30 seconds, with an English SRT caption covering the
        // whole clip and a 440 Hz tone. The maps put video first, then audio, then subtitles, and
        // a keyframe every 25 frames means one each second.
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.QUEUE, UiStage.media("ui-video.mkv",
                "-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=30", "-i", srt.toString(), "-f", "lavfi", "-i",
                "sine=f=440:d=30", "-map", "0", "-map", "2", "-map", "1", "-c:v", "libx264", "-g", "25", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-c:s", "srt", "-metadata:s:s:0", "language=eng"), 0));
        // No client code yet tells the server this player watches the screen (VideoWatchC2SPacket has no sender): done here.
        UiStage.await("the picture and its caption in the level", () -> {
            // The watch packet is resent on every poll because the server may not know the screen
            // yet on the first tries. Waiting is done when the caption text reaches the level
            // frame.
            ClientNetwork.sendToServer(new VideoWatchC2SPacket(r, true));
            return Frame.of(host).submitted().texts().stream().anyMatch(t -> t.text().contains("Ui caption"));
        });
        // Makes the mod believe a shader pack is active. The flag is cleared in finally so later
        // tests render normally.
        IrisApi.packInUse = true;
        try {
            Frame frame = Frame.of(host);
            // The overlay draws are picked out by their pass name.
            List<RenderPass.Draw> overlay = frame.draws().stream().filter(d -> d.pass().equals("Soundstage screen overlay")).toList();
            // With a pack active, the caption must not be submitted as level text.
            assertTrue(frame.submitted().texts().stream().noneMatch(t -> t.text().contains("Ui caption")), "the caption stays out of the level");
            // The picture, the caption's panel and its glyphs.
            assertTrue(overlay.size() >= 3, overlay::toString);
        } finally {
            IrisApi.packInUse = false;
            ClientNetwork.sendToServer(new SpeakerControlC2SPacket(r, SpeakerControlC2SPacket.Action.STOP, "", 0));
        }
    }

    @Test
    void thePipelinesCompiledOnTheHostsReloadAndSetTheirFlags() {
        // Loading the client runs the host's reload, which compiles the pipelines this test
        // checks.
        ExampleHost.load(net.neoforged.api.distmarker.Dist.CLIENT);
        // Both readiness flags must be set after the reload, and both pipelines must have compiled
        // to a valid program on the device.
        assertTrue(SoundstageRenderTypes.spiderShaderReady() && SoundstageRenderTypes.videoMipReady());
        assertTrue(RenderSystem.getDevice().compiled(SoundstageRenderTypes.SPIDER_PIPELINE).isValid());
        assertTrue(RenderSystem.getDevice().compiled(SoundstageRenderTypes.VIDEO_MIP_PIPELINE).isValid());
    }
}
