package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.platform.impl.ClientServicesHolder;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1935;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3302;
import net.minecraft.class_5614;
import net.minecraft.class_5944;
import net.minecraft.class_756;

/**
 * Client-only registrations: renderers, key mappings, reload listeners, item renderers and core
 * shaders. Each method delegates to the loader's client services.
 */
public final class ClientRegistration {

	private ClientRegistration() {
	}

	/** Registers a key mapping, returning it so callers can initialise it in one line. */
	public static class_304 keyMapping(class_304 mapping) {
		ClientServicesHolder.CLIENT.registerKeyMapping(Objects.requireNonNull(mapping, "mapping"));
		// The same instance is returned, so the caller's field holds exactly what was registered.
		return mapping;
	}

	/**
	 * Binds a renderer to a block entity type. The type is a supplier so the registration can be
	 * written before the block entity type itself is available.
	 */
	public static <T extends class_2586> void blockEntityRenderer(
		Supplier<? extends class_2591<? extends T>> type,
		class_5614<T> provider
	) {
		// A null type or provider fails here at the call site rather than inside the loader's
		// services.
		ClientServicesHolder.CLIENT.registerBlockEntityRenderer(
			Objects.requireNonNull(type, "type"), Objects.requireNonNull(provider, "provider"));
	}

	/** Registers a client resource reload listener. */
	public static void reloadListener(class_2960 id, class_3302 listener) {
		ClientServicesHolder.CLIENT.registerReloadListener(
			Objects.requireNonNull(id, "id"), Objects.requireNonNull(listener, "listener"));
	}

	/** Draws the given items with one shared renderer, created once on first use. */
	@SafeVarargs
	public static void itemRenderer(Supplier<? extends class_756> renderer, Supplier<? extends class_1935>... items) {
		Objects.requireNonNull(renderer, "renderer");
		// An empty list would register a renderer that draws nothing, so it is rejected before
		// anything is registered.
		if (items.length == 0) {
			throw new IllegalArgumentException("no items to draw with the renderer");
		}
		for (Supplier<? extends class_1935> item : items) {
			// All suppliers are checked before registering, so a null one leaves no partial
			// registration behind.
			Objects.requireNonNull(item, "item");
		}

		// List.of copies the array, so later changes to a caller-held array do not reach the
		// registration.
		ClientServicesHolder.CLIENT.registerItemRenderer(new SharedRenderer(renderer), List.of(items));
	}

	/** Registers a core shader with its vertex format, handing the loaded program to {@code onLoad}. */
	public static void coreShader(
		class_2960 id, class_293 format, Consumer<class_5944> onLoad
	) {
		ClientServicesHolder.CLIENT.registerCoreShader(
			Objects.requireNonNull(id, "id"),
			Objects.requireNonNull(format, "format"),
			Objects.requireNonNull(onLoad, "onLoad")
		);
	}

	/** Creates the renderer once and hands out the same instance thereafter. */
	private static final class SharedRenderer implements Supplier<class_756> {
		private final Supplier<? extends class_756> factory;
		private class_756 created;

		SharedRenderer(Supplier<? extends class_756> factory) {
			this.factory = factory;
		}

		@Override
		public class_756 get() {
			// The factory runs on first use, not at registration; if it gives null, this throws
			// and the next call tries again.
			if (created == null) {
				created = Objects.requireNonNull(factory.get(), "the item renderer's factory gave null");
			}
			return created;
		}
	}
}
