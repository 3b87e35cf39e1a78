// Stand-in for Minecraft's SoundManager: the client's sound front, over the stand-in sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("empty"), ConstantFloat.of(1.0F),
            ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);

    private final SoundEngine soundEngine = new SoundEngine(this, new SoundBufferLibrary());
    /** The stand-in has no game renderer to move a camera each frame; its camera sits at the local player. */
    private final Camera camera = new Camera();

    public SoundManager() {
        soundEngine.reload();
    }

    /** The stand-in loads no sounds.json, so no sound event is known by id. */
    public WeighedSoundEvents getSoundEvent(Identifier location) {
        return null;
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
        soundEngine.updateSource(camera);
    }

    public void reload() {
        soundEngine.reload();
    }

    public void destroy() {
        soundEngine.destroy();
    }
}
