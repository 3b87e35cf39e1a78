// Stand-in for Minecraft's Player: an entity with a profile name, an inventory and hands.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.profile = new GameProfile(uuid, name);
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.offhand();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else inventory.setOffhand(stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /**
     * Always false here, so no player is ever treated as in creative mode.
     */
    public boolean isCreative() {
        return false;
    }

    public abstract void sendSystemMessage(Component message);

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message);
    }

    /**
     * The overlay flag is ignored and every message goes to sendSystemMessage; Minecraft shows
     * overlay ones above the hotbar.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }
}
