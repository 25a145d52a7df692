/*
 * Drives a PerspectiveCamera that orbits and walks around the lookAt point, and picks Obj3D
 * instances under the mouse. Right-drag orbits the camera around lookAt, left click toggles the
 * picked object in selectedObjs, scrolling changes the field of view, and arrow keys set a walk
 * mode that walk() turns into steps when called each frame. Other keys only set public flags or
 * move the camera height, so other code must read and reset copySelected, infoSelected and
 * showColliders.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.util.LinkedList;
import java.util.List;

public class GCamController extends InputAdapter {

    public float speed;
    protected int button;
    public PerspectiveCamera cam;
    protected WalkMode walk = WalkMode.STAY;

    /**
     * Frame time summed since the last walk step; walk compares it with its speed argument.
     */
    protected float walkTimer;

    protected Vector3 intersection = new Vector3();


    public LinkedList<Obj3D> selectedObjs = new LinkedList<Obj3D>();
    public Obj3D lastSelected = null;
    public boolean copySelected = false;
    public boolean infoSelected = false;
    /**
     * When set, the next left click ignores the closest hit and picks the object behind it, then
     * the flag clears.
     */
    public boolean skipNext = false;
    public boolean showColliders = false;

    Vector2 tCurr = new Vector2();
    Vector2 last = new Vector2();
    public Vector2 delta = new Vector2();

    Vector2 currWindow = new Vector2();
    Vector2 lastWindow = new Vector2();
    Vector3 curr3 = new Vector3();
    Vector3 delta3 = new Vector3();

    Plane lookAtPlane = new Plane(new Vector3(0, 1, 0), 0);
    Matrix4 rotMatrix = new Matrix4();
    Vector3 xAxis = new Vector3(1, 0 , 0);
    Vector3 yAxis = new Vector3(0, 1 , 0);
    Vector3 point = new Vector3();

    /**
     * Centre of orbiting and the point walk steps toward; walk and moveTo shift it together with
     * the camera.
     */
    public Vector3 lookAt = new Vector3();

    enum TransformMode {
        Rotate,
        Translate,
        Zoom,
        None;
    }

    /**
     * Right press switches this to Rotate and right release to None.
     */
    TransformMode mode = TransformMode.Translate;
    boolean translated = false;

    public GCamController(PerspectiveCamera cam) {
        this.cam = cam;
    }

    protected List<Obj3D> selectables;
    public void setSelectableObj(List<Obj3D> objs){
        selectables = objs;
    }

    public Vector3 inter = new Vector3();
    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        this.button = button;
        if (button == Input.Buttons.RIGHT) {
            mode = TransformMode.Rotate;
            last.set(x,y);
            tCurr.set(x,y);
        }
        else if (button == Input.Buttons.LEFT && selectables != null) {
            Ray pickRay = cam.getPickRay(Gdx.input.getX(), Gdx.input.getY());
            Obj3D firstPicked = null;
            int idx = 0;
            // The closest object is taken out of selectables so that the second query returns the
            // next object along the ray.
            if (skipNext) {
                firstPicked = G3DScene.getClosestIntersection(pickRay, selectables, inter);
                if (firstPicked != null) {
                    idx = selectables.indexOf(firstPicked);
                    selectables.remove(idx);
                }
            }
            Obj3D pickObj = G3DScene.getClosestIntersection(pickRay, selectables, inter);
            if (pickObj != null) {
                // Clicking an already selected object deselects it, but it still becomes
                // lastSelected.
                if (selectedObjs.contains(pickObj)) {
                    lastSelected = pickObj;
                    selectedObjs.remove(pickObj);
                } else  {
                    selectedObjs.add(pickObj);
                    lastSelected = pickObj;
                }
            }
            // The removed object goes back at its old index so that the order of selectables is
            // unchanged.
            if (skipNext) {
                skipNext = false;
                if (firstPicked != null) {
                    if (idx == selectables.size()) {
                        selectables.add(firstPicked);
                    } else {
                        selectables.add(idx, firstPicked);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (button == Input.Buttons.RIGHT) {
            mode = TransformMode.None;
        }
        return true;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        boolean handled = true;
        // The button is the one recorded by the last touchDown, since drag events carry no button.
        if (button == Input.Buttons.RIGHT) {
            if (pointer !=0) {
                handled =  false;
            } else {

                delta.set(x,y).sub(last);

                if (mode == TransformMode.Rotate) {
                    // point holds the offset from lookAt to the camera, which is rotated and then
                    // added back to lookAt.
                    point.set(cam.position).sub(lookAt);
                    // Vertical tilt is skipped when the camera is at height 11 or more and the
                    // pointer moves up, or at height 0 or less and it moves down, which keeps the
                    // height roughly within that band.
                    if ((cam.position.y < 11 || last.y -y < 0) && (cam.position.y > 0 || last.y -y > 0)) {
                        xAxis.set(cam.direction).crs(yAxis).nor();
                        // A 10 pixel vertical drag tilts by 2 around the horizontal axis
                        // perpendicular to the view direction.
                        rotMatrix.setToRotation(xAxis, delta.y / 5);
                        point.mul(rotMatrix);
                    }
                    // Horizontal drag yaws around world Y by a fifth of the pixel delta, with the
                    // opposite sign.
                    rotMatrix.setToRotation(yAxis, - delta.x / 5);
                    point.mul(rotMatrix);
                    cam.position.set(point.add(lookAt));
                    cam.lookAt(lookAt.x, lookAt.y, lookAt.z);
                }
                if (mode == TransformMode.Zoom) {
                    // Subtracting the negated delta raises the field of view by a tenth of the
                    // vertical drag.
                    cam.fieldOfView -= -delta.y / 10;
                }
                if (mode == TransformMode.Translate) {
                    tCurr.set(x, y);
                    translated = true;
                }

                cam.update();

                last.set(x,y);
            }
        }
        return handled;

    }

    @Override
    public boolean keyTyped(char character) {
        return super.keyTyped(character);
    }

    /**
     * p execution rapide des deplacements
     * @param speed temps delais en s
     * @return true si il y a eu un deplacement
     */
    public boolean walk(float speed) {
        float dt = Gdx.graphics.getDeltaTime();
        walkTimer += dt;
        boolean moved = false;
        if (walk != WalkMode.STAY) {
            // speed is the interval between steps in seconds, not a distance.
            if (walkTimer > speed) {
                // A quarter of the horizontal offset to lookAt, e.g. lookAt 8 units ahead gives
                // 2-unit steps; camera and lookAt move together, so the step size stays constant.
                float xStep = (lookAt.x - cam.position.x) / 4;
                float zStep = (lookAt.z - cam.position.z) / 4;
                switch (walk) {
                    case AHEAD:
                        cam.translate(xStep, 0, zStep);
                        lookAt.x += xStep;
                        lookAt.z += zStep;
                        break;
                    case BACK:
                        cam.translate(-xStep, 0, -zStep);
                        lookAt.x -= xStep;
                        lookAt.z -= zStep;
                        break;
                    case LEFT:
                        // side is the unit vector direction × up; LEFT adds it and RIGHT subtracts
                        // it, each moving 1 unit per step.
                        side.set(cam.direction).crs(cam.up).nor();
                        cam.position.add(side);
                        lookAt.add(side);
                        break;
                    case RIGHT:
                        side.set(cam.direction).crs(cam.up).nor();
                        cam.position.sub(side);
                        lookAt.sub(side);
                        break;
                }
                walkTimer = 0;
                moved = true;
            }
        }
        return moved;
    }

    final Vector3 side = new Vector3();
    @Override
    public boolean keyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.UP:
                walk = WalkMode.AHEAD;
                break;
            case Input.Keys.DOWN:
                walk = WalkMode.BACK;
                break;
            // Arrow keys map crosswise: the LEFT key selects RIGHT mode and the RIGHT key selects
            // LEFT mode.
            case Input.Keys.LEFT:
                walk = WalkMode.RIGHT;
                break;
            case Input.Keys.RIGHT:
                walk = WalkMode.LEFT;
                break;
            case Input.Keys.MINUS:
                // Decreases only while speed is above 0.05, which keeps the step interval
                // positive.
                if (speed > 0.05) { speed -= 0.05; }
                break;
            case Input.Keys.PLUS:
                speed += 0.05;
                break;
            case Input.Keys.A: {
                selectedObjs.clear();
                for (Obj3D obj3D : selectables) {
                    selectedObjs.add(obj3D);
                }
            }
            break;
            case Input.Keys.C:
                copySelected = true;
                break;
            case Input.Keys.I:
                infoSelected = true;
                break;
            case Input.Keys.N:
                skipNext = true;
                break;
            case Input.Keys.D:
                // D and E change only the camera height and leave lookAt unchanged.
                cam.position.y -= 5;
                break;
            case Input.Keys.E:
                cam.position.y += 5;
                break;
            case Input.Keys.S:
                // Stores where the pick ray meets the ground plane y = 0 in inter.
                Ray ray = cam.getPickRay(Gdx.input.getX(), Gdx.input.getY());
                Plane plane = new Plane(new Vector3(0, 1, 0), new Vector3(0, 0, 0));
                Intersector.intersectRayPlane(ray, plane, inter);
                showColliders = true;
                break;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        // Any key release stops walking, including keys that never started it.
        walk = WalkMode.STAY;
        return super.keyUp(keycode);
    }

    public enum WalkMode {
        AHEAD,
        BACK,
        LEFT,
        RIGHT,
        STAY;
    }

    @Override
    public boolean scrolled(int amount) {
        // Each change is allowed only away from the limit it approaches, keeping the field of view
        // near 10 to 150; at 60 frames per second one scroll step changes it by about 1.7.
        if ((cam.fieldOfView > 10 || amount > 0) && (cam.fieldOfView < 150 || amount < 0))
            cam.fieldOfView -= -amount * Gdx.graphics.getDeltaTime() * 100;
        cam.update();
        return true;
    }

    /**
     * deplacement immediat a la position physique
     */
    public void moveTo(int x, int y) {
        // World x follows x and world z follows y; the camera keeps its height and lookAt moves by
        // the same offset.
        float dX = x - cam.position.x;
        float dY = y - cam.position.z;
        cam.translate(dX, 0, dY);
        lookAt.add(dX, 0, dY);
    }

    public int getButton() {
        return button;
    }

    public WalkMode getWalk() {
        return walk;
    }
}
