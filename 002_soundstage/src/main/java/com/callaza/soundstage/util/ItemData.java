/*
 * Reads and writes the speaker item's data components on an ItemStack: the mod's finish and
 * settings components, boolean block-state properties, the custom data tag and block entity data.
 * Each getter returns whatever the stack holds, and each setter replaces that component outright.
 */
package com.callaza.soundstage.util;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.registry.ModComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Component plumbing for the speaker item.
 */
public final class ItemData {

    private ItemData() {}

    /**
     * Returns null when the stack carries no finish component.
     */
    public static SpeakerFinish finish(ItemStack stack) {
        return stack.get(ModComponents.SPEAKER_FINISH.get());
    }

    public static void setFinish(ItemStack stack, SpeakerFinish finish) {
        stack.set(ModComponents.SPEAKER_FINISH.get(), finish);
    }

    public static SpeakerSettings settings(ItemStack stack) {
        return stack.get(ModComponents.SPEAKER_SETTINGS.get());
    }

    public static void setSettings(ItemStack stack, SpeakerSettings settings) {
        stack.set(ModComponents.SPEAKER_SETTINGS.get(), settings);
    }

    public static void setBlockState(ItemStack stack, BooleanProperty property, boolean value) {
        // Merges into any existing block-state component, starting from an empty one, so
        // properties set earlier are kept and only this property is overwritten.
        stack.set(DataComponents.BLOCK_STATE,
                stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                        .with(property, value));
    }

    /** The whole {@code minecraft:custom_data} tag, or {@code null} when there is none. */
    public static CompoundTag customData(ItemStack stack) {
        var custom = stack.get(DataComponents.CUSTOM_DATA);
        // Edits to the returned copy reach the stack only through setCustomData.
        return custom == null ? null : custom.copyTag();
    }

    public static void setCustomData(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static ItemStack withBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        // Replaces any earlier block entity data and returns the same stack so calls can be
        // chained.
        stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(type, tag));
        return stack;
    }
}
