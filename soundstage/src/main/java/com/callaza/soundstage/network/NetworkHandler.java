/*
 * Registers the mod's network packets on both sides and runs the server-side checks that stand
 * between a client request and any change to blocks or playback. init registers each
 * server-to-client packet type with its codec and handler thread, and each client-to-server type
 * with a handler; initClient binds the client-side handlers for the server-to-client types. Most
 * server handlers queue their work onto the server thread, then re-check that the player is
 * present, within control range and allowed to edit the target before changing it and sending a
 * block update. sendToTracking and sendMetadataToTracking push packets to the players chosen by
 * SpeakerAudience and MetadataViewers.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.audio.MetadataViewers;
import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.audio.media.MediaBrowseRequests;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.ClientNetworkHandler;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.client.gui.MediaBrowseScreen;
import com.callaza.soundstage.client.gui.NowPlayingToast;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.Players;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.ClientPayloadContext;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.ServerPayloadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class NetworkHandler {

	/**
	 * Binds client-side handlers for the server-to-client types that init registers. Audio packets
	 * go straight to AudioDecoder without ctx.queue, so decoding runs on the thread the packet
	 * arrives on, which matches the NETWORK thread chosen for AudioPacket in init.
	 */
	public static void initClient() {
		ClientNetwork.handle(AudioPacket.TYPE, (packet, ctx) -> AudioDecoder.handlePacket(packet));

		// Every other handler here wraps its work in ctx.queue so that screens, toasts and client
		// state are touched on the client thread rather than the network thread.
		ClientNetwork.handle(OAuthRequestS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> ClientNetworkHandler.handleOAuthRequest(packet)));

		ClientNetwork.handle(SpeakerMetadataS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> {
				// Metadata is applied only if an AudioPlayerScreen is the open screen; otherwise
				// the packet is dropped and nothing is kept for a screen opened later.
				Screen current = Minecraft.getInstance().gui.screen();
				if (current instanceof AudioPlayerScreen audioScreen) audioScreen.updateMetadata(packet);
			}));

		ClientNetwork.handle(NowPlayingS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> {
				// With the track-change toast turned off in the appearance settings, the packet is
				// ignored; with artwork turned off, an empty string is passed in place of the
				// packet's artwork URL.
				if (!SoundstageAppearance.trackChangeToast()) return;
				String art = SoundstageAppearance.trackChangeToastArtwork()
					? packet.getArtworkUrl() : "";
				NowPlayingToast.show(packet.getReceiverPos(), packet.getTitle(), packet.getArtist(), art);
			}));

		ClientNetwork.handle(LiveInputStateS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> LiveInputClient.onServerState(packet)));

		ClientNetwork.handle(VideoPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> ClientVideoReceivers.handle(packet)));

		ClientNetwork.handle(SubtitlePacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> ClientSubtitles.handle(packet)));

		ClientNetwork.handle(SubtitleOptionsS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> ClientSubtitleOptions.handle(packet)));

		ClientNetwork.handle(DisplayInfoS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> ClientDisplayInfo.handle(packet)));

		ClientNetwork.handle(RemoteOpenS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> SoundstageClientInit.openFromRemote(packet.receiverPos())));

		ClientNetwork.handle(MediaBrowseReplyS2CPacket.TYPE, (packet, ctx) ->
			ctx.queue(() -> {
				// As with metadata, browse results are dropped unless a MediaBrowseScreen is open
				// when they arrive.
				Screen current = Minecraft.getInstance().gui.screen();
				if (current instanceof MediaBrowseScreen screen) screen.updateResults(packet);
			}));
	}

	/**
	 * Server-to-client types are registered here with only a codec and a thread; their handlers
	 * are attached separately in initClient. Client-to-server types get their server handler here
	 * as well.
	 */
	public static void init() {
		// AudioPacket and LiveAudioC2SPacket are the two types given HandlerThread.NETWORK; all
		// the others use MAIN.
		Network.playToClient(AudioPacket.TYPE, AudioPacket.STREAM_CODEC, HandlerThread.NETWORK);
		Network.playToClient(OAuthRequestS2CPacket.TYPE, OAuthRequestS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(SpeakerMetadataS2CPacket.TYPE, SpeakerMetadataS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(NowPlayingS2CPacket.TYPE, NowPlayingS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(LiveInputStateS2CPacket.TYPE, LiveInputStateS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(VideoPacket.TYPE, VideoPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(MediaBrowseReplyS2CPacket.TYPE, MediaBrowseReplyS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(SubtitlePacket.TYPE, SubtitlePacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(SubtitleOptionsS2CPacket.TYPE, SubtitleOptionsS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(RemoteOpenS2CPacket.TYPE, RemoteOpenS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
		Network.playToClient(DisplayInfoS2CPacket.TYPE, DisplayInfoS2CPacket.STREAM_CODEC, HandlerThread.MAIN);

		// Live input audio is handed directly to LiveInputSessions under the sender's UUID, with
		// no queueing and no range or lock check in this handler.
		Network.playToServer(LiveAudioC2SPacket.TYPE, LiveAudioC2SPacket.STREAM_CODEC, HandlerThread.NETWORK, (packet, ctx) ->
			LiveInputSessions.offer(ctx.player().getUUID(), packet.opus));

		Network.playToServer(SpeakerControlC2SPacket.TYPE, SpeakerControlC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerControlPacket);

		Network.playToServer(SpeakerRoutingC2SPacket.TYPE, SpeakerRoutingC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerRoutingPacket);

		Network.playToServer(SpeakerAimC2SPacket.TYPE, SpeakerAimC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerAimPacket);

		Network.playToServer(SpeakerRangeC2SPacket.TYPE, SpeakerRangeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerRangePacket);

		Network.playToServer(SpeakerGrilleC2SPacket.TYPE, SpeakerGrilleC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerGrillePacket);

		Network.playToServer(QueueOpC2SPacket.TYPE, QueueOpC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleQueueOpPacket);

		Network.playToServer(SpeakerDelayC2SPacket.TYPE, SpeakerDelayC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerDelayPacket);

		Network.playToServer(SpeakerVolumeC2SPacket.TYPE, SpeakerVolumeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerVolumePacket);

		Network.playToServer(MediaBrowseRequestC2SPacket.TYPE, MediaBrowseRequestC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleMediaBrowseRequest);

		Network.playToServer(ScreenFitModeC2SPacket.TYPE, ScreenFitModeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleScreenFitModePacket);

		Network.playToServer(SubtitleChoiceC2SPacket.TYPE, SubtitleChoiceC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSubtitleChoicePacket);

		Network.playToServer(VideoWatchC2SPacket.TYPE, VideoWatchC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleVideoWatchPacket);

		Network.playToServer(DisplayUnlinkC2SPacket.TYPE, DisplayUnlinkC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleDisplayUnlinkPacket);
	}

	/**
	 * The speaker block entity at {@code pos}, if {@code player} is within control
	 * range, it is loaded, and editing it is permitted; otherwise null.
	 * The single gate for speaker-block edits.
	 */
	@Nullable
	private static SpeakerBlockEntity editableSpeaker(ServerPlayer player, BlockPos pos) {
		// Checks run in this order: control range, then a loaded SpeakerBlockEntity at the
		// position, then AbstractSpeakerBlock.canEdit. Only the lock failure tells the player
		// anything; being out of range or targeting some other block returns null silently.
		if (!IAudioReceiver.withinControlRange(player, pos)) return null;
		ServerLevel level = Players.level(player);
		if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerBlockEntity speaker) {
			if (!AbstractSpeakerBlock.canEdit(level, player, speaker)) {
				PlayerMessage.actionBar(player, Component.literal("Receiver is locked!"));
				return null;
			}
			return speaker;
		}
		return null;
	}

	/**
	 * The grille is a block-state property rather than block entity data, so editableSpeaker
	 * serves only as the permission gate and the change goes through setBlock.
	 */
	private static void handleSpeakerGrillePacket(SpeakerGrilleC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (editableSpeaker(player, packet.pos) == null) return;
			ServerLevel level = Players.level(player);
			BlockState state = level.getBlockState(packet.pos);
			// The state is re-read and its block re-checked before setValue, because setValue on a
			// state whose block lacks the GRILLE property would throw.
			if (state.getBlock() instanceof AbstractSpeakerBlock) {
				// Flag 3 combines neighbour notification with sending the change to clients.
				level.setBlock(packet.pos, state.setValue(AbstractSpeakerBlock.GRILLE, packet.grille), 3);
			}
		});
	}

	private static void handleSpeakerRangePacket(SpeakerRangeC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			SpeakerBlockEntity speaker = editableSpeaker(player, packet.pos);
			if (speaker == null) return;
			speaker.setRange(packet.range);
			// The block state is unchanged, so the same state is passed as both old and new; the
			// call exists to push the speaker's new block entity data to clients.
			Players.level(player).sendBlockUpdated(packet.pos, speaker.getBlockState(), speaker.getBlockState(), 3);
		});
	}

	private static void handleSpeakerAimPacket(SpeakerAimC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			SpeakerBlockEntity speaker = editableSpeaker(player, packet.pos);
			if (speaker == null) return;
			// Pitch and yaw offset are set together so that a single block update carries both.
			speaker.setPitch(packet.pitch);
			speaker.setYawOffset(packet.yaw);
			Players.level(player).sendBlockUpdated(packet.pos, speaker.getBlockState(), speaker.getBlockState(), 3);
		});
	}

	private static void handleSpeakerControlPacket(SpeakerControlC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			// SHARE_STOP is accepted from any distance; everything else needs control range.
			if (packet.action == SpeakerControlC2SPacket.Action.SHARE_STOP
					|| IAudioReceiver.withinControlRange(player, packet.pos)) {
				// No lock check happens here. For any allowed action, the position, the action,
				// all three data fields and the player go to AudioManager.handleControl unchanged.
				AudioManager.get().handleControl(packet.pos, packet.action, packet.stringData, packet.intData, packet.longData, player);
			}
		});
	}

	private static void handleSpeakerDelayPacket(SpeakerDelayC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			SpeakerBlockEntity speaker = editableSpeaker(player, packet.pos);
			if (speaker == null) return;
			// The client's value goes to the setter as received, followed by a block update so
			// other clients see the new delay.
			speaker.setDelayMs(packet.delayMs);
			Players.level(player).sendBlockUpdated(packet.pos, speaker.getBlockState(), speaker.getBlockState(), 3);
		});
	}

	private static void handleSpeakerVolumePacket(SpeakerVolumeC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			SpeakerBlockEntity speaker = editableSpeaker(player, packet.pos);
			if (speaker == null) return;
			// The volume is likewise passed straight to the setter and then synced with a block
			// update.
			speaker.setVolumePercent(packet.volumePercent);
			Players.level(player).sendBlockUpdated(packet.pos, speaker.getBlockState(), speaker.getBlockState(), 3);
		});
	}

	private static void handleMediaBrowseRequest(MediaBrowseRequestC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (!IAudioReceiver.withinControlRange(player, packet.pos)) return;
			// Two gates: the receiver must allow this player to control it, AND the
			// server config must have the media folder turned on.
			if (!SoundstageConfig.enableMediaFolder()) return;
			// A position that holds no loaded IAudioReceiver is ignored without a message.
			ServerLevel level = Players.level(player);
			if (WorldAccess.blockEntityIfLoaded(level, packet.pos) instanceof IAudioReceiver be) {
				if (!be.mayControl(player)) {
					PlayerMessage.actionBar(player, Component.literal("Receiver is locked!"));
					return;
				}
				MediaBrowseRequests.handle(level, player, packet.pos);
			}
		});
	}

	private static void handleScreenFitModePacket(ScreenFitModeC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (!IAudioReceiver.withinControlRange(player, packet.pos)) return;
			ServerLevel level = Players.level(player);
			BlockEntity blockEntity = WorldAccess.blockEntityIfLoaded(level, packet.pos);
			if (!(blockEntity instanceof ScreenBlockEntity screen)) return;

			// The packet carries the fit mode as an ordinal. Anything below 0 or at modes.length
			// or above is dropped, so a bad value never reaches the array index.
			ScreenBlockEntity.FitMode[] modes = ScreenBlockEntity.FitMode.values();
			if (packet.fitMode < 0 || packet.fitMode >= modes.length) return;
			ScreenBlockEntity.FitMode mode = modes[packet.fitMode];

			// A locked receiver behind this display blocks the change.
			BlockPos receiverPos = screen.getReceiverPos();
			// The lock check applies only when the display has a receiver position and that
			// receiver is loaded; a display with no linked receiver can be changed by any player
			// in range.
			if (receiverPos != null) {
				BlockEntity receiverEntity = WorldAccess.blockEntityIfLoaded(level, receiverPos);
				if (receiverEntity instanceof IAudioReceiver be && !be.mayControl(player)) {
					PlayerMessage.actionBar(player, Component.literal("This display's receiver is locked!"));
					return;
				}
			}

			// Apply the fit mode to every panel of this display.
			Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
			// The display is found from the clicked panel and its facing, and the mode is written
			// to each member position. Members that are not loaded, or are not screens, are
			// skipped.
			DisplayLayout layout = ScreenBlockEntity.findDisplay(level, packet.pos, facing);
			for (BlockPos memberPos : ScreenBlockEntity.memberPositions(packet.pos, facing, layout)) {
				BlockEntity memberEntity = WorldAccess.blockEntityIfLoaded(level, memberPos);
				if (memberEntity instanceof ScreenBlockEntity member) member.setFitMode(mode);
			}
		});
	}

	private static void handleSubtitleChoicePacket(SubtitleChoiceC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			// Range is checked against the position in the packet, which may be a display, not
			// against the receiver it resolves to.
			if (!IAudioReceiver.withinControlRange(player, packet.pos())) return;
			// Rate-limit subtitle choices per player.
			if (!SubtitleChoiceThrottle.tryAcquire(player.getUUID(), System.currentTimeMillis())) return;
			ServerLevel level = Players.level(player);
			// Resolve a display position to its receiver (the packet may also carry
			// a receiver directly).
			Object at = WorldAccess.blockEntityIfLoaded(level, packet.pos());
			// For example, a click on a screen linked to a receiver yields that receiver's
			// position, and a click on a receiver yields the packet's own position. An unlinked
			// screen, or any other block, yields null and ends the request.
			BlockPos receiverPos = at instanceof ScreenBlockEntity screen ? screen.getReceiverPos()
				: at instanceof IAudioReceiver ? packet.pos() : null;
			if (receiverPos == null) return;
			BlockEntity blockEntity = WorldAccess.blockEntityIfLoaded(level, receiverPos);
			if (blockEntity instanceof IAudioReceiver be) {
				if (!be.mayControl(player)) {
					PlayerMessage.actionBar(player, Component.literal("This display's receiver is locked!"));
					return;
				}
				// No track in flight (or none with captions) means no captions to choose.
				TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
				VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
				// One message covers three cases: no scheduler at the receiver, no video relay on
				// it, or chooseSubtitles returning false.
				if (relay == null || !relay.chooseSubtitles(packet.choice())) {
					PlayerMessage.actionBar(player, Component.literal("Nothing playing has subtitles to choose."));
				}
			}
		});
	}

	private static void handleVideoWatchPacket(VideoWatchC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			// This handler checks neither control range nor the lock; it needs only a loaded
			// ReceiverBlockEntity at the position.
			ServerLevel level = Players.level(player);
			// Only needs to be a real loaded receiver; no lock check applies here.
			if (!(WorldAccess.blockEntityIfLoaded(level, packet.receiverPos()) instanceof ReceiverBlockEntity)) return;
			TrackScheduler scheduler = AudioManagerState.scheduler(packet.receiverPos(), level);
			VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
			// If no scheduler or relay exists, the watch state is ignored rather than stored.
			if (relay != null) relay.watch(player, packet.watching());
		});
	}

	private static void handleDisplayUnlinkPacket(DisplayUnlinkC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (!IAudioReceiver.withinControlRange(player, packet.pos)) return;
			ServerLevel level = Players.level(player);
			BlockEntity blockEntity = WorldAccess.blockEntityIfLoaded(level, packet.pos);
			if (blockEntity instanceof ScreenBlockEntity screen) {
				// No lock check is made here; once the range and screen checks pass, the unlink is
				// left to SpeakerLinkItem.unlinkDisplay.
				SpeakerLinkItem.unlinkDisplay(level, player, packet.pos, screen);
			}
		});
	}

	private static void handleQueueOpPacket(QueueOpC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (!IAudioReceiver.withinControlRange(player, packet.pos)) return;
			ServerLevel level = Players.level(player);
			BlockEntity be = WorldAccess.blockEntityIfLoaded(level, packet.pos);
			if (!(be instanceof IAudioReceiver receiver)) return;
			if (!receiver.mayControl(player)) {
				// Unlike the speaker handlers, this lock failure goes to chat as a system message
				// rather than to the action bar.
				player.sendSystemMessage(Component.literal("This receiver is locked by the owner."));
				return;
			}
			// Record this player as a controller of the receiver.
			AudioManager.noteController(receiver, player);
			TrackScheduler scheduler = AudioManager.get().getScheduler(packet.pos, level);
			if (scheduler == null) return;
			switch (packet.action) {
				case MOVE -> scheduler.moveEntry(packet.entryId, packet.targetIndex);
				case REMOVE -> scheduler.removeEntry(packet.entryId);
				case CLEAR -> scheduler.clearQueue();
				case PLAY_NOW -> {
					// PLAY_NOW is the only queue action that needs AudioManager's mayStartPlaying
					// permission; MOVE, REMOVE and CLEAR apply directly once the lock check has
					// passed.
					if (AudioManager.get().mayStartPlaying(scheduler, player)) {
						scheduler.playNow(packet.entryId);
					}
				}
				// Any other action value is accepted and does nothing.
				default -> {}
			}
		});
	}

	private static void handleSpeakerRoutingPacket(SpeakerRoutingC2SPacket packet, ServerPayloadContext context) {
		context.queue(() -> {
			ServerPlayer player = context.player();
			if (player == null) return;
			if (!IAudioReceiver.withinControlRange(player, packet.receiverPos)) return;
			BlockEntity be = WorldAccess.blockEntityIfLoaded(Players.level(player), packet.receiverPos);
			// This requires the concrete ReceiverBlockEntity, not just IAudioReceiver, because the
			// check below needs its list of linked speakers.
			if (!(be instanceof ReceiverBlockEntity receiver)) return;
			if (!receiver.mayControl(player)) {
				player.sendSystemMessage(Component.literal("This receiver is locked by the owner."));
				return;
			}

			// Security measure: make sure speaker is actually linked in the receiver
			if (!receiver.getSpeakers().contains(packet.speakerPos)) return;

			// Range is checked only against the receiver, so a linked speaker farther away can
			// still be rerouted.
			BlockEntity speakerBe = WorldAccess.blockEntityIfLoaded(Players.level(player), packet.speakerPos);
			if (speakerBe instanceof SpeakerBlockEntity speaker) {
				try {
					// valueOf throws on a name that is not a ChannelMode or on null; the empty
					// catch below turns such a packet into a no-op.
					ChannelMode newMode = ChannelMode.valueOf(packet.channelMode);
					Block block = speakerBe.getBlockState().getBlock();
					// The mode must be one of those the speaker block itself lists as valid, so a
					// speaker is never given a mode its type does not offer.
					boolean isValid = block instanceof AbstractSpeakerBlock asb
							&& Arrays.asList(asb.getValidModes()).contains(newMode);
					if (isValid) {
						speaker.setChannelMode(newMode);
						Players.level(player).sendBlockUpdated(packet.speakerPos, speaker.getBlockState(), speaker.getBlockState(), 3);
					}
				} catch (Exception ignored) {}
			}
		});
	}

	/**
	 * The receiver at pos is always listed as an emitter first, followed by any targets; a null
	 * target list means the audience is collected for the receiver alone. Each player returned by
	 * SpeakerAudience.collect receives the same packet.
	 */
	public static void sendToTracking(ServerLevel level, BlockPos pos, List<BlockPos> targets, AudioPacket packet) {
		List<BlockPos> emitters = new ArrayList<>();
		emitters.add(pos);
		if (targets != null) emitters.addAll(targets);
		// The audience covers the receiver and all its target speakers.
		for (ServerPlayer player : SpeakerAudience.collect(level, emitters)) {
			Network.sendToPlayer(player, packet);
		}
	}

	/** Delivers {@code packet} to everyone {@link MetadataViewers} says can see
	 *  {@code pos}'s metadata. */
	public static void sendMetadataToTracking(ServerLevel level, BlockPos pos, SpeakerMetadataS2CPacket packet) {
		// The set of recipients is decided entirely by MetadataViewers.of; this method only sends
		// the packet to each player it returns.
		for (ServerPlayer player : MetadataViewers.of(level, pos)) {
			Network.sendToPlayer(player, packet);
		}
	}
}
