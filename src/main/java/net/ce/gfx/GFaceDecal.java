/*
 * Decal that turns its quad toward the camera. computeAngle derives a yaw from the horizontal
 * direction between camera and anim, and a pitch from their height difference. transformVertices
 * then rotates the vertex positions in place around the origin (a horizontal yaw turn, a fixed
 * tilt, then a turn about the quad's normal by the opposite yaw) and finally translates them by
 * position. Vertices are read as five floats each, the first three being x, y, z. The static
 * scratch vectors are shared by all instances.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * Facing decals
 */
public class GFaceDecal  extends GDecal {
    /**
     * Scratch vectors reused on every rotation call; their contents are overwritten each time.
     */
    public final static Vector3 v1 = new Vector3();
    public final static Vector3 v2 = new Vector3();
    final static Vector2 v2Tmp = new Vector2();
    final static Vector3 v3Tmp = new Vector3();


    float yawAngle;
    float pitchAngle;
    G3DScene.GameCam camera;

    public GFaceDecal(float width, float height, Texture texture, boolean roll, boolean pitch, boolean yaw) {
        super(width, height, texture, roll, pitch, yaw);
    }

    public GFaceDecal() {
    }

    @Override
    public void lookAt( G3DScene.GameCam cam) {
        // Records the camera and seeds camPos and axeForward from the decal position; the angles
        // come from computeAngle.
        camPos.set(position);
        axeForward.set(camPos);
        camera = cam;
    }

    @Override
    public void computeAngle(Anim3D anim, G3DScene.GameCam cam) {
        yawAngle = -angle(new Vector2(anim.x - cam.position.x, anim.z - cam.position.z), new Vector2(0, -1));
        float dx = anim.x - cam.position.x;
        float Z = cam.position.y - anim.y;
        float dy = anim.z - cam.position.z;
        double d = Math.sqrt(dx * dx + dy * dy);
        double D = Math.sqrt(Z * Z + d * d);
        // Angle from the vertical to the line between anim and camera: a camera 3 above at
        // horizontal distance 4 gives D = 5 and acos(0.6) ≈ 53.13 degrees; directly above gives 0.
        pitchAngle = (float) Math.toDegrees(Math.acos(Z / D));
    }

    protected void rotateUP(final float angle) {
        for (int i = 0; i < vertices.length; i += 5) {
            int j = i + 1;
            int k = i + 2;
            // Rotates each vertex's x and z in the horizontal plane, leaving y as is.
            v2Tmp.set(vertices[i], vertices[k]);
            v2Tmp.rotate(angle);
            vertices[i] = v2Tmp.x;
            vertices[j] = vertices[j];
            vertices[k] = v2Tmp.y;
        }
    }

    protected void rotateLeft(final float angle) {
        int i = 0;
        // The rotation axis is the first vertex's horizontal direction, with y forced to 0.
        v1.set(vertices[i], 0, vertices[i + 2]);
        v3Tmp.set(v1.x, v1.y, v1.z);
        rot.setToRotation(v3Tmp, angle);
        for (i = 0; i < vertices.length; i += 5) {
            int j = i + 1;
            int k = i + 2;
            TMP.x = vertices[i];
            TMP.y = vertices[j];
            TMP.z = vertices[k];
            // rotate
            TMP.rot(rot);
            vertices[i] = TMP.x;
            vertices[j] = TMP.y;
            vertices[k] = TMP.z;
        }
    }

    protected void rotateYaw(final float angle) {
        int i = 0;
        v1.set(vertices[i], vertices[i + 1], vertices[i + 2]);
        // Indices 5 to 7 are the second vertex's x, y, z; the cross product with the first vertex
        // gives the axis perpendicular to both.
        v2.set(vertices[4 + i + 1], vertices[4 + i + 2], vertices[4 + i + 3]);
        v3Tmp.set(v1.crs(v2)).nor();
        rot.setToRotation(v3Tmp, angle);
        for (i = 0; i < vertices.length; i += 5) {
            int j = i + 1;
            int k = i + 2;
            TMP.x = vertices[i];
            TMP.y = vertices[j];
            TMP.z = vertices[k];
            // rotate
            TMP.rot(rot);
            vertices[i] = TMP.x;
            vertices[j] = TMP.y;
            vertices[k] = TMP.z;
        }
    }

    /**
     * Order matters: the three rotations assume origin-centred positions, and the translation
     * comes last. The yaw branch amounts to turning by -yawAngle: 30 gives -30, and -30 gives 30.
     */
    @Override
    protected void transformVertices() {
        //1:the angle of rotation on the axis of laying,
        rotateUP(yawAngle);
        //2:the angle of tilt in the vertical rotation axis,
        rotateLeft(10);
        // 3:wing twist angle to the horizontal axis rotation
        if (yawAngle > 0)
            rotateYaw(-Math.abs(yawAngle));
        else
            rotateYaw(Math.abs(yawAngle));
        //4:final position for translation
        for (int i = 0; i < vertices.length; i += 5) {
            // Adding position moves the rotated quad into the world.
            vertices[i] = vertices[i] + position.x;
            vertices[i + 1] = vertices[i + 1] + position.y;
            vertices[i + 2] = vertices[i + 2] + position.z;
        }
    }


    private void lookAT(final float angle) {
        int i = 0;
        Vector3 v1 = new Vector3(vertices[i], vertices[i + 1], vertices[i + 2]);
        Vector3 v2 = new Vector3(vertices[4 + i + 1], vertices[4 + i + 2], vertices[4 + i + 3]);
        v1.y += (v2.y - v1.y) / 2;
        v3Tmp.set(v1.x, v1.y, v1.z);
        // Builds a look-at matrix from position and the camera's up vector, so lookAt must have
        // stored the camera first.
        rot.setToLookAt(position, camera.up);
        for (i = 0; i < vertices.length; i += 5) {
            int j = i + 1;
            int k = i + 2;
            TMP.x = vertices[i];
            TMP.y = vertices[j];
            TMP.z = vertices[k];
            // rotate
            TMP.rot(rot);
            vertices[i] = TMP.x;
            vertices[j] = TMP.y;
            vertices[k] = TMP.z;
        }
    }

}
