package com.callaza.soundstage.client.render;

import com.callaza.soundstage.core.WooferKinematics;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

// Renders a loudspeaker driver on a cabinet baffle. The driver is authored in
// block units with a 0.482 half-extent and scaled to the cabinet's width.
final class WooferRenderer {
    // Z of the flange's back face.
    private static final float FLANGE_BACK_Z = -0.372F;

    // Mechanism palette.
    private static final int PLATE_RGB = 0x4A5159;
    private static final int FERRITE_RGB = 0x2A2C30;
    private static final int BOOT_RGB = 0x141517;
    private static final int BADGE_RGB = 0xB8BDC3;
    private static final int BASKET_RGB = 0x343B43;
    // Spider: front sheet shaded by slope.
    private static final int SPIDER_LIT_RGB = 0xD2A673;
    private static final int SPIDER_SHADE_RGB = 0x86592F;
    // Spider: back sheet.
    private static final int SPIDER_BACK_LIT_RGB = 0xB98B5A;
    private static final int SPIDER_BACK_SHADE_RGB = 0x5E3D24;
    // Voice coil winding.
    private static final int COPPER_RGB = 0xC66B2D;
    private static final int TINSEL_RGB = 0xD89A5A;

    private WooferRenderer() {
    }

    // Scale from authored driver units to the cabinet's width.
    static float driverScale(float widthUnits) {
        // widthUnits/32 is the cabinet half-width in blocks. Dividing by 0.482 maps the authored
        // half-extent onto it. Example: width 16 gives 0.5/0.482 ≈ 1.037.
        return widthUnits / 32.0F / 0.482F;
    }

    // Baffle-circle half-extent in cabinet units: 0.43 block at 0.482 block of
    // body half-width, linear in the cabinet's own width.
    static float openingHalfUnits(float widthUnits) {
        // Example: width 16 gives 8·0.43/0.482 ≈ 7.14 units.
        return widthUnits / 2.0F * 0.43F / 0.482F;
    }

    // How far the cone's outer edge reaches in front of the flange at full
    // excursion, in cabinet units.
    static float coneReachUnits(float widthUnits) {
        float frontmost = WooferKinematics.atExcursion(1.0F).coneOuterZ();
        // The front faces -Z (ring front normal -1), so this is positive only while the cone edge
        // lies below FLANGE_BACK_Z. The factor 16 converts block units to cabinet units before
        // scaling.
        return (FLANGE_BACK_Z - frontmost) * 16.0F * driverScale(widthUnits);
    }

    // Rest pose used for the static parts and the weighted assembly.
    private static final WooferKinematics.Pose AT_REST = WooferKinematics.atExcursion(0.0F);

