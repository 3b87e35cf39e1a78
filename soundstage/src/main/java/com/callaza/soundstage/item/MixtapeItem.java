package com.callaza.soundstage.item;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.List;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MixtapeItem extends Item {
    public MixtapeItem(Item.Properties properties) {
        super(properties);
    }


    @Override
    public InteractionResult useOn(UseOnContext context) {

        // Only the side where isClientSide is false reads the tape and starts playback. The other
        // side returns SUCCESS straight away.
        if (context.getLevel().isClientSide())
            return InteractionResult.SUCCESS;

        BlockPos pos = context.getClickedPos();
        BlockEntity be = context.getLevel().getBlockEntity(pos);

        if (be instanceof ReceiverBlockEntity receiver) {
            ItemStack stack = context.getItemInHand();

            // Check if the tape is blank
            CompoundTag data = ItemData.customData(stack);
            // Blank means no custom data at all, or no "URLs" key. A key holding an empty list is
            // not blank and is handled below.
            if (data == null || !data.contains("URLs")) {
                if (context.getPlayer() != null) {
                    PlayerMessage.actionBar(context.getPlayer(),
                            Component.literal("This mixtape is empty. Shift-right-click air to add URLs."));
                }
                return InteractionResult.SUCCESS;
            }

            // LOAD THE TAPE
            // The tape exists, so we pass its whole list of URLs to the receiver
            List<String> urlList = SaveView.reader(data).getStringList("URLs");

            // An empty list, or a user who is not a ServerPlayer (including none), plays nothing and
            // shows no message, yet still returns SUCCESS.
            if (!urlList.isEmpty() && context.getPlayer() instanceof ServerPlayer sp) {
                // Stream them all through
                for (int i = 0; i < urlList.size(); i++) {
                    String u = urlList.get(i);

                    // Every URL goes to the same receiver position, in list order.
                    AudioManager.get().play(
                            pos,
                            u,
                            (ServerLevel) context.getLevel(),
                            sp
                    );
                }

                // Provide visual feedback
                PlayerMessage.actionBar(context.getPlayer(),
                        Component.literal("Loaded mixtape into receiver!"));
            }
            return InteractionResult.SUCCESS;
        }


        // PASS is returned only when the clicked block entity is not a receiver.
        return InteractionResult.PASS;
    }
}
