// Stand-in for Minecraft's CommandBuildContext: registry lookups for command arguments.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
