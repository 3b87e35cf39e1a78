// Stand-in for Sodium's RenderSectionManager: schedules section rebuilds, asking each section whether it is built.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSectionManager {
    /** Marks {@code section} for a rebuild; a section not built yet is left to its first build. */
    public void scheduleRebuild(RenderSection section, boolean important) {
        if (!section.isBuilt()) return;
        section.setPendingUpdate(important ? 2 : 1);
    }
}
