package dev.calbevel.armalib.core.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Every declared play payload, keyed by its id ({@code "ns:path"}). Declarations happen at init;
 * lookups come from network threads, so the maps are concurrent.
 */
public final class PayloadCatalog {
    private final Map<String, Entry> byId = new ConcurrentHashMap<>();
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Set<String> requiredNamespaces = ConcurrentHashMap.newKeySet();
    private volatile String closedBy;

    /** One declared payload. The client handler is attached in place, after the declaration. */
    public static final class Entry {
        private final String id;
        private final PayloadDirection direction;
        private final HandlerThread thread;
        private final CustomPacketPayload.Type<?> type;
        private final StreamCodec<?, ?> codec;
        private volatile Object handler;

        private Entry(String id, PayloadDirection direction, HandlerThread thread,
                      CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, Object handler) {
            this.id = id;
            this.direction = direction;
            this.thread = thread;
            this.type = type;
            this.codec = codec;
            this.handler = handler;
        }

        public String id() { return id; }

        public PayloadDirection direction() { return direction; }

        public HandlerThread thread() { return thread; }

        public CustomPacketPayload.Type<?> type() { return type; }

        public StreamCodec<?, ?> codec() { return codec; }

        /** The server handler for TO_SERVER, the attached client handler (or null) for TO_CLIENT. */
        public Object handler() { return handler; }
    }

    public Entry declare(String id, PayloadDirection direction, HandlerThread thread,
                         CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, Object serverHandler) {
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(codec, "codec");
        synchronized (this) {
            if (closedBy != null) {
                throw new IllegalStateException("payload " + id + " was declared after " + closedBy
                        + "; declare every payload during mod construction");
            }
            Entry entry = new Entry(id, direction, thread, type, codec, serverHandler);
            if (byId.putIfAbsent(id, entry) != null) {
                throw new IllegalStateException("payload " + id + " is declared twice");
            }
            entries.add(entry);
            return entry;
        }
    }

    /** Requires every channel in this namespace, declared before or after. */
    public void requireNamespace(String namespace) {
        requiredNamespaces.add(Objects.requireNonNull(namespace, "namespace"));
    }

    public boolean isRequired(Entry entry) {
        return requiredNamespaces.contains(entry.id().substring(0, Math.max(0, entry.id().indexOf(':'))));
    }

    public Iterable<Entry> required() {
        List<Entry> required = new ArrayList<>();
        for (Entry entry : entries) {
            if (isRequired(entry)) required.add(entry);
        }
        return required;
    }

    /** Throws when {@code id} is undeclared or declared for the other direction. */
    public void require(String id, PayloadDirection direction) {
        Entry entry = byId.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("payload " + id + " was never declared");
        }
        if (entry.direction() != direction) {
            throw new IllegalArgumentException("payload " + id + " is declared " + entry.direction()
                    + ", not " + direction);
        }
    }

    /** The entry, or null when {@code id} is unknown. */
    public Entry find(String id) {
        return byId.get(id);
    }

    public void attachClientHandler(String id, Object handler) {
        Objects.requireNonNull(handler, "handler");
        require(id, PayloadDirection.TO_CLIENT);
        byId.get(id).handler = handler;
    }

    /** Refuses any later declaration; a second close keeps the first reason. */
    public synchronized void close(String reason) {
        if (closedBy == null) closedBy = reason;
    }

    public Iterable<Entry> entries() {
        return entries;
    }
}
