// Stand-in for libGDX: a mesh kept on the CPU; rendering does nothing.
package com.badlogic.gdx.graphics;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class Mesh {
	private final VertexAttributes attributes;
	private final int maxVertices, maxIndices;
	private float[] vertices = new float[0];
	private short[] indices = new short[0];

	public Mesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
		this(isStatic, maxVertices, maxIndices, new VertexAttributes(attributes));
	}

	public Mesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttributes attributes) {
		this.attributes = attributes;
		this.maxVertices = maxVertices;
		this.maxIndices = maxIndices;
	}

	public static void clearAllMeshes(Application app) {
	}

	public VertexAttributes getVertexAttributes() {
		return attributes;
	}

	public Mesh setVertices(float[] vertices) {
		// Copied without checking maxVertices; libGDX's buffer holds only that many vertices and
		// fails on more.
		this.vertices = vertices.clone();
		return this;
	}

	public void getVertices(float[] out) {
		if (out.length < vertices.length)
			throw new GdxRuntimeException("not enough room in vertices array, has " + out.length + " floats, needs "
					+ vertices.length);
		System.arraycopy(vertices, 0, out, 0, vertices.length);
	}

	public Mesh setIndices(short[] indices) {
		// Nor is maxIndices checked here.
		this.indices = indices.clone();
		return this;
	}

	public void getIndices(short[] out) {
		if (out.length < indices.length)
			throw new GdxRuntimeException("not enough room in indices array, has " + out.length + " shorts, needs "
					+ indices.length);
		System.arraycopy(indices, 0, out, 0, indices.length);
	}

	public int getNumVertices() {
		return vertices.length / attributes.vertexSize;
	}

	public int getNumIndices() {
		return indices.length;
	}

	public int getMaxVertices() {
		return maxVertices;
	}

	public int getMaxIndices() {
		return maxIndices;
	}

	private VertexAttribute position() {
		for (int i = 0; i < attributes.size(); i++)
			if (attributes.get(i).usage == 0)
				return attributes.get(i);
		throw new GdxRuntimeException("mesh has no position attribute");
	}

	/** Multiplies the position attribute only. */
	public void scale(float scaleX, float scaleY, float scaleZ) {
		VertexAttribute p = position();
		float[] s = { scaleX, scaleY, scaleZ };
		for (int v = p.offset; v < vertices.length; v += attributes.vertexSize)
			for (int c = 0; c < p.numComponents; c++)
				vertices[v + c] *= s[c];
	}

	public BoundingBox calculateBoundingBox() {
		VertexAttribute p = position();
		BoundingBox bb = new BoundingBox();
		// An empty mesh adds no point, so the new box is returned as is; libGDX throws for a mesh
		// with no vertices.
		for (int v = p.offset; v < vertices.length; v += attributes.vertexSize)
			bb.ext(vertices[v], p.numComponents > 1 ? vertices[v + 1] : 0, p.numComponents > 2 ? vertices[v + 2] : 0);
		return bb;
	}

	public void render(ShaderProgram shader, int primitiveType) {
	}

	public void dispose() {
	}
}
