/*
 * Holds the shared 3D rendering state for a scene: a GameCam whose active CamPolicy places it each
 * frame, a spot-light PerspectiveCamera whose combined matrix is fed to shaders as u_projector,
 * and a ShaderCtxt holding the compiled ShaderPrograms and the one in use. create() builds the
 * light before the camera and compiles the shaders only on its first call, because several shader
 * initializers read light.combined. Static ray-picking helpers test rays against Obj3D triangles
 * or bounding boxes and write the hit point into a caller-supplied vector. Ambiance subclasses
 * decide where the light or lights sit and which shader is started, and prepareRendering pushes
 * camera, light and model uniforms into the active shader.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import net.ce.GUI;
import net.ce.Location;

/**
 * 3D scene - with a perspective camera, spot lights and shaders.
 */
public class G3DScene implements GScene
{
	public static long lastAction;

	/**
	 * Scratch vector shared by all the static picking helpers: rayPicking writes each candidate
	 * hit point into it before comparing it with the caller's globalIntersection, so picks must
	 * not run in parallel.
	 */
	public static Vector3 localIntersection = new Vector3(0, 0, 0);

	/**
	 * When set before the first create(), the line shader is compiled as well as the others.
	 */
	public static boolean tool = false;

	/**
	 * Walks the nextActionable chain from objLinkList and tests only objects with a non-zero
	 * primary target. It returns the first object the ray hits, with globalIntersection set to
	 * that hit point, or null when nothing is hit.
	 */
	public static Obj3D getClosestActionnable(Ray ray, Obj3D objLinkList, Vector3 globalIntersection)
	{
		Obj3D pickedObj = null;
		for (Obj3D obj = objLinkList; obj.nextActionable != null; obj = obj.nextActionable)
		{
			if (obj.getActionnablePrimayTarget() != 0)
			{
				// pickedObj is always null at this call because the loop returns on the first hit.
				// The nearer-hit comparison in rayPicking therefore never runs from the two chain
				// walks.
				if ((pickedObj = rayPicking(ray, globalIntersection, pickedObj, localIntersection, obj)) != null)
				{
					return pickedObj; // first hit in list order, not necessarily the closest
				}
			}
		}
		return null;
	}

	/**
	 * Same kind of walk over the nextSelectableObj chain, but with no target filter. The first
	 * object hit wins, and globalIntersection holds its hit point.
	 */
	public static Obj3D getClosestIntersection(Ray ray, Obj3D objLinkList, Vector3 globalIntersection)
	{
		Obj3D pickedObj = null;
		for (Obj3D obj = objLinkList; obj.nextSelectableObj != null; obj = obj.nextSelectableObj)
		{
			if ((pickedObj = rayPicking(ray, globalIntersection, pickedObj, localIntersection, obj)) != null)
			{
				return pickedObj; // first hit in list order, not necessarily the closest
			}

		}
		return null;
	}

	/**
	 * Unlike the chain walks, this tests every object in the list and threads pickedObj through
	 * rayPicking. A later hit replaces the current pick when rayPicking finds it nearer. The
	 * result is null for an empty list or when nothing is hit.
	 */
	public static Obj3D getClosestIntersection(Ray ray, List<Obj3D> objs, Vector3 globalIntersection)
	{
		Obj3D pickedObj = null;
		for (Obj3D obj : objs)
		{
			pickedObj = rayPicking(ray, globalIntersection, pickedObj, localIntersection, obj);
		}
		return pickedObj;
	}

	/**
	 * Target height read by ARENA_POLICY and LOCK_POLICY; playerHeightInterpolation eases toward
	 * it by 10% of the remaining gap on each camera update.
	 */
	public static float playerHeight;

	/**
	 * Smoothed copy of playerHeight. For example, easing from 0 toward 10 gives 1, then 1.9, then
	 * 2.71 on successive updates.
	 */
	public static float playerHeightInterpolation;

	/**
	 * Tests the ray against obj and returns whichever of pickedObj and obj is
	 * hit nearer to the ray origin.
	 */
	public static Obj3D rayPicking(Ray ray, Vector3 globalIntersection, Obj3D pickedObj, Vector3 localIntersection,
			Obj3D obj)
	{
		// Non-THING objects have their triangles field cleared before each test, while THING
		// objects keep whatever they hold between picks.
		if (obj.type != Obj3D.TYPE.THING)
		{
			obj.triangles = null;
		}

		// PLAYER and MOB are tested against their bounding box only; that call returns just a
		// boolean and does not write localIntersection. Every other type is tested triangle by
		// triangle, which writes the hit point into localIntersection.
		boolean inter = (obj.type == Obj3D.TYPE.PLAYER || obj.type == Obj3D.TYPE.MOB) ? Intersector
				.intersectRayBoundsFast(ray, obj.getBB())
				: Intersector.intersectRayTriangles(ray, obj.getTriangles(), localIntersection);
		if (inter)
		{

			if (pickedObj != null)
			{
				// Distances are measured on copies so ray.origin stays unchanged. For example,
				// with the origin at (0,0,0), a new hit at distance 3 beats a stored hit at
				// distance 5 and replaces the pick.
				if (ray.origin.cpy().sub(localIntersection).len() < ray.origin.cpy().sub(globalIntersection).len())
				{
					globalIntersection.set(localIntersection);
					pickedObj = obj;
				}
			}
			else
			{
				// With no earlier pick to compare against, the first hit is taken unconditionally.
				globalIntersection.set(localIntersection);
				pickedObj = obj;
			}
		}
		return pickedObj;
	}

	/**
	 * Normal matrix rebuilt from planeTrans in prepareRendering and in
	 * FireMultiAmbiance.beginShader; set() copies planeTrans first, so planeTrans itself is left
	 * unchanged.
	 */
	public Matrix4 modelNormal = new Matrix4();
	/**
	 * Scratch copy of light.position, sent as u_projectorPos.
	 */
	public Vector3 position = new Vector3();
	public final ShaderCtxt shaders = new ShaderCtxt();
	/**
	 * Model transform sent as u_model; a new Matrix4 starts as the identity.
	 */
	public Matrix4 planeTrans = new Matrix4();

