/*
 * Handles the link tool's clicks on blocks. It records a receiver click in the held stack's custom
 * data under ReceiverPos, and a later click on a speaker or screen reads that position back to
 * attach the target to the receiver. Before any change, the code checks range, whether the
 * receiver is loaded, and locks. Each link updates both sides: the receiver's speaker or screen
 * list, and the target's own receiver position. Sneaking on an already linked speaker or screen
 * unlinks it, and a whole multi-block display is always linked or unlinked together.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.LinkTrail;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;

public class SpeakerLinkItem extends class_1792 {
    /**
     * The limit is compared as a square, 128 * 128 = 16384. A speaker offset by (128, 0, 0) gives
     * 16384 and passes, while an offset of (100, 100, 0) gives 20000 and fails.
     */
    public static final int MAX_LINK_DISTANCE = 128;
    /**
     * Requested point count for LinkTrail.sample; the result is read as consecutive x, y, z
     * triples.
     */
    private static final int MAX_LINK_TRAIL_PARTICLES = 48;

    public SpeakerLinkItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Chain linking: a speaker may link to a Receiver if the Receiver itself is within
     * {@link #MAX_LINK_DISTANCE} blocks of the speaker, OR if any speaker already linked to that Receiver
     * is within that distance of this speaker.
     */
    private static boolean withinMesh(class_1937 level, class_2338 speakerPos, class_2338 receiverPos) {
        // The cast to long happens before the multiply, so the squared limit is computed in 64
        // bits.
        long maxDistanceSquared = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
        // The cheap direct check runs first; the receiver's block entity is only looked up when it
        // fails.
        if (speakerPos.method_10262(receiverPos) <= maxDistanceSquared) return true;
        // If no ReceiverBlockEntity is found at receiverPos, the chain check is skipped and the
        // result is false.
        if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver) {
            for (class_2338 speakerPosInNetwork : receiver.getSpeakers()) {
                // The speaker's own entry is skipped: its distance to itself is 0, which would
                // otherwise let an already linked speaker always pass.
                if (speakerPosInNetwork.equals(speakerPos)) continue;
                // Only one hop is checked: speakers listed directly on this receiver, not speakers
                // reachable through them.
                if (speakerPos.method_10262(speakerPosInNetwork) <= maxDistanceSquared) return true;
            }
        }
        return false;
    }

    /**
     * Order of handling is sneak-unlink, then receiver, speaker and screen. Every path on this
     * side returns field_5812, except a null player, which returns field_5811.
     */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        if (level.method_8608()) return class_1269.field_5812;

        class_1657 player = context.method_8036();
        if (player == null) return class_1269.field_5811;

        class_2338 pos = context.method_8037();
        class_2586 blockEntity = level.method_8321(pos);
        class_1799 stack = context.method_8041();

        // Sneaking only diverts when the target is already linked; sneaking on an unlinked
        // speaker, a receiver, or a party box falls through to normal handling.
        if (player.method_5715()) {
            if (blockEntity instanceof SpeakerBlockEntity speaker
                    && !(blockEntity instanceof PartyBoxBlockEntity)
                    && speaker.getReceiverPos() != null) {
                return unlinkSpeaker(level, player, pos, speaker);
            }
            if (blockEntity instanceof ScreenBlockEntity screen && screen.getReceiverPos() != null) {
                return unlinkDisplay(level, player, pos, screen);
            }
        }

        // RECEIVER CLICKED = SAVE POSITION
        if (blockEntity instanceof ReceiverBlockEntity) {
            // Existing custom data is reused, so other keys on the stack survive; absent data
            // starts from an empty tag.
            class_2487 tag = ItemData.customData(stack);
            if (tag == null) tag = new class_2487();

            if (!RigStaging.fault("link-forgets-receiver")) {
                tag.method_10544("ReceiverPos", pos.method_10063());
            }
            ItemData.setCustomData(stack, tag);
            PlayerMessage.actionBar(player, class_2561.method_43470("Receiver position saved. Click a speaker to link."));
            return class_1269.field_5812;
        }

        // SPEAKER CLICKED = ESTABLISH LINK
        if (blockEntity instanceof SpeakerBlockEntity speaker) {
            // Party Boxes are standalone speakers, so they can never be the target of a link.
            if (blockEntity instanceof PartyBoxBlockEntity) {
                PlayerMessage.actionBar(player, class_2561.method_43470("Party Boxes are standalone speakers and cannot be linked!"));
                return class_1269.field_5812;
            }

            class_2487 tag = ItemData.customData(stack);
            // The 0L default on the next line is never used, because the key's presence is checked
            // here first.
            if (tag != null && tag.method_10545("ReceiverPos")) {
                class_2338 rPos = class_2338.method_10092(SaveView.reader(tag).getLong("ReceiverPos", 0L));

                // Range check -- see withinMesh.
                if (!withinMesh(level, pos, rPos)) {
                    PlayerMessage.actionBar(player, class_2561.method_43470("Too far from the receiver or any speaker already linked to it (max " + MAX_LINK_DISTANCE + " blocks)."));
                    return class_1269.field_5812;
                }
                // The speaker's own edit permission is checked before the receiver's lock; both
                // must pass.
                if (!AbstractSpeakerBlock.canEdit(level, player, speaker)) {
                    PlayerMessage.actionBar(player, class_2561.method_43470("This speaker's receiver is locked!"));
                    return class_1269.field_5812;
                }

                class_2586 rEntity = WorldAccess.blockEntityIfLoaded(level, rPos);
                // The receiver lock is only checked when the entity is found; a missing receiver
                // reaches the message on the else branch instead.
                if (rEntity instanceof ReceiverBlockEntity r && !r.mayControl(player)) {
                    PlayerMessage.actionBar(player, class_2561.method_43470("That receiver is locked!"));

                    return class_1269.field_5812;
                }
                
                if (rEntity instanceof ReceiverBlockEntity receiver) {
                    class_2338 oldReceiverPos = speaker.getReceiverPos();
                    // When the speaker moves away from a different receiver, it is first removed
                    // from that receiver's list, so it is not listed on two receivers. If the old
                    // receiver is not loaded, its list is not touched.
                    if (oldReceiverPos != null && !oldReceiverPos.equals(rPos)) {
                        class_2586 oldReceiverEntity = WorldAccess.blockEntityIfLoaded(level, oldReceiverPos);
                        if (oldReceiverEntity instanceof ReceiverBlockEntity oldReceiver) {
                            oldReceiver.getSpeakers().remove(pos);
                            oldReceiver.method_5431();
                            level.method_8413(oldReceiverPos, oldReceiverEntity.method_11010(), oldReceiverEntity.method_11010(), 3);
                        }
                    }

                    // The contains guard keeps the list free of duplicates when a speaker is
                    // re-linked to the same receiver. The receiver is only marked and updated when
                    // its list actually grew.
                    if (!receiver.getSpeakers().contains(pos)) {
                        receiver.getSpeakers().add(pos);
                        receiver.method_5431();
                        level.method_8413(rPos, rEntity.method_11010(), rEntity.method_11010(), 3);
                    }

                    // The speaker's side is always written, even when the receiver already listed
                    // it.
                    speaker.setReceiverPos(rPos);
                    speaker.method_5431();
                    level.method_8413(pos, speaker.method_11010(), speaker.method_11010(), 3);

                    PlayerMessage.actionBar(player, class_2561.method_43470("Speaker linked to Receiver!"));
                    // Particles are only spawned when the level is a class_3218 instance.
                    if (level instanceof class_3218 serverLevel) {
                        double[] trail = LinkTrail.sample(
                                pos.method_10263(), pos.method_10264(), pos.method_10260(),
                                rPos.method_10263(), rPos.method_10264(), rPos.method_10260(),
                                MAX_LINK_TRAIL_PARTICLES
                        );
                        // Steps by 3 because the trail holds consecutive x, y, z values.
                        for (int i = 0; i < trail.length; i += 3) {
                            // One particle per sampled point, with zero offsets and zero speed.
                            serverLevel.method_65096(class_2390.field_11188,
                                    trail[i], trail[i + 1], trail[i + 2], 1, 0.0, 0.0, 0.0, 0.0);
                        }
                    }
                    return class_1269.field_5812;
                } else {
                    // Falls through to the shared return below without changing anything.
                    PlayerMessage.actionBar(player, class_2561.method_43470("That receiver is gone or too far away to link right now."));
                }
            } else {
                PlayerMessage.actionBar(player, class_2561.method_43470("Click a Receiver first to begin linking."));
            }

            return class_1269.field_5812;
        }

        // SCREEN CLICKED = ESTABLISH LINK. A multi-block display is linked or unlinked as one -- the
        // action targets every member position of the clicked display.
        if (blockEntity instanceof ScreenBlockEntity screen) {
            class_2487 tag = ItemData.customData(stack);
            if (tag == null || !tag.method_10545("ReceiverPos")) {
                PlayerMessage.actionBar(player, class_2561.method_43470("Click a Receiver first to begin linking."));
                return class_1269.field_5812;
            }
            class_2338 rPos = class_2338.method_10092(SaveView.reader(tag).getLong("ReceiverPos", 0L));
            // Screens use only the direct receiver distance; unlike speakers, they get no chain
            // check through withinMesh.
            long screenLinkMaxDistanceSquared = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
            if (pos.method_10262(rPos) > screenLinkMaxDistanceSquared) {
                PlayerMessage.actionBar(player, class_2561.method_43470("Too far from the receiver (max " + MAX_LINK_DISTANCE + " blocks)."));
                return class_1269.field_5812;
            }
            // Resolved before touching links so a failed link never half-applies.
            class_2586 rEntity = WorldAccess.blockEntityIfLoaded(level, rPos);
            if (!(rEntity instanceof ReceiverBlockEntity newReceiver)) {
                PlayerMessage.actionBar(player, class_2561.method_43470("That receiver is gone or too far away to link right now."));
                return class_1269.field_5812;
            }
            if (!newReceiver.mayControl(player)) {
                PlayerMessage.actionBar(player, class_2561.method_43470("That receiver is locked!"));
                return class_1269.field_5812;
            }

            // Membership comes from the clicked screen's FACING, so the link is applied to every
            // position the display layout reports.
            class_2350 facing = screen.method_11010().method_11654(ScreenBlock.FACING);
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, pos, facing);
            List<class_2338> screens = ScreenBlockEntity.memberPositions(pos, facing, layout);

            // Every distinct receiver the display's screens are currently linked to must allow editing
            // before any move happens -- a partial move across a lock would split a "single" display.
            Set<class_2338> oldReceivers = new HashSet<>();
            for (class_2338 sp : screens) {
                if (WorldAccess.blockEntityIfLoaded(level, sp) instanceof ScreenBlockEntity sbe) {
                    class_2338 old = sbe.getReceiverPos();
                    // oldReceivers.add returns false for a receiver already seen, so each old
                    // receiver is lock-checked once. The target receiver is excluded because it
                    // was checked just above.
                    if (old != null && !old.equals(rPos) && oldReceivers.add(old)) {
                        class_2586 oldEntity = WorldAccess.blockEntityIfLoaded(level, old);
                        // An old receiver that is not loaded cannot block the move here.
                        if (oldEntity instanceof ReceiverBlockEntity oldR && !oldR.mayControl(player)) {
                            PlayerMessage.actionBar(player, class_2561.method_43470("One of this display's receivers is locked!"));
                            return class_1269.field_5812;
                        }
                    }
                }
            }

            // Counts only member positions that hold a loaded ScreenBlockEntity, so it can be
            // lower than screens.size().
            int linked = 0;
            for (class_2338 sp : screens) {
                if (WorldAccess.blockEntityIfLoaded(level, sp) instanceof ScreenBlockEntity sbe) {
                    class_2338 old = sbe.getReceiverPos();
                    // Each screen is detached from its previous receiver individually, since the
                    // members of one display may point at different receivers.
                    if (old != null && !old.equals(rPos)) {
                        class_2586 oldEntity = WorldAccess.blockEntityIfLoaded(level, old);
                        if (oldEntity instanceof ReceiverBlockEntity oldR) {
                            oldR.getScreens().remove(sp);
                            oldR.method_5431();
                            level.method_8413(old, oldR.method_11010(), oldR.method_11010(), 3);
                        }
                    }
                    // The contains guard prevents duplicate entries when screens are re-linked to
                    // the same receiver.
                    if (!newReceiver.getScreens().contains(sp)) {
                        newReceiver.getScreens().add(sp);
                    }
                    sbe.setReceiverPos(rPos);
                    linked++;
                }
            }

            // The new receiver is marked and updated once after the loop, not once per screen.
            newReceiver.method_5431();
            level.method_8413(rPos, newReceiver.method_11010(), newReceiver.method_11010(), 3);
            // A single-screen display shows the singular text. A 2x2 display gives linked = 4 and
            // shows "Display linked to Receiver (4 screens)!". Zero loaded screens gives "(0
            // screens)".
            PlayerMessage.actionBar(player, class_2561.method_43470(linked == 1
                    ? "Screen linked to Receiver!"
                    : "Display linked to Receiver (" + linked + " screens)!"));

            return class_1269.field_5812;
        }

        return class_1269.field_5812;
    }

    /**
     * Checks the lock, then removes the speaker from its receiver's list if that receiver is
     * loaded. After that it always clears the speaker's own receiver position.
     */
    private static class_1269 unlinkSpeaker(class_1937 level, class_1657 player, class_2338 pos,
                                            SpeakerBlockEntity speaker) {
        if (!AbstractSpeakerBlock.canEdit(level, player, speaker)) {
            PlayerMessage.actionBar(player, class_2561.method_43470("This speaker's receiver is locked!"));
            return class_1269.field_5812;
        }
        class_2338 receiverPos = speaker.getReceiverPos();
        // If the receiver is not loaded, only the speaker side of the link is cleared.
        if (receiverPos != null && WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver) {
            receiver.getSpeakers().remove(pos);
            receiver.method_5431();
            level.method_8413(receiverPos, receiver.method_11010(), receiver.method_11010(), 3);
        }

        speaker.setReceiverPos(null);
        speaker.method_5431();
        level.method_8413(pos, speaker.method_11010(), speaker.method_11010(), 3);
        PlayerMessage.actionBar(player, class_2561.method_43470("Speaker unlinked."));
        return class_1269.field_5812;
    }

    /** Unlinks the whole display containing the clicked screen. */
    public static class_1269 unlinkDisplay(class_1937 level, class_1657 player, class_2338 pos, ScreenBlockEntity screen) {
        // Resolves the display the same way the linking path does, so linking and unlinking cover
        // the same member positions.
        class_2350 facing = screen.method_11010().method_11654(ScreenBlock.FACING);
        DisplayLayout layout = ScreenBlockEntity.findDisplay(level, pos, facing);
        List<class_2338> screens = ScreenBlockEntity.memberPositions(pos, facing, layout);
        // Every receiver the display is linked to must allow control before anything is unlinked.
        Set<class_2338> checkedReceivers = new HashSet<>();
        // checkedReceivers deduplicates the lock checks. Receivers that are not loaded are not
        // checked and do not block the unlink.
        for (class_2338 sp : screens) {
            if (WorldAccess.blockEntityIfLoaded(level, sp) instanceof ScreenBlockEntity sbe) {
                class_2338 old = sbe.getReceiverPos();
                if (old != null && checkedReceivers.add(old)
                        && WorldAccess.blockEntityIfLoaded(level, old) instanceof ReceiverBlockEntity oldR
                        && !oldR.mayControl(player)) {
                    PlayerMessage.actionBar(player, class_2561.method_43470("One of this display's receivers is locked!"));
                    return class_1269.field_5812;
                }
            }
        }
        // Read once per interaction rather than inside the loop.
        // unlink-leaves-listed: clears each screen's link but skips receiver.getScreens().remove,
        // so the receiver keeps listing the screen.
        boolean leaveListed = RigStaging.fault("unlink-leaves-listed");
        int unlinked = 0;
        for (class_2338 sp : screens) {
            if (WorldAccess.blockEntityIfLoaded(level, sp) instanceof ScreenBlockEntity sbe) {
                class_2338 old = sbe.getReceiverPos();
                // Screens with no link are skipped and not counted, so the message reports only
                // screens that actually had a link.
                if (old == null) continue;
                if (!leaveListed
                        && WorldAccess.blockEntityIfLoaded(level, old) instanceof ReceiverBlockEntity oldR) {
                    oldR.getScreens().remove(sp);
                    oldR.method_5431();
                    level.method_8413(old, oldR.method_11010(), oldR.method_11010(), 3);
                }
                // The screen's own link is cleared even when its old receiver was not loaded.
                sbe.setReceiverPos(null);
                unlinked++;
            }
        }
        // The plural wording is used for every count, including 1.
        PlayerMessage.actionBar(player, class_2561.method_43470("Display unlinked (" + unlinked + " screens)."));
        return class_1269.field_5812;
    }
}
