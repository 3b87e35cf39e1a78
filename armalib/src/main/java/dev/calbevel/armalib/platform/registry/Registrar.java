package dev.calbevel.armalib.platform.registry;

import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.impl.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers the mod's content under one namespace into one registry.
 *
 * <pre>{@code
 * public static final Registrar<Potion> POTIONS =
 *     Registrar.create("mymod", Registries.POTION);
 *
 * public static final RegistryEntry<Potion> STUN =
 *     POTIONS.register("stun", () -> new Potion("stun", new MobEffectInstance(EFFECT_STUN, 60)));
 * }</pre>
 *
 * <p>An entry that needs its own registry key when it is built is registered with {@link #registerKeyed}.
 *
 * <p>A registrar has to be committed once its entries are declared; no entry can be declared after that.
 */
public final class Registrar<T> {

    private final String modId;
    private final ResourceKey<? extends Registry<T>> registry;
    private final PlatformServices.RegistrarBackend<T> backend;
    /**
     * Keeps entries in the order they were declared, for entries().
     */
    private final List<RegistryEntry<? extends T>> entries = new ArrayList<>();

    /**
     * This is guarded by the lock on this registrar. Once set it is never cleared, and from then
     * on register throws.
     */
    private boolean committed;

    private Registrar(String modId, ResourceKey<? extends Registry<T>> registry) {
        this.modId = Objects.requireNonNull(modId, "modId");
        this.registry = Objects.requireNonNull(registry, "registry");
        // The platform backend is fetched once, when the registrar is built, and then used for
        // every entry and the commit.
        this.backend = Services.PLATFORM.registrar(modId, registry);
    }

    /** Starts registering under {@code modId} into {@code registry}. */
    public static <T> Registrar<T> create(String modId, ResourceKey<? extends Registry<T>> registry) {
        return new Registrar<>(modId, registry);
    }

    /**
     * Registers an entry under {@code modId} with the given {@code name}.
     *
     * @throws IllegalStateException if the registrar has already been committed
     */
    public synchronized <V extends T> RegistryEntry<V> register(String name, Supplier<? extends V> factory) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(factory, "factory");
        // The check and the add share one lock, so a commit on another thread cannot slip in
        // between them.
        if (committed) {
            throw new IllegalStateException(modId + ":" + name + " was declared after " + registryName() + " was committed; declare every entry first");
        }
        RegistryEntry<V> entry = backend.add(name, factory);
        entries.add(entry);
        return entry;
    }

    /**
     * Registers an entry under {@code modId} with the given {@code name}, handing the factory the
     * entry's registry key.
     *
     * @throws IllegalStateException if the registrar has already been committed
     */
    public <V extends T> RegistryEntry<V> registerKeyed(String name, Function<ResourceKey<T>, ? extends V> factory) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(factory, "factory");
        // For example, modId "mymod" and name "stun" give the key mymod:stun in this registry.
        // This method holds no lock itself; the committed check happens in register.
        ResourceKey<T> key = ResourceKey.create(registry, Identifier.fromNamespaceAndPath(modId, name));
        return register(name, () -> factory.apply(key));
    }

    /**
     * Finishes the registration of this registrar.
     *
     * <p>Call it once every entry has been declared.
     *
     * @throws IllegalStateException if the registrar has already been committed
     */
    public synchronized void commit() {
        if (committed) {
            throw new IllegalStateException(modId + "'s " + registryName() + " registrar is already committed");
        }
        // The flag is set before backend.commit(), so even if that throws, a second commit is
        // refused rather than run again.
        committed = true;
        backend.commit();
    }

    private String registryName() {
        return registry.identifier().toString();
    }

    public String modId() {
        return modId;
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public synchronized List<RegistryEntry<? extends T>> entries() {
        // Returns a copy, so callers cannot change the list and do not see entries declared later.
        return List.copyOf(entries);
    }
}
