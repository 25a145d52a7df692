/*
 * Wraps a libGDX mesh together with a CPU-side copy of its vertex floats, and can place, rotate,
 * scale and draw that mesh. It also reads per-object flags packed into a number. The array
 * vertices holds the base model. Most transform methods rebuild the GPU mesh from that array or
 * from the mesh's current contents, and several keep the result in verticesBuffer, which stickTo
 * reads from another object to align this mesh with one of its triangles. Drawing picks GL blend,
 * depth and cull state from the integer part of alpha. Every instance shares static scratch
 * vectors, a static matrix and a texture cache, and loadFrom3da builds objects from a small text
 * descriptor.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import net.ce.BobLoader;
import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.Location;
import net.ce.Obj3DLoader;
import net.britenix.util.FileUtil;

public class Obj3D extends Location implements Extension3D {
	/**
	 * Callback type; the shown implementation, HIDDER_OFF, returns itself whatever the camera or
	 * object.
	 */
	public interface Hidder {
		public Hidder isHidden(G3DScene.GameCam cam, Obj3D obj);
	}

	public static enum TYPE {
		PLAYER, MOB, THING
	};

	public boolean indiced;

	/**
	 * Draw modes compared against (int) alpha in render; GHOST and DISCARD have no case there, so
	 * they draw with whatever GL state is current.
	 */
	public static final int NONE = 3, SHADOW = 4, SKY = 5, DISCARD = 6, FX = 2,
			TRANSPARENT = 1, NORMAL = 0, GHOST = 10, HIDDEN = 9, CULLING = 7;

	/**
	 * Textures keyed by the descriptor's texture line; dispose skips any texture found here, so
	 * cached textures outlive the objects using them.
	 */
	public static Map<String, Texture> textureCache = new HashMap<String, Texture>();

	public boolean disposed;
	public byte off = 0;
	private boolean ephemeer = false;
	public CESoundHandler.SoundSrc sndSrc = CESoundHandler.quiet;
	/**
	 * selectable packs flags as decimal digits read by isWalkable and the methods after it; fix is
	 * an extra factor on bounding-box corners.
	 */
	public float fix = 1, selectable;
	public TYPE type = TYPE.THING;
	public boolean light = false;
	/**
	 * Returns itself from isHidden, so a caller chaining results keeps getting the same value.
	 */
	public static final Hidder HIDDER_OFF = new Hidder() {

		@Override
		public Hidder isHidden(G3DScene.GameCam cam, Obj3D obj) {
			return HIDDER_OFF;
		}
	};
	/**
	 * Static scratch values shared across all instances, so the methods using them must not run
	 * concurrently.
	 */
	private static final Vector3 tmp = new Vector3();

	private static final Vector2 v2Tmp = new Vector2();

	private static final Matrix4 rot = new Matrix4();

	/**
	 * Pads selectable to six digits so each character position is a flag; values of a million or
	 * more give seven digits and shift every position.
	 */
	private static final DecimalFormat formater = new DecimalFormat("000000");

	public float scale = 1;
	protected Vector3[] corners;

	protected BoundingBox bb;

	/**
	 * Pairs of shorts parsed from the descriptor's third line, such as "3,5 7,9" giving
	 * {{3,5},{7,9}}.
	 */
	public short[][] anchors;

	public boolean repeat;

	public float alpha = 0;

	public short id;

	/**
	 * vertices is the untransformed base model; triangles is a positions-only cache built by
	 * getTriangles and cleared by most transforms.
	 */
	protected float[] vertices, triangles;

	/**
	 * Floats per vertex: 8, plus 2 for each weight attribute added by setOffsets.
	 */
	protected int VERT_ATTR_SIZE = 8;

	/**
	 * The translate loops step by 2 + TRANS_OFFSET, which always equals VERT_ATTR_SIZE.
	 */
	protected int TRANS_OFFSET = 6;

	/**
	 * The resize loops step by 6 + JUMP_OFFSET, which also equals VERT_ATTR_SIZE.
	 */
	protected int JUMP_OFFSET = 2;

	protected float[] verticesBuffer;

	public Texture texture; /* Texture de l'objet */

	protected final short[] indices;

	/**
	 * Links for intrusive lists; getLinkList supplies the two sentinel ends.
	 */
	public Obj3D prevObj, nextObj, prevActionable, nextActionable,
			nextSelectableObj, previousSelectableObj;

	public Obj3D owner;

	/**
	 * Position used by the previous getBB call, so corners can be shifted by the change instead of
	 * being recomputed.
	 */
	protected final Location lastBBloc = new Location();

	protected final Mesh mesh;

	/**
	 * Length of vertices, taken at construction and used by getTriangles.
	 */
	protected int vl;

	/**
	 * Builds an object with no mesh or arrays, used as a list sentinel; mesh-based methods cannot
	 * be used on it.
	 */
	public Obj3D() {
		mesh = null;
		vertices = null;
		verticesBuffer = null;
		indices = null;
	}

	/**
	 * setOffsets must run before the arrays are sized, so they allocate VERT_ATTR_SIZE floats per
	 * vertex including the weights.
	 */
	public Obj3D(Mesh mesh, int numOfWeight) {
		setOffsets(numOfWeight);
		this.mesh = mesh;
		vertices = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		vl = vertices.length;
		verticesBuffer = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		indices = new short[mesh.getNumIndices()];
		mesh.getVertices(vertices);
		mesh.getIndices(indices);
	}

	public Obj3D(Mesh mesh, Texture texture) {
		this.mesh = mesh;
		vertices = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		vl = vertices.length;
		verticesBuffer = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		indices = new short[mesh.getNumIndices()];
		this.texture = texture;
		mesh.getVertices(vertices);
		mesh.getIndices(indices);
	}

	/**
	 * The mesh is scaled before it is read, so the scaled shape becomes the base model.
	 */
	public Obj3D(Mesh mesh, Texture texture, Vector3 ratio) {
		this.mesh = mesh;
		vertices = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		verticesBuffer = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		indices = new short[mesh.getNumIndices()];
		mesh.scale(ratio.x, ratio.y, ratio.z);
		this.texture = texture;
		mesh.getVertices(vertices);
		vl = vertices.length;
		mesh.getIndices(indices);
	}

	/**
	 * Uses the given array as the base model without copying it. verticesBuffer starts zeroed
	 * until updateBuffer fills it. This constructor does not call setOffsets, so the layout stays
	 * at 8 floats per vertex.
	 */
	public Obj3D(float[] vertice, Mesh mesh, Texture texture) {
		this.mesh = mesh;
		verticesBuffer = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		indices = new short[mesh.getNumIndices()];
		this.texture = texture;
		this.vertices = vertice;
		vl = vertices.length;
		mesh.getIndices(indices);
	}

	public short[] getIndices() {
		return indices;
	}

	public boolean hasGameAction() {
		// Example: 162000 % 100000 = 62000, which exceeds 60000, so the result is true.
		return (selectable % 100000.0F) > 60000.0F;
	}

	public static Obj3D getLinkList() {
		Obj3D firstSentinel = new Obj3D();
		Obj3D lastSentinel = new Obj3D();
		firstSentinel.nextObj = lastSentinel;
		lastSentinel.prevObj = firstSentinel;
		return firstSentinel;
	}

	/**
	 * Example: one weight adds 2 to each field, giving 10, 8 and 4.
	 */
	public void setOffsets(int numOfWeight) {
		int nobw = (numOfWeight * 2);
		VERT_ATTR_SIZE += nobw;
		TRANS_OFFSET += nobw;
		JUMP_OFFSET += nobw;
	}

	public Obj3D(Mesh mesh, int numOfWeight, Texture t) {
		this(mesh, numOfWeight);
		texture = t;
	}

	/**
	 * updateBuffer copies mesh to buffer, updateMesh uploads the base vertices, and updateModel
	 * makes the current mesh the new base.
	 */
	public void updateBuffer() {
		mesh.getVertices(verticesBuffer);
	}

	public void updateMesh() {
		mesh.setVertices(vertices);
	}

	public void updateModel() {
		mesh.getVertices(vertices);
	}

	/**
	 * Counts attributes whose usage equals 4 and returns that count.
	 */
	protected static final short getNumOfWeight(Mesh mesh) {
		byte numOfWeights = 0;
		VertexAttributes vas = mesh.getVertexAttributes();
		int size = vas.size();
		for (int i = 0; i < size; i++) {
			VertexAttribute vat = vas.get(i);
			if (vat.usage == 4) {
				numOfWeights++;
			}
		}
		return numOfWeights;
	}

	/**
	 * Builds a copy holding only the first three floats of each vertex, 3 per vertex; for example
	 * 10 vertices of 8 floats (vl = 80) give 30 floats. It is cached until a transform sets
	 * triangles to null.
	 */
	public float[] getTriangles() {
		if (triangles == null) {
			float[] varray = new float[vl];
			triangles = new float[(vl / VERT_ATTR_SIZE) * 3];
			mesh.getVertices(varray);

			int j = 0;
			for (int i = 0; i < vl; i = i + VERT_ATTR_SIZE) {
				triangles[j++] = varray[i];
				triangles[j++] = varray[i + 1];
				triangles[j++] = varray[i + 2];
			}
		}

		return triangles;
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders) {
		render(shaders.current);
	}

	/**
	 * Back-face culling is enabled first, and some modes then change or undo it. NONE returns
	 * without drawing anything. HIDDEN draws blended only when the shader has u_flagBright;
	 * otherwise it resets depth and cull state and skips drawing. After a draw, depth test is
	 * turned on and culling off, and only then does the sound source emit.
	 */
	private void render(ShaderProgram shader) {
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glCullFace(GL20.GL_BACK);
		switch ((int) alpha) {
		case SKY:
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(false);
			break;
		case SHADOW:
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_DST_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case FX:
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case TRANSPARENT:
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case CULLING:
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			break;
		case NORMAL:
			Gdx.gl.glDisable(GL20.GL_BLEND);
			break;
		case NONE:
			return;
		case HIDDEN:	
			if (shader.hasUniform("u_flagBright")) {
				Gdx.gl.glEnable(GL20.GL_BLEND);
				Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			} else {
				Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
				Gdx.gl.glDisable(GL20.GL_CULL_FACE);
				return;
			}
			break;
		}

		texture.bind(0);

		mesh.render(shader, GL20.GL_TRIANGLES);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		sndSrc.emmits(this);
	}

	public void renderWireFrame(ShaderProgram shader) {
		mesh.render(shader, GL20.GL_LINE_LOOP);
	}

	@Override
	public Obj3D clone() {
		// Builds a new GPU mesh from the base vertices, not from the current transformed mesh. The
		// weight count is recovered from the layout, for example (12 - 8) / 2 = 2. anchors.clone
		// copies only the outer array, so its rows stay shared.
		Mesh clonedMesh = new Mesh(true, mesh.getMaxVertices(),
				mesh.getMaxIndices(), mesh.getVertexAttributes());
		clonedMesh.setVertices(vertices);
		clonedMesh.setIndices(indices);
		Obj3D ret = new Obj3D(clonedMesh, (VERT_ATTR_SIZE - 8) / 2, texture);
		if (anchors != null) {
			ret.anchors = anchors.clone();
		}
		return ret;
	}

	public Obj3D liteClone(float s) {
		// Shares the mesh and the vertices array with this object; only verticesBuffer is copied.
		Obj3D ret = new Obj3D(vertices, mesh, texture);
		ret.verticesBuffer = verticesBuffer.clone();
		ret.scale = s;
		ret.id = id;
		ret.rotation = rotation;
		return ret;
	}

	public Obj3D liteClone() {
		Obj3D ret = new Obj3D(vertices, mesh, texture);
		ret.verticesBuffer = verticesBuffer.clone();
		ret.scale = scale;
		ret.id = id;
		ret.rotation = rotation;
		return ret;
	}

	public Obj3D deepClone() {
		// The final transform rebuilds the copy's mesh from its base vertices at the origin, using
		// this object's scale.
		Obj3D ret = clone();
		ret.verticesBuffer = verticesBuffer.clone();
		ret.scale = scale;
		ret.id = id;
		ret.alpha = alpha;
		ret.rotation = rotation;
		ret.transform(0, 0, 0, 0, scale);
		return ret;
	}

	/**
	 * Works from the base vertices, so repeated calls do not accumulate. Mesh.scale scales the
	 * positions before they are rotated and offset.
	 */
	public void transform(float x, float y, float z, float rotation, float scale) {
		mesh.setVertices(vertices);
		mesh.scale(scale, scale, scale);
		triangles = null;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
		this.scale = scale;
		float vx[] = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}

	public void transform(Obj3D obj, float rotation, float scale) {
		mesh.setVertices(vertices);
		mesh.scale(scale, scale, scale);
		triangles = null;
		this.x = obj.x;
		this.y = obj.y;
		this.z = obj.z;
		this.rotation = rotation;
		this.scale = scale;
		float vx[] = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}

	/**
	 * Starts from a copy of the base vertices but leaves x, y and z unchanged.
	 */
	public void translate(float x, float y, float z, float rotation) {
		this.rotation = rotation;
		float[] vx = vertices.clone();
		transformMesh(x, y, z, rotation, vx);
	}

	/**
	 * Reads the mesh's current contents, so the offset and rotation add to earlier ones; x, y and
	 * z are not stored.
	 */
	public void transform(float x, float y, float z, float rotation) {
		this.rotation = rotation;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}

	public void transform(Obj3D target, float rotation) {
		transform(target.x, target.y, target.z, rotation, 1);
	}

	public void transform(Obj3D target) {
		transform(target.x, target.y, target.z, target.rotation, 1);
	}

	/**
	 * Rotates each position's (x, z) by rotationH degrees about the vertical axis and then adds
	 * the offset; components 3 and 5 are rotated without being offset. For example, (1,0,0) at 90
	 * degrees becomes (0,1) in x and z, giving x+0 and z+1.
	 */
	protected void transformMesh(float x, float y, float z, float rotationH,
			float vx[]) {
		for (int i = 0; i < vx.length; i = i + VERT_ATTR_SIZE) {
			int j = i + 1;
			int m = i + 2;
			v2Tmp.set(vx[i], vx[m]);
			v2Tmp.rotate(rotationH);
			vx[i] = v2Tmp.x + x;
			vx[j] += y;
			vx[m] = v2Tmp.y + z;
			int k = i + 3;
			int l = i + 5;
			v2Tmp.set(vx[k], vx[l]);
			v2Tmp.rotate(rotationH);
			vx[k] = v2Tmp.x;
			vx[l] = v2Tmp.y;
		}
		mesh.setVertices(vx);
		// With light set, both CPU arrays are dropped after the upload, and methods that read
		// vertices or verticesBuffer then need them non-null.
		if (light) {
			verticesBuffer = null;
			vertices = null;
			System.gc();
		}
	}

	/**
	 * Sets each position to the base position plus the offset; the other floats keep the mesh's
	 * current values.
	 */
	public void translate(float x, float y, float z) {
		triangles = null;
		this.x = x;
		this.y = y;
		this.z = z;
		float vx[] = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		for (int i = 0; i < vx.length; i = i + 2 + TRANS_OFFSET) {
			vx[i] = vertices[i] + x;
			vx[i + 1] = vertices[i + 1] + y;
			vx[i + 2] = vertices[i + 2] + z;
		}
		mesh.setVertices(vx);
		verticesBuffer = vx;
	}

	/**
	 * Adds the offset to the current mesh positions rather than to the base vertices.
	 */
	private void translateMesh(float x, float y, float z) {
		triangles = null;
		this.x = x;
		this.y = y;
		this.z = z;
		float vx[] = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		for (int i = 0; i < vx.length; i = i + 2 + TRANS_OFFSET) {
			vx[i] += x;
			vx[i + 1] += y;
			vx[i + 2] += z;
		}
		mesh.setVertices(vx);
		verticesBuffer = vx;
	}

	/**
	 * Exceptions from disposing are swallowed. Textures found in textureCache are left alive, and
	 * the containsValue check scans the whole map.
	 */
	public void dispose() {
		if (disposed == false) {
			if (sndSrc != null) {
				sndSrc.stop();
				sndSrc.dispose();
			}
			sndSrc = CESoundHandler.quiet;
			try {
				if (mesh != null) {
					mesh.dispose();
				}
			} catch (Exception e) {
			}
			try {
				if (texture != null && !textureCache.containsValue(texture)) {
					texture.dispose();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void disposeMesh() {
		sndSrc.dispose();
		sndSrc = CESoundHandler.quiet;
		if (!disposed) {
			if (mesh != null)
				mesh.dispose();
		}
		disposed = true;
	}

	public void resetModel() {
		mesh.setVertices(vertices);
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public float rotateToIfNotSelf(Obj3D target) {
		return (this != target) ? rotateTo(target.x, target.z) : rotation;
	}

	/**
	 * o is the offset along x and a the offset along z; a zero o becomes 0.001 to avoid dividing
	 * by zero. atan gives -90 to 90 degrees, and adding or subtracting 90 by the sign of o covers
	 * the full circle. Example: a target at (this.x+1, z) gives 0 + 90 = 90 and returns a distance
	 * of 1.
	 */
	public float rotateTo(float x, float y) {
		float o = x - this.x;
		float a = y - z;
		if (o == 0) {
			o = .001f;
		}
		float d = a / o;
		float r = (float) ((float) Math.atan(d) * (180 / Math.PI));
		rotation = r;
		if (o < 0) {
			rotation -= 90F;
		} else {
			rotation += 90F;
		}
		return (float) Math.sqrt((o * o) + (a * a));
	}

	/**
	 * Same angle as rotateTo without storing it; 0.0001 is always added to o and to the result.
	 */
	public float getRotationTo(float x, float y) {
		float o = x - this.x + .0001f;
		float a = y - z;
		float d = a / o; // tg = cote oppose / cote adjacent
		float rot = (float) (Math.atan(d) / (2 * Math.PI) * 360);
		if (o < 0) {
			rot -= 90F;
		} else {
			rot += 90F;
		}
		return rot + .0001f;
	}

	public static Obj3D loadFrom3da(FileHandle _3daFile)
			throws FileNotFoundException, IOException {
		String[] content = _3daFile.readString().split("\n");
		String textName = CE.getHome() + File.separator + content[1];
		FileHandle obj = Gdx.files.getFileHandle(CE.getHome() + File.separator
				+ content[0], _3daFile.type());
		FileHandle texture = null;
		Texture texture2D = textureCache.get(content[1]);

		if (texture2D == null) {
			// A texture that is not cached prefers a ".hd.png" sibling unless the display is low
			// density or that file is missing.
			String hdPath = textName.replace(".png", ".hd.png");
			if (!GUI.isLowDensity()
					&& Gdx.files.getFileHandle(hdPath, _3daFile.type())
							.exists()) {
				texture = Gdx.files.getFileHandle(hdPath, _3daFile.type());
			} else {
				texture = Gdx.files.getFileHandle(textName, _3daFile.type());
			}
		}
		boolean indiced = false;
		boolean repeat = false;
		short[][] stickPoints = null;
		if (content.length > 2) {
			String contentStr = content[2];
			indiced = contentStr.contains("indiced");
			repeat = contentStr.contains("repeat");
			if (indiced) {
				// Removes the first seven characters, so "indiced" must open the line, for example
				// "indiced 3,5" leaves "3,5".
				contentStr = contentStr.substring("indiced".length(),
						contentStr.length()).trim();
			}

			if (contentStr.contains(",")) {
				String[] couples = contentStr.split(" ");
				stickPoints = new short[couples.length][2];
				int i = 0;
				for (String couple : couples) {
					String[] val = couple.split(",");
					stickPoints[i][0] = Short.parseShort(val[0]);
					stickPoints[i++][1] = Short.parseShort(val[1]);
				}
			}
		}
		Texture t = null;
		if (texture != null) {
			t = new Texture(texture, true);
			textureCache.put(content[1], t);
		} else {
			t = texture2D;
		}
		if (repeat)
			t.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		Obj3D obj3d = null;
		// The loader is picked from the model file name: compressed archive, .bob, .bmesh, or the
		// OBJ loader otherwise.
		if (FileUtil.isCompressed(obj.name()))
			obj3d = new Obj3D(Obj3DLoader.loadObj(
					FileUtil.getZipStream(obj.path()), true, indiced), t);
		else if (obj.name().endsWith(".bob"))
			obj3d = new Obj3D(BobLoader.loadBob(obj.file(), true, indiced), t);
		else if (obj.name().endsWith(".bmesh"))
			obj3d = new Obj3D(BobLoader.loadSkullMesh(obj.file()), t);
		else
			obj3d = new Obj3D(Obj3DLoader.loadObj(obj.read(), true, indiced), t);
		obj3d.anchors = stickPoints;
		obj3d.indiced = indiced;
		return obj3d;
	}

	/**
	 * Multiplies the first six floats of each vertex by scale in place, which permanently changes
	 * the base model.
	 */
	public void resize() {
		int i = 0;
		while (i < vertices.length) {
			vertices[i] *= scale;
			vertices[i + 1] *= scale;
			vertices[i + 2] *= scale;

			vertices[i + 3] *= scale;
			vertices[i + 4] *= scale;
			vertices[i + 5] *= scale;

			i += 6 + JUMP_OFFSET;
		}
		mesh.setVertices(vertices);
	}

	private Vector3 getTranslationVector(Vector3 from, Vector3 to) {
		return new Vector3(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	@Override
	public void stickTo(Anim3D anim) {

	}

	/**
	 * Scales components 0, 2, 3 and 5 of each vertex and leaves 1 and 4 unchanged.
	 */
	protected void resizeVerticeArrayXY(float[] vertices, float ratio) {
		int i = 0;
		while (i < vertices.length) {
			vertices[i] *= ratio;
			vertices[i + 2] *= ratio;

			vertices[i + 3] *= ratio;
			vertices[i + 5] *= ratio;
			i += 6 + JUMP_OFFSET;
		}
	}

	protected void resizeVerticeArray(float[] vertices, float ratio) {
		int i = 0;
		while (i < vertices.length) {
			vertices[i] *= ratio;
			vertices[i + 1] *= ratio;
			vertices[i + 2] *= ratio;

			vertices[i + 3] *= ratio;
			vertices[i + 4] *= ratio;
			vertices[i + 5] *= ratio;

			i += 6 + JUMP_OFFSET;
		}
	}

	public void resize(float ratio) {
		resizeVerticeArray(vertices, ratio);
		mesh.setVertices(vertices);
	}

	/**
	 * Moves the anchor triangle so a3 sits at the origin, and moves this mesh so its chosen vertex
	 * does too. It then rotates b1 onto a1 about the normal of the plane through a1, a3 and b1. A
	 * second rotation about b1, from fixAngle, brings b2 toward the anchor triangle's plane.
	 * Finally the mesh is shifted by o3 and x, y, z are set to it. Both objects need a filled
	 * verticesBuffer.
	 */
	public void stickTo(int firstTriangleVertexIdx, Obj3D anchorObj,
			int firstObjTriangleVertexIdx) {
		Vector3 a3 = getVertice(firstObjTriangleVertexIdx,
				anchorObj.verticesBuffer);
		Vector3 o3 = getVertice(firstObjTriangleVertexIdx,
				anchorObj.verticesBuffer);

		Vector3 a2 = getVertice(firstObjTriangleVertexIdx + VERT_ATTR_SIZE,
				anchorObj.verticesBuffer);
		Vector3 a1 = getVertice(
				firstObjTriangleVertexIdx + (VERT_ATTR_SIZE * 2),
				anchorObj.verticesBuffer);

		translateVector(a1, -a3.x, -a3.y, -a3.z);
		translateVector(a2, -a3.x, -a3.y, -a3.z);
		a3.x = 0;
		a3.y = 0;
		a3.z = 0;

		Vector3 b3 = getVertice(firstTriangleVertexIdx, verticesBuffer);
		transform(-b3.x, -b3.y, -b3.z, 0);
		updateBuffer();
		b3.x = 0;
		b3.y = 0;
		b3.z = 0;

		Vector3 b2 = getVertice(firstTriangleVertexIdx + VERT_ATTR_SIZE,
				verticesBuffer);
		Vector3 b1 = getVertice(firstTriangleVertexIdx + (VERT_ATTR_SIZE * 2),
				verticesBuffer);

		float alpha = getAngle(a1, b1);
		Plane p = new Plane(a1, a3, b1);
		Matrix4 matRot1 = new Matrix4();
		matRot1.setToRotation(p.normal, alpha);

		b1.rot(matRot1);
		b2.rot(matRot1);

		Plane p2 = new Plane(a1, a3);
		Vector3 b2Proj = getProjection(p2, b2);
		Vector3 a2Proj = getProjection(p2, a2);

		float beta = getAngle(b2Proj, a2Proj);
		Matrix4 matRot2 = new Matrix4();
		Plane pA = new Plane(a1, a2, a3);
		fixAngle(b1, matRot2, pA, b2, beta);

		for (int i = 0; i < verticesBuffer.length; i = i + VERT_ATTR_SIZE) {
			int j = i + 1;
			int k = i + 2;
			int l = i + 3;
			int m = i + 4;
			int n = i + 5;

			tmp.x = verticesBuffer[i];
			tmp.y = verticesBuffer[j];
			tmp.z = verticesBuffer[k];
			tmp.rot(matRot1);
			tmp.rot(matRot2);
			verticesBuffer[i] = tmp.x;
			verticesBuffer[j] = tmp.y;
			verticesBuffer[k] = tmp.z;
			tmp.x = verticesBuffer[l];
			tmp.y = verticesBuffer[m];
			tmp.z = verticesBuffer[n];
			tmp.mul(matRot1);
			tmp.mul(matRot2);
			verticesBuffer[l] = tmp.x;
			verticesBuffer[m] = tmp.y;
			verticesBuffer[n] = tmp.z;

		}
		mesh.setVertices(verticesBuffer);
		translateMesh(o3.x, o3.y, o3.z);
	}

	private void translateVector(Vector3 a1, float x, float y, float z) {
		a1.x += x;
		a1.y += y;
		a1.z += z;
	}

	private void fixAngle(Vector3 n, Matrix4 matRot, Plane p, Vector3 v,
			float beta) {

		// The last computeD call leaves matRot by whichever sign of beta puts the rotated v closer
		// to plane p; the returned distances are only used to choose.
		float d1 = computeD(n, matRot, p, v, beta);
		float d2 = computeD(n, matRot, p, v, -beta);
		if (Math.abs(d1) < Math.abs(d2)) {
			d1 = computeD(n, matRot, p, v, beta);
		} else {
			d1 = computeD(n, matRot, p, v, -beta);
		}
	}

	private float computeD(Vector3 n, Matrix4 matRot, Plane p, Vector3 v,
			float beta) {
		float d1;
		matRot.setToRotation(n, beta);
		tmp.set(v);
		tmp.rot(matRot);

		d1 = p.distance(tmp);
		return d1;
	}

	private Vector3 getProjection(Plane p, Vector3 v) {
		// Casts a ray from v along v minus ten times the normal; if it misses p, a second ray is
		// cast from that point toward v. When neither hits, v is returned as given.
		Vector3 t = getTranslationVector(p.normal.cpy().scale(10, 10, 10), v);
		Ray r = new Ray(v, t);
		Vector3 pr = new Vector3();
		if (Intersector.intersectRayPlane(r, p, pr)) {
			v = pr;
		} else {
			Ray r1 = new Ray(t, v);
			pr = new Vector3();
			if (Intersector.intersectRayPlane(r1, p, pr)) {
				v = pr;
			}
		}
		return v;
	}

	/**
	 * accepted vectors Vector3 or Vector2
	 */
	public static float getAngle(Vector3 v1, Vector3 v2) {
		// The cosine is clamped to [-1, 1] against float rounding before acos. A zero-length
		// vector gives NaN, which the clamps do not catch. Example: (1,0,0) and (0,1,0) give 0, so
		// the result is 90 degrees.
		float angle = v2.dot(v1) / (v2.len() * v1.len());
		if (angle > 1) {
			angle = 1;
		}
		if (angle < -1) {
			angle = -1;
		}
		return (float) Math.toDegrees(Math.acos(angle));
	}

	/**
	 * accepted vectors Vector3 or Vector2
	 */
	public static float getAngle(Vector2 v1, Vector2 v2) {
		float angle = v2.dot(v1) / (v2.len() * v1.len());
		if (angle > 1) {
			angle = 1;
		}
		if (angle < -1) {
			angle = -1;
		}
		return (float) Math.toDegrees(Math.acos(angle));
	}

	private Vector3 getVertice(int idx, float[] vertices) {
		Vector3 v = new Vector3(vertices[idx], vertices[idx + 1],
				vertices[idx + 2]);
		return v;
	}

	/**
	 * Rotates the current mesh about the origin by angle degrees around axis, both the positions
	 * and components 3 to 5, and stores the result in verticesBuffer.
	 */
	public void freeRotation(Vector3 axis, float angle) {
		triangles = null;
		rot.setToRotation(axis, angle);
		float vx[] = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		for (int i = 0; i < vx.length; i = i + VERT_ATTR_SIZE) {
			int j = i + 1;
			int k = i + 2;
			int l = i + 3;
			int m = i + 4;
			int n = i + 5;

			tmp.x = vx[i];
			tmp.y = vx[j];
			tmp.z = vx[k];
			tmp.rot(rot);
			vx[i] = tmp.x;
			vx[j] = tmp.y;
			vx[k] = tmp.z;
			tmp.x = vx[l];
			tmp.y = vx[m];
			tmp.z = vx[n];
			tmp.rot(rot);
			vx[l] = tmp.x;
			vx[m] = tmp.y;
			vx[n] = tmp.z;
		}
		mesh.setVertices(vx);
		verticesBuffer = vx;
	}

	public void translate(Obj3D o3d) {
		translate(o3d.x, o3d.y, o3d.z);
	}

	public Obj3D mutate(Class<? extends Object> clazz) {
		Obj3D ret = null;
		// The class is compared by identity; only these five classes produce an object.
		Mesh clonedMesh = new Mesh(false, mesh.getMaxVertices(),
				mesh.getMaxIndices(), mesh.getVertexAttributes());
		clonedMesh.setVertices(vertices);
		clonedMesh.setIndices(indices);
		if (clazz == UVSlideObj3D.class)
			ret = new UVSlideObj3D(clonedMesh, texture);
		else if (clazz == PulsedObj3D.class)
			ret = new PulsedObj3D(clonedMesh, texture);
		else if (clazz == WaterObj3D.class)
			ret = new WaterObj3D(clonedMesh, texture);
		else if (clazz == GroundObj3D.class)
			ret = new GroundObj3D(clonedMesh, texture);
		else if (clazz == HidableObj3D.class)
			ret = new HidableObj3D(clonedMesh, texture);
		if (anchors != null) {
			ret.anchors = anchors.clone();
		}
		return ret;
	}

	public boolean isWalkable() {
		// Example: selectable 12310 formats to "012310". Character 5 is '0', so not walkable;
		// derived id is 3 and map ext id is 1. "012" is not "000", so it is actionable; the
		// primary target is 12 and the secondary 0.
		return formater.format(selectable).charAt(5) == '1';
	}

	public int getDerivatedObjId() {
		char c = formater.format(selectable).charAt(3);
		return Integer.parseInt(String.valueOf(c));
	}

	public int getMapExtId() {
		char c = formater.format(selectable).charAt(4);
		return Integer.parseInt(String.valueOf(c));
	}

	public boolean isActionable() {
		return formater.format(selectable).substring(0, 3).equals("000") == false;
	}

	public short getActionnablePrimayTarget() {
		return Short.valueOf(formater.format(selectable).substring(1, 3));
	}

	public short getActionnableSecondaryTarget() {
		return Short.valueOf(formater.format(selectable).substring(0, 1));
	}

	@Override
	public void run(int idx) {

	}

	public BoundingBox getBB() {
		// Built once: scale and fix are read only on this first call.
		if (bb == null) {
			bb = mesh.calculateBoundingBox();
			this.corners = bb.getCorners();
			for (int i = 0; i < corners.length; i++) {
				corners[i].x = corners[i].x * scale * fix;
				corners[i].z = corners[i].z * scale * fix;
				corners[i].y = corners[i].y * scale * fix;
			}
		}

		// Shifts by the move since the last call; for example, lastBBloc.x 5 and x 7 add a net 2
		// to each corner.
		for (int i = 0; i < corners.length; i++) {
			corners[i].x -= lastBBloc.x;
			corners[i].z -= lastBBloc.z;
			corners[i].y -= lastBBloc.y;
			corners[i].x += x;
			corners[i].z += z;
			corners[i].y += y;
		}

		lastBBloc.setFrom(this);
		bb.set(corners);
		return bb;
	}

	public boolean isEphemeer() {
		return ephemeer;
	}

	/**
	 * @param e
	 *            the ephemeer to set
	 */
	public void setEphemeer(boolean e) {
		this.ephemeer = e;
	}

	@Override
	public Obj3D asOBJ() {
		return this;
	}

	/**
	 * Returns the given hidder unchanged.
	 */
	public Hidder isHidingCam(Hidder hidder, G3DScene.GameCam cam) {
		return hidder;
	}

	public void forceRender(G3DScene.ShaderCtxt shaders) {
		render(shaders.current);
	}

	public Mesh getMesh() {
		return mesh;
	}

}
