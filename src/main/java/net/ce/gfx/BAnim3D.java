/*
 * Keeps skeletal animation data as 16-float bone matrices indexed by animation, frame and bone,
 * and produces a posed `bones` array that the render methods upload to the shader's `u_bones`
 * uniform. The run methods store a total time and call runAnim, which picks an Animator and sets
 * the per-frame duration. Each animateAndTransform call then adds the frame delta, steps frames
 * through getNextFrame and lets the chosen Animator blend `lastBoneFrame` toward the next frame.
 * The scratch matrices and the float buffer are static, so every instance uses the same ones
 * within each single call.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.logging.Level;

import net.ce.BobLoader;
import net.ce.GUI;
import net.ce.Log;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;

public class BAnim3D extends Anim3D
{

	/**
	 * Created by whichever render method runs first with its location unset; 10*16*6 = 960 floats,
	 * room for 60 matrices.
	 */
	private static FloatBuffer fBuff;
	private static final Matrix4 m4Tmp1 = new Matrix4();
	private static final Matrix4 m4Tmp2 = new Matrix4();
	private static final Matrix4 m4OutTmp = new Matrix4();
	private static Vector3 transTmp1 = new Vector3();
	private static final Matrix4 rotTmp = new Matrix4();
	private static final Vector3 UP = new Vector3(0, 1, 0);
	/**
	 * Cached `u_bones` locations, one per render path; -1 means not looked up yet. Being static,
	 * each is read once, from the shader current at that first call.
	 */
	private static int loc = -1;
	private static int loc2 = -1;
	private static int loc3 = -1;
	/**
	 * Pose matrices from setPose, already rotated and positioned, that poseAnimator copies to the
	 * buffer.
	 */
	private float[] curPose;

	public BAnim3D()
	{
		super();
	}

	/**
	 * Shares mesh, texture, frames and speeds with the caller. A failed shadow clone is only
	 * logged, and the shadow field is left as it was.
	 */
	public BAnim3D(Mesh mesh, Texture texture, float[][][][] boneFrames, float[] speeds)
	{
		super(mesh);
		this.texture = texture;
		try
		{
			this.shadow = shadowSingleton.liteClone();
			this.shadow.alpha = 4;
		} catch (Exception e)
		{
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
		this.lastInterpolatedFrame = new float[numOfBones * 16];
		this.speeds = speeds;
		this.boneFrames = boneFrames;
		this.lastBoneFrame = boneFrames[animIdx][0];
	}

	public BAnim3D(Mesh mesh, Texture texture, float[][][][] boneFrames, float[] speeds, ShadowPolicy shadow)
	{
		super(mesh);
		this.texture = texture;
		this.shadowPolicy = shadow;
		this.lastInterpolatedFrame = new float[numOfBones * 16];
		this.speeds = speeds;
		this.boneFrames = boneFrames;
		this.lastBoneFrame = boneFrames[animIdx][0];
	}
	/**
	 * Loads mesh and animations from files; the bone count comes from the first frame of the first
	 * animation, and the byte cast wraps any count above 127.
	 */
	public BAnim3D(File bobFile, File animFile, boolean flip, boolean indiced, float shadowBlob) throws IOException, FloodsException
	{
		super(BobLoader.loadSkullMesh(bobFile));
		this.indiced = indiced;
		boneFrames = BobLoader.loadSkullAnim(animFile);
		numOfBones = (byte) boneFrames[0][0].length;
		bones = new float[numOfBones * 16];
		try
		{
			this.shadow = shadowSingleton.liteClone(shadowBlob);
			this.shadow.alpha = 4f;
		} catch (Exception e)
		{
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
		lastInterpolatedBoneFrame = new float[numOfBones][16];
		this.lastBoneFrame = boneFrames[animIdx][0];
		this.speeds = BobLoader.getDuration();
	}

	/**
	 * Takes the parent's frames, speeds and the same `bones` array object, so writes by either
	 * instance land in the one array; no shadow is set here.
	 */
	public BAnim3D(File bobFile, BAnim3D parent, boolean flip, boolean indiced) throws IOException, FloodsException
	{
		super(BobLoader.loadSkullMesh(bobFile));
		this.indiced = indiced;
		this.boneFrames = parent.boneFrames;
		this.numOfBones = parent.numOfBones;
		this.bones = parent.bones;
		this.lastInterpolatedBoneFrame = parent.lastInterpolatedBoneFrame;
		this.lastBoneFrame = parent.lastBoneFrame;
		this.speeds = parent.speeds;

	}
	/**
	 * Same as the file-loading constructor, but with frames already in memory; speeds still come
	 * from BobLoader.getDuration().
	 */
	public BAnim3D(File bobFile, float[][][][] bFrames, boolean flip, boolean indiced) throws IOException, FloodsException
	{
		super(BobLoader.loadSkullMesh(bobFile));
		this.indiced = indiced;
		this.boneFrames = bFrames;
		numOfBones = (byte) boneFrames[0][0].length;
		bones = new float[numOfBones * 16];
		try
		{
			this.shadow = shadowSingleton.liteClone();
			this.shadow.alpha = 4f;
		} catch (Exception e)
		{
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
		lastInterpolatedBoneFrame = new float[numOfBones][16];
		lastBoneFrame = boneFrames[animIdx][0];
		this.speeds = BobLoader.getDuration();
	}

	protected final WeakCallBack weakCallBack = new WeakCallBack();
	protected float[][][][] boneFrames;
	protected float[][] lastBoneFrame;
	private float[] bones;
	private float[][] lastInterpolatedBoneFrame;
	public final Matrix4 IDT_MATRIX = new Matrix4().idt();
	private byte numOfBones = 0;
	int t = 0;

	/**
	 * For each bone, blends the start matrix toward the end frame by `percent`, turns it about Y
	 * by -rotation - lastRotOffset + 180 degrees, then rebuilds the translation as (t + pos/scale)
	 * * scale = t*scale + pos. Example: t = (1,0,0), pos = (10,0,5), scale 2 gives ((1+5)*2, 0,
	 * 2.5*2) = (12, 0, 5).
	 */
	protected void boneInterpolate(float[][] startFrame, int endFrameIdx, float percent)
	{
		for (int i = 0; i < numOfBones; i++)
		{
			m4Tmp1.set(startFrame[i]);

			// Wraps an end index past the last frame to 0; once reset it stays 0 for the remaining
			// bones.
			if (endFrameIdx >= boneFrames[animIdx].length)
				endFrameIdx = 0;
			m4Tmp2.set(boneFrames[animIdx][endFrameIdx][i]);

			m4Tmp1.lerp(m4Tmp2, percent);
			// compensate rotation
			rotTmp.setToRotation(UP, -rotation - lastRotOffset + 180);
			m4Tmp1.set(rotTmp.mul(m4Tmp1));
			m4Tmp1.getTranslation(transTmp1);
			transTmp1 = transTmp1.add(x / scale, y / scale, z / scale).scale(scale, scale, scale);
			m4Tmp1.val[Matrix4.M03] = transTmp1.x;
			m4Tmp1.val[Matrix4.M13] = transTmp1.y;
			m4Tmp1.val[Matrix4.M23] = transTmp1.z;

			float[] out = m4Tmp1.val;

			System.arraycopy(out, 0, bones, i * 16, out.length);
		}
	}

	/**
	 * Returns the first frame of the first animation in the file, or null after printing the stack
	 * trace of a FloodsException.
	 */
	public static float [][] getPoseFromFile(File file)
	{
		float [][] pose;
		try
		{
			pose = BobLoader.loadSkullAnim(file)[0][0];
		} catch (FloodsException e)
		{
			e.printStackTrace();
			pose = null;
		}
		return pose;
	}
	public BAnim3D(File bobFile, File animFile) throws IOException, FloodsException
	{
		this(bobFile, animFile, true, true, 1f);
	}

	@Override
	public void inhibates()
	{
		// Saves the running animator so disinhibates can restore it; a second call before
		// disinhibates would save fakeAnimator as the backup.
		bckupAnim = animator;
		animator = fakeAnimator;
	}

	@Override
	public void disinhibates()
	{
		animator = bckupAnim;
	}

	/**
	 * The copy shares mesh, texture, frames and speeds, but initClone gives it its own `bones`
	 * array, so it poses independently.
	 */
	@Override
	public BAnim3D getNewLightWeightInstance()
	{
		BAnim3D c = new BAnim3D(mesh, texture, boneFrames, speeds);
		initClone(c);
		c.shadow.scale = this.shadow.scale;
		return c;
	}

	@Override
	public BAnim3D getNewLightWeightInstanceFix()
	{
		try2fix(this);
		return getNewLightWeightInstance();
	}
	/**
	 * For each vertex, skips the first 8 floats and zeroes the second float of every pair after
	 * them. Example: VERT_ATTR_SIZE 12 gives 2 pairs, zeroing offsets 9 and 11. The mesh is shared
	 * with lightweight copies, so they all see the change.
	 */
	private void try2fix(BAnim3D c)
	{
		int now = ((VERT_ATTR_SIZE - 8)/2) ;
		for (int i = 8; i < c.vertices.length;)
		{
			for (int j = 0; j < now; j++)
			{
				int off = (j * 2) + i;
				c.vertices[off + 1] = 0;
			}
			i+=VERT_ATTR_SIZE;
		}
		c.mesh.setVertices(vertices);
	}

	private void initClone(BAnim3D c)
	{
		super.initClone(c);
		c.numOfBones = numOfBones;
		c.bones = this.bones.clone();
		c.scale = scale;
	}

	@Override
	public BAnim3D getNewLightWeightInstance(ShadowPolicy shadow)
	{
		BAnim3D c = new BAnim3D(mesh, texture, boneFrames, speeds, shadow);
		initClone(c);
		return c;
	}

	@Override
	public float getSpeed(int animIdx)
	{
		return speeds[animIdx];
	}

	@Override
	protected void rewind(int idx)
	{
		// Uses the last animation slot as scratch, putting the target's first frame into its frame
		// 0; `boneFrames` is shared with copies, so this overwrite reaches them too.
		animIdx = boneFrames.length - 1;
		boneFrames[animIdx][0] = boneFrames[idx][0];

	}

	@Override
	public void smoothRun(int animIdx, boolean looping, float time)
	{
		if (!lock)
		{
			this.setLooping(looping);
			this.time = time;
			smooth = true;
			this.scheduledAnim = animIdx;
			// Runs before rewind, so lastBoneFrame captures the pose of the animation being left,
			// which becomes the blend start.
			updateLastFrame();
			rewind(animIdx);
			frameIdx = 0;
			nextFrameIdx = 0;
			// Blends from the current pose to the target's first frame over 0.1 s;
			// animateAndTransform then starts the scheduled animation with `time` as its total
			// length. Example: 0.25 s over 5 frames is 0.05 s per frame.
			duration = 0.1f;
		}
	}

	@Override
	public void smoothRun(int animIdx, boolean looping)
	{
		smoothRun(animIdx, looping, 0.25f);
	}

	@Override
	public void setDuration(float duration)
	{
		this.duration = duration;
	}

	@Override
	public void run(int animIdx)
	{
		if (!lock)
		{
			// speeds holds the total seconds of each animation; runAnim divides this by the frame
			// count.
			time = speeds[animIdx];
			runAnim(animIdx);
		}
	}

	@Override
	public void run(int animIdx, boolean looping)
	{
		if (!lock)
		{
			this.setLooping(looping);
			this.time = speeds[animIdx];

			runAnim(animIdx);
		}
	}

	@Override
	protected boolean isSingleFrame(int animIdx)
	{
		return boneFrames[animIdx].length == 1;
	}

	protected final Animator poseAnimator = new BaseAnimator()
	{
		@Override
		public void animate(float percent)
		{
		}

		@Override
		public void fillInBuffer()
		{
			BufferUtils.copy(curPose, fBuff, curPose.length, 0);
		}
	};

	protected final  Animator oneBoneFrameAnim = new BaseAnimator()
	{

		@Override
		public void animate(float percent)
		{
			// Uses only the last frame and applies rotation without the position step of
			// boneInterpolate, then marks the animation ended after one call.
			float[][] frame = boneFrames[animIdx][boneFrames[animIdx].length - 1];
			lastInterpolatedBoneFrame = new float[numOfBones][];
			for (int i = 0; i < numOfBones; i++)
			{
				m4OutTmp.set(frame[i]);
				m4OutTmp.rotate(UP, rotation + lastRotOffset);
				float[] out = m4OutTmp.val;
				lastInterpolatedBoneFrame[i] = out.clone();
				System.arraycopy(out, 0, bones, i * 16, out.length);
			}
			ended = true;
		}
	};

	protected final Animator androidAnim = new BaseAnimator()
	{
		@Override
		public void animate(float percent)
		{
			slowAnimate(percent);
		}
	};

	protected final Animator desktopAnim = new BaseAnimator()
	{
		@Override
		public void animate(float percent)
		{
			slowAnimate(percent);
		}
	};

	@Override
	protected void runAnim(int animIdx)
	{
		if (isSingleFrame(animIdx))
			animator = oneBoneFrameAnim;
		else
			if (GUI.android)
				animator = androidAnim;
			else
				animator = desktopAnim;
		// Zeroing _360 stops the spin, so set_360 only takes effect when called after this.
		_360 = 0;
		ended = false;
		frameIdx = 0;
		nextFrameIdx = 1;
		this.animIdx = animIdx;
		updateLastFrame();
		// Per-frame seconds; example: time 1.2 over 12 frames gives 0.1.
		duration = time / getFrameCount(animIdx);
	}

	@Override
	public int getAnimSize(byte animIdx)
	{
		return boneFrames[animIdx].length;
	}

	protected float lastRotOffset;

	@Override
	public void animateAndTransform()
	{
		if (!ended)
		{
			if (!frozen)
			{
				delta += Gdx.graphics.getDeltaTime();
				if (delta > duration)
				{
					if (smooth)
					{
						// At the end of a smooth blend, switches to the scheduled animation and
						// recurses once so the new animation is posed in this same frame.
						animIdx = scheduledAnim;
						smooth = false;
						if (!lock)
							runAnim(animIdx);
						animateAndTransform();
						return;
					}
					// Keeps the overshoot, so a long frame does not lose time.
					delta = delta % duration;
					frameIdx = getNextFrame(frameIdx);
					nextFrameIdx = getNextFrame(frameIdx);
					updateLastFrame();
					// Recurses so the ended branch fires the callback, then still poses this frame
					// below.
					if (ended)
						animateAndTransform();
				}

				float percent = delta / duration;
				// Spin grows with the fraction of the animation done. Example: 10 frames, frameIdx
				// 3, percent 0.5 gives -(0.3 + 0.05) * 1480 = -518 degrees.
				lastRotOffset = -(frameIdx / (float) boneFrames[animIdx].length + percent / boneFrames[animIdx].length) * _360;
				animator.animate(percent);

			}
		} else
			if (callback != null)
			{
				// Cleared before the call, so the callback fires once and may install a new one.
				CallBack endedCallBack = callback;
				callback = null;
				endedCallBack.doWhenEnded();
				copyCurrentFrame();
			} else
			{
				copyCurrentFrame();
			}
	}

	@Override
	public void freeze()
	{
		// Re-poses at the current delta without advancing time.
		float percent = delta / duration;
		animator.animate(percent);
	}

	@Override
	protected void updateLastFrame()
	{
		lastBoneFrame = boneFrames[animIdx][frameIdx];
	}

	@Override
	protected void slowAnimate(float percent)
	{
		boneInterpolate(lastBoneFrame, nextFrameIdx, percent);
	}

	@Override
	protected void copyCurrentFrame()
	{
	}

	@Override
	protected int getNextFrame(int idx)
	{
		// Wraps to 0 after the last frame and marks the end unless looping; with 4 frames the
		// order is 0,1,2,3,0.
		if (idx >= boneFrames[animIdx].length - 1)
		{
			if (!loop)
				ended = true;
			return 0;
		}
		return idx + 1;
	}

	@Override
	public void resize(float ratio)
	{
		// Scales relative to the current scale; example: scale 2 to ratio 3 multiplies vertices by
		// 1.5. scale is read here before it is replaced.
		float sizeRatio = 1.0f / scale * ratio;
		resizeVerticeArray(vertices, sizeRatio);
		scale = ratio;
		mesh.setVertices(vertices);
	}

	@Override
	public void updateModel()
	{
		// Only the bones are updated, nothing else here.
	}

	@Override
	public int getAnimCount()
	{
		return boneFrames.length;
	}

	@Override
	protected int getFrameCount(int idx)
	{
		return boneFrames[idx].length;
	}

	@Override
	public void setTime(float arg1)
	{
		this.time = arg1;
		duration = time / getFrameCount(animIdx);
	}

	@Override
	public void renderObj(G3DScene.ShaderCtxt shader)
	{
		super.render(shader);
	}

	@Override
	public void renderShadow(G3DScene.ShaderCtxt shader)
	{
		shadowPolicy.render(this, shader);
	}

	// a triangle every 3 vertices
	@Override
	public float[] getTriangles()
	{
		// Built once and cached; reads the first three floats of each vertex stride from
		// lastInterpolatedFrame, not from vertices.
		if (triangles == null)
		{
			int j = 0;
			triangles = new float[((vertices.length / VERT_ATTR_SIZE) * 3)];
			for (int i = 0; i < vertices.length; i += VERT_ATTR_SIZE)
			{
				triangles[j++] = lastInterpolatedFrame[i + 0];
				triangles[j++] = lastInterpolatedFrame[i + 1];
				triangles[j++] = lastInterpolatedFrame[i + 2];
			}
		}

		return triangles;
	}

	@Override
	public float[][] getLastPose(byte animIdx)
	{
		int fidx = boneFrames[animIdx].length - 1;
		return boneFrames[animIdx][fidx];
	}

	@Override
	public void setPose(float[][] pose)
	{
		animator = poseAnimator;
		// Every pose matrix gets the same rotation and position steps as boneInterpolate, without
		// blending; pose may hold at most bones.length / 16 matrices.
		curPose = new float[bones.length];
		for (int i = 0; i < pose.length; i++)
		{
			m4Tmp1.set(pose[i]);
			// compensate rotation
			rotTmp.setToRotation(UP, -rotation - lastRotOffset + 180);
			m4Tmp1.set(rotTmp.mul(m4Tmp1));
			m4Tmp1.getTranslation(transTmp1);
			transTmp1 = transTmp1.add(x / scale, y / scale, z / scale)
					.scale(scale, scale, scale);
			m4Tmp1.val[Matrix4.M03] = transTmp1.x;
			m4Tmp1.val[Matrix4.M13] = transTmp1.y;
			m4Tmp1.val[Matrix4.M23] = transTmp1.z;
			float[] out = m4Tmp1.val;
			System.arraycopy(out, 0, curPose, i * 16, out.length);
		}
	}

	/**
	 * The implicit super() is SelectableSentinel's no-argument constructor, so only the actionable
	 * pair is linked here.
	 */
	public static class ActionnableSentinel extends SelectableSentinel
	{
		public ActionnableSentinel(boolean firstSentinel)
		{
			if (firstSentinel)
			{

				nextActionable = new ActionnableSentinel(false);
				nextActionable.prevActionable = this;
				lastSentinel = nextActionable;
			}
		}
	}

	public static class SelectableSentinel extends BAnim3D
	{
		public Obj3D lastSentinel;

		/**
		 * A first sentinel creates its end partner and links both directions, giving an empty list
		 * bounded by two sentinels.
		 */
		public SelectableSentinel(boolean firstSentinel)
		{
			if (firstSentinel)
			{
				nextSelectableObj = new SelectableSentinel(false);

				lastSentinel = nextSelectableObj;
				nextSelectableObj.previousSelectableObj=this;
			}
		}
		public SelectableSentinel()
		{
		}
	}

	public static class AnimSentinel extends BAnim3D
	{
		public Anim3D lastSentinel;

		public AnimSentinel(boolean firstSentinel)
		{
			if (firstSentinel)
			{
				nextAnim = new AnimSentinel(false);
				lastSentinel = nextAnim;
				nextAnim.previousAnim=this;

			}

		}
	}

	@Override
	public void weakRun(int animIdx, int linkedAnim)
	{
		// Acts only while linkedAnim is playing; plays animIdx once, then WeakCallBack loops
		// linkedAnim again.
		if (this.animIdx == linkedAnim && !lock)
		{
			this.linkedAnimIdx = linkedAnim;
			callback = weakCallBack;
			run(animIdx, false);
		}
	}

	@Override
	public void scheduledRun(int pendingAnimIdx, CallBack callback)
	{
		if (!lock)
		{
			this.callback = callback;
			run(pendingAnimIdx, false);
		}
	}

	@Override
	public void lockRun(int animIdx, CallBack callback)
	{
		// Runs even when already locked; nothing in this class sets lock back to false.
		lock = true;
		this.callback = callback;
		setLooping(false);
		time = speeds[animIdx];
		ended = false;
		smooth = false;
		runAnim(animIdx);
	}

	@Override
	public void lockSchedule(int animIdx, CallBack callback)
	{
		if (!lock)
		{
			this.callback = callback;
			run(animIdx, false);
		}

	}

	@Override
	public void setLooping(boolean looping)
	{
		this.loop = looping;
		ended = false;
	}

	@Override
	public float getAnimTime(byte animAttack)
	{
		return speeds[animAttack];
	}

	@Override
	public float[] getSpeeds()
	{
		return speeds;
	}

	@Override
	public void set_360()
	{
		// Total spin in degrees over one run of the animation, through lastRotOffset.
		_360 = 1480;
	}

	@Override
	public boolean isStarted()
	{
		return animator != null;
	}

	@Override
	public void setLinkedObj(Obj3D obj)
	{
		linkedObj = obj;
		// Places the linked object one unit below this one and gives it the same id.
		linkedObj.translate(x, y -1, z, rotation);
		linkedObj.setFrom(this);
		linkedObj.id = id;
	}

	@Override
	public void removeLinkedObj()
	{
		linkedObj = null;
	}

	@Override
	public void showExtension(int i, boolean visibility)
	{

		this.extVisibility[i] = visibility;
	}

	@Override
	public float getAnimRunPercent()
	{
		// Fraction of the run done; example: time 1.0, 10 frames, frameIdx 4, delta 0.05 gives
		// (0.4 + 0.05) / 1.0 = 0.45.
		return (duration * frameIdx + delta) / time;
	}

	@Override
	public Obj3D getLinkObj()
	{
		return this.linkedObj;

	}

	@Override
	public boolean extensionExists(short idx)
	{
		return extension[idx] != null;

	}

	@Override
	public void disposeExtension(short idx)
	{
		extension[idx].disposeMesh();
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders)
	{
		if (loc == -1)
		{
			fBuff = BufferUtils.newFloatBuffer(10 * 16 * 6);
			String[] unif = shaders.current.getUniforms();
			for (String s : unif)
			{
				if (s.startsWith("u_bones"))
				{
					loc = shaders.current.getUniformLocation(s);
				}
			}
		}
		fBuff.clear();
		// Goes through the animator, so a pose set by setPose is uploaded instead of `bones`.
		animator.fillInBuffer();
		// One matrix per 16 floats; 20 bones upload 320 floats.
		Gdx.gl20.glUniformMatrix4fv(loc, bones.length / 16, false, fBuff);
		super.render(shaders);
	}

	@Override
	public void renderMultiPass(G3DScene.ShaderCtxt shaders)
	{
		if (loc2 == -1)
		{
			fBuff = BufferUtils.newFloatBuffer(10 * 16 * 6);
			String[] unif = shaders.current.getUniforms();
			for (String s : unif)
			{
				if (s.startsWith("u_bones"))
				{
					loc2 = shaders.current.getUniformLocation(s);
				}
			}
		}
		fBuff.clear();
		// Uploads `bones` directly, whatever the animator is.
		fillInBuffer();
		Gdx.gl20.glUniformMatrix4fv(loc2, bones.length / 16, false, fBuff);
		super.render(shaders);

	}

	@Override
	public void renderHalo(G3DScene.ShaderCtxt shaders)
	{
		if (loc3 == -1)
		{
			fBuff = BufferUtils.newFloatBuffer(10 * 16 * 6);
			String[] unif = shaders.current.getUniforms();
			for (String s : unif)
			{
				if (s.startsWith("u_bones"))
				{
					loc3 = shaders.current.getUniformLocation(s);
				}
			}
		}
		fBuff.clear();
		fillInBuffer();
		Gdx.gl20.glUniformMatrix4fv(loc3, bones.length / 16, false, fBuff);

		// (ms/10) % 100 runs 0..99 each second; the sine maps it to 10..40, e.g. f = 50 gives
		// sin(pi/2)*30 + 10 = 40.
		float f = (System.currentTimeMillis() / 10) % 100;
		f = (float) Math.sin(f * Math.PI / 100) * 30 + 10;
		shaders.current.setUniformf("u_time", f);
		extension[0].render(shaders);
	}

	@Override
	protected void fillInBuffer()
	{
		BufferUtils.copy(bones, fBuff, bones.length, 0);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append('\n');
		for (int i = 0; i < boneFrames.length; i++)
		{
			sb.append(" anim id ").append(i).append("\n");
			for (int j = 0; j < boneFrames[i].length; j++)
			{
				sb.append("  frame ").append(j).append("\n");
				for (int k = 0; k < boneFrames[i][j].length; k++)
				{
					sb.append("  bone ").append(k).append(" : ").append(new Matrix4(boneFrames[i][j][k])).append('\n');
				}
			}
		}
		return super.toString() + sb.toString();
	}

	@Override
	public Obj3D clone()
	{
		Mesh clonedMesh = new Mesh(true, mesh.getMaxVertices(), mesh.getMaxIndices(), mesh
				.getVertexAttributes());
		clonedMesh.setVertices(vertices);
		clonedMesh.setIndices(indices);
		// Returns a static Obj3D with its own copy of the mesh data, without animation.
		Obj3D ret = new Obj3D(clonedMesh, getNumOfWeight(clonedMesh), texture);
		if (this.anchors != null)
			ret.anchors = this.anchors.clone();
		return ret;
	}

	@Deprecated
	@Override
	public BAnim3D getNewDeepInstance()
	{
		// Unlike the lightweight copy, gets its own mesh, but still shares frames and speeds.
		Mesh m = new Mesh(true, mesh.getMaxVertices(), mesh.getMaxIndices(),
				mesh.getVertexAttributes());
		m.setVertices(vertices);
		m.setIndices(indices);
		BAnim3D c = new BAnim3D(m, texture, boneFrames, speeds);
		initClone(c);
		return c;
	}

	@Override
	public float[] getBones()
	{
		return bones;
	}

	@Override
	public void stickTo(Anim3D owner)
	{
		x = owner.x;
		y = owner.y;
		z = owner.z;
		rotation = owner.rotation;
		scale = owner.scale;
		// Holds the owner's array itself, so this object renders whatever pose the owner computes.
		bones = owner.getBones();
	}

	@Override
	public void setRandFrame()
	{
		// Frame chosen from delta time and id; example: id 2, delta 0.5 gives 2500 % 8 = 4 with 8
		// frames, and next is 5.
		frameIdx = (int) (((Gdx.graphics.getDeltaTime() + id) * 1000) % boneFrames[animIdx].length);
		if (frameIdx == boneFrames[animIdx].length - 1)
		{
			nextFrameIdx = 0;
		} else
		{
			nextFrameIdx = frameIdx + 1;
		}
	}

	// Restarts the linked animation in a loop once the weak run has ended.
	protected class WeakCallBack implements CallBack
	{
		@Override
		public boolean doWhenEnded()
		{
			run(linkedAnimIdx, true);
			return true;
		}
	}

}