    // Static parts: the mounting ring and, with interior, the basket and motor.
    static void renderFrontStatic(float widthUnits, float centerX, float centerY, float baffleZ,
            boolean interior, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        float scale = driverScale(widthUnits);
        poseStack.pushPose();
        // Translate, then scale: authored z maps to T + z·scale, so the flange back face (z =
        // -0.372) lands exactly on at(baffleZ). renderFrontDynamic must use the same transform or
        // the moving parts drift off the ring.
        poseStack.translate(CabinetRenderer.at(centerX), CabinetRenderer.at(centerY), CabinetRenderer.at(baffleZ) - FLANGE_BACK_Z * scale);
        poseStack.scale(scale, scale, scale);
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            // Static parts are baked at the rest pose, so they never follow excursion.
            renderMountingRing(pose, consumer, AT_REST.frameZ(), light, overlay);
            if (interior) {
                renderBasket(pose, consumer, light, overlay);
                renderMotor(pose, consumer, AT_REST, light, overlay);
            }
        }));
        // Pops the push above; every exit from this method must keep the stack balanced.
        poseStack.popPose();
    }

    // Moving parts at the given excursion.
    static void renderFrontDynamic(float excursion, float widthUnits, float centerX, float centerY, float baffleZ,
            boolean interior, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        WooferKinematics.Pose woofer = WooferKinematics.atExcursion(excursion);
        float scale = driverScale(widthUnits);
        poseStack.pushPose();
        // Must stay identical to the translation in renderFrontStatic.
        poseStack.translate(CabinetRenderer.at(centerX), CabinetRenderer.at(centerY), CabinetRenderer.at(baffleZ) - FLANGE_BACK_Z * scale);
        poseStack.scale(scale, scale, scale);
        emitMovingParts(poseStack, sink, woofer, interior, light, overlay);
        poseStack.popPose();
    }

    // Flat ring from the opening out to the driver's edge, between z and the
    // flange's back face.
    static void renderMountingRing(PoseStack.Pose pose, VertexConsumer consumer, float z, int light, int overlay) {
        int segments = 32;
        float back = FLANGE_BACK_Z;
        float outerHalf = 0.482F;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0D * i / segments);
            float a1 = (float) (Math.PI * 2.0D * (i + 1) / segments);
            Mesh.Point2 outer0 = Mesh.roundedPoint(a0, outerHalf);
            Mesh.Point2 outer1 = Mesh.roundedPoint(a1, outerHalf);
            Mesh.Point2 inner0 = Mesh.roundedPoint(a0, 0.43F);
            Mesh.Point2 inner1 = Mesh.roundedPoint(a1, 0.43F);
            // Front face, back face, outer wall, inner wall. Front and back list their corners in
            // opposite order so each faces its own side.
            Mesh.emitQuad(pose, consumer,
                    inner0.x(), inner0.y(), z, outer0.x(), outer0.y(), z, outer1.x(), outer1.y(), z, inner1.x(), inner1.y(), z,
                    0x30363D, 255, 0.0F, 0.0F, -1.0F, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    outer0.x(), outer0.y(), back, inner0.x(), inner0.y(), back, inner1.x(), inner1.y(), back, outer1.x(), outer1.y(), back,
                    0x252A30, 255, 0.0F, 0.0F, 1.0F, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    outer0.x(), outer0.y(), z, outer0.x(), outer0.y(), back, outer1.x(), outer1.y(), back, outer1.x(), outer1.y(), z,
                    0x3B424A, 255, 0.0F, 0.0F, -1.0F, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    inner1.x(), inner1.y(), z, inner1.x(), inner1.y(), back, inner0.x(), inner0.y(), back, inner0.x(), inner0.y(), z,
                    0x1E2328, 255, 0.0F, 0.0F, 1.0F, light, overlay);
        }
        // Eight screw heads, offset by half a step.
        for (int i = 0; i < 8; i++) {
            // Half a step puts the screws at 22.5°, 67.5° and so on. At radius 0.458 they fall
            // between the opening (0.43) and the edge (0.482).
            float angle = (float) (Math.PI * 2.0D * (i + 0.5D) / 8.0D);
            Mesh.Point2 screw = Mesh.roundedPoint(angle, 0.458F);
            // The heads stand 0.002 to 0.010 in front of the ring face; the cap disc is 0.001
            // further out so it never coincides with the shell's end.
            Mesh.emitOffsetCylinderShell(pose, consumer, screw.x(), screw.y(), 0.014F, z - 0.010F, z - 0.002F, 0x8B949E, light, overlay);
            Mesh.emitOffsetDisc(pose, consumer, screw.x(), screw.y(), 0.014F, z - 0.011F, 0x1C2025, -1.0F, light, overlay);
        }
    }

    // Basket: four struts from the flange via the spider landing to the top
    // plate, a rim at the flange and the spider landing ring.
    static void renderBasket(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Fixed parts sit at the rest pose.
        WooferKinematics.Pose rest = WooferKinematics.atExcursion(0.0F);
        // 0.002 in front of the spider's outer edge, so the spider rests on the landing and does
        // not share its plane.
        float landingZ = rest.spiderOuterZ() - 0.002F;
        float plateFront = rest.magnetFrontZ() - 0.025F;
        // Struts run along the diagonals.
        float landingDiagonal = 0.425F * Mth.SQRT_OF_TWO / 2.0F;
        float plateDiagonal = 0.348F * Mth.SQRT_OF_TWO / 2.0F;
        for (int sx : new int[] { -1, 1 }) {
            for (int sy : new int[] { -1, 1 }) {
                float rx = sx * Mth.SQRT_OF_TWO / 2.0F;
                float ry = sy * Mth.SQRT_OF_TWO / 2.0F;
                Mesh.emitTaperedBeam(pose, consumer, sx * 0.345F, sy * 0.345F, FLANGE_BACK_Z, 0.090F, 0.030F,
                        sx * landingDiagonal, sy * landingDiagonal, landingZ, 0.072F, 0.034F, rx, ry, BASKET_RGB, light, overlay);
                Mesh.emitTaperedBeam(pose, consumer, sx * landingDiagonal, sy * landingDiagonal, landingZ, 0.072F, 0.034F,
                        sx * plateDiagonal, sy * plateDiagonal, plateFront + 0.004F, 0.060F, 0.034F, rx, ry, BASKET_RGB, light, overlay);
            }
        }
        // Rim just in front of the flange's back face.
        float innerHoop = 0.400F;
        float outerHoop = 0.430F;
        // The 0.001 offset keeps the rim off the mounting ring's back-face plane.
        Mesh.renderRoundedAnnulus(pose, consumer, innerHoop, outerHoop, FLANGE_BACK_Z + 0.001F, BASKET_RGB, 1.0F, light, overlay);
        // Landing ring the spider's outer edge sits on.
        float landingOuter = 0.433F;
        // The landing spans -0.014 to +0.016 around landingZ. The two annuli cap exactly those
        // ends.
        Mesh.emitCylinderShell(pose, consumer, landingOuter, landingZ - 0.014F, landingZ + 0.016F, BASKET_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402F, landingOuter, landingZ - 0.014F, BASKET_RGB, -1.0F, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402F, landingOuter, landingZ + 0.016F, BASKET_RGB, 1.0F, light, overlay);
    }

    // Magnet assembly: top plate, ferrite rings with a spacer, back plate,
    // rubber boot with badge, vent and pole piece.
    static void renderMotor(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            int light, int overlay) {
        float plate = 0.360F;
        float magnet = 0.345F;
        // The plate, ferrite and spacer stack is laid out from magnetFrontZ. Only rear comes from
        // the pose. Offsets: top plate 0.055 deep, ferrite 0.090, spacer 0.025, ferrite 0.090,
        // back plate 0.030. So backPlateBack = magnetFrontZ + 0.265.
        float topFront = woofer.magnetFrontZ() - 0.025F;
        float topBack = woofer.magnetFrontZ() + 0.030F;
        float rear = woofer.magnetBackZ();
        float spacerFront = topBack + 0.090F;
        float spacerBack = spacerFront + 0.025F;
        float backPlateFront = spacerBack + 0.090F;
        float backPlateBack = backPlateFront + 0.030F;
        Mesh.emitCylinderShell(pose, consumer, plate, topFront, topBack, PLATE_RGB, light, overlay);
        // Inner radius 0.15 leaves a gap around the 0.112 pole piece. The coil (0.125–0.138) sits
        // in that gap.
        Mesh.emitAnnulus(pose, consumer, 0.15F, plate, topFront, PLATE_RGB, -1.0F, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, 0.15F, topFront, topBack, 0x23272C, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, topBack, PLATE_RGB, 1.0F, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, magnet, topBack, spacerFront, FERRITE_RGB, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, plate, spacerFront, spacerBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, spacerFront, PLATE_RGB, -1.0F, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, spacerBack, PLATE_RGB, 1.0F, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, magnet, spacerBack, backPlateFront, FERRITE_RGB, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, plate, backPlateFront, backPlateBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, backPlateFront, PLATE_RGB, -1.0F, light, overlay);
        // Rubber boot over the back of the magnet, with a badge ring.
        float boot = plate - 0.030F;
        Mesh.emitAnnulus(pose, consumer, boot, plate, backPlateBack, PLATE_RGB, 1.0F, light, overlay);
        // The boot starts 0.004 inside the back plate so no seam shows between them.
        Mesh.emitCylinderShell(pose, consumer, boot, backPlateBack - 0.004F, rear, BOOT_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.070F, boot, rear, BOOT_RGB, 1.0F, light, overlay);
        // The 0.002 offset keeps the badge off the boot's rear face plane.
        Mesh.emitAnnulus(pose, consumer, 0.200F, 0.235F, rear + 0.002F, BADGE_RGB, 1.0F, light, overlay);
        // Rear vent.
        Mesh.emitOffsetCylinderShell(pose, consumer, 0.000F, 0.000F, 0.070F, rear - 0.040F, rear, 0x050607, light, overlay);
        Mesh.emitOffsetDisc(pose, consumer, 0.000F, 0.000F, 0.070F, rear - 0.040F, 0x050607, 1.0F, light, overlay);
        // Pole piece with its vent hole.
        float poleFront = topFront - 0.008F;
        Mesh.emitCylinderShell(pose, consumer, 0.112F, poleFront, topBack, 0x626A73, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.045F, 0.112F, poleFront, 0x626A73, -1.0F, light, overlay);
        // The vent hole is recessed 0.030 behind the pole face. Its 0.045 radius matches the pole
        // annulus's inner edge.
        Mesh.emitOffsetDisc(pose, consumer, 0.000F, 0.000F, 0.045F, poleFront + 0.030F, 0x050607, -1.0F, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, consumer, 0.000F, 0.000F, 0.045F, poleFront, poleFront + 0.030F, 0x050607, light, overlay);
    }

    // Cache key for the moving assembly mesh.
    private record AssemblyKey(boolean interior, boolean sealed, int light, int overlay) {
    }

    // Per-ring weights of the diaphragm profile: the surround ramps from 0 at
    // the rim to 1, the cone and dust cap move fully.
    private static final float[] DIAPHRAGM_WEIGHTS = diaphragmWeights();

    private static float[] diaphragmWeights() {
        // The length follows the profile (11 rings). The indices below assume at least 3 rings.
        float[] weights = new float[wooferProfileRadii().length];
        weights[0] = 0.0F;
        weights[1] = 0.33F;
        weights[2] = 0.67F;
        // From index 3 on (the cone's outer edge, see wooferProfileDepths) the diaphragm moves
        // rigidly. This must stay aligned with RIGID_PROFILE_START.
        Arrays.fill(weights, 3, weights.length, 1.0F);
        return weights;
    }

    private static final StaticMesh ASSEMBLY_MESH = new StaticMesh(16);
    private static final int RIGID_PROFILE_START = 3; // first profile ring past the surround

    // The rest geometry is emitted with weights; the live one without.
    private static void emitMovingAssembly(PoseStack poseStack, GeometrySink sink,
            WooferKinematics.Pose woofer, boolean interior, int light, int overlay) {
        // The first emitter builds the rest geometry with per-vertex weights. The second builds
        // the live pose without them.
        ASSEMBLY_MESH.renderDisplaced(
                new AssemblyKey(interior, !interior, light, overlay),
                woofer.displacement(), poseStack, sink,
                (scratch, rest) -> emitAssembly(rest, AT_REST, interior, true, light, overlay),
                (scratch, live) -> emitAssembly(live, woofer, interior, false, light, overlay));
    }

    // Diaphragm and backing, plus spider and voice coil with interior.
    // Weighted emits use the spider render type and per-ring weights.
    private static void emitAssembly(GeometrySink sink, WooferKinematics.Pose woofer,
            boolean interior, boolean weighted, int light, int overlay) {
        RenderType type = weighted ? SoundstageRenderTypes.spider(TextureAtlas.LOCATION_BLOCKS)
                : AtlasSprites.CUTOUT;
        // A null weights array makes emitRoundedSurface fall back to the plain overlay.
        float[] weights = weighted ? DIAPHRAGM_WEIGHTS : null;
        sink.emit(type, AtlasSprites.cone((pose, consumer) -> {
            renderWooferDiaphragm(pose, consumer, woofer, weights, light, overlay);
        }));
        sink.emit(type, AtlasSprites.white((pose, consumer) -> {
            renderWooferBacking(pose, consumer, woofer, !interior, weights, light, overlay);
            if (interior) {
                renderSpider(pose, consumer, woofer, weighted, light, overlay);
                renderRigidMechanism(pose, consumer, woofer, weighted, light, overlay);
            }
        }));
    }

    // Former and voice coil, which move fully with the cone.
    private static void renderRigidMechanism(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, boolean weighted, int light, int overlay) {
        // Weight 1 in the weighted pass: the former, coil and joints move fully with the cone.
        int ov = weighted ? Mesh.weightOverlay(1.0F) : overlay;
        Mesh.emitCylinderShell(pose, consumer, 0.125F, woofer.formerFrontZ(), woofer.formerBackZ(), 0x22262B, light, ov);
        Mesh.emitCylinderShell(pose, consumer, 0.138F, woofer.coilFrontZ(), woofer.coilBackZ(), COPPER_RGB, light, ov);
        Mesh.emitAnnulus(pose, consumer, 0.125F, 0.138F, woofer.coilFrontZ(), COPPER_RGB, -1.0F, light, ov);
        Mesh.emitAnnulus(pose, consumer, 0.125F, 0.138F, woofer.coilBackZ(), COPPER_RGB, 1.0F, light, ov);
        renderMovingJoints(pose, consumer, woofer, light, ov);
    }

    private static void emitMovingParts(PoseStack poseStack, GeometrySink sink,
            WooferKinematics.Pose woofer, boolean interior, int light, int overlay) {
        if (interior) {
            // The leads are emitted directly at the live pose, outside the cached assembly.
            sink.emit(AtlasSprites.CUTOUT,
                    AtlasSprites.white((pose, consumer) -> renderTinselLeads(pose, consumer, woofer, light, overlay)));
        }
        emitMovingAssembly(poseStack, sink, woofer, interior, light, overlay);
    }

    // Corrugated spider between the former and the basket landing, drawn as a
    // front and a back sheet shaded by the slope of each fold.
    static void renderSpider(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, boolean weighted, int light, int overlay) {
        int rings = 48;
        float folds = 7.0F;
        float amplitude = 0.017F;
        // Radius and depth per ring.
        float[] radii = new float[rings + 1];
        float[] depths = new float[rings + 1];
        for (int i = 0; i <= rings; i++) {
            float t = i / (float) rings;
            radii[i] = Mth.lerp(t, 0.133F, 0.415F);
            float envelope = Mth.sqrt(Mth.sin(t * 3.1415927F));
            // The ripple is scaled by envelope on top of the straight lerp between the spider's
            // inner and outer depths.
            depths[i] = Mth.lerp(t, woofer.spiderInnerZ(), woofer.spiderOuterZ())
                    + Mth.sin(t * 3.1415927F * 2.0F * folds) * amplitude * envelope;
        }
        for (int i = 0; i < rings; i++) {
            // Shading follows whether a band rises or falls outward. The back sheet swaps lit and
            // shade because it faces the other way.
            boolean facesViewer = depths[i + 1] >= depths[i];
            float[] r = { radii[i], radii[i + 1] };
            // The weight runs from 1 at the former (i = 0) to 0 at the landing (i = 48). The inner
            // edge moves fully and the outer edge stays fixed. Example: ring 24 gives 0.5.
            int ovA = weighted ? Mesh.weightOverlay(1.0F - i / (float) rings) : overlay;
            int ovB = weighted ? Mesh.weightOverlay(1.0F - (i + 1) / (float) rings) : overlay;
            Mesh.emitCircularSurface(pose, consumer, r,
                    new float[] { depths[i], depths[i + 1] },
                    facesViewer ? SPIDER_LIT_RGB : SPIDER_SHADE_RGB, 255, light, ovA, ovB);
            // Offset 0.004 behind the front sheet, so the two never coincide.
            Mesh.emitCircularSurface(pose, consumer, r,
                    new float[] { depths[i] + 0.004F, depths[i + 1] + 0.004F },
                    facesViewer ? SPIDER_BACK_SHADE_RGB : SPIDER_BACK_LIT_RGB, 255, light, ovA, ovB);
        }
    }

    // Collar joining the spider to the former, and the cone's neck onto the former.
    static void renderMovingJoints(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, int light, int overlay) {
        float collar = 0.145F;
        // The collar (0.145) surrounds the former (0.125) and covers the spider's inner radius
        // (0.133), ±0.014 around its depth.
        Mesh.emitCylinderShell(pose, consumer, collar,
                woofer.spiderInnerZ() - 0.014F, woofer.spiderInnerZ() + 0.014F, 0x35261C, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.125F, collar, woofer.spiderInnerZ() - 0.014F, 0x5B3B25, -1.0F, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.125F, collar, woofer.spiderInnerZ() + 0.014F, 0x35261C, 1.0F, light, overlay);
        // The neck steps from the cone's throat radius (0.175, profile ring 6) down onto the
        // former (0.125).
        Mesh.emitCircularSurface(pose, consumer,
                new float[] { 0.175F, 0.142F, 0.125F },
                new float[] { woofer.coneInnerZ(), woofer.formerFrontZ() - 0.004F,
                        woofer.formerFrontZ() + 0.012F },
                0x252A2E, 255, light, overlay);
    }

    // Two tinsel leads arcing from the coil to terminals above the spider landing.
    static void renderTinselLeads(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, int light, int overlay) {
        // Symmetric about -90°.
        for (float degrees : new float[] { -62.0F, -118.0F }) {
            float a = (float) Math.toRadians(degrees);
            float cx = Mth.cos(a);
            float sy = Mth.sin(a);
            float inner = 0.142F;
            float outer = 0.425F;
            float startZ = woofer.spiderInnerZ() - 0.020F;
            float endZ = woofer.spiderOuterZ() - 0.030F;
            float midR = Mth.lerp(0.5F, inner, outer);
            // 0.028 in front of the frontmost end, so the lead arcs toward the viewer.
            float midZ = Math.min(startZ, endZ) - 0.028F;
            Mesh.emitTaperedBeam(pose, consumer, cx * inner, sy * inner, startZ, 0.005F, 0.004F, cx * midR, sy * midR, midZ, 0.005F, 0.004F, cx, sy, TINSEL_RGB, light, overlay);
            Mesh.emitTaperedBeam(pose, consumer, cx * midR, sy * midR, midZ, 0.005F, 0.004F, cx * outer, sy * outer, endZ, 0.005F, 0.004F, cx, sy, TINSEL_RGB, light, overlay);
            Mesh.emitBox(pose, consumer, cx * outer - 0.016F, sy * outer - 0.016F, endZ - 0.006F, cx * outer + 0.016F, sy * outer + 0.016F, endZ + 0.010F, 0xC9A64B, light, overlay);
        }
    }

    // Front of the diaphragm: surround, cone and dust cap, with corner ribs.
    static void renderWooferDiaphragm(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, float[] weights, int light, int overlay) {
        emitRoundedSurface(pose, consumer, wooferProfileRadii(), wooferProfileDepths(woofer, 0.0F),
                0xFFFFFF, 255, true, 0, light, overlay, weights);
    }

    // Back of the diaphragm; when sealed only the outer surround band.
    static void renderWooferBacking(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, boolean sealed, float[] weights, int light, int overlay) {
        float[] radii = wooferProfileRadii();
        // The backing lies 0.008 behind the front surface.
        float[] depths = wooferProfileDepths(woofer, 0.008F);
        // Sealed keeps rings 0 and 1 (one surround band). Otherwise all 11 rings give 10 bands.
        // copyOfRange excludes its end, hence last + 1.
        int last = sealed ? 1 : radii.length - 1;
        emitRoundedSurface(pose, consumer,
                Arrays.copyOfRange(radii, 0, last + 1), Arrays.copyOfRange(depths, 0, last + 1),
                0x12161A, 255, false, 0, light, overlay,
                weights == null ? null : Arrays.copyOfRange(weights, 0, last + 1));
    }

    static float[] wooferProfileRadii() {
        // Outer rim to centre. Ring 3 (0.345) is the cone edge and ring 6 (0.175) is the throat
        // used by textureRadius. The length must match wooferProfileDepths and DIAPHRAGM_WEIGHTS.
        return new float[] { 0.438F, 0.408F, 0.375F, 0.345F, 0.292F, 0.235F, 0.175F, 0.130F, 0.085F, 0.035F, 0.000F };
    }

    static float[] wooferProfileDepths(WooferKinematics.Pose woofer, float offset) {
        // Both surround midpoints are pushed 0.025 toward -Z, forming the roll that bulges toward
        // the viewer.
        float surroundMid1 = Mth.lerp(0.33F, woofer.surroundOuterZ(), woofer.surroundInnerZ()) - 0.025F;
        float surroundMid2 = Mth.lerp(0.67F, woofer.surroundOuterZ(), woofer.surroundInnerZ()) - 0.025F;
        return new float[] {
                woofer.surroundOuterZ() + offset,
                surroundMid1 + offset,
                surroundMid2 + offset,
                woofer.coneOuterZ() + offset,
                Mth.lerp(0.33F, woofer.coneOuterZ(), woofer.coneInnerZ()) + offset,
                Mth.lerp(0.67F, woofer.coneOuterZ(), woofer.coneInnerZ()) + offset,
                woofer.coneInnerZ() + offset,
                Mth.lerp(0.35F, woofer.coneInnerZ(), woofer.dustCenterZ()) + offset,
                Mth.lerp(0.68F, woofer.coneInnerZ(), woofer.dustCenterZ()) + offset,
                Mth.lerp(0.90F, woofer.coneInnerZ(), woofer.dustCenterZ()) + offset,
                woofer.dustCenterZ() + offset,
        };
    }

    // Surface of revolution over the rounded-square outline, one band per
    // pair of neighbouring profile rings.
    static void emitRoundedSurface(PoseStack.Pose pose, VertexConsumer consumer,
            float[] radii, float[] depths, int rgb, int alpha, boolean cornerRibs,
            int light, int overlay) {
        emitRoundedSurface(pose, consumer, radii, depths, rgb, alpha, cornerRibs, 0, light, overlay);
    }

    // ringOffset is the absolute ring number of the profile's first ring.
    static void emitRoundedSurface(PoseStack.Pose pose, VertexConsumer consumer,
            float[] radii, float[] depths, int rgb, int alpha, boolean cornerRibs,
            int ringOffset, int light, int overlay) {
        emitRoundedSurface(pose, consumer, radii, depths, rgb, alpha, cornerRibs, ringOffset, light, overlay, null);
    }

    // ringWeights, when given, set a weight overlay per ring instead of overlay.
    static void emitRoundedSurface(PoseStack.Pose pose, VertexConsumer consumer,
            float[] radii, float[] depths, int rgb, int alpha, boolean cornerRibs,
            int ringOffset, int light, int overlay, float[] ringWeights) {
        int segments = 128;
        // segments + 1 entries, so segment + 1 is always a valid index. The last entry repeats the
        // first angle, which closes the loop.
        Mesh.Point2[] outline = new Mesh.Point2[segments + 1];
        for (int i = 0; i <= segments; i++) {
            outline[i] = Mesh.unitRoundedPoint((float) (Math.PI * 2.0D * i / segments));
        }
        Vector3f normal = new Vector3f();
        for (int ring = 0; ring < radii.length - 1; ring++) {
            float r0 = radii[ring];
            float r1 = radii[ring + 1];
            float t0 = textureRadius(r0);
            float t1 = textureRadius(r1);
            for (int segment = 0; segment < segments; segment++) {
                float a0 = (float) (Math.PI * 2.0D * segment / segments);
                float a1 = (float) (Math.PI * 2.0D * (segment + 1) / segments);
                Mesh.Point2 o0 = outline[segment];
                Mesh.Point2 o1 = outline[segment + 1];
                float o0x = o0.x();
                float o0y = o0.y();
                float o1x = o1.x();
                float o1y = o1.y();
                // The absolute ring number lets a sliced profile keep its rib positions.
                int outer = ring + ringOffset;
                float z00 = depths[ring] + (cornerRibs ? cornerRibOffset(a0, outer) : 0.0F);
                float z01 = depths[ring] + (cornerRibs ? cornerRibOffset(a1, outer) : 0.0F);
                float z10 = depths[ring + 1] + (cornerRibs ? cornerRibOffset(a0, outer + 1) : 0.0F);
                float z11 = depths[ring + 1] + (cornerRibs ? cornerRibOffset(a1, outer + 1) : 0.0F);
                // Facet normal leans outward along the segment's mid angle.
                float mid = (a0 + a1) * 0.5F;
                // (0.35, 0.35, -0.94) scaled has length ≈ 1.003, close to a unit normal facing the
                // viewer. All four vertices share it.
                pose.transformNormal(Mth.cos(mid) * 0.35F, Mth.sin(mid) * 0.35F, -0.94F, normal);
                float nx = normal.x();
                float ny = normal.y();
                float nz = normal.z();
                int ovA = ringWeights == null ? overlay : Mesh.weightOverlay(ringWeights[ring]);
                int ovB = ringWeights == null ? overlay : Mesh.weightOverlay(ringWeights[ring + 1]);
                // The texture is centred at 0.5, with v flipped against y.
                Mesh.addTintedVertex(consumer, pose, o0x * r0, o0y * r0, z00, 0.5F + o0x * t0, 0.5F - o0y * t0, rgb, alpha, nx, ny, nz, light, ovA);
                Mesh.addTintedVertex(consumer, pose, o0x * r1, o0y * r1, z10, 0.5F + o0x * t1, 0.5F - o0y * t1, rgb, alpha, nx, ny, nz, light, ovB);
                Mesh.addTintedVertex(consumer, pose, o1x * r1, o1y * r1, z11, 0.5F + o1x * t1, 0.5F - o1y * t1, rgb, alpha, nx, ny, nz, light, ovB);
                Mesh.addTintedVertex(consumer, pose, o1x * r0, o1y * r0, z01, 0.5F + o1x * t0, 0.5F - o1y * t0, rgb, alpha, nx, ny, nz, light, ovA);
            }
        }
    }

    // Maps a profile radius to a texture radius: up to 0.175 onto 0.25, the
    // rest out to 0.438 onto 0.4375.
    private static float textureRadius(float radius) {
        float throat = 0.175F;
        if (radius <= throat) {
            return radius / throat * 0.25F;
        }
        // Continuous at the throat. Example: the cone edge 0.345 maps to 0.25 + 0.170/0.263·0.1875
        // ≈ 0.371.
        return 0.25F + (radius - throat) / (0.438F - throat) * 0.1875F;
    }

    // Ribs pressed into the outer rings at each corner of the rounded outline.
    static float cornerRibOffset(float angle, int ring) {
        if (ring > 3) {
            return 0.0F; // only the outer rings carry ribs
        }
        // The angle is taken as a fraction of a full turn, then times 4 as a position within a
        // quarter turn.
        float normalized = angle / 6.2831855F;
        normalized -= (float) Mth.floor(normalized);
        float withinQuadrant = normalized * 4.0F;
        withinQuadrant -= (float) Mth.floor(withinQuadrant);
        float halfCorner = 0.1F;
        float fromCornerStart = withinQuadrant - (0.5F - halfCorner);
        // The corner window is 0.4–0.6 of each quarter, centred on 45° + k·90°, 18° wide. Example:
        // 45° gives 0.125 → 0.5 → fromCornerStart 0.1 → cornerProgress 0.5.
        if (fromCornerStart < 0.0F || fromCornerStart > 2.0F * halfCorner) {
            return 0.0F;
        }
        float cornerProgress = fromCornerStart / (2.0F * halfCorner);
        // Ten ridges across each corner, deepest on rings 1 and 2.
        float ridge = Math.max(0.0F, Mth.sin(cornerProgress * 3.1415927F * 10.0F));
        float radialEnvelope = (ring == 1 || ring == 2) ? 1.0F : 0.25F;
        // A negative value moves toward the viewer. The depth is at most 0.009 on rings 1 and 2
        // and 0.00225 on rings 0 and 3.
        return -0.009F * ridge * radialEnvelope;
    }

}
