/*
 * Renders the scene into an offscreen FrameBuffer between capture and render, then draws that
 * texture as a full-screen quad with additive blending. The two calls must be paired in that
 * order, since capture begins the buffer and render ends it. The quad's corners lie at -1 and 1
 * and are drawn with an identity matrix, so the buffer stretches over the whole viewport.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

/**
 * Glow pass around the scene: capture() before the scene is drawn sends it into an offscreen
 * buffer of width x height, render() after it draws that buffer back over the screen through the
 * bloom shader, added to what is there, and leaves alpha blending on for what is drawn next.
 */
public class Bloom {

	private final boolean hasDepth;
	private final FrameBuffer frameBuffer;
	private final ShaderProgram shader;
	private final Mesh quad;
	/** The quad is given in screen coordinates, -1 to 1. */
	private final Matrix4 screen = new Matrix4();

	public Bloom(int width, int height, boolean hasDepth) {
		this.hasDepth = hasDepth;
		// RGBA8888 keeps an alpha channel; a depth buffer is made, and later cleared, only when
		// hasDepth.
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, hasDepth);
		shader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/simple-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/bloom-frag.glsl").readString());
		// usage 0: position, usage 3: texture coordinates
		quad = new Mesh(true, 4, 0, new VertexAttribute(0, 3, "a_position"), new VertexAttribute(3, 2, "a_texCoord0"));
		// Four corners counter-clockwise from the bottom left, each as x, y, z, u, v; drawn as a
		// fan they make two triangles.
		quad.setVertices(new float[] { -1, -1, 0, 0, 0, 1, -1, 0, 1, 0, 1, 1, 0, 1, 1, -1, 1, 0, 0, 1 });
	}

	public void capture() {
		frameBuffer.begin();
		// Clearing to transparent black means pixels the scene leaves untouched add nothing in the
		// additive pass.
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | (hasDepth ? GL20.GL_DEPTH_BUFFER_BIT : 0));
	}

	public void render() {
		frameBuffer.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// ONE, ONE adds the buffer's color to the screen: 0.3 over 0.5 gives 0.8, and sums are
		// clamped at 1.
		Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
		frameBuffer.getColorBufferTexture().bind(0);
		shader.begin();
		shader.setUniformMatrix("u_camera", screen);
		shader.setUniformi("u_texture", 0);
		shader.setUniformf("u_alpha", 0);
		quad.render(shader, GL20.GL_TRIANGLE_FAN);
		shader.end();
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}
}
