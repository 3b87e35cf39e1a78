package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.platform.impl.ClientServicesHolder;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * Client-only registrations: renderers, key mappings, reload listeners, item renderers and core
 * shaders. Each method delegates to the loader's client services.
 */
public final class ClientRegistration {

	private ClientRegistration() {
	}

	/** Registers a key mapping, returning it so callers can initialise it in one line. */
	public static KeyMapping keyMapping(KeyMapping mapping) {
		ClientServicesHolder.CLIENT.registerKeyMapping(Objects.requireNonNull(mapping, "mapping"));
		// The same instance is returned, so the caller's field holds exactly what was registered.
		return mapping;
	}

	/**
	 * Binds a renderer to a block entity type. The type is a supplier so the registration can be
	 * written before the block entity type itself is available.
	 */
	public static <T extends BlockEntity> void blockEntityRenderer(
		Supplier<? extends BlockEntityType<? extends T>> type,
		BlockEntityRendererProvider<T> provider
	) {
		// A null type or provider fails here at the call site rather than inside the loader's
		// services.
		ClientServicesHolder.CLIENT.registerBlockEntityRenderer(
			Objects.requireNonNull(type, "type"), Objects.requireNonNull(provider, "provider"));
	}

	/** Registers a client resource reload listener. */
	public static void reloadListener(Identifier id, PreparableReloadListener listener) {
		ClientServicesHolder.CLIENT.registerReloadListener(
			Objects.requireNonNull(id, "id"), Objects.requireNonNull(listener, "listener"));
	}

	/** Draws the given items with one shared renderer, created once on first use. */
	@SafeVarargs
	public static void itemRenderer(Supplier<? extends BlockEntityWithoutLevelRenderer> renderer, Supplier<? extends ItemLike>... items) {
		Objects.requireNonNull(renderer, "renderer");
		// An empty list would register a renderer that draws nothing, so it is rejected before
		// anything is registered.
		if (items.length == 0) {
			throw new IllegalArgumentException("no items to draw with the renderer");
		}
		for (Supplier<? extends ItemLike> item : items) {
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
		Identifier id, VertexFormat format, Consumer<ShaderInstance> onLoad
	) {
		ClientServicesHolder.CLIENT.registerCoreShader(
			Objects.requireNonNull(id, "id"),
			Objects.requireNonNull(format, "format"),
			Objects.requireNonNull(onLoad, "onLoad")
		);
	}

	/** Creates the renderer once and hands out the same instance thereafter. */
	private static final class SharedRenderer implements Supplier<BlockEntityWithoutLevelRenderer> {
		private final Supplier<? extends BlockEntityWithoutLevelRenderer> factory;
		private BlockEntityWithoutLevelRenderer created;

		SharedRenderer(Supplier<? extends BlockEntityWithoutLevelRenderer> factory) {
			this.factory = factory;
		}

		@Override
		public BlockEntityWithoutLevelRenderer get() {
			// The factory runs on first use, not at registration; if it gives null, this throws
			// and the next call tries again.
			if (created == null) {
				created = Objects.requireNonNull(factory.get(), "the item renderer's factory gave null");
			}
			return created;
		}
	}
}
