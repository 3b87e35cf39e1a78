// Stand-in for Minecraft's block model set: the host has no model files, so every state gets a blank full-cube placeholder.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockStateModelSet {
    private static final BlockStateModel PLACEHOLDER = placeholder();

    public BlockStateModel get(BlockState state) {
        return PLACEHOLDER;
    }

    private static BlockStateModel placeholder() {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            faces.put(side, List.of(face(side)));
        }
        BlockStateModelPart part = side -> side == null ? List.of() : faces.get(side);
        return (random, parts) -> parts.add(part);
    }

    /** The unit cube's face on {@code side}, wound counter-clockwise seen from outside. */
    private static BakedQuad face(Direction side) {
        float nx = side.getStepX(), ny = side.getStepY(), nz = side.getStepZ();
        // Two axes spanning the face, chosen so that a cross b points outward.
        Vector3f a = Math.abs(ny) > 0 ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f b = new Vector3f(nx, ny, nz).cross(a);
        List<Vector3fc> corners = new ArrayList<>();
        float[][] steps = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] step : steps) {
            corners.add(new Vector3f(0.5F + nx * 0.5F, 0.5F + ny * 0.5F, 0.5F + nz * 0.5F)
                    .add(new Vector3f(b).mul(step[0] * 0.5F)).add(new Vector3f(a).mul(step[1] * 0.5F)));
        }
        return new BakedQuad(corners.toArray(new Vector3fc[0]), new float[] {0, 1, 1, 0}, new float[] {1, 1, 0, 0}, side);
    }
}
