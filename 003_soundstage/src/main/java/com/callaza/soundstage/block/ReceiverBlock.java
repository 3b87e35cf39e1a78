package com.callaza.soundstage.block;

import com.mojang.serialization.MapCodec;
import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.ItemUse;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import java.util.ArrayList;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * {@code ReceiverBlock} is the audio receiver block.
 * <p>
 * This block works with {@link ReceiverBlockEntity}, which holds the linked speakers and
 * screens, and opens the receiver screen on right-click.
 */
public class ReceiverBlock extends class_2237 {
	public static final class_2758 ROTATION = class_2741.field_12532;

	/**
	 * Full 16x16 footprint, 6 pixels high.
	 */
	protected static final class_265 SHAPE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 6.0, 16.0);
	public static final MapCodec<ReceiverBlock> CODEC = method_54094(ReceiverBlock::new);

	@Override
	public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
		return SHAPE;
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	public ReceiverBlock(class_4970.class_2251 properties) {
		super(properties);
		// Default state faces rotation 0.
		method_9590(field_10647.method_11664().method_11657(ROTATION, 0));
	}

	@Override
	public class_2680 method_9605(class_1750 context) {
		float yaw = context.method_8044();
		if (RigStaging.fault("placement-not-toward-placer")) yaw = -yaw;   // faces away from placer
		return method_9564().method_11657(ROTATION, PlacementFacing.rotationToward(yaw, 4));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(ROTATION);
	}

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 blockState) {
		return ModBlockEntities.RECEIVER_BLOCK_ENTITY.get().method_11032(pos, blockState);
	}

	@Override
	public class_2464 method_9604(class_2680 blockState) {
		return class_2464.field_11455;
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		return method_31618(type, ModBlockEntities.RECEIVER_BLOCK_ENTITY.get(),
			(tickLevel, pos, blockState, be) -> ((ReceiverBlockEntity) be).tick(tickLevel, pos, blockState));
	}

	/**
	 * Carries the receiver's finish onto the picked item stack.
	 */
	@Override
	protected class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state, boolean includeData) {
		class_1799 stack = super.method_9574(level, pos, state, includeData);
		// Only a receiver entity at the position adds its finish. Otherwise the stack is returned
		// unchanged.
		if (level.method_8321(pos) instanceof ReceiverBlockEntity cbe) {
			ItemData.setFinish(stack, cbe.getFinish());
		}
		return stack;
	}

	/**
	 * Records the placing player as owner, server-side only.
	 */
	@Override
	public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
		super.method_9567(level, pos, state, placer, stack);
		// The owner is recorded only on the server and only for a player placer. A null or
		// non-player placer leaves no owner.
		if (level.method_8608()) return;
		if (!(placer instanceof class_1657 player)) return;
		class_2586 be = level.method_8321(pos);
		if (be instanceof ReceiverBlockEntity receiverBe) receiverBe.setOwnerUUID(player.method_5667());
	}

	/** A casing-material block used on the receiver repaints its casing. */
	@Override
	protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
		// Other items pass, so they fall through to method_55766
		if (!(stack.method_7909() instanceof class_1747 blockItem)) return ItemUse.PASS;
		// Only block items get this far; other items passed above.
		class_2248 source = blockItem.method_7711();
		// Non-casing block items pass as well.
		if (!SpeakerFinish.isCasingMaterial(source)) return ItemUse.PASS;
		if (!(level.method_8321(pos) instanceof ReceiverBlockEntity cbe)) return ItemUse.PASS;
		// The client only reports success; the server repaints unless the receiver is locked.
		if (level.method_8608()) return ItemUse.SUCCESS;
		// A locked receiver repaints only for its owner or an operator.
		if (!cbe.mayControl(player)) {
			PlayerMessage.actionBar(player, class_2561.method_43470("Receiver is locked!"));
			return ItemUse.CONSUME; // refused without painting
		}
		cbe.setFinish(cbe.getFinish().withCasing(source));
		level.method_8396(null, pos, source.method_9564().method_26231().method_10598(), class_3419.field_15245, 1.0F, 0.9F);
		return ItemUse.SUCCESS;
	}

	/** Open the receiver screen on right-click — unless the player is holding a link item */
	@Override
	protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
		// A link item in either hand skips the screen.
		if (player.method_6047().method_7909() instanceof SpeakerLinkItem || player.method_6079().method_7909() instanceof SpeakerLinkItem) {
			return class_1269.field_5811; // PASS
		}
		class_2586 be = level.method_8321(pos);
		// The screen opens only on the client. Both sides return SUCCESS, even with no receiver
		// entity.
		if (level.method_8608() && be instanceof ReceiverBlockEntity cbe) {
			SoundstageClientInit.openReceiverScreen(cbe);
		}
		return class_1269.field_5812; // SUCCESS
	}

	/**
	 * Stops the receiver's audio player and unlinks all linked speakers/screens.
	 */
	public static void onReceiverRemoved(class_1937 level, class_2338 pos) {
		// Client levels do nothing; all cleanup happens on the server.
		if (!(level instanceof class_3218 serverLevel)) return;
		AudioManagerState.removePlayer(pos, serverLevel);
		// Both unlink steps read the receiver entity at pos, so they do nothing if it is already
		// gone. The audio player is removed either way.
		unlinkSpeakers(level, pos);
		unlinkScreens(level, pos);
	}

	private static void unlinkSpeakers(class_1937 level, class_2338 pos) {
		if (!(level.method_8321(pos) instanceof ReceiverBlockEntity cbe)) return;
		// Iterates a copy. Unloaded or non-speaker positions are skipped, but the clear below
		// still drops them.
		for (class_2338 speakerPos : new ArrayList<>(cbe.getSpeakers())) {
			if (!(WorldAccess.blockEntityIfLoaded(level, speakerPos) instanceof SpeakerBlockEntity speaker)) continue;
			// Only speakers still pointing at this receiver are reset. One linked elsewhere keeps
			// its link.
			if (pos.equals(speaker.getReceiverPos())) {
				speaker.setReceiverPos(null);
				// Speakers get a block update after unlinking. Screens below only have their
				// receiver position reset.
				level.method_8413(speakerPos, speaker.method_11010(), speaker.method_11010(), 3);
			}
		}
		cbe.getSpeakers().clear();
		cbe.method_5431();
	}

	private static void unlinkScreens(class_1937 level, class_2338 pos) {
		if (!(level.method_8321(pos) instanceof ReceiverBlockEntity cbe)) return;
		for (class_2338 screenPos : new ArrayList<>(cbe.getScreens())) {
			if (!(WorldAccess.blockEntityIfLoaded(level, screenPos) instanceof ScreenBlockEntity screen)) continue;
			// Same rule as speakers: a screen linked to another receiver is left alone.
			if (pos.equals(screen.getReceiverPos())) {
				screen.setReceiverPos(null);
			}
		}
		cbe.getScreens().clear();
		cbe.method_5431();
	}

}
