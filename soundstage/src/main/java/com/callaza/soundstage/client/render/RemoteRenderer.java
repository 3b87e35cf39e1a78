/*
 * Builds the vertex geometry of the remote: a wooden or clear trim of three boxes around a
 * recessed brushed plate, a red lens at the front, and the keys, four-way pad, keypad and rocker
 * standing on the plate. Every position is given in cabinet units and passes through at() before
 * it reaches the PoseStack pose and the VertexConsumer. Flat and cylindrical parts go through
 * small quad, disc, sector and glyph helpers into Mesh calls, while textured and glow quads write
 * their four vertices directly. body draws what depends only on the finish, panel what depends on
 * a Panel state, and glow and panelGlow emit full-bright quads into render types the caller
 * chooses. The inventory icon repeats the layout at coarser sizes with its own ICON_ constants.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Geometry for the remote: the in-world body, its latching transport panel and glow, and the inventory icon.
 *
 * <p>Coordinates are in cabinet units (sixteenths of a block), mapped through {@link CabinetRenderer#at}.
 */
final class RemoteRenderer {

    // x runs LEFT..RIGHT, z along the depth with the lens at the low end.
    static final float LEFT = 6.4f;
    /**
     * The body is 3.2 units wide and centered on x = 8, the same middle that keyCenterX, dpad and
     * the halos in glow take as fixed.
     */
    static final float RIGHT = 9.6f;
    static final float CHEEK = 0.42f;       // width of each side rail
    static final float TIP = 3.12f;         // z of the lens front
    static final float CHEEK_FRONT = 3.30f; // z where the rails begin
    static final float TAIL = 12.8f;        // the back of the body
    static final float TAIL_CAP = 0.4f;     // depth of the rear rail
    static final float BOTTOM = 7.44f;      // y of the underside
    static final float PLATE = 8.4f;        // y of the recessed plate
    static final float CHEEK_TOP = 8.56f;   // y of the rail tops
    static final float LENS_BACK = 3.95f;   // z where the lens housing meets the plate
    static final float LENS_BOTTOM = 7.52f; // lowest y of the lens
    static final float LENS_INSET = 0.04f;  // how far the lens sits inside the outer box

    /**
     * Inner faces of the side rails: IN0 = LEFT + CHEEK = 6.4 + 0.42 = 6.82 and IN1 = RIGHT -
     * CHEEK = 9.6 - 0.42 = 9.18. The plate, the underside and the lens housing span exactly this
     * gap.
     */
    private static final float IN0 = 6.82f;
    private static final float IN1 = 9.18f;
    /**
     * Front face of the rear rail: TAIL - TAIL_CAP = 12.8 - 0.4, written with its float rounding.
     * The two side-rail boxes end here and the rear-rail box starts here, so the three trim boxes
     * meet without overlapping.
     */
    private static final float PLATE_END = 12.400001f;

    private RemoteRenderer() {}

    /**
     * An atlas sprite that brushed() samples for the plate. UNDERSIDE below is the sprite for the
     * underside and for the icon's metal floor.
     */
    private static final Identifier FACE =
            Identifier.fromNamespaceAndPath("soundstage", "block/receiver_face");

    private static final Identifier UNDERSIDE =
            Identifier.fromNamespaceAndPath("soundstage", "block/receiver_casing");

    /**
     * A full texture path under textures/, unlike FACE and UNDERSIDE, which name sprites looked up
     * through AtlasSprites.sprite.
     */
    static final Identifier LENS_LIGHT =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/led.png");

    // The v range of the face sprite used for the brushed plate.
    private static final float BRUSHED_V0 = 0.01171875f;
    /**
     * A thin band of the face sprite. Each strip in brushed() stretches this same band across its
     * width in x, so the strips repeat the grain side by side.
     */
    private static final float BRUSHED_V1 = 0.0546875f;

    /**
     * With 3 strips over the 2.36-unit in-world plate, each strip is 2.36 / 3 ≈ 0.787 units wide.
     */
    private static final int PLATE_STRIPS = 3;

    /**
     * Colors are packed 0xRRGGBB. vertex() splits them into bytes, for example 0x8C9197 becomes
     * 140, 145, 151, with alpha always 255.
     */
    private static final int SLOT_RGB = 0x151618;
    private static final int CAP_SIDE_RGB = 0x8C9197;
    private static final int CAP_TOP_RGB = 0xD6DADE;
    private static final int LED_RGB = 0x24402A;
    private static final int LEGEND_RGB = 0x34373C;
    private static final int LENS_FRONT_RGB = 0x3A0A0D;
    private static final int LENS_TOP_RGB = 0x4C1216;
    private static final int LENS_SIDE_RGB = 0x2E0709;
    private static final int LENS_GLOSS_RGB = 0x7A2228;
    private static final int LAMP_RING_RGB = 0x121314;
    private static final int LAMP_SHELL_RGB = 0x2A2B2D;
    private static final int LAMP_LENS_RGB = 0x4A3A26;
    private static final int LAMP_GLINT_RGB = 0x6B5A44;

    /**
     * KEY_W and KEY_GAP fix the width of the transport row that keyCenterX centers: 4 × 0.48 + 3 ×
     * 0.08 = 2.16 units.
     */
    private static final float KEY_W = 0.48f;
    private static final float KEY_GAP = 0.08f;
    private static final float KEY_Z0 = 5.45f;
    private static final float KEY_Z1 = 6.25f;
    /**
     * The raised height of an unlatched transport key. A latched key drops to KEY_IN_H, and its
     * LED and legend sink with its top.
     */
    private static final float KEY_H = 0.18f;
    private static final float ROCKER_X0 = 6.98f;
    private static final float ROCKER_X1 = 7.46f;
    private static final float ROCKER_Z0 = 9.0f;
    private static final float ROCKER_Z1 = 11.14f;
    private static final float ROCKER_H = 0.2f;
    /**
     * Lamp position on the plate. It sits in front of the transport keys (z 4.6 against KEY_Z0
     * 5.45), so the lamp halo and the key halos do not cover each other.
     */
    private static final float LAMP_X = 8.68f;
    private static final float LAMP_Z = 4.6f;
    private static final float LAMP_RING = 0.28f;  // ring radius, in authored units
    private static final float LAMP_R = 0.2f;       // barrel radius
    private static final float LAMP_H = 0.14f;      // barrel height
    /**
     * The top row of dark keys is centered on this z and is ROW_KEY_D deep, so it runs from 4.45
     * to 4.75.
     */
    private static final float ROW_Z = 4.6f;
    private static final float ROW_KEY_D = 0.3f;
    /**
     * Four-way pad: sectors reach from DPAD_IN to DPAD_R around (8, DPAD_Z) and stand DPAD_H above
     * the plate.
     */
    private static final float DPAD_Z = 7.75f;
    private static final float DPAD_R = 0.62f;
    private static final float DPAD_IN = 0.3f;   // inner radius of the pad sectors
    private static final float DPAD_H = 0.1f;
    private static final float SELECT_R = 0.24f;
    private static final float CORNER_Z = 7.25f;
    private static final float CORNER_W = 0.4f;
    private static final float CORNER_D = 0.26f;
    /**
     * Keypad origin and pitch. Columns start at 7.66, 8.14 and 8.62 and rows at 9.0, 9.6, 10.2 and
     * 10.8, so the last row ends at 10.8 + 0.34 = 11.14, level with ROCKER_Z1.
     */
    private static final float PAD_X0 = 7.66f;
    private static final float PAD_Z0 = 9.0f;
    private static final float PAD_KEY_W = 0.4f;
    private static final float PAD_KEY_D = 0.34f;
    private static final float PAD_PITCH_X = 0.48f;
    private static final float PAD_PITCH_Z = 0.6f;
    /**
     * Height of every dark key body. Its rim and inset top are lifted a further 0.001 and 0.002
     * above this.
     */
    private static final float DARK_H = 0.1f;
    private static final int DARK_SIDE_RGB = 0x1B1D20;
    private static final int DARK_TOP_RGB = 0x313438;
    private static final int DARK_EDGE_RGB = 0x3E4146;
    private static final int ARROW_RGB = 0xA2A7AC;

