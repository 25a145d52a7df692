/*
 * Holds keyframe vertex animations as short arrays, eight entries per vertex (position xyz, normal
 * xyz, then UV), with position and normal in thousandths, and turns them into the float buffer
 * lastInterpolatedFrame. updateLastFrame points lastSFrame at frame frameIdx of animation animIdx.
 * slowAnimate in Java, or androidAnimate through CENative, then blends that frame toward frame
 * nextFrameIdx by a percent. Instances made by getNewLightWeightInstance share one frame array, so
 * resize or resizeXY on any of them rewrites the data every sharer reads. The last animation slot
 * holds a single frame and is used only by rewind.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ce.CENative;
import net.ce.Log;

public class SAnim3D extends Anim3D {

	/**
	 * Both loaders are static and shared; SAnimLowMemLoader returns SAnim3D instances built from
	 * its record stream.
	 */
	public static final SAnimLoader loader = new SAnimLoader();

	public static final SAnimLowMemLoader lowMemLoader = new SAnimLowMemLoader();

	/** The animation frames. */
	protected short[/* animation ID */][/* frame ID */][/* vertex ID */] animSFrames;

	/** The last animated frame. */
	protected short[/* vertex ID */] lastSFrame;

	/**
	 * Model-only form: no mesh, shadow, lastSFrame or lastInterpolatedFrame is set here, so only
	 * the frame data and speeds are populated.
	 */
	public SAnim3D(short[][][] animFrames, float[] speeds) {
		this.animSFrames = animFrames;
		this.speeds = speeds;
	}

	public SAnim3D(Mesh mesh, Texture texture, short[][][] animFrames, float[] speeds) {
		super(mesh, texture);
		// If cloning the shared shadow throws, the error is logged and construction goes on
		// without assigning shadow here.
		try {
			this.shadow = shadowSingleton.liteClone();
			this.shadow.alpha = 4.0f;
		} catch (Exception e) {
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
		// Eight floats per mesh vertex, matching the eight shorts per vertex in a frame;
		// loadKeyFrame and slowAnimate bound their loops by this buffer's length, not the frame's.
		this.lastInterpolatedFrame = new float[mesh.getNumVertices() * 8];
		this.speeds = speeds;
		this.animSFrames = animFrames;
		// The first blend needs a source frame, so playback starts from frame 0 of the current
		// animation.
		this.lastSFrame = animFrames[this.animIdx][0];
	}

	@Override
	public SAnim3D getNewLightWeightInstance() {
		SAnim3D cloned;
		// The frame and speed arrays are passed by reference, not copied, so all clones share
		// vertex data; scale is copied so that a later resize computes its ratio from the size the
		// shared frames already have.
		cloned = new SAnim3D(mesh, texture, animSFrames, speeds);
		cloned.scale = this.scale;
		cloned.type = this.type;
		cloned.alpha = this.alpha;
		cloned.shadow.scale = this.shadow.scale;
		cloned.selectable = this.selectable;
		return cloned;
	}

	@Override
	public SAnim3D getNewLightWeightInstance(ShadowPolicy shadow) {
		SAnim3D cloned = new SAnim3D(mesh, texture, animSFrames, speeds);
		cloned.shadowPolicy = shadow;
		cloned.scale = this.scale;
		cloned.type = this.type;
		cloned.alpha = this.alpha;
		cloned.selectable = this.selectable;
		cloned.indiced = this.indiced;
		return cloned;
	}

	/** As resize, on x and z only (position and normal). */
	@Override
	public void resizeXY(float percent) {
		// The ratio converts the current scale into the requested one: at scale 2 a request for 1
		// gives 0.5, so a stored 1500 becomes 750.
		float sizeRatio = (1.0f / this.scale) * percent;
		List<short[][]> alreadyScaled = new ArrayList<>(10);
		// The last slot is skipped because it only holds rewind's reference to another animation's
		// first frame, which would otherwise be scaled a second time.
		for (int anim = 0; anim < this.animSFrames.length - 1; anim++) {
			// Aliased animations share one short[][] and indexOf compares arrays by identity, so
			// each shared set is scaled only once.
			if (alreadyScaled.indexOf(this.animSFrames[anim]) == -1) {
				for (short[] frame : this.animSFrames[anim]) {
					for (int vert = 0; vert < frame.length; vert += 8) {
						// Entries 0 and 2 are position x and z, 3 and 5 normal x and z; the short
						// cast truncates toward zero.
						frame[vert + 0] = (short) (frame[vert + 0] * sizeRatio);
						frame[vert + 2] = (short) (frame[vert + 2] * sizeRatio);
						frame[vert + 3] = (short) (frame[vert + 3] * sizeRatio);
						frame[vert + 5] = (short) (frame[vert + 5] * sizeRatio);
					}
				}
			}
			alreadyScaled.add(this.animSFrames[anim]);
		}
		this.scale = percent;
	}

	@Override
	public void resize(float percent) {
		float sizeRatio;
		// have we already scaled the frame?
		List<short[][]> alreadyScaled = new ArrayList<>(10);
		sizeRatio = (1.0f / this.scale) * percent;
		// Uses the same ratio, last-slot skip and alias check as resizeXY, but scales all three
		// axes.
		for (int anim = 0; anim < this.animSFrames.length - 1; anim++) {
			if (alreadyScaled.indexOf(this.animSFrames[anim]) == -1) {
				for (int frame = 0; frame < this.animSFrames[anim].length; frame++) {
					// only position and normal are scaled, the UV entries are left as they are
					for (int vert = 0; vert < this.animSFrames[anim][frame].length; vert += 8) {
						this.animSFrames[anim][frame][vert + 0] = (short) (this.animSFrames[anim][frame][vert + 0] * sizeRatio);
						this.animSFrames[anim][frame][vert + 1] = (short) (this.animSFrames[anim][frame][vert + 1] * sizeRatio);
						this.animSFrames[anim][frame][vert + 2] = (short) (this.animSFrames[anim][frame][vert + 2] * sizeRatio);
						this.animSFrames[anim][frame][vert + 3] = (short) (this.animSFrames[anim][frame][vert + 3] * sizeRatio);
						this.animSFrames[anim][frame][vert + 4] = (short) (this.animSFrames[anim][frame][vert + 4] * sizeRatio);
						this.animSFrames[anim][frame][vert + 5] = (short) (this.animSFrames[anim][frame][vert + 5] * sizeRatio);
					}
				}
			}
			alreadyScaled.add(this.animSFrames[anim]);
		}
		this.scale = percent;
	}

	@Override
	protected void androidAnimate(float percent) {
		// Passes the native code the output buffer and its length, both keyframes, the blend
		// percent, the world position and the summed rotation, which are the same inputs
		// slowAnimate uses.
		CENative.lowMemAnimate(this.lastInterpolatedFrame, this.lastInterpolatedFrame.length, this.lastSFrame, animSFrames[this.animIdx][this.nextFrameIdx],
				percent, this.x, this.y, this.z, this.rotation + this.lastRotOffset);
	}

	@Override
	protected void rewind(int animIDx) {
		// Switches to the reserved last slot and points its only frame at frame 0 of animIDx,
		// shared by reference, so playback holds that pose.
		this.animIdx = this.animSFrames.length - 1;
		this.animSFrames[this.animIdx][0] = this.animSFrames[animIDx][0];
	}

	@Override
	protected boolean isSingleFrame(int animID) {
		return this.animSFrames[animID].length == 1;
	}

	@Override
	protected void updateLastFrame() {
		this.lastSFrame = this.animSFrames[this.animIdx][this.frameIdx];
	}

	@Override
	protected void loadKeyFrame() {
		// Copies position and normal of the current keyframe without blending, divided by 1000
		// (2500 gives 2.5); the two UV floats of each vertex are left unchanged.
		for (int i = 0; i < this.lastInterpolatedFrame.length; i += 8)
			for (int k = i; k < i + 6; k++)
				this.lastInterpolatedFrame[k] = this.lastSFrame[k] / 1000f;
	}

	@Override
	protected void slowAnimate(float percent) {
		// Each pass handles one eight-entry vertex: the increments inside plus the loop's own
		// increment carry i to the next vertex start, while i_ keeps this one.
		for (int i = 0; i < this.lastInterpolatedFrame.length; i++) {
			int i_ = i;
			// x
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			i++;
			// y
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			i++;
			// z
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			i++;
			// i + 3 to i + 5 is the normal
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			i++;
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			i++;
			this.lastInterpolatedFrame[i] = (this.lastSFrame[i] + ((this.animSFrames[this.animIdx][this.nextFrameIdx][i] - this.lastSFrame[i]) * percent)) / 1000f;
			// skip the two UV entries, which are not interpolated
			i += 2;
			// rotate and add the model position
			Vector2 pos = new Vector2(this.lastInterpolatedFrame[i_], this.lastInterpolatedFrame[i_ + 2]);
			// Vector2.rotate takes degrees; rotating (x, z) turns the model about the vertical
			// axis before it is translated.
			pos = pos.rotate(this.rotation + this.lastRotOffset);
			this.lastInterpolatedFrame[i_] = pos.x + this.x;
			// Y is only translated, since the rotation does not touch it.
			this.lastInterpolatedFrame[i_ + 1] += this.y;
			this.lastInterpolatedFrame[i_ + 2] = pos.y + this.z;

			// rotate the normal, too
			pos.set(this.lastInterpolatedFrame[i_ + 3], this.lastInterpolatedFrame[i_ + 5]);
			pos = pos.rotate(this.rotation + this.lastRotOffset);
			this.lastInterpolatedFrame[i_ + 3] = pos.x;
			this.lastInterpolatedFrame[i_ + 5] = pos.y;
		}
	}

	@Override
	protected int getNextFrame(int frameIdx) {
		int ret;
		// At or past the last frame playback wraps to frame 0, and a non-looping animation is
		// flagged ended but still gets 0; with 4 frames, index 3 gives 0 and index 2 gives 3.
		if (frameIdx >= this.animSFrames[this.animIdx].length - 1) {
			if (!this.loop) {
				this.ended = true;
			}
			ret = 0;
		} else {
			ret = frameIdx + 1;
		}
		return ret;
	}

	@Override
	public int getAnimCount() {
		// The count includes the reserved last slot used by rewind.
		return this.animSFrames.length;
	}

	@Override
	protected int getFrameCount(int animIdx) {
		return this.animSFrames[animIdx].length;
	}

}
