/*
 * Plays key-framed vertex animations on a Mesh by blending between stored frames and uploading the
 * blended result each time the object is drawn. Each animation is an array of key frames, and each
 * frame is a flat float array with 8 floats per vertex. runAnim picks an Animator for a
 * single-frame pose, Android or desktop, resets the frame counters and splits the animation's
 * total time evenly across its frames. Each draw goes through animateStickAndRender and then
 * animateAndTransform, which adds the frame's delta time, steps to the next key frame when needed,
 * blends, rotates and translates into lastInterpolatedFrame, and uploads it. Callbacks fire when a
 * non-looping run ends, and lock makes most run methods do nothing. Sentinel subclasses and static
 * factories build head and tail pairs for the doubly linked lists of animations, halos, overlays,
 * selectables and actionables.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.io.FileNotFoundException;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.GUI;
import net.ce.Location;
import net.ce.Log;
import net.ce.Obj3DLoader;
import net.ce.gfx.G3DScene.ShaderCtxt;
import net.britenix.CallBack;

public class Anim3D extends Obj3D {
	/**
	 * Passing true builds a matching tail sentinel and links the pair, so an empty list is head
	 * followed by tail; passing false builds the tail itself and stops the recursion.
	 */
	public static class SelectableSentinel extends Anim3D {
		public Obj3D lastSentinel;
		public SelectableSentinel() {
		}
		public SelectableSentinel(boolean firstSentinel) {
			if (firstSentinel) {
				nextSelectableObj = new SelectableSentinel(false);
				lastSentinel = nextSelectableObj;
				nextSelectableObj.previousSelectableObj = this;
			}
		}
	}
	/**
	 * Its implicit super() call runs the no-argument SelectableSentinel constructor, so only the
	 * actionable links are set, not the selectable ones.
	 */
	public static class ActionnableSentinel extends SelectableSentinel {
		public ActionnableSentinel(boolean firstSentinel) {
			if (firstSentinel) {
				nextActionable = new ActionnableSentinel(false);
				nextActionable.prevActionable = this;
				lastSentinel = nextActionable;
			}
		}
	}
	/**
	 * Shared by every instance: getVector3 writes into it and returns it, so each call overwrites
	 * the previous result.
	 */
	public static Vector3 tmp = new Vector3();
	/**
	 * Built by initAnimCtx and cloned per instance by the four-argument constructor; if it is
	 * still null, the clone throws, the error is logged, and shadow stays null.
	 */
	protected static Obj3D shadowSingleton;
	/**
	 * Does nothing in any method; it is the starting animator and the one inhibates swaps in, so
	 * animateStickAndRender neither animates nor draws.
	 */
	protected static final Animator fakeAnimator = new Animator() {
		@Override
		public void fillInBuffer() {
		}
		@Override
		public void animateStickAndRender(ShaderCtxt shader) {
		}
		@Override
		public void animate(float percent) {
		}
	};

	public static interface ShadowPolicy {
		void render(Anim3D inst, ShaderCtxt shader);
	}
	/**
	 * Moves the shadow blob to the object's position with zero rotation, keeping the blob's own
	 * scale.
	 */
	public static final ShadowPolicy SHADOW_ON = new ShadowPolicy(){@Override public void render(Anim3D inst, ShaderCtxt shader) {
		inst.shadow.transform(inst.x, inst.y, inst.z, 0, inst.shadow.scale);
		inst.shadow.alpha = 4F;
		inst.shadow.render(shader);}
	};
	public static final ShadowPolicy SHADOW_OFF = new ShadowPolicy(){@Override public void render(Anim3D inst, ShaderCtxt shader) {}};
	
	/**
	 * When a weakRun animation ends, restarts linkedAnimIdx as a looping animation.
	 */
	protected class WeakCallBack implements CallBack {
		@Override
		public boolean doWhenEnded() {
			run(linkedAnimIdx, true);
			return true;
		}

	}

	protected class BaseAnimator implements Animator {
		@Override
		public void animate(float percent) {}
		@Override
		public void animateStickAndRender(ShaderCtxt shader) {
			animateAndTransform();
			render(shader);
			for (int i = 0; i < extension.length; i++)  
				if (extVisibility[i]) {
					extension[i].stickTo(Anim3D.this);
					extension[i].render(shader);
				}
			if (linkedObj != null)
				linkedObj.render(shader);
		}
		@Override
		public void fillInBuffer() {
			Anim3D.this.fillInBuffer();
		}

	}
	/**
	 * Shared static result of horizon(d); each call overwrites it.
	 */
	private static final Location horizon = new Location();
	/**
	 * Same head and tail pattern as the selectable sentinel, linked through nextAnim and
	 * previousAnim.
	 */
	public static class AnimSentinel extends Anim3D{
	    public Anim3D lastSentinel;
		public AnimSentinel(boolean firstSentinel) {
			if (firstSentinel) {
				nextAnim = new AnimSentinel(false);
				lastSentinel = nextAnim;
				nextAnim.previousAnim = this;
			}
		}
	}
	interface Animator {
		public void animate(float percent);
		public void animateStickAndRender(ShaderCtxt shader);
		public void fillInBuffer();
	} 
	/**
	 * Extra spin in degrees across one frame span: lastRotOffset is _360 * percent; set_360 sets
	 * it and runAnim resets it to 0.
	 */
	protected float _360 = 0;
	public boolean isInView = true;
	public int animIdx;
	/**
	 * Seconds per key frame; delta counts seconds spent in the current frame.
	 */
	protected float duration;
	protected float delta;
	protected boolean loop = true;
	protected boolean ended = false;
	protected int linkedAnimIdx = -1;
	Extension3D[] extension = new Extension3D[0];
	public boolean[] extVisibility = new boolean[0];
	protected int frameIdx = 0, nextFrameIdx = 1;
	/**
	 * World-space output with 8 floats per vertex, uploaded to the mesh; floats 6 and 7 are never
	 * written by the blend, so they keep whatever getVertices read.
	 */
	protected float[] lastInterpolatedFrame;
	public float[] speeds;
	public float elapsed;
	public boolean lock, frozen, forceAnim;
	/**
	 * bckupAnim holds the animator that inhibates replaced, until disinhibates or forceDisplay
	 * restores it.
	 */
	protected Animator animator = fakeAnimator, bckupAnim;
	/**
	 * Animation that a smooth transition switches to once its blend time has passed.
	 */
	protected int scheduledAnim;
	protected boolean smooth;
	protected float lastRotOffset;
	protected CallBack callback;
	protected Obj3D linkedObj;
	public ShadowPolicy shadowPolicy = SHADOW_ON;
	protected float time;
	/**
	 * Indexed as [animation][frame][float]; rewind reuses the last animation slot as a transition.
	 */
	private float[][][] animFrames;
	private float[] lastFrame;
	/**
	 * Transforms lastInterpolatedFrame in place, so each extra call adds the rotation and
	 * translation again, which is why freeze skips poses. It also sets ended, so later frames take
	 * the ended branch.
	 */
	protected final Animator oneFrameAnim = new BaseAnimator() {
		@Override
		public void animate(float percent) {
			Vector2 vector = null;
			// each vertex holds 8 floats: position (0-2) and a rotated pair at 3 and 5
			for (int i = 0; i < lastInterpolatedFrame.length; i+=8) {
				// Rotates the x/z pair about the vertical axis by the facing plus the spin, then
				// translates it to the object's position.
				vector = new Vector2(lastInterpolatedFrame[i], lastInterpolatedFrame[i + 2]);
				vector = vector.rotate(rotation + lastRotOffset);
				lastInterpolatedFrame[i] = vector.x + x;
				lastInterpolatedFrame[i + 1] += y;
				lastInterpolatedFrame[i + 2] = vector.y + z;
				// Normals are directions, so they are rotated but not translated.
				vector.set(lastInterpolatedFrame[i + 3], lastInterpolatedFrame[i + 5]);
				vector = vector.rotate(rotation + lastRotOffset);
				lastInterpolatedFrame[i + 3] = vector.x;
				lastInterpolatedFrame[i + 5] = vector.y;
			}
			ended = true;
		}
	};
	/**
	 * Goes through androidAnimate, which by default uses the desktop blend, so a subclass can swap
	 * in its own Android path.
	 */
	protected final Animator androidAnim = new BaseAnimator() {
		@Override
		public void animate(float percent) {
			androidAnimate(percent);
		}
	};
	protected final Animator desktopAnim = new BaseAnimator() {
		@Override
		public void animate(float percent) {
			slowAnimate(percent);
		}
	};
	protected final WeakCallBack weakCallBack = new WeakCallBack();
	public Obj3D shadow;
	public Anim3D nextAnim;
	public Anim3D previousAnim;
    public Anim3D nextHalo;
    public Anim3D previousHalo;
	public Anim3D nextDecalOverlay;
	public Anim3D previousDecalOverlay;
	/**
	 * The head is returned and the tail is reached through nextDecalOverlay.
	 */
	public static Anim3D createOverlayLinkedList() {
		Anim3D first = new Anim3D();
		Anim3D last = new Anim3D();
		first.nextDecalOverlay = last;
		last.previousDecalOverlay = first;
		return first;
	}
	public int getFrameIdx() {
		return frameIdx;
	}
	/**
	 * Must run before any Anim3D is built with the four-argument constructor, which clones this
	 * shadow.
	 */
	public static void initAnimCtx() throws FileNotFoundException {
		shadowSingleton = new Obj3D(
				Obj3DLoader.loadObj(GUI.getUIFileHandler("shadow", CE.AssetType.OBJ).read(), true, false),
				GUI.loadTexture("shadow"));
		shadowSingleton.alpha = 4F;
	}
	public static void disposeAnimCtx() {
		if (shadowSingleton != null) {
			shadowSingleton.dispose();
			shadowSingleton = null;
		}
	}
	protected void fillInBuffer() {
	}
	protected void androidAnimate(float percent) {
		desktopAnim.animate(percent);
	}
	/**
	 * Hides and freezes the object. A second call before disinhibates replaces the backup with
	 * fakeAnimator.
	 */
	public void inhibates() {
		bckupAnim = animator;
		animator = fakeAnimator;
	}
	public void disinhibates() {
		animator = bckupAnim;
	}
	public Anim3D getNewLightWeightInstanceFix() {
		return getNewLightWeightInstance();
	}
	/**
	 * The new instance shares the animFrames and speeds arrays, so resizing or speed changes on
	 * one affect both.
	 */
	public Anim3D getNewLightWeightInstance() {
		Anim3D cloned = new Anim3D(mesh, texture, animFrames, speeds);
		cloned.scale = scale;
		cloned.type = type;
		cloned.alpha = alpha;
		cloned.shadow.scale = shadow.scale;
		cloned.selectable = selectable;
		cloned.fix = fix;
		cloned.indiced = indiced;
		return cloned;
	}
	/**
	 * No shadow blob is cloned here, and fix is not copied.
	 */
	public Anim3D getNewLightWeightInstance(ShadowPolicy shadow) {
		Anim3D cloned = new Anim3D(mesh, texture, animFrames, speeds, shadow);
		cloned.scale = scale;
		cloned.type = type;
		cloned.alpha = alpha;
		cloned.selectable = selectable;
		cloned.indiced = indiced;
		return cloned;
	}
	/**
	 * Unlike the other run overloads, it ignores lock and also starts every extension on the same
	 * index.
	 */
	public void run(int animIdx, float time) {
		this.time = time;
		runExtensions(animIdx);
		runAnim(animIdx);
	}
	public float getSpeed(int animIdx) {
		return speeds[animIdx];
	}
	/**
	 * Stores a reference to animation idx's first frame in the last slot and makes that slot
	 * current, so the blend target is the new animation's opening pose.
	 */
	protected void rewind(int idx) {
		animIdx = animFrames.length - 1;
		animFrames[animIdx][0] = animFrames[idx][0];
	}
	public void smoothRun(int animIdx, boolean looping, float time) {
		if (!lock) {
			setLooping(looping);
			this.time = time;
			smooth = true;
			scheduledAnim = animIdx;
			// lastFrame becomes the frame being shown now, which is the start of the blend.
			updateLastFrame();
			rewind(animIdx);
			// Both indices are 0, so the blend runs from lastFrame to the last slot's single
			// frame.
			frameIdx = 0; nextFrameIdx = 0;
			mesh.getVertices(lastInterpolatedFrame);
			// The blend lasts 0.1 s; when it ends, animateAndTransform starts scheduledAnim using
			// the time given here.
			duration = 100 / 1000F;
		}
	}
	public void smoothRun(int animIdx, boolean looping) {
		smoothRun(animIdx, looping, 2.5f / 10);
	}
	public void setDuration(float duration) {
		this.duration = duration;
	}
	@Override
	public void run(int animIdx) {
		if (!lock) {
			// speeds holds each animation's total playing time in seconds.
			this.time = speeds[animIdx];
			runAnim(animIdx);
		}
	}
	public void run(int animIdx, boolean looping) {
		if (!lock) {
			setLooping(looping);
			this.time = speeds[animIdx];
			runAnim(animIdx);
		}
	}
	protected boolean isSingleFrame(int animIdx) {
		return animFrames[animIdx].length == 1;
	}
	protected void runAnim(int animIdx) {
		// The single-frame check comes first, so poses win over the platform choice.
		if (isSingleFrame(animIdx))
			animator = oneFrameAnim;
		else if (GUI.android)
			animator = androidAnim;
		else
			animator = desktopAnim;
		_360 = 0;
		ended = false;
		frameIdx = 0; nextFrameIdx = 1;
		// Reads the current vertices so the UV floats, which the blend never writes, are filled
		// in.
		mesh.getVertices(lastInterpolatedFrame);
		this.animIdx = animIdx;
		updateLastFrame();
		// oneFrameAnim transforms in place, so the raw key frame is loaded once here rather than
		// on each frame.
		if (isSingleFrame(animIdx))
			loadKeyFrame();
		// For example, 1.2 s over 6 frames gives 0.2 s per frame; a single-frame animation gets
		// the whole time.
		duration = time / getFrameCount(animIdx);
	}
	public void animateAndTransform() {
		if (!ended) {
			delta += Gdx.graphics.getDeltaTime();
			// At most one frame is stepped per call; for example, with duration 0.2 and delta
			// 0.25, the frame advances, delta becomes 0.05, and percent is 0.25.
			if (delta > duration) {
				// The transition is over: the scheduled animation starts, and the recursive call
				// draws its first frame in this same update, with delta carried over.
				if (smooth) {
					animIdx = scheduledAnim;
					smooth = false;
					if (!lock)
						runAnim(animIdx);
					animateAndTransform();
					return;
				}
				delta %= duration;
				frameIdx = getNextFrame(frameIdx);
				// On the last frame, the next index wraps to 0, so a looping animation blends back
				// into its first frame.
				nextFrameIdx = getNextFrame(frameIdx);
				updateLastFrame();
				// getNextFrame marked a non-looping run as ended; the recursive call takes the
				// ended branch and fires the callback, then this call still blends and uploads.
				if (ended)
					animateAndTransform();
			}
			float percent = delta / duration;
			// For example, with _360 at 360 and percent 0.5, the model turns an extra 180 degrees.
			lastRotOffset = _360 * percent;
			animator.animate(percent);
			mesh.setVertices(lastInterpolatedFrame);
			verticesBuffer = lastInterpolatedFrame;
		} else {
			if (callback != null) {
				// The callback is cleared before it is called, so a callback that schedules
				// another run keeps its own new callback.
				CallBack ac = callback; callback = null;
				ac.doWhenEnded();
				copyCurrentFrame();
			} else {
				copyCurrentFrame();
			}
		}
	}
	/**
	 * Unlike forceCB, it leaves the callback set, so it may fire again.
	 */
	public void doCallBackIfAny() {
		if (callback != null)
			callback.doWhenEnded();
	}
	public void freeze() {
		// This calls animate again on lastInterpolatedFrame, except for a pose, which oneFrameAnim
		// has already transformed in place.
		float percent = delta / duration;
		// Rebuilds the current blend from delta without moving time forward.
		if (!isPosed())
			animator.animate(percent);
		mesh.setVertices(lastInterpolatedFrame);
		verticesBuffer = lastInterpolatedFrame;
	}
	protected void updateLastFrame() {
		lastFrame = animFrames[animIdx][frameIdx];
	}
	/**
	 * Puts the current key frame's positions and normals, not yet transformed, in
	 * lastInterpolatedFrame; the UVs stay the mesh's.
	 */
	protected void loadKeyFrame() {
		for (int i = 0; i < lastInterpolatedFrame.length; i += 8)
			System.arraycopy(lastFrame, i, lastInterpolatedFrame, i, 6);
	}
	protected void slowAnimate(float percent) {
		// j keeps the vertex start while i walks through its six blended floats. For example, from
		// 0 to 2 at percent 0.25 gives 0.5.
		for (int i = 0, j; i < lastInterpolatedFrame.length; i=j+8) {
			j = i;
			// The left index and the reads are evaluated before the post-increment, so each line
			// uses one index and then moves i on.
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i++]) * percent;
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i++]) * percent;
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i++]) * percent;
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i++]) * percent;
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i++]) * percent;
			// There is no increment on this line; the loop moves to the next vertex with j + 8.
			lastInterpolatedFrame[i] = lastFrame[i] +
					(animFrames[animIdx][nextFrameIdx][i] - lastFrame[i]) * percent;
			// ROTATION
			Vector2 vector = new Vector2(lastInterpolatedFrame[j], lastInterpolatedFrame[j + 2]);
			vector = vector.rotate(rotation + lastRotOffset);
			lastInterpolatedFrame[j] = vector.x + x;
			lastInterpolatedFrame[j + 1] += y;
			lastInterpolatedFrame[j + 2] = vector.y + z;
			vector.set(lastInterpolatedFrame[j + 3], lastInterpolatedFrame[j + 5]);
			vector = vector.rotate(rotation + lastRotOffset);
			lastInterpolatedFrame[j + 3] = vector.x;
			lastInterpolatedFrame[j + 5] = vector.y;
		}
	}
	protected void copyCurrentFrame() {
		mesh.setVertices(lastInterpolatedFrame);
	}
	protected int getNextFrame(int idx) {
		int nextFrame;
		// For example, with 4 frames, index 3 wraps to 0, and a non-looping run is marked ended.
		if (idx >= animFrames[animIdx].length - 1) {
			if (!loop) {
				ended = true;
			}
			nextFrame = 0;
		} else
			nextFrame = idx + 1;
		return nextFrame;
	}
	public void resizeXY(float percent) {
		// This rescales from the current scale to the target; going from 2 to 3 gives a ratio of
		// 1.5, and scale must not be zero.
		float sizeRatio = 1F / scale * percent;
		// The last slot is left out because, after a rewind, it holds the same array as another
		// animation's first frame, which this loop already scales.
		for (int i = 0; i < animFrames.length - 1; i++) {
			for (int j = 0 ; j < animFrames[i].length ; j++)
				resizeVerticeArrayXY(animFrames[i][j], sizeRatio);
		}
		scale = percent;
	}
	@Override
	public void resize(float percent) {
		float sizeRatio = 1F / scale * percent;
		for (int i = 0; i < animFrames.length - 1; i++) {
			for (int j = 0 ; j < animFrames[i].length ; j++)
				resizeVerticeArray(animFrames[i][j], sizeRatio);
		}
		scale = percent;
	}
	@Override
	public void updateModel() {
		mesh.setVertices(lastInterpolatedFrame);
	}
	public int getAnimCount() {
		return animFrames.length;
	}
	protected int getFrameCount(int idx) {
		return animFrames[idx].length; 
	}
	public void setTime(float newTime) {
		time = newTime;
		// Keeps the per-frame duration consistent with the new total time for the current
		// animation.
		duration = time / getFrameCount(animIdx);
	}
	public void renderObj(ShaderCtxt shader) {
		super.render(shader);
	}
	public Anim3D() {}
	public Anim3D(Mesh mesh) {
		super(mesh, getNumOfWeight(mesh));
	}
	protected Anim3D(final Mesh mesh, final Texture texture) {
		super(mesh, texture);
	}
	/**
	 * animIdx is still 0 here, so lastFrame starts at the first frame of animation 0.
	 */
	public Anim3D(final Mesh mesh, final Texture texture, final float[][][] animFrames, final float[] speeds) {
		super(mesh, texture);
		try {
			shadow = shadowSingleton.liteClone();
			shadow.alpha = 4F;
		} catch (Exception e) {
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
    	lastInterpolatedFrame = new float[mesh.getNumVertices() * 8];
    	this.speeds = speeds;
		this.animFrames = animFrames;
		lastFrame = animFrames[animIdx][0];
	}
	public Anim3D(final Mesh mesh, final Texture texture, final float[][][] animFrames, final float[] speeds, ShadowPolicy shadow) {
		super(mesh, texture);
		shadowPolicy = shadow;
    	lastInterpolatedFrame = new float[mesh.getNumVertices() * 8];
    	this.speeds = speeds;
		this.animFrames = animFrames;
		lastFrame = animFrames[animIdx][0];
	}
	/**
	 * No mesh or output buffer is created, so these instances cannot animate.
	 */
	public Anim3D(float[][][] animFrames, float[] speeds) {
		this.animFrames = animFrames;
		this.speeds = speeds;
	}
	@Override
	public float[]	 getTriangles() {
		// Built once from the interpolated positions at that time and cached; later animation does
		// not refresh it.
		if (triangles == null) {
			triangles = new float[vertices.length/VERT_ATTR_SIZE * 3];
			for (int index = 0, vetIdx = 0 ; vetIdx < vertices.length ; vetIdx+=VERT_ATTR_SIZE) {
				triangles[index++] = lastInterpolatedFrame[vetIdx];
				triangles[index++] = lastInterpolatedFrame[vetIdx + 1];
				triangles[index++] = lastInterpolatedFrame[vetIdx + 2];
			}
		}
		return triangles;
	}
	/**
	 * Copies pose[0] raw; oneFrameAnim then rotates and translates it in place on the next update.
	 */
	public void setPose(float[][] pose) {
		this.animator = oneFrameAnim;
		System.arraycopy(pose[0], 0, lastInterpolatedFrame, 0, lastInterpolatedFrame.length);
	}
	public boolean isPosed() {
		return animator == oneFrameAnim;
	}
	/**
	 * Acts only while linkedAnim is playing. It plays animIdx once and then returns to looping
	 * linkedAnim, for example a hit reaction followed by idle again.
	 */
	public void weakRun(int animIdx, int linkedAnim) {
		if (this.animIdx == linkedAnim && !lock) { 
			linkedAnimIdx = linkedAnim;
			callback = weakCallBack;
			run(animIdx, false);
		}
	}
	public void scheduledRun(int animIdx, CallBack callback) {
		if (!lock) {
			this.callback = callback;
			run(animIdx, false);
		}
	}
	/**
	 * Ignores any existing lock and sets it; later run calls are ignored until the public lock
	 * field is cleared.
	 */
	public void lockRun(int animIdx, CallBack callback) {
		lock = true;
		this.callback = callback;
		setLooping(false);
		time = speeds[animIdx];
		ended = false;
		runAnim(animIdx);
	}
	/**
	 * Like scheduledRun, it does nothing while locked.
	 */
	public void lockSchedule(int animIdx, CallBack callback) {
		if (!lock) {
			this.callback = callback;
			run(animIdx, false);
		}
	}
	public void setLooping(boolean looping) {
		loop = looping;
		ended = false;
	}
	public float getAnimTime(byte animAttack) {
		return speeds[animAttack];
	}
	public float[] getSpeeds() {
		return speeds;
	}
	public void set_360() {
		_360 = 360;
	}

	public boolean isStarted() {
		return animator != null;
	}
	public void setLinkedObj(Obj3D obj) {
		linkedObj = obj;
		// The linked object is placed one unit below this object and given the same facing and id.
		linkedObj.translate(x, y - 1, z, rotation);
		linkedObj.setFrom(this);
		linkedObj.id = id;
	}
	public void removeLinkedObj() {
		linkedObj = null;
	}
	private void runExtensions(int idx) {
		for (int i = 0; i < extension.length; i++)
			extension[i].run(idx);
	}
	public void addExtension(Extension3D[] extensions) {
		// All extensions start hidden until showExtension is called.
		extension = new Extension3D[extensions.length];
		extVisibility = new boolean[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			extension[i] = extensions[i];
			extVisibility[i] = false;
		}
	}
	public boolean isExtVisible(int i) {
		return extVisibility[i];
	}
	public void showExtension(int i, boolean visibility) {
		extVisibility[i] = visibility;
	}
	public void setExtension(short idx, Extension3D obj3d) {
		extension[idx] = obj3d;
	}
	public float getAnimRunPercent() {
		// For example, with time 1, duration 0.25, frameIdx 2 and delta 0.1, the result is 0.6.
		return (duration * frameIdx + delta) / time;
	}
	public Obj3D getLinkObj() {
		return linkedObj;
	}
	@Override
	public void dispose() {
		super.dispose();
		for (Extension3D ext : extension) {
			if (ext != null) {
				// Failures are ignored so that the remaining extensions are still disposed.
				try { ext.disposeMesh(); } catch (Exception e) {}
			}
		}
	}
	public boolean extensionExists(short idx) {
		return extension[idx] != null;
	}
	public void disposeExtension(short idx) {
		extension[idx].disposeMesh();
	}
	/**Create an Anim3D on a new mesh of the same layout, sharing the texture and animation frames*/
	public Anim3D getNewDeepInstance() {
		Anim3D cloned;
		// The new mesh has the same capacity and vertex layout as this one; the key frame and
		// speed arrays stay shared.
		Mesh m = new Mesh(true, mesh.getMaxVertices(), mesh.getMaxIndices(), mesh.getVertexAttributes());
		m.setVertices(vertices);
		m.setIndices(indices);
		cloned = new Anim3D(m, texture, animFrames, speeds);
		initClone(cloned);
		return cloned;
	}
	protected void initClone(Anim3D cloned) {
		cloned.scale = scale;
		cloned.type = type;
		cloned.alpha = alpha;
		cloned.selectable = selectable;
		cloned.indiced = indiced;
		// Unlike the light-weight copies, forceAnim is carried over.
		cloned.forceAnim = forceAnim;
	}
	public float[] getBones() {
		return null;
	}
	public void test(float[] p) {
	}
	public Location horizon(float d) {
		// The point lies d ahead along the facing; for example, rotation 90 gives angle 0, so the
		// point is x + d at the same z, and y is left unchanged.
		double angle = Math.toRadians(rotation - 90);
		float hX = (float)(d * Math.cos(angle));
		float hY = (float)(d * Math.sin(angle));
		horizon.x = x + hX;
		horizon.z = z + hY;
		return horizon;
	}
	public int getAnimSize(byte animIdx) {
		return animFrames[animIdx].length;
	}
	public void setRandFrame() {
	}
	public float[][] getLastPose(byte animIdx) {
		return null;
	}
	public void recenter(float xOffset, float yOffset) {}
	public void renderShadow(ShaderCtxt shader) {
		shadowPolicy.render(this, shader);
	}
	public void animateStickAndRender(ShaderCtxt shader) {
		animator.animateStickAndRender(shader);
	}
	public Extension3D getExtension() {
		return extension[0];
	}
	/**
	 * The head is returned and the tail is reached through nextHalo.
	 */
	public static Anim3D getHaloLinkList() {
		Anim3D firstSentinel = new Anim3D();
		Anim3D lastSentinel = new Anim3D();
		firstSentinel.nextHalo = lastSentinel;
		lastSentinel.previousHalo = firstSentinel;
		return firstSentinel;
	}
	public void renderHalo(ShaderCtxt shader) {}
	public void speed(int i, float d) {
		speeds[i] = d;
	}
	/** 
	 * returns this position minus the given one, stored in the shared tmp vector
	 */
	public Vector3 getVector3(Vector3 tmp) {
		// The parameter hides the static field, so this.tmp names the shared result vector.
		this.tmp.x = x - tmp.x;
		this.tmp.y = y - tmp.y;
		this.tmp.z = z - tmp.z;
		return this.tmp;
	}
	public int getAnimIdx() {
		return animIdx;
	}

	public void forceDisplay() {
		// Restores the animator saved by inhibates and clears the backup, so a second call does
		// nothing.
		if (bckupAnim != null) {
			animator = bckupAnim;
			bckupAnim = null;
		}
	}
	public Extension3D[] getExtensions() {
		return extension;
	}

	public void renderMultiPass(ShaderCtxt shaders) {
		render(shaders);
	}

	public void forceCB() {
		// Clears the callback before calling it, as the ended branch does, so it fires only once.
		if (callback != null) {
			CallBack ac = callback; callback = null;
			ac.doWhenEnded();
		}
	}
}
