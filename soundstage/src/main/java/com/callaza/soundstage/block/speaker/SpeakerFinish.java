/*
 * A speaker's casing and grille appearance, held as block ids. Two codecs carry the pair as a data
 * component or over the network, and save/load write plain strings through SaveView, falling back
 * per key. When ids are turned back into blocks, unknown ids resolve to the default stripped dark
 * oak casing and gray wool grille. Material checks go through block tags: the
 * soundstage:speaker_casing tag for casings, and wool for grilles.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calbevel.armalib.platform.block.SaveView;

import org.jetbrains.annotations.Nullable;

/**
 * The visible materials of a speaker: a casing block and a grille block,
 * stored as namespaced block ids.
 */
public record SpeakerFinish(net.minecraft.resources.Identifier casing, net.minecraft.resources.Identifier grille) {
    /**
     * Uses the same blocks as the fallbacks in casingBlock and grilleBlock, so a missing entry and
     * an unknown one look the same.
     */
    public static final SpeakerFinish DEFAULT = new SpeakerFinish(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(net.minecraft.world.level.block.Blocks.STRIPPED_DARK_OAK_WOOD),
            net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(net.minecraft.world.level.block.Blocks.GRAY_WOOL));

    /**
     * Both fields are required here, so decoding fails if either is absent. load, by contrast,
     * falls back per key.
     */
    public static final Codec<SpeakerFinish> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            net.minecraft.resources.Identifier.CODEC.fieldOf("casing").forGetter(SpeakerFinish::casing),
            net.minecraft.resources.Identifier.CODEC.fieldOf("grille").forGetter(SpeakerFinish::grille)
    ).apply(instance, SpeakerFinish::new));

    /**
     * Writes casing first, then grille; reading uses the same order.
     */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, SpeakerFinish> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.composite(net.minecraft.resources.Identifier.STREAM_CODEC, SpeakerFinish::casing,
                    net.minecraft.resources.Identifier.STREAM_CODEC, SpeakerFinish::grille, SpeakerFinish::new);

    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> CASING_MATERIALS = net.minecraft.tags.TagKey.create(
            net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("soundstage", "speaker_casing"));

    /**
     * SpeakerBlockEntity.removeComponentsFromTag removes these same literal keys, so renaming either key
     * needs both places changed.
     */
    static final String CASING_KEY = "casing";
    static final String GRILLE_KEY = "grille";

    /** Whether the block is in the {@code soundstage:speaker_casing} tag. */
    public static boolean isCasingMaterial(net.minecraft.world.level.block.Block block) {
        // Looks up the tag on the block's built-in registry holder.
        return block.builtInRegistryHolder().is(CASING_MATERIALS);
    }

    public static boolean isGrilleMaterial(net.minecraft.world.level.block.Block block) {
        // Any block in the wool tag counts as a grille material.
        return block.builtInRegistryHolder().is(net.minecraft.tags.BlockTags.WOOL);
    }

    /**
     * Returns a new record and leaves this one unchanged. The block is not checked against the
     * material tags here.
     */
    public SpeakerFinish withCasing(net.minecraft.world.level.block.Block block) {
        return new SpeakerFinish(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block), this.grille);
    }

    public SpeakerFinish withGrille(net.minecraft.world.level.block.Block block) {
        return new SpeakerFinish(this.casing, net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block));
    }

    /** The stored casing material, or the default casing if the block is
     *  unknown to this game — saves never fail to load. */
    public net.minecraft.world.level.block.Block casingBlock() {
        return resolve(this.casing, net.minecraft.world.level.block.Blocks.STRIPPED_DARK_OAK_WOOD);
    }

    /** Whether the casing block's default state is not opaque. */
    public boolean isTransparent() {
        // A casing whose default state cannot occlude, for example one built with occlusion
        // disabled, counts as transparent.
        return !casingBlock().defaultBlockState().canOcclude();
    }

    public net.minecraft.world.level.block.Block grilleBlock() {
        return resolve(this.grille, net.minecraft.world.level.block.Blocks.GRAY_WOOL);
    }

    private static net.minecraft.world.level.block.Block resolve(net.minecraft.resources.Identifier id,
                                                    net.minecraft.world.level.block.Block fallback) {
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(id);
        // The block registry answers an unknown id with air, which is caught here. An id that
        // names air itself also gets the fallback.
        return block == net.minecraft.world.level.block.Blocks.AIR ? fallback : block;
    }

    public void save(SaveView.Writer tag) {
        // Written as the full namespaced string, e.g. "minecraft:gray_wool".
        tag.putString(CASING_KEY, this.casing.toString());
        tag.putString(GRILLE_KEY, this.grille.toString());
    }

    public static SpeakerFinish load(SaveView.Reader tag, SpeakerFinish fallback) {
        // Each key falls back on its own: a tag with a valid casing and no grille keeps the casing
        // and takes the fallback grille.
        return new SpeakerFinish(
                parse(tag, CASING_KEY, fallback.casing),
                parse(tag, GRILLE_KEY, fallback.grille));
    }

    private static net.minecraft.resources.Identifier parse(SaveView.Reader tag, String key,
                                                  net.minecraft.resources.Identifier fallback) {
        @Nullable String stored = tag.getStringOrNull(key);
        @Nullable net.minecraft.resources.Identifier parsed = stored != null
                ? net.minecraft.resources.Identifier.tryParse(stored) : null;
        // A missing key gives null, and tryParse gives null for a malformed string; either way the
        // fallback is used. A well-formed id for a block that does not exist is kept, and resolve
        // replaces it later.
        return parsed != null ? parsed : fallback;
    }
}
