package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.NotNull;

public class PartyBoxBlock extends SpeakerBlock {
	public PartyBoxBlock(class_4970.class_2251 properties) { super(properties); }

	@Override
	public class_2586 method_10123(@NotNull class_2338 pos, @NotNull class_2680 state) {
		return ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get().method_11032(pos, state);
	}

	@Override
	public class_2680 method_9605(class_1750 context) {
		// Face toward the placer.
		float yaw = context.method_8044();
		if (RigStaging.fault("placement-not-toward-placer")) yaw = -yaw;
		// Uses the same facing helper and step count as ReceiverBlock, so both blocks turn toward
		// a placer the same way.
		return method_9564().method_11657(ROTATION, PlacementFacing.rotationToward(yaw, 4));
	}

	@Override
	public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {
		// Runs before the overrides below, so the zeroed pitch and yaw offset are the final
		// values.
		super.method_9567(level, pos, state, placer, itemStack);
		class_2586 be = level.method_8321(pos);
		if (be instanceof PartyBoxBlockEntity speaker) {
			// Party boxes never tilt — both stay flat.
			speaker.setPitch(0f);
			speaker.setYawOffset(0f);
			// Ownership is set server-side from the placer.
			if (!level.method_8608() && placer instanceof class_1657 p) {
				speaker.setOwnerUUID(p.method_5667());
			}
		}
	}

	@Override
	protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 event) {
		// link items pass through; otherwise open the speaker screen (config screen when sneaking)
		if (player.method_6047().method_7909() instanceof SpeakerLinkItem || player.method_6079().method_7909() instanceof SpeakerLinkItem) {
			return class_1269.field_5811; // PASS
		}
		// Reached only when neither hand holds a link item.
		class_2586 be = level.method_8321(pos);
		if (be instanceof PartyBoxBlockEntity speaker) {
			// The screens open only on the client. Both sides return SUCCESS for a party box; a
			// missing entity gives PASS.
			if (level.method_8608()) {
				if (player.method_5715()) {
					SoundstageClientInit.openSpeakerConfigScreen(speaker);
				} else {
					SoundstageClientInit.openSpeakerScreen(speaker);
				}
			}
			return class_1269.field_5812; // SUCCESS
		}
		return class_1269.field_5811; // PASS
	}

	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		// Each tick runs the shared speaker tick first, then the party box's own receiver tick.
		return method_31618(type, ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get(), (serverLevel, pos, blockState, be) -> {
			PartyBoxBlockEntity speaker = (PartyBoxBlockEntity) be;
			tickSpeaker(serverLevel, pos, speaker);
			PartyBoxBlockEntity.tick(serverLevel, pos, blockState, speaker);
		});
	}
}
