package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

/**
 * An {@link AudioReference} marked as admitted; {@link #of} wraps any other reference in one.
 */
public final class AdmittedReference extends AudioReference {

    AdmittedReference(String identifier, String title, MediaContainerDescriptor containerDescriptor) {
        super(identifier, title, containerDescriptor);
    }

    /**
     * An already admitted reference is returned as is, so wrapping never nests; any other is
     * copied into a new one by identifier, title and container.
     */
    static AdmittedReference of(AudioReference reference) {
        return reference instanceof AdmittedReference admitted ? admitted
                : new AdmittedReference(reference.identifier, reference.title, reference.containerDescriptor);
    }
}
