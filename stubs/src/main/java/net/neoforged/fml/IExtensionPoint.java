// Stand-in for NeoForge's IExtensionPoint marker.
package net.neoforged.fml;

public interface IExtensionPoint {
}