    private static final float SLOT = 0.05f;

    private static final float BEVEL = 0.05f;
    private static final float CLEAR_EDGE = 0.04f;
    private static final float WALL_INSET = 0.01f;
    private static final int INNER_WALL_RGB = 0x3A3D40;
    private static final float GLYPH = 0.11f;     // size of one glyph unit

    /**
     * A light value used in place of the world light for lit parts, so the lamp, the LEDs and the
     * glow quads stay bright in the dark.
     */
    private static final int FULL_BRIGHT = 15_728_880;

    /**
     * Darker cap colors for a latched key; key() switches its side and top colors together.
     */
    private static final int CAP_SIDE_PRESSED_RGB = 0x5E6368;
    private static final int CAP_TOP_PRESSED_RGB = 0x9A9FA4;
    private static final int LED_LIT_RGB = 0x6CFF7A;
    private static final int LAMP_LIT_RGB = 0xFFB347;
    private static final int LAMP_GLINT_LIT_RGB = 0xFFE6B8;
    // Height of a latched key.
    private static final float KEY_IN_H = 0.07f;
    /**
     * Icon proportions. They are set on their own and do not derive from the in-world constants:
     * the rails, rear cap, lamp and pad are all larger so they read at icon size.
     */
    static final float ICON_LEFT = 5.8f;
    static final float ICON_RIGHT = 10.2f;
    static final float ICON_CHEEK = 0.8f;
    static final float ICON_TIP = 3.0f;
    static final float ICON_LENS_BACK = 4.1f;
    static final float ICON_TAIL = 13.0f;
    static final float ICON_TAIL_CAP = 1.0f;
    static final float ICON_BOTTOM = 7.4f;
    static final float ICON_PLATE = 8.4f;
    static final float ICON_TOP = 8.62f;
    private static final float ICON_EDGE = 0.20f;
    /**
     * The same derivation as IN0 and IN1: ICON_LEFT + ICON_CHEEK = 5.8 + 0.8 and ICON_RIGHT -
     * ICON_CHEEK = 10.2 - 0.8. ICON_PLATE_END below is 13.0 - 1.0.
     */
    private static final float ICON_IN0 = 6.6000004f;
    private static final float ICON_IN1 = 9.4f;
    private static final float ICON_PLATE_END = 12.0f;

    private static final float ICON_KEY_Z0 = 5.4f;
    private static final float ICON_KEY_Z1 = 6.6f;
    private static final float ICON_KEY_GAP = 0.22f;
    private static final float ICON_KEY_MARGIN = 0.2f;

    private static final float ICON_LAMP_Z = 4.75f;
    private static final float ICON_LAMP_RING = 0.5f;
    private static final float ICON_LAMP_R = 0.36f;
    private static final float ICON_DPAD_Z = 8.7f;
    private static final float ICON_DPAD_R = 1.1f;
    private static final float ICON_DPAD_IN = 0.5f;
    private static final float ICON_SELECT_R = 0.4f;

    /** The latch state of the four transport keys and whether the signal lamp is lit. */
    record Panel(boolean playing, boolean loop, boolean shuffle, boolean locked, boolean signal) {
        /**
         * No key latched and the lamp unlit.
         */
        static final Panel DARK = new Panel(false, false, false, false, false);

        /** Whether key {@code key} is latched: play, loop, shuffle, then lock for any other index. */
        boolean latched(int key) {
            // Index 3 maps to the lock, and so does any other value, including negatives and
            // values above 3.
            return switch (key) {
                case 0 -> playing;
                case 1 -> loop;
                case 2 -> shuffle;
                default -> locked;
            };
        }
    }

