package dev.calbevel.armalib.platform.impl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.calbevel.armalib.platform.ArmaLib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/// Platform-neutral client resource handling shared by the loader-specific services.
public final class ClientResources {
    /// The id the pipeline compiler is added under, ordered after vanilla's shaders.
    public static final Identifier PIPELINE_COMPILER_ID = Identifier.fromNamespaceAndPath(ArmaLib.MOD_ID, "pipeline_compiler");

    private record Pipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {}

    private static final List<Pipeline> PIPELINES = new CopyOnWriteArrayList<>();

    /// Records a pipeline; the caller has already checked its registration window.
    public static void addPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {
        PIPELINES.add(new Pipeline(pipeline, onCompiled));
    }

    /// Compiles every recorded pipeline on each reload, after vanilla's shaders have loaded, and
    /// tells each one that compiled.
    public static PreparableReloadListener pipelineCompiler() {
        return (ResourceManagerReloadListener) resources -> {
            for (Pipeline entry : PIPELINES) {
                try {
                    if (!RenderSystem.getDevice().precompilePipeline(entry.pipeline()).isValid()) {
                        throw new IllegalStateException("the pipeline did not compile");
                    }
                    entry.onCompiled().accept(entry.pipeline());
                } catch (RuntimeException failure) {
                    shaderFailed(entry.pipeline().getLocation(), failure);
                }
            }
        };
    }

    /// Logs a shader that failed to load. The shader stays skipped until the next resource
    /// reload; the full failure is logged at debug level.
    public static void shaderFailed(Identifier id, Throwable failure) {
        // The warning carries only the failure's toString. The throwable goes last in the debug
        // call, where the logger prints its stack trace.
        ArmaLib.LOGGER.warn("Shader {} did not load and is skipped until the next resource " +
                "reload: {}", id, failure.toString());
        ArmaLib.LOGGER.debug("Shader {} failure", id, failure);
    }

    private ClientResources() {
    }
}