	/**
	 * Loads the camera matrix, light position, model and normal matrices, white colour and texture
	 * unit 0 into the given shader, which must already be begun; ShaderCtxt.begin and end do this
	 * before calling here. With pedantic off, setting a uniform that a program lacks does not
	 * throw.
	 */
	public void prepareRendering(ShaderProgram shader)
	{
		ShaderProgram.pedantic = false;
		position.set(light.position);
		modelNormal.set(planeTrans).toNormalMatrix();
		shader.setUniformMatrix("u_camera", cam.combined);
		shader.setUniformf("u_projectorPos", position.x, position.y, position.z);
		shader.setUniformMatrix("u_model", planeTrans);
		shader.setUniformMatrix("u_modelNormal", modelNormal);
		shader.setUniformf("u_color", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b);
		shader.setUniformi("u_texture", 0);
	}

	/**
	 * Targets whichever program ShaderCtxt currently marks as in use.
	 */
	public void prepareRendering()
	{
		prepareRendering(shaders.current);
	}

	/**
	 * One camera-update strategy. doIt runs on each computeCam call with the current zone and the
	 * followed Anim3D. start receives a time stamp, and toss() passes it the current time.
	 */
	public interface CamPolicy
	{
		public void doIt(byte currentZone, Anim3D anim);

		public void start(long s);
	}

	/**
	 * Steering input read by TURN_POLICY and IMMERSIVE; in both policies the HARD variants turn at
	 * the same rate as the plain ones.
	 */
	public enum Rotation
	{
		LEFT, RIGHT, LEFT_HARD, RIGHT_HARD, NONE
	}

	/**
	 * PerspectiveCamera whose per-frame placement is delegated to currentPolicy. The switch
	 * methods rotate, ground, rail, toss, lock, intro and arena swap the policy, and toss and
	 * intro also seed its state. The policies move the enclosing scene's cam field rather than
	 * this, so they act on this instance only when it is the one assigned to cam.
	 */
	public class GameCam extends PerspectiveCamera
	{
		/**
		 * Yaw in radians accumulated by the turning policies; it sets where on its orbit circle
		 * the camera sits around the target.
		 */
		public float angle;
		/**
		 * Target position at the previous RAIL or TOSS update. The policies write into this
		 * vector, which is the caller's reference from setLastPosition or setPosition, and
		 * RAIL_POLICY needs it set before it runs.
		 */
		public Vector3 lastPosition;
		/**
		 * Per-zone camera offsets filled by initZones. Index 0 stays null, and ARENA_POLICY and
		 * LOCK_POLICY read index 1 regardless of the zone.
		 */
		public float[][] zoneCamCoords;
		public Rotation turning = Rotation.NONE;

		public GameCam(int field, int width, int height)
		{
			super(field, width, height);
		}

		/**
		 * Scratch vector holding ROT_POLICY's offset from lookAt.
		 */
		public Vector3 point = new Vector3();
		/**
		 * Orbit centre for ROT_POLICY, replaced by the reference passed to init.
		 */
		public Vector3 lookAt = new Vector3();
		public final Vector3 xAxis = new Vector3(1, 0, 0), yAxis = new Vector3(0, 1, 0);
		public final Matrix4 rotMatrix = new Matrix4();
		public final Vector2 delta = new Vector2();

		public final CamPolicy ROT_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{

				point.set(cam.position).sub(lookAt);
				rotMatrix.setToRotation(yAxis, 0.05f);
				cam.position.set(point.add(lookAt));
				float dx = cam.position.x - anim.x;
				float dy = cam.position.z - anim.z;
				float dz = cam.position.y - anim.y;
				// s sums the squared gaps; note that dy holds the z gap and dz the y gap.
				float s = dx * dx + dy * dy + dz * dz;
				// d is the cube root of s. For example, s = 3375 gives d = 15, so the ratio is
				// 2/13 and x and z are pulled about 15% toward the target; at d of 13 or less
				// nothing moves.
				float d = (float) Math.pow(s, 1 / 3.0);
				if (d > 13)
				{
					float ratio = (d - 13) / 13;
					// Only x and z are pulled in; the height is kept.
					cam.position.set(cam.position.x - dx * ratio, cam.position.y, cam.position.z - dy * ratio);
				}
				cam.lookAt(anim.x, anim.y, anim.z);
				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		public final CamPolicy GROUND_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				// Acts only while the scene's railDown flag is set. It lowers the camera by 0.1
				// per frame down to a floor of 6 and, while still above that floor, raises the
				// look-at point by a further 0.01 per frame through d.
				if (railDown)
				{
					cam.position.y -= 0.1;
					if (cam.position.y < 6)
					{
						cam.position.y = 6;
					}
					else
					{
						d += 0.01;
					}
					cam.lookAt(anim.x, anim.y + d, anim.z);
					cam.update();
				}
			}

			@Override
			public void start(long s)
			{
			}
		};

		/**
		 * Look-at height offset that only GROUND_POLICY changes in this class.
		 */
		public float d = 0;
		/**
		 * Rail anchor that RAIL_POLICY slides along with the target's movement; init sets both
		 * rail vectors to the start position.
		 */
		public Vector3 camRailInitPos = new Vector3();
		public Vector3 camRailTargetPos = new Vector3();

