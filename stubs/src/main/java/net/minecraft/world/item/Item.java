// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * An item built without setId gets the key item.unregistered in this stub, whereas the game's Item
 * constructor fails when its properties carry no id.
 */
public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public String getDescriptionId() {
        if (properties.id == null) return "item.unregistered";
        return properties.id.identifier().toLanguageKey(properties.blockDescription ? "block" : "item");
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    @Override
    public String toString() {
        return properties.id == null ? super.toString() : properties.id.identifier().toString();
    }

    /** What a tooltip is built against. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** How an item is made. */
    public static class Properties {
        int maxStackSize = 64;
        ResourceKey<Item> id;
        boolean blockDescription;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            blockDescription = true;
            return this;
        }
    }
}
