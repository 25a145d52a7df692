// Stand-in for libGDX: one attribute of a vertex (usage 0 position, 2 normal, 3 texture coordinates, 4 generic).
package com.badlogic.gdx.graphics;

public final class VertexAttribute {
	public final int usage, numComponents;
	public final String alias;
	/** Offset in floats within the vertex, set by VertexAttributes. */
	public int offset;

	public VertexAttribute(int usage, int numComponents, String alias) {
		this.usage = usage;
		this.numComponents = numComponents;
		this.alias = alias;
	}
}
