// Stand-in for libGDX: the attributes of a vertex, laid out one after another.
package com.badlogic.gdx.graphics;

public final class VertexAttributes {
	private final VertexAttribute[] attributes;
	/** Floats per vertex. */
	public final int vertexSize;

	public VertexAttributes(VertexAttribute... attributes) {
		this.attributes = attributes;
		int offset = 0;
		for (VertexAttribute a : attributes) {
			// In floats; libGDX counts offset and vertexSize in bytes.
			a.offset = offset;
			offset += a.numComponents;
		}
		vertexSize = offset;
	}

	public int size() {
		return attributes.length;
	}

	public VertexAttribute get(int index) {
		return attributes[index];
	}
}