		public final CamPolicy RAIL_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				// Shifts the anchor and the camera by the target's x/z movement since
				// lastPosition, so the camera follows horizontally without lag; y is left
				// untouched.
				camRailInitPos.set(camRailInitPos.x - lastPosition.x + anim.x, camRailInitPos.y, camRailInitPos.z
						- lastPosition.z + anim.z);
				// The target is the anchor plus the current zone's offset, so currentZone must be
				// between 1 and the number of entries given to initZones.
				camRailTargetPos.set(zoneCamCoords[currentZone][0] + camRailInitPos.x, zoneCamCoords[currentZone][1]
						+ camRailInitPos.y, zoneCamCoords[currentZone][2] + camRailInitPos.z);
				cam.position.set(cam.position.x - lastPosition.x + anim.x, cam.position.y, cam.position.z - lastPosition.z
						+ anim.z);
				// Each axis closes 5% of its remaining gap per frame and stops once the gap is
				// within 0.2. For example, a gap of 10 becomes 9.5, then 9.025.
				float dx = cam.position.x - camRailTargetPos.x;
				if (Math.abs(dx) > 0.2f)
				{
					dx *= 0.05f;
				}
				else
				{
					dx = 0;
				}
				float dy = cam.position.y - camRailTargetPos.y;
				if (Math.abs(dy) > 0.2f)
				{
					dy *= 0.05f;
				}
				else
				{
					dy = 0;
				}
				float dz = cam.position.z - camRailTargetPos.z;
				if (Math.abs(dz) > 0.2f)
				{
					dz *= 0.05f;
				}
				else
				{
					dz = 0;
				}
				cam.position.set(cam.position.x - dx, cam.position.y - dy, cam.position.z - dz);
				cam.lookAt(anim.x, 0, anim.z);
				cam.update();
				// Stored with y = 0, matching the zero-height look-at point.
				lastPosition.set(anim.x, 0, anim.z);
			}

			@Override
			public void start(long s)
			{
			}
		};
		/**
		 * Camera position captured by toss(); TOSS_POLICY shakes the camera around it.
		 */
		public final Vector3 base = new Vector3();
		public final CamPolicy TOSS_POLICY = new CamPolicy()
		{
			// Start time passed to start(); once more than 1000 ms have passed, the policy hands
			// back to lock().
			long s;
			Random rnd = new Random();

			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				// Random offset from -0.5 to 0.4 in steps of 0.1. The same value is added to all
				// three axes of both the position and the look-at point.
				float d = (rnd.nextInt(10) - 5) / 10.0f;
				cam.position.set(base.x + d, base.y + d, base.z + d);
				cam.lookAt(anim.x + d, 0 + d, anim.z + d);
				cam.update();
				lastPosition.set(anim.x, 0, anim.z);
				// lock() switches to LOCK_POLICY, but the frame still ends with the shaken
				// position already applied.
				if (System.currentTimeMillis() - s > 1000)
				{
					lock();
				}
			}

			@Override
			public void start(long s)
			{
				this.s = s;
			}
		};

		/**
		 * Look-at height offset that intro() sets to 80 and INTRO_POLICY lowers frame by frame.
		 */
		public float intro = 0;

		public final CamPolicy INTRO_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				// Drops by 0.1 per frame, so the offset takes about 800 frames to run out from 80;
				// only the look-at point moves, never the position.
				if (intro > 0)
				{
					intro -= 0.1f;
				}
				cam.lookAt(anim.x, anim.y + intro, anim.z);
				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		/**
		 * Turn in radians accumulated since the current turn began, reset to 0 while turning is
		 * NONE. Once it reaches π/4 it is set to 999, which keeps it above the limit so no more
		 * angle is added until turning returns to NONE.
		 */
		public float steering = 0;

		public final CamPolicy TURN_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				float a;
				// Each non-NONE case adds one frame's turn to angle, positive for LEFT and
				// negative for RIGHT, until steering reaches π/4. At 60 fps each frame adds about
				// 0.0262 rad, so about 30 frames reach the 0.785 limit.
				switch (turning)
				{
				case LEFT:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += a;
					}
					else
					{
						steering = 999;
					}
					break;
				case RIGHT:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += -a;
					}
					else
					{
						steering = 999;
					}
					break;
				case LEFT_HARD:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += a;
					}
					else
					{
						steering = 999;
					}
					break;
				case RIGHT_HARD:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += -a;
					}
					else
					{
						steering = 999;
					}
					break;
				case NONE:
					steering = 0;
				}
				// Starts the camera at height 35, 20 behind the target on z. It then shifts along
				// the chord of length H = 2·r·sin(angle/2), where beta reduces to angle/2, which
				// puts the camera on the radius-20 circle around the target, rotated by angle. For
				// example, with angle = π/2, H ≈ 28.28 and the shift is about (20, 20), giving
				// (x+20, 35, z).
				float r = 20;
				cam.position.set(anim.x, 35, anim.z - r);
				float alpha = (float) (angle / 2.0);
				float H = (float) (2.0 * (r * Math.sin(alpha)));
				float beta = (float) (Math.PI / 4 - (Math.PI / 2 - angle) / 2.0);
				float px = (float) (H * Math.cos(beta));
				float py = (float) (H * Math.sin(beta));
				cam.translate(px, 0, py);
				cam.lookAt(anim.x, 0, anim.z);
				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		public final CamPolicy IMMERSIVE = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				float a;
				switch (turning)
				{
				case LEFT:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += a;
					}
					else
					{
						steering = 999;
					}
					break;
				case RIGHT:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += -a;
					}
					else
					{
						steering = 999;
					}
					break;
				case LEFT_HARD:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += a;
					}
					else
					{
						steering = 999;
					}
					break;
				case RIGHT_HARD:
					a = computeSteering();
					if (steering < Math.PI / 4)
					{
						angle += -a;
					}
					else
					{
						steering = 999;
					}
					break;
				case NONE:
					steering = 0;
				}
				// Same orbit as TURN_POLICY but with r = -10 and height 10. The start point lies
				// 10 ahead on +z and the negative H flips the chord, so the camera stays on a
				// radius-10 circle on the side opposite TURN_POLICY's position.
				float r = -10;
				cam.position.set(anim.x, 10, anim.z - r);
				float alpha = (float) (angle / 2.0);
				float H = (float) (2.0 * (r * Math.sin(alpha)));
				float beta = (float) (Math.PI / 4 - (Math.PI / 2 - angle) / 2.0);
				float px = (float) (H * Math.cos(beta));
				float py = (float) (H * Math.sin(beta));
				cam.translate(px, 0, py);
				cam.lookAt(anim.x, 0, anim.z);
				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		public final CamPolicy ARENA_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				// Resets the far plane to 110 on every update.
				cam.far = 110;
				float dh = playerHeight - playerHeightInterpolation;
				playerHeightInterpolation += 0.1f * dh;

				// The target's x/z distance from the point (88, 86) raises the camera by a quarter
				// of it, minus 5, and then moves the camera toward the target by distance/70 of
				// the horizontal gap. For example, at 28 units away the camera is lifted by 2 and
				// closes 40% of the gap.
				float dhfx = anim.x - 88;
				float dhfy = anim.z - 86;
				float dhfix = (float) Math.sqrt(dhfx * dhfx + dhfy * dhfy);
				// zoneCamCoords[1] is used whatever currentZone is, so initZones must have parsed
				// at least one entry.
				cam.position.set(anim.x + zoneCamCoords[1][0], zoneCamCoords[1][1] + playerHeightInterpolation
						+ (dhfix / 4) - 5, anim.z + zoneCamCoords[1][2]);

				float x = anim.x - cam.position.x;
				float y = anim.z - cam.position.z;
				cam.position.x += Math.abs(dhfix) * x / 70;
				cam.position.z += Math.abs(dhfix) * y / 70;

				cam.lookAt(anim.x, 0, anim.z);

				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		/**
		 * Default policy: a fixed zone-1 offset from the target, with only the height eased
		 * through playerHeightInterpolation.
		 */
		public final CamPolicy LOCK_POLICY = new CamPolicy()
		{
			@Override
			public void doIt(byte currentZone, Anim3D anim)
			{
				cam.far = 110;
				float dh = playerHeight - playerHeightInterpolation;
				playerHeightInterpolation += 0.1f * dh;

				cam.position.set(anim.x + zoneCamCoords[1][0], zoneCamCoords[1][1] + playerHeightInterpolation, anim.z
						+ zoneCamCoords[1][2]);

				cam.lookAt(anim.x, 0, anim.z);

				cam.update();
			}

			@Override
			public void start(long s)
			{
			}
		};

		/**
		 * Starts in LOCK_POLICY, so initZones must fill zoneCamCoords before the first computeCam.
		 */
		public CamPolicy currentPolicy = LOCK_POLICY;

		/**
		 * Places the camera and resets both rail vectors to that spot. It keeps the caller's
		 * lookAt vector by reference, so later changes to that vector move ROT_POLICY's orbit
		 * centre.
		 */
		public void init(float x, float y, float z, Vector3 lookAt)
		{
			cam.position.set(x, y, z);
			camRailTargetPos.set(cam.position);
			camRailInitPos.set(cam.position);
			this.lookAt = lookAt;
			cam.lookAt(lookAt.x, lookAt.y, lookAt.z);
			cam.update();
		}

		/**
		 * Parses "x:y:z" camera offsets; zone numbers start at 1.
		 */
		public void initZones(String[] zoneCams)
		{
			// The array has one more slot than there are entries, so entry i lands at index i+1.
			// For example, {"1:2:3"} gives zoneCamCoords[1] = {1, 2, 3} and leaves index 0 null.
			// An entry with fewer than three colon-separated numbers, or a non-numeric part,
			// throws.
			this.zoneCamCoords = new float[zoneCams.length + 1][];
			for (int zon = 0; zon < zoneCams.length; zon++)
			{
				String[] posOffset = zoneCams[zon].split(":");
				zoneCamCoords[zon + 1] = new float[3];
				zoneCamCoords[zon + 1][0] = Float.parseFloat(posOffset[0]);
				zoneCamCoords[zon + 1][1] = Float.parseFloat(posOffset[1]);
				zoneCamCoords[zon + 1][2] = Float.parseFloat(posOffset[2]);
			}
		}

		/**
		 * Per-frame entry point: runs whichever policy a switch method last selected.
		 */
		public void computeCam(byte currentZone, Anim3D anim)
		{
			currentPolicy.doIt(currentZone, anim);
		}

		public void rotate()
		{
			currentPolicy = ROT_POLICY;
		}

		public void setLastPosition(Vector3 lastPos)
		{
			this.lastPosition = lastPos;
		}

		/**
		 * Stores the reference exactly as setLastPosition does, so the policies then write into
		 * the caller's vector.
		 */
		public void setPosition(Vector3 training)
		{
			this.lastPosition = training;
		}

		public void ground()
		{
			currentPolicy = GROUND_POLICY;
		}

		public void rail()
		{
			currentPolicy = RAIL_POLICY;
		}

		/**
		 * Captures the current position as the shake centre before switching, then starts the 1 s
		 * timer.
		 */
		public void toss()
		{
			base.set(cam.position);
			currentPolicy = TOSS_POLICY;
			currentPolicy.start(System.currentTimeMillis());
		}

		public void lock()
		{
			currentPolicy = LOCK_POLICY;
		}

		public void intro()
		{
			// The look-at point starts 80 above the target.
			intro = 80;
			currentPolicy = INTRO_POLICY;
		}

		private float computeSteering()
		{
			// One frame's turn: 0.0262 rad scaled by the frame time over 16 ms, which keeps the
			// rate near 1.64 rad/s at any frame rate. For example, a 32 ms frame turns 0.0524 rad.
			float a = (float) (0.02617993877991494 * (Gdx.graphics.getDeltaTime() / 0.016));
			steering += a;
			return a;
		}

		/**
		 * Changes the far plane and recomputes the matrices without rebuilding the frustum planes.
		 */
		public void setFar(int i)
		{
			far = i;
			update(false);
		}

		public void arena()
		{
			currentPolicy = ARENA_POLICY;
		}
	}

	/**
	 * Spot light modelled as a camera so its combined matrix can be sent as u_projector; it must
	 * exist before the shaders are compiled.
	 */
	public PerspectiveCamera light;
	/**
	 * Filled by FireMultiAmbiance.addLight. A caller must assign an array with a slot for each
	 * addLight call.
	 */
	public PerspectiveCamera[] lights;
	public GameCam cam;
	/**
	 * Gate for GROUND_POLICY's descent.
	 */
	public boolean railDown;

	public GCamController controller;

	public G3DScene()
	{
	}

	protected void initController()
	{
		// Built from cam, so initCam must run first, as create() does.
		controller = new GCamController(cam);
	}

	protected void initCam()
	{
		// 67 is the vertical field of view in degrees, and the viewport matches the current screen
		// size.
		cam = new GameCam(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.position.set(0, 0, 15);
		cam.lookAt(0, 0, 0);
		cam.update();
	}

	protected void initLight()
	{
		light = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Default spot light at (2,3,2) aimed at the origin; the Ambiance setLight methods later
		// move it.
		light.position.set(2, 3, 2);
		light.lookAt(0, 0, 0);
		light.normalizeUp();
		light.update();
	}

	/**
	 * Each init*Shader compiles a vertex and fragment pair from classpath GLSL, prints the log and
	 * throws GdxRuntimeException if compilation fails, then begins and ends the program once, with
	 * some setting fixed uniforms in between.
	 */
	protected void initFrontOfCamShader()
	{
		ShaderProgram.pedantic = false;
		shaders.ifocShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/ifoc-frag.glsl").readString());
		if (!shaders.ifocShader.isCompiled())
		{
			System.out.println(shaders.ifocShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.ifocShader.getLog());
		}
	}

	protected void initHaloShader()
	{
		ShaderProgram.pedantic = false;
		shaders.haloShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/halo-vertex.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/halo-frag.glsl").readString());
		if (!shaders.haloShader.isCompiled())
		{
			System.out.println(shaders.haloShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.haloShader.getLog());
		}
		shaders.haloShader.begin();
		// u_projector is copied once from the light's matrix at this moment, so later light moves
		// do not reach this program unless it is set again.
		shaders.haloShader.setUniformMatrix("u_projector", light.combined);
		shaders.haloShader.end();
	}

	protected void initBoneShader()
	{
		ShaderProgram.pedantic = false;
		shaders.boneShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/bone-vertex.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/projtex-frag.glsl").readString());
		if (!shaders.boneShader.isCompiled())
		{
			System.out.println(shaders.boneShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.boneShader.getLog());
		}
		shaders.boneShader.begin();
		shaders.boneShader.setUniformMatrix("u_projector", light.combined);
		shaders.boneShader.end();
	}

	protected void initBoneFXShader()
	{
		ShaderProgram.pedantic = false;
		shaders.boneFXShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/bone-vertex.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/alphaNolightFade-frag.glsl").readString());
		if (!shaders.boneFXShader.isCompiled())
		{
			System.out.println(shaders.boneFXShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.boneFXShader.getLog());
		}
		shaders.boneFXShader.begin();
		shaders.boneFXShader.end();
	}

	protected void initLineShader()
	{
		ShaderProgram.pedantic = false;
		shaders.lineShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/line-frag.glsl").readString());
		if (!shaders.lineShader.isCompiled())
		{
			System.out.println(shaders.lineShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.lineShader.getLog());
		}
		shaders.current = shaders.lineShader;
		shaders.current.begin();
		shaders.current.setUniformMatrix("u_projector", light.combined);
		shaders.current.end();
	}

	protected void initProjTexShader()
	{
		ShaderProgram.pedantic = false;
		shaders.projTexShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/projtex-frag.glsl").readString());
		if (!shaders.projTexShader.isCompiled())
		{
			System.out.println(shaders.projTexShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.projTexShader.getLog());
		}
		shaders.current = shaders.projTexShader;
		shaders.current.begin();
		shaders.current.setUniformMatrix("u_projector", light.combined);
		shaders.current.end();
	}

	protected void initIceShader()
	{
		ShaderProgram.pedantic = false;
		shaders.iceShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/ice-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/ice-frag.glsl").readString());
		if (!shaders.iceShader.isCompiled())
		{
			System.out.println(shaders.iceShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.iceShader.getLog());
		}
		shaders.current = shaders.iceShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initHealShader()
	{
		ShaderProgram.pedantic = false;
		shaders.healShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/ice-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/heal-frag.glsl").readString());
		if (!shaders.healShader.isCompiled())
		{
			System.out.println(shaders.healShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.healShader.getLog());
		}
		shaders.current = shaders.healShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initBorderShader()
	{
		ShaderProgram.pedantic = false;
		shaders.borderShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/border-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/border-frag.glsl").readString());
		if (!shaders.borderShader.isCompiled())
		{
			System.out.println(shaders.borderShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.borderShader.getLog());
		}
		shaders.current = shaders.borderShader;
		shaders.current.begin();
		// u_t starts at 1.
		shaders.current.setUniformf("u_t", 1.0f);
		shaders.current.end();
	}

	protected void initMagicShader()
	{
		ShaderProgram.pedantic = false;
		shaders.magicShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/magic-frag.glsl").readString());
		if (!shaders.magicShader.isCompiled())
		{
			System.out.println(shaders.magicShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.magicShader.getLog());
		}
		shaders.current = shaders.magicShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initFireShader()
	{
		ShaderProgram.pedantic = false;
		shaders.fireShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/fire-frag.glsl").readString());
		if (!shaders.fireShader.isCompiled())
		{
			System.out.println(shaders.fireShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.fireShader.getLog());
		}
		shaders.current = shaders.fireShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initElectricShader()
	{
		ShaderProgram.pedantic = false;
		shaders.electricShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/electric-frag.glsl").readString());
		if (!shaders.electricShader.isCompiled())
		{
			System.out.println(shaders.electricShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.electricShader.getLog());
		}
		shaders.current = shaders.electricShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initBloomShader()
	{
		ShaderProgram.pedantic = false;
		shaders.bloomShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/simple-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/bloom-frag.glsl").readString());
		if (!shaders.bloomShader.isCompiled())
		{
			System.out.println(shaders.bloomShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.bloomShader.getLog());
		}
		shaders.current = shaders.bloomShader;
		shaders.current.begin();
		shaders.current.end();
	}

	protected void initPulseShader()
	{
		ShaderProgram.pedantic = false;
		shaders.pulseShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/pulse-frag.glsl").readString());
		if (!shaders.pulseShader.isCompiled())
		{
			System.out.println(shaders.pulseShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.pulseShader.getLog());
		}
		shaders.pulseShader.begin();
		shaders.pulseShader.setUniformMatrix("u_projector", light.combined);
		shaders.pulseShader.end();
	}

	protected void initWaterShader()
	{
		ShaderProgram.pedantic = false;
		shaders.waterShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/water-frag.glsl").readString());
		if (!shaders.waterShader.isCompiled())
		{
			System.out.println(shaders.waterShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.waterShader.getLog());
		}
		shaders.waterShader.begin();
		shaders.waterShader.setUniformMatrix("u_projector", light.combined);
		shaders.waterShader.end();
	}

	protected void initGroundShader()
	{
		ShaderProgram.pedantic = false;
		shaders.groundShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/ball-frag.glsl").readString());
		if (!shaders.groundShader.isCompiled())
		{
			System.out.println(shaders.groundShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.groundShader.getLog());
		}
		shaders.groundShader.begin();
		shaders.groundShader.setUniformMatrix("u_projector", light.combined);
		shaders.groundShader.end();
	}

	protected void initBallShader()
	{
		ShaderProgram.pedantic = false;
		shaders.ballShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/simple-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/ball-frag.glsl").readString());
		if (!shaders.ballShader.isCompiled())
		{
			System.out.println(shaders.ballShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.ballShader.getLog());
		}
		shaders.ballShader.begin();
		shaders.ballShader.setUniformMatrix("u_projector", light.combined);
		shaders.ballShader.end();
	}

	protected void initAlphaShader()
	{
		ShaderProgram.pedantic = false;
		shaders.alphaShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/alpha-frag.glsl").readString());
		if (!shaders.alphaShader.isCompiled())
		{
			System.out.println(shaders.alphaShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.alphaShader.getLog());
		}
		shaders.alphaShader.begin();
		shaders.alphaShader.setUniformMatrix("u_projector", light.combined);
		shaders.alphaShader.end();
	}

	protected void initAlphaNLhader()
	{
		ShaderProgram.pedantic = false;
		shaders.alphaNLShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/alphaNolight-frag.glsl").readString());
		if (!shaders.alphaNLShader.isCompiled())
		{
			System.out.println(shaders.alphaNLShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.alphaNLShader.getLog());
		}
		shaders.alphaNLShader.begin();
		shaders.alphaNLShader.end();
	}

	protected void initBrightShader()
	{
		ShaderProgram.pedantic = false;
		shaders.brightShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/bright-frag.glsl").readString());
		if (!shaders.brightShader.isCompiled())
		{
			System.out.println(shaders.brightShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.brightShader.getLog());
		}
		shaders.brightShader.begin();
		shaders.brightShader.setUniformMatrix("u_projector", light.combined);
		// u_flagBright starts at 1.
		shaders.brightShader.setUniformf("u_flagBright", 1);
		shaders.brightShader.end();
	}

	protected void initLightShader()
	{
		ShaderProgram.pedantic = false;
		shaders.lightShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl").readString(),
				Gdx.files.classpath("net/ce/gfx/shaders/light-frag.glsl").readString());
		if (!shaders.lightShader.isCompiled())
		{
			System.out.println(shaders.lightShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.lightShader.getLog());
		}
		shaders.lightShader.begin();
		shaders.lightShader.setUniformMatrix("u_projector", light.combined);
		shaders.lightShader.setUniformf("u_flagBright", 1);
		shaders.lightShader.end();
	}

	protected void initLightsShader()
	{
		ShaderProgram.pedantic = false;
		shaders.lightsShader = new ShaderProgram(Gdx.files.classpath("net/ce/gfx/shaders/projtex-vert.glsl")
				.readString(), Gdx.files.classpath("net/ce/gfx/shaders/lights-frag.glsl").readString());
		if (!shaders.lightsShader.isCompiled())
		{
			System.out.println(shaders.lightsShader.getLog());
			throw new GdxRuntimeException("Couldn't compile shader: " + shaders.lightsShader.getLog());
		}
		shaders.lightsShader.begin();
		shaders.lightsShader.setUniformf("u_flagBright", 1);
		shaders.lightsShader.end();
	}

	public boolean first = true;

	/**
	 * Light first, then camera, because the shader initializers read light.combined. The shaders
	 * compile only on the first call, while the light, camera and controller are rebuilt on every
	 * call.
	 */
	@Override
	public float create() throws IOException
	{
		initLight();
		initCam();
		if (first)
		{
			if (tool)
			{
				initLineShader();
			}
			initProjTexShader();
			initBoneShader();
			initBoneFXShader();
			initHaloShader();
			initFrontOfCamShader();
			initPulseShader();
			initWaterShader();
			initGroundShader();
			initFireShader();
			initMagicShader();
			initElectricShader();
			initBloomShader();
			initIceShader();
			initHealShader();
			// After this step shaders.current stays borderShader, because none of the later
			// initializers assign it.
			initBorderShader();
			initBallShader();
			initAlphaShader();
			initAlphaNLhader();
			initBrightShader();
			initLightShader();
			initLightsShader();
			first = false;
		}
		initController();
		return 1;
	}

	int vx, vy, vw, vh;

	@Override
	public void render()
	{
		// Enables depth and stencil tests, clears to transparent black, then refreshes the camera
		// and light matrices.
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glEnable(GL20.GL_STENCIL_TEST);
		clearScreen(0, 0, 0, 0);

		cam.update();
		light.update();
	}

	@Override
	public void dispose()
	{
		shaders.projTexShader.dispose();
		shaders.pulseShader.dispose();
		shaders.brightShader.dispose();
		shaders.alphaShader.dispose();
		shaders.alphaNLShader.dispose();
		shaders.bloomShader.dispose();
		shaders.boneShader.dispose();
		shaders.borderShader.dispose();
		shaders.fireShader.dispose();
		shaders.ballShader.dispose();
		shaders.groundShader.dispose();
		shaders.healShader.dispose();
		shaders.waterShader.dispose();
	}

	public GCamController getController()
	{
		return controller;
	}

	@Override
	public GUI getGUI()
	{
		// The base scene has no GUI and returns null.
		return null;
	}

	@Override
	public void checkAlive(long currentTime)
	{
	}

	/**
	 * Clears colour and depth, adding the coverage buffer bit only when the back buffer uses
	 * coverage sampling. Since the components are ints, each channel ends up as 0 or 1 once GL
	 * clamps it.
	 */
	public static void clearScreen(int r, int g, int b, int a)
	{
		Gdx.gl.glClearColor(r, g, b, a);
		Gdx.gl
				.glClear(GL20.GL_COLOR_BUFFER_BIT
						| GL20.GL_DEPTH_BUFFER_BIT
						| (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV
								: 0));
	}

	/**
	 * Places the light at (x,y,z) and aims it straight down at the point below.
	 */
	private void setSpotLight(float x, float y, float z)
	{
		light.position.set(x, y, z);
		light.lookAt(x, 0, z);
		light.normalizeUp();
		light.update();
	}

	public Ambiance ambiance;

	/**
	 * ambiance must be set. The viewpoint is passed first because StickAmbiance and
	 * FireMultiAmbiance read it in setLight.
	 */
	public void setAmbiantLight(Location pointOfView)
	{
		ambiance.setPointOfView(pointOfView);
		ambiance.setLight();
	}

	/**
	 * Light at the camera position, aimed at the point at height 100 directly above or below it.
	 */
	public void setSkyLight()
	{
		light.position.set(cam.position.x, cam.position.y, cam.position.z);
		light.lookAt(cam.position.x, 100, cam.position.z);
		light.normalizeUp();
		light.update();
	}

	/**
	 * Light at the camera position, aimed at the origin.
	 */
	public void setProjectorLight()
	{
		light.position.set(cam.position.x, cam.position.y, cam.position.z);
		light.lookAt(0, 0, 0);
		light.normalizeUp();
		light.update();
	}

	/**
	 * Registry of compiled programs plus the one in use. begin and end bracket a specialised
	 * shader and fall back to projTexShader, which is left begun after end.
	 */
	public class ShaderCtxt
	{
		public ShaderProgram current;
		public ShaderProgram boneShader;
		public ShaderProgram boneFXShader;
		public ShaderProgram projTexShader;
		public ShaderProgram lineShader;
		public ShaderProgram iceShader;
		public ShaderProgram healShader;
		public ShaderProgram borderShader;
		public ShaderProgram magicShader;
		public ShaderProgram fireShader;
		public ShaderProgram electricShader;
		public ShaderProgram ballShader;
		public ShaderProgram groundShader;
		public ShaderProgram brightShader;
		public ShaderProgram bloomShader;
		public ShaderProgram alphaShader;
		public ShaderProgram alphaNLShader;
		public ShaderProgram lightShader;
		public ShaderProgram lightsShader;
		public ShaderProgram waterShader;
		public ShaderProgram pulseShader;
		public ShaderProgram haloShader;
		public ShaderProgram ifocShader;

		/**
		 * Begins the given shader and loads the common uniforms; the previously current program is
		 * not ended here.
		 */
		public void begin(ShaderProgram shader)
		{
			current = shader;
			current.begin();
			prepareRendering(current);
		}

		public void end()
		{
			// Ends the specialised shader and immediately begins projTexShader again, so the draws
			// that follow use the default program.
			current.end();
			current = projTexShader;
			current.begin();
			prepareRendering(current);
		}

	}

	/**
	 * Lighting strategy: setPointOfView receives the viewer location, setLight positions the light
	 * or lights, beginShader starts the matching shader, and startRenderingLoop resets per-loop
	 * caches. The base hooks do nothing.
	 */
	public abstract class Ambiance
	{
		/**
		 * Fixed light position for subclasses that use one.
		 */
		float x, y, z;

		public Ambiance(float x, float y, float z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public void startRenderingLoop()
		{
		}

		public void setPointOfView(Location pointOfView)
		{
		}

		public abstract void setLight();

		public abstract void beginShader(ShaderCtxt ctx);

	}

	/**
	 * Fixed spot light at (x,y,z), drawn with projTexShader.
	 */
	public class CleanAmbiance extends Ambiance
	{

		public CleanAmbiance(float x, float y, float z)
		{
			super(x, y, z);
		}

		@Override
		public void setLight()
		{
			setSpotLight(x, y, z);
		}

		@Override
		public void beginShader(ShaderCtxt ctx)
		{
			ctx.begin(ctx.projTexShader);
		}

	}

	/**
	 * Spot light that follows the attached Location. setPointOfView must run before setLight, or
	 * attach is null.
	 */
	public class StickAmbiance extends Ambiance
	{
		public Location attach;

		public StickAmbiance(float x, float y, float z)
		{
			super(x, y, z);
		}

		@Override
		public void setLight()
		{
			setSpotLight(attach.x, attach.y, attach.z);
		}

		@Override
		public void setPointOfView(Location pointOfView)
		{
			this.attach = pointOfView;
		}

		@Override
		public void beginShader(ShaderCtxt ctx)
		{
			ctx.begin(ctx.projTexShader);
		}

	}

	public class FireAmbiance extends CleanAmbiance
	{
		private float fireDelta;

		private float fireBright;

		public FireAmbiance(float x, float y, float z)
		{
			super(x, y, z);
			fireDelta = 0;
			fireBright = 0;
		}

		@Override
		public void setLight()
		{
			// Once more than 0.15 s of frame time has built up, picks a new offset in [0,1) that
			// raises the light by up to one unit. At 60 fps this happens about every 10 frames.
			fireDelta += Gdx.graphics.getDeltaTime();
			if (fireDelta > 0.15)
			{
				fireBright = (float) (Math.random() * 1);
				fireDelta = 0;
			}

			light.position.set(x, y + fireBright, z);
			light.lookAt(x, 0, z);
			light.normalizeUp();

			light.update();
		}

		@Override
		public void beginShader(ShaderCtxt ctx)
		{
			ctx.begin(ctx.lightShader);
		}

	}

	/**
	 * Several flickering lights near the viewer, computed once per rendering loop and drawn with
	 * lightsShader. Its fireDelta and fireBright fields hide FireAmbiance's private ones.
	 */
	public class FireMultiAmbiance extends FireAmbiance
	{
		protected Location pov;
		protected float fireDelta = 0, fireBright = 0;
		/**
		 * Number of lights added, which is also the next free slot in lights; as a byte it turns
		 * negative past 127.
		 */
		protected byte lightIdx = 0;
		/**
		 * Set by the first setLight of a loop so that repeat calls in the same loop skip the work;
		 * startRenderingLoop clears it.
		 */
		protected boolean cache = false;
		/**
		 * Indices of the lights in range for this loop. It holds four, so a fifth light in range
		 * makes the write throw.
		 */
		protected byte[] activeLightsIdx = new byte[4];
		protected byte alidx = 0;
		/**
		 * Half-width, on x and on z, of the square around the viewer inside which a light counts
		 * as active.
		 */
		protected short limit = 75;

		public FireMultiAmbiance()
		{
			super(0, 0, 0);
		}

		@Override
		public void setPointOfView(Location pointOfView)
		{
			this.pov = pointOfView;
		}

		@Override
		public void startRenderingLoop()
		{
			// Must run before each loop's setLight; otherwise alidx keeps its old count and the
			// cached set is reused.
			alidx = 0;
			cache = false;
		}

		@Override
		public void setLight()
		{

			if (!cache)
			{
				fireDelta += Gdx.graphics.getDeltaTime();
				if (fireDelta > 0.1)
				{
					fireBright = (float) (Math.random() * 1);
					fireDelta = 0;
				}

				// Only lights within limit of pov on both x and z are refreshed and recorded. Each
				// one is set to height 21 plus up to 1.5 of flicker and aimed straight down.
				for (byte i = 0; i < lightIdx; i++)
				{
					if (Math.abs(lights[i].position.x - pov.x) < limit
							&& Math.abs(lights[i].position.z - pov.z) < limit)
					{
						lights[i].position.set(lights[i].position.x, 21 + (fireBright * 1.5f), lights[i].position.z);
						lights[i].lookAt(lights[i].position.x, 0, lights[i].position.z);
						lights[i].normalizeUp();
						lights[i].update();

						activeLightsIdx[alidx++] = i;
					}
				}
				cache = true;
			}
		}

		@Override
		public void beginShader(ShaderCtxt ctx)
		{
			// Switches to lightsShader directly rather than through ShaderCtxt.begin, since it
			// needs per-light uniforms. u_lightCount is the active count, and u_projectorPos1 to
			// u_projectorPos4 are filled for as many lights as are active, leaving the rest
			// holding their earlier values.
			ctx.current = ctx.lightsShader;
			ShaderProgram sp = ctx.current;
			sp.begin();
			ShaderProgram.pedantic = false;
			modelNormal.set(planeTrans).toNormalMatrix();

			sp.setUniformMatrix("u_camera", cam.combined);
			sp.setUniformf("u_lightCount", alidx);

			if (alidx > 0)
			{
				PerspectiveCamera l1 = lights[activeLightsIdx[0]];
				sp.setUniformf("u_projectorPos1", l1.position.x, l1.position.y, l1.position.z);
				if (1 < alidx)
				{
					PerspectiveCamera l2 = lights[activeLightsIdx[1]];
					sp.setUniformf("u_projectorPos2", l2.position.x, l2.position.y, l2.position.z);
					if (2 < alidx)
					{
						PerspectiveCamera l3 = lights[activeLightsIdx[2]];
						sp.setUniformf("u_projectorPos3", l3.position.x, l3.position.y, l3.position.z);
						if (3 < alidx)
						{
							PerspectiveCamera l4 = lights[activeLightsIdx[3]];
							sp.setUniformf("u_projectorPos4", l4.position.x, l4.position.y, l4.position.z);
						}
					}
				}
			}

			sp.setUniformMatrix("u_model", planeTrans);
			sp.setUniformMatrix("u_modelNormal", modelNormal);
			sp.setUniformf("u_color", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b);
			sp.setUniformi("u_texture", 0);
		}

		/**
		 * Appends a light at the given position; lights must have a free slot at lightIdx.
		 */
		public void addLight(float x, float y, float z)
		{
			lights[lightIdx] = new PerspectiveCamera();
			lights[lightIdx].position.set(x, y, z);
			lightIdx++;
		}
	}

	/**
	 * Uses FireMultiAmbianceZone's lighting and shader as they are.
	 */
	public class HardFireAmbiance extends FireMultiAmbianceZone
	{
		protected short limit = 175;

		public HardFireAmbiance()
		{
			super();
		}
	}

	/**
	 * Same per-loop refresh as FireMultiAmbiance, but with a fixed range of 200 on x and z instead
	 * of limit.
	 */
	public class FireMultiAmbianceZone extends FireMultiAmbiance
	{
		public FireMultiAmbianceZone()
		{
			super();
		}

		@Override
		public void setLight()
		{

			if (!cache)
			{
				fireDelta += Gdx.graphics.getDeltaTime();
				if (fireDelta > 0.1)
				{
					fireBright = (float) (Math.random() * 1);
					fireDelta = 0;
				}

				for (byte i = 0; i < lightIdx; i++)
				{
					if (Math.abs(lights[i].position.x - pov.x) < 200
							&& Math.abs(lights[i].position.z - pov.z) < 200)
					{
						lights[i].position.set(lights[i].position.x, 21 + (fireBright * 1.5f), lights[i].position.z);
						lights[i].lookAt(lights[i].position.x, 0, lights[i].position.z);
						lights[i].normalizeUp();
						lights[i].update();

						activeLightsIdx[alidx++] = i;
					}
				}
				cache = true;
			}
		}
	}

	/**
	 * Same per-loop refresh with a range of 75 and a lower light height of 7 plus up to 1.5 of
	 * flicker.
	 */
	public class TorchAmbienceZone extends FireMultiAmbianceZone
	{
		public TorchAmbienceZone()
		{
			super();
		}

		@Override
		public void setLight()
		{

			if (!cache)
			{
				fireDelta += Gdx.graphics.getDeltaTime();
				if (fireDelta > 0.1)
				{
					fireBright = (float) (Math.random() * 1);
					fireDelta = 0;
				}

				for (byte i = 0; i < lightIdx; i++)
				{
					if (Math.abs(lights[i].position.x - pov.x) < 75
							&& Math.abs(lights[i].position.z - pov.z) < 75)
					{
						lights[i].position.set(lights[i].position.x, 7 + (fireBright * 1.5f), lights[i].position.z);
						lights[i].lookAt(lights[i].position.x, 0, lights[i].position.z);
						lights[i].normalizeUp();
						lights[i].update();

						activeLightsIdx[alidx++] = i;
					}
				}
				cache = true;
			}
		}
	}

}
