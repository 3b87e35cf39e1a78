package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calbevel.armalib.platform.block.SaveView;

import org.jetbrains.annotations.Nullable;

/**
 * The visible materials of a speaker: a casing block and a grille block,
 * stored as namespaced block ids.
 */
public record SpeakerFinish(net.minecraft.class_2960 casing, net.minecraft.class_2960 grille) {
    /**
     * These two blocks are also the fallbacks in casingBlock and grilleBlock. DEFAULT and those
     * methods must name the same blocks.
     */
    public static final SpeakerFinish DEFAULT = new SpeakerFinish(
            net.minecraft.class_7923.field_41175.method_10221(net.minecraft.class_2246.field_10374),
            net.minecraft.class_7923.field_41175.method_10221(net.minecraft.class_2246.field_10423));

    /**
     * Both codecs carry casing, then grille, as ids. The field names match CASING_KEY and
     * GRILLE_KEY.
     */
    public static final Codec<SpeakerFinish> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            net.minecraft.class_2960.field_25139.fieldOf("casing").forGetter(SpeakerFinish::casing),
            net.minecraft.class_2960.field_25139.fieldOf("grille").forGetter(SpeakerFinish::grille)
    ).apply(instance, SpeakerFinish::new));

    public static final net.minecraft.class_9139<io.netty.buffer.ByteBuf, SpeakerFinish> STREAM_CODEC =
            net.minecraft.class_9139.method_56435(net.minecraft.class_2960.field_48267, SpeakerFinish::casing,
                    net.minecraft.class_2960.field_48267, SpeakerFinish::grille, SpeakerFinish::new);

    public static final net.minecraft.class_6862<net.minecraft.class_2248> CASING_MATERIALS = net.minecraft.class_6862.method_40092(
            net.minecraft.class_7924.field_41254, net.minecraft.class_2960.method_60655("soundstage", "speaker_casing"));

    /**
     * SpeakerBlockEntity.method_57569 removes these same literal keys, so renaming either key
     * needs both places changed.
     */
    static final String CASING_KEY = "casing";
    static final String GRILLE_KEY = "grille";

    /** Whether the block is in the {@code soundstage:speaker_casing} tag. */
    public static boolean isCasingMaterial(net.minecraft.class_2248 block) {
        return block.method_40142().method_40220(CASING_MATERIALS);
    }

    public static boolean isGrilleMaterial(net.minecraft.class_2248 block) {
        return block.method_40142().method_40220(net.minecraft.class_3481.field_15481);
    }

    /**
     * Takes any block. Neither isCasingMaterial nor isGrilleMaterial is checked here.
     */
    public SpeakerFinish withCasing(net.minecraft.class_2248 block) {
        return new SpeakerFinish(net.minecraft.class_7923.field_41175.method_10221(block), this.grille);
    }

    public SpeakerFinish withGrille(net.minecraft.class_2248 block) {
        return new SpeakerFinish(this.casing, net.minecraft.class_7923.field_41175.method_10221(block));
    }

    /** The stored casing material, or the default casing if the block is
     *  unknown to this game — saves never fail to load. */
    public net.minecraft.class_2248 casingBlock() {
        return resolve(this.casing, net.minecraft.class_2246.field_10374);
    }

    /** Whether the casing block's default state is not opaque. */
    public boolean isTransparent() {
        // Opacity is judged from the casing block's default state only.
        return !casingBlock().method_9564().method_26225();
    }

    public net.minecraft.class_2248 grilleBlock() {
        return resolve(this.grille, net.minecraft.class_2246.field_10423);
    }

    /**
     * Only the returned block is substituted. The stored id is kept, so saving writes an unknown
     * id back unchanged.
     */
    private static net.minecraft.class_2248 resolve(net.minecraft.class_2960 id,
                                                    net.minecraft.class_2248 fallback) {
        net.minecraft.class_2248 block = net.minecraft.class_7923.field_41175.method_63535(id);
        return block == net.minecraft.class_2246.field_10124 ? fallback : block;
    }

    public void save(SaveView.Writer tag) {
        tag.putString(CASING_KEY, this.casing.toString());
        tag.putString(GRILLE_KEY, this.grille.toString());
    }

    /**
     * Each key falls back on its own, so a bad grille entry still keeps a valid stored casing.
     */
    public static SpeakerFinish load(SaveView.Reader tag, SpeakerFinish fallback) {
        return new SpeakerFinish(
                parse(tag, CASING_KEY, fallback.casing),
                parse(tag, GRILLE_KEY, fallback.grille));
    }

    private static net.minecraft.class_2960 parse(SaveView.Reader tag, String key,
                                                  net.minecraft.class_2960 fallback) {
        @Nullable String stored = tag.getStringOrNull(key);
        // A missing key and a string that parses to null both yield the fallback.
        @Nullable net.minecraft.class_2960 parsed = stored != null
                ? net.minecraft.class_2960.method_12829(stored) : null;
        return parsed != null ? parsed : fallback;
    }
}
