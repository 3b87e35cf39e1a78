// Stand-in for Sodium's RenderSection: a chunk section's build state, as the Sodium mixin reads it.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
    private boolean built;
    private int pendingUpdate;

    public boolean isBuilt() {
        return built;
    }

    /** Flags of the update waiting for this section; 0 when none is. */
    public int getPendingUpdate() {
        return pendingUpdate;
    }

    public void setBuilt(boolean built) {
        this.built = built;
    }

    public void setPendingUpdate(int pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }
}
