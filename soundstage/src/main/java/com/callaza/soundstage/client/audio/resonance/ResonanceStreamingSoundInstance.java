package com.callaza.soundstage.client.audio.resonance;

import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.core.SpeakerAcoustics;

import dev.callaza.resonance.api.DirectionalSound;
import dev.callaza.resonance.api.Facing;
import dev.callaza.resonance.api.RadiationPattern;
import dev.callaza.resonance.api.SelfTimedSound;

import net.minecraft.core.BlockPos;

/**
 * A {@link StreamingSoundInstance} that also speaks Resonance.
 *
 * <p>It adds the directivity declarations Resonance reads from a sound: radiation pattern, facing,
 * directivity, beam half-angle and aperture radius, all taken from the instance's
 * {@link SpeakerAcoustics}.</p>
 */
public class ResonanceStreamingSoundInstance extends StreamingSoundInstance
        implements DirectionalSound, SelfTimedSound {

    /** Creates an instance for the given speaker position, initialized with the given acoustics. */
    public static StreamingSoundInstance create(BlockPos pos, ClientAudioReceiver receiver,
                                                SpeakerAcoustics initialAcoustics) {
        // The receiver contributes only its position here; initialize applies the acoustics to the
        // new instance.
        return initialize(new ResonanceStreamingSoundInstance(pos, receiver.receiverPos), receiver, initialAcoustics);
    }

    protected ResonanceStreamingSoundInstance(BlockPos pos, BlockPos receiverPos) {
        super(pos, receiverPos);
    }

    @Override
    public RadiationPattern radiationPattern() {
        // Acoustics are read on every call rather than cached, so each query reflects the
        // instance's current acoustics.
        return radiationPattern(getAcoustics().getDispersion());
    }

    /** Maps a speaker's {@link SpeakerAcoustics.Dispersion} onto Resonance's {@link RadiationPattern}. */
    public static RadiationPattern radiationPattern(SpeakerAcoustics.Dispersion dispersion) {
        // The switch expression has no default, so adding a Dispersion constant stops this from
        // compiling until it is mapped here.
        return switch (dispersion) {
            case OMNIDIRECTIONAL -> RadiationPattern.OMNIDIRECTIONAL;
            case CARDIOID        -> RadiationPattern.CARDIOID;
            case CONE            -> RadiationPattern.CONE;
            case BIDIRECTIONAL   -> RadiationPattern.BIDIRECTIONAL;
        };
    }

    @Override
    public Facing facing() {
        return facing(facingSnapshot());
    }

    public static Facing facing(FacingVector vector) {
        return new Facing(vector.x(), vector.y(), vector.z());
    }

    @Override
    public double directivity() {
        return getAcoustics().getDirectivity();
    }

    @Override
    public double beamHalfAngleDegrees() {
        // Passed through unconverted, so getBeamAngle must already be a half-angle in degrees, not
        // the full beam width.
        return getAcoustics().getBeamAngle();
    }

    @Override
    public double apertureRadiusMetres() {
        return getAcoustics().getApertureRadiusMetres();
    }
}
