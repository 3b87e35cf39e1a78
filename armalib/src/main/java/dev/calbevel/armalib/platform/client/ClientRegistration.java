package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.platform.impl.ClientServicesHolder;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

/**
 * Client-only registrations: renderers, key mappings, reload listeners, special item model
 * renderers and render pipelines. Each method delegates to the loader's client services.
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

	/** Registers a key mapping category, ahead of the mappings that use it. */
	public static void keyCategory(KeyMapping.Category category) {
		ClientServicesHolder.CLIENT.registerKeyCategory(Objects.requireNonNull(category, "category"));
	}

	/**
	 * Binds a renderer to a block entity type. The type is a supplier so the registration can be
	 * written before the block entity type itself is available.
	 */
	public static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(
		Supplier<? extends BlockEntityType<? extends T>> type,
		BlockEntityRendererProvider<T, S> provider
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

	/** Registers a special item model renderer type, named by {@code id} in item model definitions. */
	public static void specialModelRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {
		ClientServicesHolder.CLIENT.registerSpecialModelRenderer(
			Objects.requireNonNull(id, "id"), Objects.requireNonNull(codec, "codec"));
	}

	/**
	 * Registers a render pipeline, compiled on each resource reload after the vanilla shaders;
	 * {@code onCompiled} runs each time it compiles.
	 */
	public static void renderPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {
		ClientServicesHolder.CLIENT.registerRenderPipeline(
			Objects.requireNonNull(pipeline, "pipeline"), Objects.requireNonNull(onCompiled, "onCompiled"));
	}
}