    /**
     * The static body: wooden trim or clear edges by finish, the inner walls, the brushed plate, the underside and
     * the fixed controls.
     */
    static void body(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // Opaque finishes get the three solid boxes from trim(). Transparent finishes get only
        // edge strips here; their panes come from clearTrim, which the caller invokes separately.
        if (!finish.isTransparent()) {
            trim(finish, sink, light, overlay);
        }
        if (finish.isTransparent()) {
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
                // Left rail, right rail, then the full-width rear rail. These are the same three
                // boxes trim() and clearTrim use, with CLEAR_EDGE as the strip width.
                CabinetRenderer.clearBoxEdges(pose, consumer, LEFT, BOTTOM, CHEEK_FRONT, IN0, CHEEK_TOP, PLATE_END, CLEAR_EDGE, light, overlay);
                CabinetRenderer.clearBoxEdges(pose, consumer, IN1, BOTTOM, CHEEK_FRONT, RIGHT, CHEEK_TOP, PLATE_END, CLEAR_EDGE, light, overlay);
                CabinetRenderer.clearBoxEdges(pose, consumer, LEFT, BOTTOM, PLATE_END, RIGHT, CHEEK_TOP, TAIL, CLEAR_EDGE, light, overlay);
            }));
        }

        // The inner walls are drawn for every finish, so the recess below the plate has sides even
        // when the trim is clear.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> innerWalls(pose, consumer, light, overlay)));
        // This emit is not wrapped in AtlasSprites.white. Its vertices carry their own uv from the
        // FACE and UNDERSIDE sprites.
        sink.emit(AtlasSprites.CUTOUT, (pose, consumer) -> {
            plate(pose, consumer, 0xFFFFFF, light, overlay);
            underside(pose, consumer, light, overlay);
        });
        // The controls that never change with panel state. Transport keys and the lamp are left to
        // panel() so that state can vary per call.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            lens(pose, consumer, light, overlay);
            topRow(pose, consumer, light, overlay);
            dpad(pose, consumer, light, overlay);
            numberPad(pose, consumer, light, overlay);
            rocker(pose, consumer, light, overlay);
        }));
    }

    /** The signal lamp and the four latching transport keys. */
    static void panel(Panel panel, GeometrySink sink, int light, int overlay) {
        // The lamp comes first, then keys 0 to 3 in play, loop, shuffle, lock order. keyCenterX
        // places each one by its index.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            lamp(pose, consumer, panel.signal(), light, overlay);
            for (int key = 0; key < 4; key++) {
                key(pose, consumer, key, panel.latched(key), light, overlay);
            }
        }));
    }

    /** Full-bright halos over the latched keys and the lit lamp. */
    static void panelGlow(Panel panel, GeometrySink sink, RenderType haloType, int overlay) {
        sink.emit(haloType, (pose, consumer) -> {
            for (int key = 0; key < 4; key++) {
                if (panel.latched(key)) {
                    // The halo is centered on the key's LED strip, which spans KEY_Z0 + 0.09 to +
                    // 0.17 = 5.54 to 5.62. It sits at y 8.48, above a latched LED at PLATE +
                    // KEY_IN_H + 0.002 = 8.472. Its depth is 0.7 of its width: ±0.224 against
                    // ±0.32.
                    float cx = keyCenterX(key);
                    float cz = 5.58f;
                    float y = 8.48f;
                    float r = 0.32f;
                    facingUp(pose, consumer, cx - r, cz - r * 0.7f, cx + r, cz + r * 0.7f, y, 0x4C, 0xC8, 0x58, FULL_BRIGHT, overlay);
                }
            }

            // The lamp halo at y 8.55 lies just above the lit glint at PLATE + LAMP_H + 0.002 =
            // 8.542.
            if (panel.signal()) {
                float r = 0.5f;
                facingUp(pose, consumer, LAMP_X - r, LAMP_Z - r, LAMP_X + r, LAMP_Z + r, 8.55f, 0xE0, 0x90, 0x30, FULL_BRIGHT, overlay);
            }
        });
    }

    private static float keyCenterX(int index) {
        // The row is centered on x = 8. Example: total is 2.16, so the row starts at 6.92. Key 0's
        // center is 6.92 + 0.24 = 7.16 and key 3's is 6.92 + 3 × 0.56 + 0.24 = 8.84, so key 3 ends
        // at 9.08, inside IN1 (9.18).
        float total = 4 * KEY_W + 3 * KEY_GAP;
        return 8.0f - total / 2.0f + index * (KEY_W + KEY_GAP) + KEY_W / 2.0f;
    }

    /** The simplified inventory icon. */
    static void icon(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // The icon follows body()'s split: solid boxes for opaque finishes, and edge strips plus a
        // visible floor for transparent ones. Its panes come from iconClearTrim.
        if (!finish.isTransparent()) {
            iconTrim(finish, sink, light, overlay);
        }

        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            if (finish.isTransparent()) {
                // Same three-box layout as the in-world trim, starting at ICON_LENS_BACK instead
                // of at a separate rail front, with wider ICON_EDGE strips.
                CabinetRenderer.clearBoxEdges(pose, consumer, ICON_LEFT, ICON_BOTTOM, ICON_LENS_BACK, ICON_IN0, ICON_TOP, ICON_PLATE_END, ICON_EDGE, light, overlay);
                CabinetRenderer.clearBoxEdges(pose, consumer, ICON_IN1, ICON_BOTTOM, ICON_LENS_BACK, ICON_RIGHT, ICON_TOP, ICON_PLATE_END, ICON_EDGE, light, overlay);
                CabinetRenderer.clearBoxEdges(pose, consumer, ICON_LEFT, ICON_BOTTOM, ICON_PLATE_END, ICON_RIGHT, ICON_TOP, ICON_TAIL, ICON_EDGE, light, overlay);
            }
            iconLens(pose, consumer, light, overlay);
            iconGrooves(pose, consumer, light, overlay);
            iconLamp(pose, consumer, light, overlay);
            iconKeys(pose, consumer, light, overlay);
            iconDpad(pose, consumer, light, overlay);
        }));
        // The icon plate has 3 strips of (9.4 - 6.6) / 3 ≈ 0.933 units, with u running to (12 -
        // 4.1) / 16 ≈ 0.494.
        sink.emit(AtlasSprites.CUTOUT, (pose, consumer) -> {
            brushed(pose, consumer, ICON_IN0, ICON_IN1, ICON_LENS_BACK, ICON_PLATE_END, ICON_PLATE, 0xFFFFFF, light, overlay);

            // Only a clear trim lets the floor beneath the plate show, so the floor is skipped for
            // wood.
            if (finish.isTransparent()) {
                iconCore(pose, consumer, light, overlay);
            }
        });
    }

    /** The clear panes of the icon's trim, for transparent finishes. */
    static void iconClearTrim(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // The third argument set differs only for the rear box (true) and the two rail boxes
        // (false), matching clearTrim.
        CabinetRenderer.renderClearBoxPanes(finish, ICON_LEFT, ICON_BOTTOM, ICON_LENS_BACK, ICON_IN0, ICON_TOP, ICON_PLATE_END, ICON_EDGE, false, sink, light, overlay);
        CabinetRenderer.renderClearBoxPanes(finish, ICON_IN1, ICON_BOTTOM, ICON_LENS_BACK, ICON_RIGHT, ICON_TOP, ICON_PLATE_END, ICON_EDGE, false, sink, light, overlay);
        CabinetRenderer.renderClearBoxPanes(finish, ICON_LEFT, ICON_BOTTOM, ICON_PLATE_END, ICON_RIGHT, ICON_TOP, ICON_TAIL, ICON_EDGE, true, sink, light, overlay);
    }

    private static void iconTrim(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        CabinetRenderer.renderWoodBox(finish, ICON_LEFT, ICON_BOTTOM, ICON_LENS_BACK, ICON_IN0, ICON_TOP, ICON_PLATE_END, sink, light, overlay);
        CabinetRenderer.renderWoodBox(finish, ICON_IN1, ICON_BOTTOM, ICON_LENS_BACK, ICON_RIGHT, ICON_TOP, ICON_PLATE_END, sink, light, overlay);
        CabinetRenderer.renderWoodBox(finish, ICON_LEFT, ICON_BOTTOM, ICON_PLATE_END, ICON_RIGHT, ICON_TOP, ICON_TAIL, sink, light, overlay);
    }

    /** The metal floor seen through a transparent trim. */
    private static void iconCore(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The metal floor sits at y 7.62, between ICON_BOTTOM (7.4) and the plate. It is inset by
        // ICON_EDGE from the outer faces so it stays inside the clear edges. The side strips and
        // the rear strip take different sprite sub-rectangles sized to their shapes.
        TextureAtlasSprite metal = AtlasSprites.sprite(UNDERSIDE);
        float y = 7.62f;
        texturedUp(pose, consumer, metal, ICON_LEFT + ICON_EDGE, ICON_LENS_BACK + ICON_EDGE,
                ICON_IN0, ICON_PLATE_END, y, 0f, 0f, 0.05f, 0.5f, 0xFFFFFF, light, overlay);
        texturedUp(pose, consumer, metal, ICON_IN1, ICON_LENS_BACK + ICON_EDGE,
                ICON_RIGHT - ICON_EDGE, ICON_PLATE_END, y, 0f, 0f, 0.05f, 0.5f, 0xFFFFFF, light, overlay);
        texturedUp(pose, consumer, metal, ICON_LEFT + ICON_EDGE, ICON_PLATE_END,
                ICON_RIGHT - ICON_EDGE, ICON_TAIL - ICON_EDGE, y, 0f, 0f, 0.25f, 0.0625f, 0xFFFFFF, light, overlay);
    }

    /** The icon's lens block with its top and a gloss line. */
    private static void iconLens(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The box top is at 8.58. The top quad at 8.582 and the gloss line at 8.584 are each
        // lifted a little, so they draw over the box face instead of sharing its plane.
        Mesh.emitBox(pose, consumer,
                at(ICON_LEFT), at(ICON_BOTTOM), at(ICON_TIP), at(ICON_RIGHT), at(8.58f), at(ICON_LENS_BACK),
                LENS_SIDE_RGB, light, overlay);
        quadUp(pose, consumer, ICON_LEFT, ICON_TIP, ICON_RIGHT, ICON_LENS_BACK, 8.582f, LENS_TOP_RGB, light, overlay);
        quadUp(pose, consumer, 6.1000004f, 3.25f, 9.9f, 3.45f, 8.584f, LENS_GLOSS_RGB, light, overlay);
    }

    /** The icon's signal lamp: ring, barrel and unlit lens. */
    private static void iconLamp(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The icon lamp is offset to its own x. Its barrel rises from the plate (8.4) to 8.5,
        // where the lens disc caps it.
        float x = 8.849999f;
        discUp(pose, consumer, x, ICON_LAMP_Z, ICON_LAMP_RING, ICON_PLATE + 0.002f, LAMP_RING_RGB, light, overlay);
        shell(pose, consumer, x, ICON_LAMP_Z, ICON_LAMP_R, ICON_PLATE, 8.5f, LAMP_SHELL_RGB, light, overlay);
        discUp(pose, consumer, x, ICON_LAMP_Z, ICON_LAMP_R, 8.5f, LAMP_LENS_RGB, light, overlay);
    }

    /** The icon's four transport keys on a dark strip. */
    private static void iconKeys(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Four keys across the plate between the margins.
        float width = 0.4349998f;
        // A dark strip 0.02 wider than the key row on each side. The row fits the margins exactly:
        // 4 × 0.435 + 3 × 0.22 = 2.4 = (9.4 - 6.6) - 2 × 0.2.
        quadUp(pose, consumer, 6.5800004f, 5.1800003f, 9.42f, 6.8199997f,
                ICON_PLATE + 0.002f, DARK_SIDE_RGB, light, overlay);
        for (int key = 0; key < 4; key++) {
            // Example: key 3 starts at 6.6 + 0.2 + 3 × 0.655 = 8.765 and ends at 9.2, which is
            // ICON_IN1 minus the margin.
            float x0 = ICON_IN0 + ICON_KEY_MARGIN + key * (width + ICON_KEY_GAP);
            float x1 = x0 + width;
            Mesh.emitBox(pose, consumer,
                    at(x0), at(ICON_PLATE), at(ICON_KEY_Z0),
                    at(x1), at(8.54f), at(ICON_KEY_Z1),
                    CAP_SIDE_RGB, light, overlay);
            quadUp(pose, consumer, x0, ICON_KEY_Z0, x1, ICON_KEY_Z1, 8.540999f, CAP_TOP_RGB, light, overlay);
        }
    }

    /** The dark grooves along the inner edges of the icon's plate. */
    private static void iconGrooves(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The strips run 0.16 units wide along both inner sides and across the back of the plate,
        // lifted 0.002 above it.
        float w = 0.16f;
        float y = ICON_PLATE + 0.002f;
        quadUp(pose, consumer, ICON_IN0, ICON_LENS_BACK, ICON_IN0 + w, ICON_PLATE_END, y, SLOT_RGB, light, overlay);
        quadUp(pose, consumer, ICON_IN1 - w, ICON_LENS_BACK, ICON_IN1, ICON_PLATE_END, y, SLOT_RGB, light, overlay);
        quadUp(pose, consumer, ICON_IN0, ICON_PLATE_END - w, ICON_IN1, ICON_PLATE_END, y, SLOT_RGB, light, overlay);
    }

    /** The icon's four-way pad and its select key. */
    private static void iconDpad(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Unlike the in-world pad, each sector fills a full quarter from k × 90° to (k + 1) × 90°,
        // so there are no gaps between them. The slot disc (1.18) overhangs the pad radius (1.1)
        // by 0.08.
        float cx = 8.0f;
        float top = 8.5f;
        discUp(pose, consumer, cx, ICON_DPAD_Z, 1.1800001f, ICON_PLATE + 0.002f, SLOT_RGB, light, overlay);
        for (int k = 0; k < 4; k++) {
            float a0 = (float) (Math.PI / 2 * k);
            float a1 = (float) (Math.PI / 2 * (k + 1));
            sectorUp(pose, consumer, cx, ICON_DPAD_Z, ICON_DPAD_IN, ICON_DPAD_R, a0, a1, top, DARK_TOP_RGB, light, overlay);
            arcWall(pose, consumer, cx, ICON_DPAD_Z, ICON_DPAD_R, a0, a1, ICON_PLATE, top, DARK_SIDE_RGB, light, overlay);
        }
        shell(pose, consumer, cx, ICON_DPAD_Z, ICON_SELECT_R, ICON_PLATE, 8.559999f, CAP_SIDE_RGB, light, overlay);
        discUp(pose, consumer, cx, ICON_DPAD_Z, ICON_SELECT_R, 8.559999f, CAP_TOP_RGB, light, overlay);
    }

    /** The clear panes of the trim, for transparent finishes. */
    static void clearTrim(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // The in-world counterpart of iconClearTrim, using the same three boxes as trim() and
        // body()'s clear edges.
        CabinetRenderer.renderClearBoxPanes(finish, LEFT, BOTTOM, CHEEK_FRONT, IN0, CHEEK_TOP, PLATE_END, CLEAR_EDGE, false, sink, light, overlay);
        CabinetRenderer.renderClearBoxPanes(finish, IN1, BOTTOM, CHEEK_FRONT, RIGHT, CHEEK_TOP, PLATE_END, CLEAR_EDGE, false, sink, light, overlay);
        CabinetRenderer.renderClearBoxPanes(finish, LEFT, BOTTOM, PLATE_END, RIGHT, CHEEK_TOP, TAIL, CLEAR_EDGE, true, sink, light, overlay);
    }

    /** The inward faces of the side and rear rails, below the plate. */
    private static void innerWalls(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Each bound lies 0.01 inside the recess: IN0 + 0.01, IN1 - 0.01, BOTTOM + 0.01, PLATE -
        // 0.01 and PLATE_END - 0.01. This keeps the walls off the rail box faces. The three quads
        // stand at x0, at x1 and at the rear (z1). The front is left open to the lens housing.
        float x0 = 6.8300004f;
        float x1 = 9.17f;
        float y0 = 7.4500003f;
        float y1 = 8.389999f;
        float z0 = CHEEK_FRONT;
        float z1 = 12.39f;
        Mesh.emitQuad(pose, consumer,
                at(x0), at(y0), at(z0), at(x0), at(y1), at(z0), at(x0), at(y1), at(z1), at(x0), at(y0), at(z1),
                INNER_WALL_RGB, 255, -1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, consumer,
                at(x1), at(y0), at(z1), at(x1), at(y1), at(z1), at(x1), at(y1), at(z0), at(x1), at(y0), at(z0),
                INNER_WALL_RGB, 255, 1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, consumer,
                at(x0), at(y0), at(z1), at(x0), at(y1), at(z1), at(x1), at(y1), at(z1), at(x1), at(y0), at(z1),
                INNER_WALL_RGB, 255, 0f, 0f, 1f, light, overlay);
    }

    /** The wooden side and rear rails. */
    static void trim(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // Left rail, right rail and full-width rear rail. The rails end at PLATE_END, where the
        // rear box begins.
        CabinetRenderer.renderWoodBox(finish, LEFT, BOTTOM, CHEEK_FRONT, IN0, CHEEK_TOP, PLATE_END, sink, light, overlay);
        CabinetRenderer.renderWoodBox(finish, IN1, BOTTOM, CHEEK_FRONT, RIGHT, CHEEK_TOP, PLATE_END, sink, light, overlay);
        CabinetRenderer.renderWoodBox(finish, LEFT, BOTTOM, PLATE_END, RIGHT, CHEEK_TOP, TAIL, sink, light, overlay);
    }

    /** The lit lens and the halo around it, at full brightness. */
    static void glow(GeometrySink sink, RenderType lensType, RenderType haloType, int overlay) {
        // Every quad here takes FULL_BRIGHT regardless of world light; only overlay comes from the
        // caller.
        int light = FULL_BRIGHT;
        sink.emit(lensType, (pose, consumer) -> {
            // The same inset outline as lens(). The front glow at z 3.116 lies ahead of the lens
            // face at TIP - 0.002 = 3.118, so it draws over it.
            float x0 = LEFT + LENS_INSET, x1 = RIGHT - LENS_INSET, top = CHEEK_TOP - LENS_INSET;
            facingFront(pose, consumer, x0, LENS_BOTTOM, x1, top, 3.116f, 255, 54, 40, light, overlay);
            facingUp(pose, consumer, x0, TIP, x1, CHEEK_FRONT, top + 0.004f, 255, 54, 40, light, overlay);
            // Covers the lens housing strip on the plate, just above its top quad (8.4) and gloss
            // (8.402).
            facingUp(pose, consumer, IN0, CHEEK_FRONT, IN1, LENS_BACK, 8.403999f, 255, 54, 40, light, overlay);
        });
        sink.emit(haloType, (pose, consumer) -> {
            float cx = 8.0f;
            float cy = 8.04f;
            // The halo is 4 units wide around x = 8. It is flat above the lens and reaches past it
            // both ways in z, with a front-facing plane at z 3.09, ahead of the lens glow.
            facingUp(pose, consumer, cx - 2.0f, 2.12f, cx + 2.0f, 5.15f, 8.580001f, 210, 34, 26, light, overlay);
            facingFront(pose, consumer, cx - 2.0f, cy - 1.2f, cx + 2.0f, cy + 1.2f, 3.09f, 210, 34, 26, light, overlay);
        });
    }

    static final Identifier HALO =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/tube_halo.png");

    /**
     * The in-world plate runs from LENS_BACK to PLATE_END. Example: the strips are 2.36 / 3 wide
     * and u spans (12.4 - 3.95) / 16 ≈ 0.528 of the sprite.
     */
    private static void plate(PoseStack.Pose pose, VertexConsumer consumer, int rgb, int light, int overlay) {
        brushed(pose, consumer, IN0, IN1, LENS_BACK, PLATE_END, PLATE, rgb, light, overlay);
    }

    /** The brushed face texture laid across the plate in {@link #PLATE_STRIPS} strips. */
    private static void brushed(
            PoseStack.Pose pose, VertexConsumer consumer, float left, float right,
            float front, float back, float y, int rgb, int light, int overlay
    ) {
        TextureAtlasSprite face = AtlasSprites.sprite(FACE);
        // u follows depth in z at one sprite width per 16 units, so deeper plates sample more of
        // the sprite rather than stretching it. v follows x within the BRUSHED band. The rgb
        // parameter is the tint for every vertex.
        float strip = (right - left) / (float) PLATE_STRIPS;
        float u1 = (back - front) / 16.0f;

        for (int i = 0; i < PLATE_STRIPS; i++) {
            float x0 = left + i * strip;
            float x1 = x0 + strip;
            texturedUp(pose, consumer, face, x0, front, x1, back, y, 0f, BRUSHED_V0, u1, BRUSHED_V1, rgb, light, overlay);
        }
    }

    private static void underside(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Sprite fractions of the casing texture: u follows z from 0 to 0.56875 and v follows x
        // from 0 to 0.1475, over the rectangle between the rails.
        TextureAtlasSprite metal = AtlasSprites.sprite(UNDERSIDE);
        float u1 = 0.56875f;
        float v1 = 0.14750001f;
        float su0 = u(metal, 0f), su1 = u(metal, u1), sv0 = v(metal, 0f), sv1 = v(metal, v1);

        // The vertices run rear-left, front-left, front-right, rear-right: the reverse of
        // texturedUp's turn, because this face points down.
        vertex(pose, consumer, IN0, BOTTOM, PLATE_END, su1, sv0, 0, -1, 0, 0xFFFFFF, light, overlay);
        vertex(pose, consumer, IN0, BOTTOM, CHEEK_FRONT, su0, sv0, 0, -1, 0, 0xFFFFFF, light, overlay);
        vertex(pose, consumer, IN1, BOTTOM, CHEEK_FRONT, su0, sv1, 0, -1, 0, 0xFFFFFF, light, overlay);

        vertex(pose, consumer, IN1, BOTTOM, PLATE_END, su1, sv1, 0, -1, 0, 0xFFFFFF, light, overlay);
    }

    /** An upward quad textured with the sprite's sub-rectangle [fu0, fu1] x [fv0, fv1]. */
    private static void texturedUp(
            PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
            float x0, float z0, float x1, float z1, float y, float fu0, float fv0, float fu1, float fv1, int rgb, int light, int overlay
    ) {
        // Fractions become atlas coordinates first. fu0..fu1 then run along z (z0 to z1) and
        // fv0..fv1 along x (x0 to x1), so the texture lies rotated relative to the x axis.
        float su0 = u(sprite, fu0), su1 = u(sprite, fu1);
        float sv0 = v(sprite, fv0), sv1 = v(sprite, fv1);
        vertex(pose, consumer, x0, y, z1, su1, sv0, 0, 1, 0, rgb, light, overlay);
        vertex(pose, consumer, x1, y, z1, su1, sv1, 0, 1, 0, rgb, light, overlay);
        vertex(pose, consumer, x1, y, z0, su0, sv1, 0, 1, 0, rgb, light, overlay);
        vertex(pose, consumer, x0, y, z0, su0, sv0, 0, 1, 0, rgb, light, overlay);
    }

    private static void lens(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The lens box is inset LENS_INSET from the outer box on its sides and top: x 6.44 to
        // 9.56, top 8.52. It spans from TIP to CHEEK_FRONT, in front of the rails.
        float x0 = LEFT + LENS_INSET, x1 = RIGHT - LENS_INSET, top = CHEEK_TOP - LENS_INSET;
        Mesh.emitBox(pose, consumer,
                at(x0), at(LENS_BOTTOM), at(TIP), at(x1), at(top), at(CHEEK_FRONT),
                LENS_SIDE_RGB, light, overlay);

        // The front face at TIP - 0.002 and the gloss at TIP - 0.004 step forward so each layer
        // draws over the one behind.
        quadFront(pose, consumer, x0, LENS_BOTTOM, x1, top, TIP - 0.002f, LENS_FRONT_RGB, light, overlay);

        quadUp(pose, consumer, x0, TIP, x1, CHEEK_FRONT, top + 0.002f, LENS_TOP_RGB, light, overlay);
        quadFront(pose, consumer, x0 + 0.12f, top - 0.2f, x1 - 0.12f, top - 0.13f, TIP - 0.004f, LENS_GLOSS_RGB, light, overlay);

        // The housing continues between the rails from CHEEK_FRONT back to LENS_BACK, flush with
        // the plate. It has its own underside at LENS_BOTTOM.
        quadUp(pose, consumer, IN0, CHEEK_FRONT, IN1, LENS_BACK, PLATE, LENS_TOP_RGB, light, overlay);
        quadUp(pose, consumer, IN0, CHEEK_FRONT + 0.05f, IN1, CHEEK_FRONT + 0.1f, PLATE + 0.002f, LENS_GLOSS_RGB, light, overlay);
        quadDown(pose, consumer, IN0, CHEEK_FRONT, IN1, LENS_BACK, LENS_BOTTOM, LENS_SIDE_RGB, light, overlay);

        // A dark 0.06-deep line where the housing meets the brushed plate.
        quadUp(pose, consumer, IN0, LENS_BACK, IN1, LENS_BACK + 0.06f, PLATE + 0.002f, SLOT_RGB, light, overlay);
    }

    /** The signal lamp: a ring, a barrel and a lens that turns full bright when lit. */
    private static void lamp(PoseStack.Pose pose, VertexConsumer consumer, boolean lit, int light, int overlay) {
        // The ring lies flush with the plate, the barrel rises LAMP_H, and the lens disc caps it
        // at PLATE + LAMP_H.
        float x = LAMP_X;
        discUp(pose, consumer, x, LAMP_Z, LAMP_RING, PLATE + 0.002f, LAMP_RING_RGB, light, overlay);
        shell(pose, consumer, x, LAMP_Z, LAMP_R, PLATE, PLATE + LAMP_H, LAMP_SHELL_RGB, light, overlay);
        // When lit, the color and the light both change, so the lens and glint stay bright
        // regardless of world light.
        discUp(pose, consumer, x, LAMP_Z, LAMP_R, PLATE + LAMP_H, lit ? LAMP_LIT_RGB : LAMP_LENS_RGB, lit ? FULL_BRIGHT : light, overlay);

        // A small glint, off-center on the lens.
        discUp(pose, consumer, x - 0.06f, LAMP_Z - 0.06f, 0.06f, PLATE + LAMP_H + 0.002f,
                lit ? LAMP_GLINT_LIT_RGB : LAMP_GLINT_RGB, lit ? FULL_BRIGHT : light, overlay);
    }

    /**
     * One transport key in its slot. A latched key sits lower, takes the pressed colors and lights its LED.
     */
    private static void key(PoseStack.Pose pose, VertexConsumer consumer, int index, boolean latched, int light, int overlay) {
        // x comes from keyCenterX and z is the fixed KEY_Z0..KEY_Z1 band shared by all four keys.
        float cx = keyCenterX(index);
        float x0 = cx - KEY_W / 2.0f;
        float x1 = cx + KEY_W / 2.0f;

        float height = latched ? KEY_IN_H : KEY_H;

        // The slot reaches 0.05 past the key on every side, 0.002 above the plate, so a dark
        // border shows around the cap.
        quadUp(pose, consumer, x0 - 0.05f, KEY_Z0 - 0.05f, x1 + 0.05f, KEY_Z1 + 0.05f, PLATE + 0.002f, SLOT_RGB, light, overlay);
        Mesh.emitBox(pose, consumer,
                at(x0), at(PLATE), at(KEY_Z0), at(x1), at(PLATE + height), at(KEY_Z1),
                latched ? CAP_SIDE_PRESSED_RGB : CAP_SIDE_RGB, light, overlay);

        // The LED and legend are drawn from the key's current top. Their heights follow the key:
        // 8.47 when latched, 8.58 when up.
        float top = PLATE + height;
        quadUp(pose, consumer, x0 + 0.05f, KEY_Z0 + 0.05f, x1 - 0.05f, KEY_Z1 - 0.05f, top + 0.001f,
                latched ? CAP_TOP_PRESSED_RGB : CAP_TOP_RGB, light, overlay);
        // The LED strip near the key's front edge.
        quadUp(pose, consumer, cx - 0.1f, KEY_Z0 + 0.09f, cx + 0.1f, KEY_Z0 + 0.17f, top + 0.002f,
                latched ? LED_LIT_RGB : LED_RGB, latched ? FULL_BRIGHT : light, overlay);
        // The legend is centered 0.5 behind the key's front edge (z 5.95), behind the LED strip.
        legend(pose, consumer, index, cx, KEY_Z0 + 0.5f, top + 0.003f, light, overlay);
    }

    /**
     * The legend of key {@code index} (play, loop, shuffle, lock), drawn flat at {@code y} in glyph units of
     * {@link #GLYPH} around ({@code cx}, {@code gz}).
     */
    private static void legend(
            PoseStack.Pose pose, VertexConsumer consumer, int index, float cx, float gz, float y, int light, int overlay
    ) {
        // Each shape is built from bars, strokes and triangles in glyph units around (cx, gz),
        // with glyph y pointing toward -z. Index 3 and any other value draw the lock, as in
        // Panel.latched.
        switch (index) {
            case 0 -> { // Play — a triangle and two bars.
                triangleRight(pose, consumer, cx, gz, -1f, 0.2f, 0.8f, y, light, overlay);
                bar(pose, consumer, cx, gz, 0.45f, 0.70f, -0.8f, 0.8f, y, light, overlay);
                bar(pose, consumer, cx, gz, 0.90f, 1.15f, -0.8f, 0.80f, y, light, overlay);
            }
            case 1 -> { // Loop — a track with an arrowhead.
                bar(pose, consumer, cx, gz, -1.00f, 1.00f, -0.7f, -0.45f, y, light, overlay);
                bar(pose, consumer, cx, gz, -1.00f, -0.75f, -0.45f, 0.45f, y, light, overlay);
                bar(pose, consumer, cx, gz, 0.75f, 1.00f, -0.45f, 0.45f, y, light, overlay);
                bar(pose, consumer, cx, gz, -1.00f, 0.10f, 0.45f, 0.70f, y, light, overlay);
                triangleRight(pose, consumer, cx, gz, 0.10f, 0.75f, 0.42f, y, light, overlay);
            }
            case 2 -> { // Shuffle — the crossing traces and their arrowheads.
                stroke(pose, consumer, cx, gz, -1.0f, -0.6f, 0.45f, 0.60f, 0.14f, y, light, overlay);
                stroke(pose, consumer, cx, gz, -1.0f, 0.60f, 0.45f, -0.6f, 0.14f, y, light, overlay);
                triangleRight(pose, consumer, cx, gz, 0.45f, 1.05f, 0.40f, y, light, overlay, 0.6f);
                triangleRight(pose, consumer, cx, gz, 0.45f, 1.05f, 0.40f, y, light, overlay, -0.6f);
            }
            default -> { // Lock — a padlock body and shackle.
                bar(pose, consumer, cx, gz, -0.60f, 0.60f, -0.80f, 0.10f, y, light, overlay);
                bar(pose, consumer, cx, gz, -0.42f, -0.24f, 0.10f, 0.75f, y, light, overlay);
                bar(pose, consumer, cx, gz, 0.24f, 0.42f, 0.10f, 0.75f, y, light, overlay);
                bar(pose, consumer, cx, gz, -0.42f, 0.42f, 0.60f, 0.78f, y, light, overlay);
            }
        }
    }

    /** A straight segment of half-width {@code half} in glyph space, flat at {@code y}. */
    private static void stroke(
            PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
            float ax, float ay, float bx, float by, float half, float y, int light, int overlay
    ) {
        // The endpoints must differ; equal points give a zero length and the division has no
        // finite result.
        float dx = bx - ax;
        float dy = by - ay;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // (px, py) is the unit normal of the segment scaled to half. Example: (-1, -0.6) to (0.45,
        // 0.6) gives len ≈ 1.882, px ≈ -0.089 and py ≈ 0.108.
        float px = -dy / len * half;
        float py = dx / len * half;
        // The corners are offset by ±(px, py) at both ends and then scaled by GLYPH. Glyph y is
        // subtracted from cz, which flips it onto -z.
        Mesh.emitQuad(pose, consumer,
                at(cx + (ax - px) * GLYPH), at(y), at(cz - (ay - py) * GLYPH),
                at(cx + (bx - px) * GLYPH), at(y), at(cz - (by - py) * GLYPH),
                at(cx + (bx + px) * GLYPH), at(y), at(cz - (by + py) * GLYPH),
                at(cx + (ax + px) * GLYPH), at(y), at(cz - (ay + py) * GLYPH),
                LEGEND_RGB, 255, 0f, 1f, 0f, light, overlay);
    }

    /** The two dark keys of the top row. */
    private static void topRow(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Two dark keys of different widths, 0.58 and 0.44, both spanning z 4.45 to 4.75.
        darkKey(pose, consumer, ROCKER_X0, ROW_Z - ROW_KEY_D / 2.0f, 7.5600004f, ROW_Z + ROW_KEY_D / 2.0f, light, overlay);
        darkKey(pose, consumer, 7.74f, ROW_Z - ROW_KEY_D / 2.0f, 8.18f, ROW_Z + ROW_KEY_D / 2.0f, light, overlay);
    }

    /** The four-way pad with its arrows, the select key and the two keys beside it. */
    private static void dpad(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The sectors stand 0.1 above the plate. The slot disc overhangs them by 0.05.
        float cx = 8.0f;
        float top = PLATE + 0.1f;
        discUp(pose, consumer, cx, DPAD_Z, DPAD_R + 0.05f, PLATE + 0.002f, SLOT_RGB, light, overlay);
        for (int k = 0; k < 4; k++) {
            float mid = (float) (Math.PI / 2 * k);
            // Each sector spans ±41° around its axis (k × 90°), leaving an 8° gap between
            // neighbours.
            float a0 = mid - (float) Math.toRadians(41.0);
            float a1 = mid + (float) Math.toRadians(41.0);
            sectorUp(pose, consumer, cx, DPAD_Z, DPAD_IN, DPAD_R, a0, a1, top, DARK_TOP_RGB, light, overlay);
            arcWall(pose, consumer, cx, DPAD_Z, DPAD_R, a0, a1, PLATE, top, DARK_SIDE_RGB, light, overlay);
            // An arrowhead pointing outward on each sector.
            float ux = Mth.cos(mid), uz = Mth.sin(mid), px = -uz, pz = ux;
            // The arrowhead runs from 0.42 to 0.52 from the center along the sector's axis, with a
            // base 0.14 wide.
            float tip = DPAD_R - 0.10f;
            float base = DPAD_IN + 0.12f;
            float half = 0.07f;
            float y = top + 0.002f;
            // The last vertex repeats the third, so the quad draws as a triangle.
            Mesh.emitQuad(pose, consumer,
                    at(cx + ux * base + px * half), at(y), at(DPAD_Z + uz * base + pz * half),
                    at(cx + ux * tip), at(y), at(DPAD_Z + uz * tip),
                    at(cx + ux * base - px * half), at(y), at(DPAD_Z + uz * base - pz * half),
                    at(cx + ux * base - px * half), at(y), at(DPAD_Z + uz * base - pz * half),
                    ARROW_RGB, 255, 0f, 1f, 0f, light, overlay);
        }
        // The select key rises to 8.58, higher than the sectors' 8.5.
        shell(pose, consumer, cx, DPAD_Z, SELECT_R, PLATE, 8.58f, CAP_SIDE_RGB, light, overlay);
        discUp(pose, consumer, cx, DPAD_Z, SELECT_R, 8.58f, CAP_TOP_RGB, light, overlay);

        // Two corner keys, 6.96 to 7.36 and 8.64 to 9.04, at CORNER_Z beside the pad.
        darkKey(pose, consumer, 6.96f, CORNER_Z - CORNER_D / 2.0f, 6.96f + CORNER_W, CORNER_Z + CORNER_D / 2.0f, light, overlay);
        darkKey(pose, consumer, 8.64f, CORNER_Z - CORNER_D / 2.0f, 8.64f + CORNER_W, CORNER_Z + CORNER_D / 2.0f, light, overlay);
    }

    /** A three-column keypad of four rows; the last row holds only the middle key. */
    private static void numberPad(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Rows step in z and columns in x. Skipping row 3's outer columns leaves 10 keys.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                if (row == 3 && col != 1) {
                    continue;
                }
                float x0 = PAD_X0 + col * PAD_PITCH_X;
                float z0 = PAD_Z0 + row * PAD_PITCH_Z;
                darkKey(pose, consumer, x0, z0, x0 + PAD_KEY_W, z0 + PAD_KEY_D, light, overlay);
            }
        }
    }

    /** A dark key in its slot: slot, body, rim and inset top. */
    private static void darkKey(PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1, int light, int overlay) {
        // Layers rise 0.002, DARK_H, +0.001 and +0.002. The slot shows 0.03 around the body, and
        // the DARK_EDGE rim shows as a 0.04 border around the inset top.
        quadUp(pose, consumer, x0 - 0.03f, z0 - 0.03f, x1 + 0.03f, z1 + 0.03f, PLATE + 0.002f, SLOT_RGB, light, overlay);
        Mesh.emitBox(pose, consumer, at(x0), at(PLATE), at(z0), at(x1), at(PLATE + DARK_H), at(z1), DARK_SIDE_RGB, light, overlay);
        quadUp(pose, consumer, x0, z0, x1, z1, PLATE + DARK_H + 0.001f, DARK_EDGE_RGB, light, overlay);
        quadUp(pose, consumer, x0 + 0.04f, z0 + 0.04f, x1 - 0.04f, z1 - 0.04f, PLATE + DARK_H + 0.002f, DARK_TOP_RGB, light, overlay);
    }

    /**
     * A flat ring sector between radii rIn and rOut, from a0 to a1, where angles run from +x
     * toward +z around (cx, cz).
     */
    private static void sectorUp(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
                                 float rIn, float rOut, float a0, float a1, float y, int rgb, int light, int overlay) {
        // Six steps per arc; sectorUp and arcWall must share this count and the angles so the wall
        // meets the sector's outer edge. Taking b1 before b0 turns the corners as quadUp does.
        int steps = 6;
        for (int i = 0; i < steps; i++) {
            float b0 = a0 + (a1 - a0) * i / steps;
            float b1 = a0 + (a1 - a0) * (i + 1) / steps;
            Mesh.emitQuad(pose, consumer,
                    at(cx + Mth.cos(b1) * rIn), at(y), at(cz + Mth.sin(b1) * rIn),
                    at(cx + Mth.cos(b1) * rOut), at(y), at(cz + Mth.sin(b1) * rOut),
                    at(cx + Mth.cos(b0) * rOut), at(y), at(cz + Mth.sin(b0) * rOut),
                    at(cx + Mth.cos(b0) * rIn), at(y), at(cz + Mth.sin(b0) * rIn),
                    rgb, 255, 0f, 1f, 0f, light, overlay);
        }
    }

    /**
     * The vertical outer wall of a sector between y0 and y1, faceted in the same steps as
     * sectorUp.
     */
    private static void arcWall(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
                                float r, float a0, float a1, float y0, float y1, int rgb, int light, int overlay) {
        int steps = 6;
        for (int i = 0; i < steps; i++) {
            float b0 = a0 + (a1 - a0) * i / steps;
            float b1 = a0 + (a1 - a0) * (i + 1) / steps;
            // Each facet's normal is the radial direction at its middle angle.
            float mid = (b0 + b1) / 2.0f;
            Mesh.emitQuad(pose, consumer,
                    at(cx + Mth.cos(b0) * r), at(y0), at(cz + Mth.sin(b0) * r),
                    at(cx + Mth.cos(b0) * r), at(y1), at(cz + Mth.sin(b0) * r),
                    at(cx + Mth.cos(b1) * r), at(y1), at(cz + Mth.sin(b1) * r),
                    at(cx + Mth.cos(b1) * r), at(y0), at(cz + Mth.sin(b1) * r),
                    rgb, 255, Mth.cos(mid), 0f, Mth.sin(mid), light, overlay);
        }
    }

    /** The long rocker key with its divider and plus and minus legends. */
    private static void rocker(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The cap spans 6.98 to 7.46 in x and 9.0 to 11.14 in z, level with the keypad's rows.
        cap(pose, consumer, ROCKER_X0, ROCKER_Z0, ROCKER_X1, ROCKER_Z1, ROCKER_H, light, overlay);

        float top = PLATE + ROCKER_H;
        float cx = (ROCKER_X0 + ROCKER_X1) / 2.0f;
        // The divider sits at mid = 10.07. The plus (9.5) and the minus (10.64) lie 0.57 on either
        // side of it.
        float mid = (ROCKER_Z0 + ROCKER_Z1) / 2.0f;
        quadUp(pose, consumer, 7.03f, mid - 0.02f, 7.41f, mid + 0.02f, top + 0.003f, LEGEND_RGB, light, overlay);

        // A plus on one half of the rocker, a minus on the other.
        float plus = 9.5f;
        float minus = 10.64f;
        float y = top + 0.003f;
        bar(pose, consumer, cx, plus, -0.6f, 0.6f, -0.13f, 0.13f, y, light, overlay);
        bar(pose, consumer, cx, plus, -0.13f, 0.13f, -0.6f, 0.6f, y, light, overlay);
        bar(pose, consumer, cx, minus, -0.6f, 0.6f, -0.13f, 0.13f, y, light, overlay);
    }

    /** A raised key cap of {@code height} in its slot. */
    private static void cap(
            PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1,
            float height, int light, int overlay
    ) {
        // Same layout as key(): a 0.05 slot border, the body from the plate, and a top inset 0.05
        // and lifted 0.001.
        quadUp(pose, consumer, x0 - 0.05f, z0 - 0.05f, x1 + 0.05f, z1 + 0.05f, PLATE + 0.002f, SLOT_RGB, light, overlay);
        Mesh.emitBox(pose, consumer, at(x0), at(PLATE), at(z0), at(x1), at(PLATE + height), at(z1), CAP_SIDE_RGB, light, overlay);
        quadUp(pose, consumer, x0 + 0.05f, z0 + 0.05f, x1 - 0.05f, z1 - 0.05f, PLATE + height + 0.001f, CAP_TOP_RGB, light, overlay);
    }

    /** A glyph bar over [gx0, gx1] x [gy0, gy1] in glyph space, flat at {@code y}; glyph y points toward -z. */
    private static void bar(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
                            float gx0, float gx1, float gy0, float gy1, float y, int light, int overlay) {
        // Example: the lock body (gx -0.6..0.6, gy -0.8..0.1) at cz 5.95 covers x cx ± 0.066 and z
        // 5.939 to 6.038.
        quadUp(pose, consumer, cx + gx0 * GLYPH, cz - gy1 * GLYPH, cx + gx1 * GLYPH, cz - gy0 * GLYPH, y, LEGEND_RGB, light, overlay);
    }

    /** A triangle pointing toward +x in glyph space, flat at {@code y}. */
    private static void triangleRight(
            PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
            float gx0, float gx1, float half, float y, int light, int overlay
    ) {
        triangleRight(pose, consumer, cx, cz, gx0, gx1, half, y, light, overlay, 0f);
    }

    /** A triangle pointing toward +x in glyph space, centered on glyph row {@code gy} and spanning gy ± half. */
    private static void triangleRight(
            PoseStack.Pose pose, VertexConsumer consumer, float cx, float cz,
            float gx0, float gx1, float half, float y, int light, int overlay, float gy
    ) {
        // The base edge is at gx0 and the tip at gx1 on row gy. Example: play's triangle (-1..0.2,
        // half 0.8) has its base at cx - 0.11, its tip at cx + 0.022, and a height of ±0.088 in z.
        float mz = cz - gy * GLYPH;
        float xa = cx + gx0 * GLYPH, xb = cx + gx1 * GLYPH;
        float za = mz - half * GLYPH, zb = mz + half * GLYPH;
        // The repeated last vertex makes this quad a triangle.
        Mesh.emitQuad(pose, consumer,
                at(xa), at(y), at(zb), at(xb), at(y), at(mz), at(xa), at(y), at(za), at(xa), at(y), at(za),
                LEGEND_RGB, 255, 0f, 1f, 0f, light, overlay);
    }

    /** A 20-segment disc facing +Y. */
    private static void discUp(PoseStack.Pose pose, VertexConsumer consumer, float x, float z, float r, float y, int rgb, int light, int overlay) {
        // Each segment is a quad whose first and last vertices are both the center, so the
        // segments form a triangle fan.
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            Mesh.emitQuad(pose, consumer, at(x), at(y), at(z), at(x + Mth.cos(a1) * r), at(y), at(z + Mth.sin(a1) * r),
                    at(x + Mth.cos(a0) * r), at(y), at(z + Mth.sin(a0) * r), at(x), at(y), at(z), rgb, 255, 0f, 1f, 0f, light, overlay);
        }
    }

    /** A 20-faceted vertical shell from {@code y0} up to {@code y1}. */
    private static void shell(PoseStack.Pose pose, VertexConsumer consumer, float x, float z, float r, float y0, float y1, int rgb, int light, int overlay) {
        // Each facet's normal is the radial direction at its middle angle, so the shell shades as
        // a cylinder. It has no cap; callers add a discUp.
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            float mid = (a0 + a1) / 2.0f;
            Mesh.emitQuad(pose, consumer,
                    at(x + Mth.cos(a0) * r), at(y0), at(z + Mth.sin(a0) * r),
                    at(x + Mth.cos(a0) * r), at(y1), at(z + Mth.sin(a0) * r),
                    at(x + Mth.cos(a1) * r), at(y1), at(z + Mth.sin(a1) * r),
                    at(x + Mth.cos(a1) * r), at(y0), at(z + Mth.sin(a1) * r),
                    rgb, 255, Mth.cos(mid), 0f, Mth.sin(mid), light, overlay);
        }
    }

    /**
     * The rear-left, rear-right, front-right, front-left order gives the turn the +Y normal
     * expects. quadDown reverses it for -Y.
     */
    private static void quadUp(PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1, float y, int rgb, int light, int overlay) {
        Mesh.emitQuad(pose, consumer,
                at(x0), at(y), at(z1), at(x1), at(y), at(z1), at(x1), at(y), at(z0), at(x0), at(y), at(z0),
                rgb, 255, 0f, 1f, 0f, light, overlay);
    }

    private static void quadDown(PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1, float y, int rgb, int light, int overlay) {
        Mesh.emitQuad(pose, consumer,
                at(x0), at(y), at(z0), at(x1), at(y), at(z0), at(x1), at(y), at(z1), at(x0), at(y), at(z1),
                rgb, 255, 0f, -1f, 0f, light, overlay);
    }

    /**
     * A face toward -z, the lens end, with its corners turned to match.
     */
    private static void quadFront(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float x1, float y1, float z, int rgb, int light, int overlay) {
        Mesh.emitQuad(pose, consumer,
                at(x1), at(y0), at(z), at(x0), at(y0), at(z), at(x0), at(y1), at(z), at(x1), at(y1), at(z),
                rgb, 255, 0f, 0f, -1f, light, overlay);
    }

    private static void facingUp(
            PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1,
            float y, int r, int g, int b, int light, int overlay
    ) {
        // uv covers 0..1 of whatever texture the render type binds rather than an atlas sprite. v
        // = 1 is at z1.
        glowVertex(pose, consumer, x0, y, z1, 0f, 1f, r, g, b, 0f, 1f, 0f, light, overlay);
        glowVertex(pose, consumer, x1, y, z1, 1f, 1f, r, g, b, 0f, 1f, 0f, light, overlay);
        glowVertex(pose, consumer, x1, y, z0, 1f, 0f, r, g, b, 0f, 1f, 0f, light, overlay);
        glowVertex(pose, consumer, x0, y, z0, 0f, 0f, r, g, b, 0f, 1f, 0f, light, overlay);
    }

    private static void facingFront(
            PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float x1, float y1,
            float z, int r, int g, int b, int light, int overlay
    ) {
        glowVertex(pose, consumer, x1, y0, z, 1f, 1f, r, g, b, 0f, 0f, -1f, light, overlay);
        glowVertex(pose, consumer, x0, y0, z, 0f, 1f, r, g, b, 0f, 0f, -1f, light, overlay);
        glowVertex(pose, consumer, x0, y1, z, 0f, 0f, r, g, b, 0f, 0f, -1f, light, overlay);
        glowVertex(pose, consumer, x1, y1, z, 1f, 0f, r, g, b, 0f, 0f, -1f, light, overlay);
    }

    /** One vertex of a glow quad, with its own color, uv, light and normal. */
    private static void glowVertex(
            PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v,
            int r, int g, int b, float nx, float ny, float nz, int light, int overlay
    ) {
        // Unlike vertex(), the color arrives as separate 0–255 channels, and the light is whatever
        // the caller passes (FULL_BRIGHT in this class).
        consumer.addVertex(pose.pose(), at(x), at(y), at(z))
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        Mesh.applyNormal(consumer, pose, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v, float nx, float ny, float nz, int rgb, int light, int overlay) {
        // Unpacks 0xRRGGBB with alpha 255. The normal goes through Mesh.applyNormal with the same
        // pose.
        consumer.addVertex(pose.pose(), at(x), at(y), at(z))
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        Mesh.applyNormal(consumer, pose, nx, ny, nz);
    }

    /**
     * fraction is a 0..1 position within the sprite, turned into an atlas coordinate.
     */
    private static float u(TextureAtlasSprite sprite, float fraction) {
        return sprite.getU(fraction);
    }

    private static float v(TextureAtlasSprite sprite, float fraction) {
        return sprite.getV(fraction);
    }

    /**
     * Every position in this class passes through here, so cabinet units map the same way as in
     * CabinetRenderer.
     */
    private static float at(float units) {
        return CabinetRenderer.at(units);
    }
}
