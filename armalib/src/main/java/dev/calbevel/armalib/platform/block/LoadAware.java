package dev.calbevel.armalib.platform.block;

/**
 * Opt-in load hook for block entities.
 */
public interface LoadAware {
    /** Called when the block entity is loaded into its level. */
    void onLoad();
}
