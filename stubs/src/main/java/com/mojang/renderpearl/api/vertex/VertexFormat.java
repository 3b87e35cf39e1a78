// Stand-in for the renderer's VertexFormat: named elements laid end to end, each with its byte offset.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;

public final class VertexFormat {
    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), SHORT(2), USHORT(2);

        private final int bytes;

        Type(int bytes) {
            this.bytes = bytes;
        }

        public int bytes() {
            return bytes;
        }
    }

    /** One attribute: {@code count} values of {@code type}, {@code padding} spare bytes after them. */
    public record Element(String name, Type type, int count, int padding, int offset) {
        public int byteSize() {
            return type.bytes() * count + padding;
        }
    }

    private final List<Element> elements;
    private final int vertexSize;

    private VertexFormat(List<Element> elements, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The element with this name, or null when the format has none. */
    public Element getElement(String name) {
        for (Element element : elements) {
            if (element.name().equals(name)) return element;
        }
        return null;
    }

    public boolean contains(String name) {
        return getElement(name) != null;
    }

    public List<Element> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public static final class Builder {
        private final List<Element> elements = new ArrayList<>();
        private int offset;

        public Builder add(String name, Type type, int count) {
            return add(name, type, count, 0);
        }

        public Builder add(String name, Type type, int count, int padding) {
            Element element = new Element(name, type, count, padding, offset);
            elements.add(element);
            offset += element.byteSize();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, offset);
        }
    }
}
