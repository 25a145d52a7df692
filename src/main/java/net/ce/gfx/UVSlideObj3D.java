/*
 * Animates a scrolling texture: it keeps a copy of the mesh vertex data, ties each vertex's V
 * coordinate to one of two shared bounds on first render, and moves both bounds before every
 * upload and render.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

/**
 * Slides the texture V coordinates over time by rewriting the mesh vertices on each render.
 */
public class UVSlideObj3D extends Obj3D {

	float[] vertexData;

	UVBound[] uvBounds;

	private final class UVBound {
		float uv;
	}

	private float uvOffset = 1.0f;

	private final UVBound uvA = new UVBound();

	private final UVBound uvB = new UVBound();

	public UVSlideObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shader) {
		if (uvBounds == null) {
			vertexData = new float[mesh.getMaxVertices() * VERT_ATTR_SIZE];
			uvBounds = new UVBound[mesh.getMaxVertices()];
			mesh.getVertices(vertexData);
			int uvBoundIdx = 0;
			for (int i = 7; i < vertexData.length; i += VERT_ATTR_SIZE) {
				// Index 7 of each vertex is treated as V; values below 0.75 follow uvA and the
				// rest follow uvB.
				uvBounds[uvBoundIdx++] = ((vertexData[i] - 0.5) < 0.25) ? uvA : uvB;
			}
		}
		else {
			mesh.getVertices(vertexData);
		}

		// set the UV offset
		uvOffset -= 0.005f;
		// Wraps the offset into [0.5, 1), keeping uvA half a unit below uvB: 0.495 becomes 0.995.
		if (uvOffset < 0.5) {
			uvOffset += 0.5f;
		}

		uvA.uv = uvOffset - 0.5f;
		uvB.uv = uvOffset;

		int uvBoundIdx = 0;
		// Six vertices per pass, so the vertex count must be a multiple of six.
		for (int i = 7; i < vertexData.length;) {
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
			vertexData[i] = uvBounds[uvBoundIdx++].uv;
			i += VERT_ATTR_SIZE;
		}
		mesh.setVertices(vertexData);
		super.render(shader);
	}
}
