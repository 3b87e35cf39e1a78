// Stand-in for Minecraft's RenderType: a named render setup; its vertex layout and topology come from its pipeline.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.renderer.StagedVertexBuffer;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    public RenderPipeline pipeline() {
        return setup.pipeline();
    }

    public VertexFormat format() {
        return setup.pipeline().getVertexFormat();
    }

    public PrimitiveTopology primitiveTopology() {
        return setup.pipeline().getPrimitiveTopology();
    }

    /** This type's state, ready to draw staged vertices with. */
    public Prepared prepare() {
        return new Prepared();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + setup.pipeline().getLocation() + setup.textures() + "]";
    }

    public final class Prepared {
        private Prepared() {
        }

        public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
            pass.setPipeline(pipeline());
            pass.setVertexBuffer(0, info.buffer());
            pass.draw(info.firstVertex(), info.vertexCount());
        }
    }
}
