/*
 * Draws one textured quad through a static mesh that every instance shares, so init must run
 * before any render. render rebuilds the four vertices as a centred quad from dimensions, then
 * rotates them by the enabled roll, pitch and yaw toward axeForward, translates them to position,
 * uploads them and draws. lookAt sets axeForward, which is static and therefore shared by every
 * decal. Nothing in this class sets updated to true, so every render here rebuilds the vertices.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.decals.DecalMaterial;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class GDecal {

    /**
     * Offsets into vertices: each vertex holds x, y, z, u, v, and vertex n starts at 5 × (n − 1),
     * e.g. U3 = 3 + 10 = 13.
     */
    public static final byte Y1 = 1;
    public static final byte X1 = 0;
    public static final byte Z1 = 2;
    public static final byte U1 = 3;
    public static final byte V1 = 4;
    public static final byte VERT_SIZE = 5;
    public static final byte X2 = X1 + VERT_SIZE;
    public static final byte Y2 = Y1 + VERT_SIZE;
    public static final byte Z2 = Z1 + VERT_SIZE;
    public static final byte U2 = U1 + VERT_SIZE;
    public static final byte V2 = V1 + VERT_SIZE;
    public static final byte X3 = X2 + VERT_SIZE;
    public static final byte Y3 = Y2 + VERT_SIZE;
    public static final byte Z3 = Z2 + VERT_SIZE;
    public static final byte U3 = U2 + VERT_SIZE;
    public static final byte V3 = V2 + VERT_SIZE;
    public static final byte X4 = X3 + VERT_SIZE;
    public static final byte Y4 = Y3 + VERT_SIZE;
    public static final byte Z4 = Z3 + VERT_SIZE;
    public static final byte U4 = U3 + VERT_SIZE;
    public static final byte V4 = V3 + VERT_SIZE;

    public static final int SIZE = 4 * VERT_SIZE;

    public static void init() {
        // usage 0: position, usage 3: texture coordinates
        VertexAttribute positionAttr = new VertexAttribute(0, 3, "a_position");
        VertexAttribute texCoordAttr = new VertexAttribute(3, 2, "a_texCoord0");
        decalMesh = new Mesh(false, 4, 6, positionAttr, texCoordAttr);
        // Two triangles, 0-1-2 and 2-3-1, share vertices 1 and 2 to cover the quad.
        decalMesh.setIndices(new short[]{0,1, 2, 2, 3, 1});
    }
    /**
     * Shared by all decals, so each render overwrites its vertices right before drawing.
     */
    protected static Mesh decalMesh;


    /**
     * Static scratch values reused by every instance in rotate.
     */
    protected static final Vector3 TMP = new Vector3();
    protected static final Matrix4 rot = new Matrix4();

    public GDecal nextDecal;
    public GDecal previousDecal;

    Vector3 work = new Vector3();
    Vector3 work2 = new Vector3();
    Vector2 v1Tmp = new Vector2();
    Vector2 v2Tmp = new Vector2();

    protected float[] vertices = new float[4 * VERT_SIZE];
    protected Vector3 position = new Vector3();
    public Vector2 dimensions = new Vector2();
    protected DecalMaterial material = new DecalMaterial();
    protected boolean updated = false;

    /**
     * Returns a head decal already linked to an empty tail decal through nextDecal and
     * previousDecal.
     */
    public static GDecal createDecalListLink() {
        GDecal decal = new GDecal();
        GDecal decal1 = new GDecal();
        decal.nextDecal = decal1;
        decal1.previousDecal = decal;
        return decal;
    }

    /**
     * Overrides positioning, rendering and aiming with empty bodies and has no texture.
     */
    public static final GDecal FAKE = new GDecal(0, 0, null, false, false, false) {
        @Override
        public void setPosition(float x, float y, float z) { }
        @Override
        public void render(ShaderProgram shader, float elapsed) { }
        @Override
        public void lookAt(G3DScene.GameCam cam) { }
    };


    boolean roll, pitch, yaw;
    public Texture texture;

    public GDecal(float width, float height, Texture tx, boolean roll, boolean pitch, boolean yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        texture = tx;
        dimensions.x = width;
        dimensions.y = height;
    }

    static final Vector3 axeForward = new Vector3();
    static final Vector3 up = new Vector3(0, 1, 0);
    static final Vector3 right = new Vector3(1, 0, 0);
    static final Vector3 forward = new Vector3(0, 0, 1);

    /**
     * Stores the unit vector from the camera to this decal in the static axeForward, where the
     * next transformVertices call of any decal reads it.
     */
    public void lookAt(G3DScene.GameCam camera) {
        camPos.set(position); camPos.sub(camera.position); camPos.nor();
        axeForward.set(camPos);
    }

    public GDecal(){

    }

    public void setPosition(Vector3 position) {
        this.position.set(position);
        updated = false;
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
        updated = false;
    }

    /**
     * Rotates only the x, y, z of each vertex about an axis through the origin, so rotating before
     * translation turns the quad about its own centre.
     */
    protected void rotate(Vector3 axis, float angle) {
        rot.setToRotation(axis, angle);
        for (int i = 0; i < vertices.length; i += VERT_SIZE) {
            int y = i + 1, z = i + 2;

            TMP.x = vertices[i];
            TMP.y = vertices[y];
            TMP.z = vertices[z];
            TMP.rot(rot);
            vertices[i] = TMP.x;
            vertices[y] = TMP.y;
            vertices[z] = TMP.z;
        }
    }
    /**
     * atan2(cross, dot) gives the signed angle from v to reference, e.g. v (1,0) and reference
     * (0,1) give cross 1 and dot 0, so 90 degrees.
     */
    public float angle(Vector2 v, Vector2 reference) {
		// radians to degrees
		return (float) Math.atan2(v.crs(reference), v.dot(reference)) * 57.295776f;
    }

    protected void transformVertices() {
        if (roll) {
            v1Tmp.set(1, 0); v2Tmp.set(axeForward.x, axeForward.y);
            float roll = angle(v1Tmp, v2Tmp);
            rotate(new Vector3(0, 0, 1), roll);
        }
        if (pitch) {
            v1Tmp.set(1, 0); v2Tmp.set(axeForward.y, axeForward.z);
            float pitch = angle(v1Tmp, v2Tmp);
            rotate(new Vector3(1, 0, 0), 90 + pitch);
        }
        if (yaw) {
            // For axeForward (1,0,0), v (0,1) and ref (1,0) give cross −1, so yaw is −90 and the
            // quad turns +90 about Y.
            v1Tmp.set(0, 1); v2Tmp.set(axeForward.x, axeForward.z);
            float yaw = angle(v1Tmp, v2Tmp);
            rotate(new Vector3(0, 1, 0), -yaw);
        }
        // Translation comes last, after all rotations about the origin.
        for (int i = 0; i < vertices.length; i += VERT_SIZE) {
			vertices[i] += position.x;
			vertices[i + 1] += position.y;
			vertices[i + 2] += position.z;
        }
    }

    public void render(ShaderProgram shader, float elapsed) {
        if (!updated) {
            resetVertices();
            transformVertices();
        }
        decalMesh.setVertices(vertices);
        shader.setUniformf("u_time", elapsed);
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_BACK);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Expects the shader to be begun already, because it is ended and begun again after the
        // u_time uniform is set.
        shader.end();
        shader.begin();
        if (texture != null)
            texture.bind(0);
        decalMesh.render(shader, GL20.GL_TRIANGLE_FAN);
        // Leaves depth test and blending enabled and culling disabled for later draws.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
    }

    protected void resetVertices() {
            // The u coordinate is mirrored against x: the left vertices get u = 1 and the right
            // ones u = 0.
            final float u1 = 1;
            final float u2 = 0;
            final float v1 = 1;
            final float v2 = 0;

            vertices[U1] = u1;
            vertices[V1] = v1;
            vertices[U2] = u2;
            vertices[V2] = v1;
            vertices[U3] = u1;
            vertices[V3] = v2;
            vertices[U4] = u2;
            vertices[V4] = v2;

        // The quad is centred at the origin in the XY plane, e.g. 4 × 2 spans x from −2 to 2 and y
        // from 1 to −1; vertices go top-left, top-right, bottom-left, bottom-right.
        float l = -dimensions.x / 2;
        float r = l + dimensions.x;
        float t =  dimensions.y / 2;
        float b = t - dimensions.y;
        vertices[X1] = l;
        vertices[Y1] = t;
        vertices[Z1] = 0;

        vertices[X2] = r;
        vertices[Y2] = t;
        vertices[Z2] = 0;

        vertices[X3] = l;
        vertices[Y3] = b;
        vertices[Z3] = 0;

        vertices[X4] = r;
        vertices[Y4] = b;
        vertices[Z4] = 0;
        updated = false;
    }

    public void setSize(int w, int h) {
        dimensions.set(w, h);
    }

    static final Vector3 camPos = new Vector3();

    public float getSizeH() {
        return dimensions.y;
    }

    public float getSizeW() {
        return dimensions.x;
    }

	public void computeAngle(Anim3D anim, G3DScene.GameCam cam) {
		// do nothing in default decal pth
	}
}
