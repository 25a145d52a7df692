/*
 * Groups several BAnim3D parts, each loaded from its own file, into one animation that callers
 * drive as a single BAnim3D. Most control, render and setup calls are forwarded to each part in
 * array order, so the parts share animation index, timing, looping and linked object. State
 * queries read only the first part, which assumes every part was built from the same frame data.
 * The group produces no shadow or triangle data, and deepClone turns the parts into a CObj3D of
 * static clones.
 */
package net.ce.gfx;

import java.io.File;
import java.io.IOException;

import net.britenix.floods.FloodsException;

public class CAnim3D extends BAnim3D
{
	/**
	 * Shared result of getTriangles, so callers get a zero-length array rather than null.
	 */
	public static final float[] NO_TRIS = new float[0];
	
	/**
	 * One part per file. The query methods read index 0, so this must hold at least one part.
	 */
	BAnim3D [] anims;
	
	/**
	 * Loads one part per entry of bobFile, with each path formed as home followed directly by the
	 * entry and no separator added. Every part receives the same bFrames, flip and indiced values.
	 * An IOException or FloodsException from any part stops construction.
	 */
	public CAnim3D(final String home, final String [] bobFile, final float[][][][] bFrames, 
			final boolean flip, boolean indiced) throws IOException, FloodsException
	{
		anims = new BAnim3D [bobFile.length];
		for(int i = 0;i < bobFile.length; i++)
			anims[i] = new BAnim3D(new File(home + bobFile[i]), bFrames, flip, indiced);
	}
	
	@Override
	public void inhibates()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].inhibates();
	}
	
	@Override
	public void disinhibates()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].disinhibates();
	}
	
	/**
	 * Used by getNewLightWeightInstance, which fills anims itself. Called any other way, anims
	 * stays null.
	 */
	public CAnim3D(){}
	
	/**
	 * Each part supplies its own lightweight instance, placed at the same index in the new
	 * composite.
	 */
	@Override
	public CAnim3D getNewLightWeightInstance()
	{
		final CAnim3D nca = new CAnim3D();
		nca.anims = new BAnim3D [anims.length];
		for(int i = 0;i < anims.length; i++)
			nca.anims[i] = anims[i].getNewLightWeightInstance();
		return nca;
	}
	
	/**
	 * The shadow policy is ignored, so the result matches the no-argument version.
	 */
	@Override
	public CAnim3D getNewLightWeightInstance(Anim3D.ShadowPolicy shadow)
	{
		return getNewLightWeightInstance();
	}
	
	@Override
	protected void rewind(final int idx)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].rewind(idx);
	}

	@Override
	public void smoothRun(int animIdx, boolean looping, float time)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].smoothRun(animIdx, looping, time);
	}

	/**
	 * Every part gets the fixed transition time of 0.25.
	 */
	@Override
	public void smoothRun(int animIdx, boolean looping)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].smoothRun(animIdx, looping, 0.25f);
	}

	/**
	 * Sets each part's duration field directly rather than calling its setter.
	 */
	@Override
	public void setDuration(float duration)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].duration = duration;
	}

	@Override
	public void run(int animIdx)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].run(animIdx);
	}

	@Override
	public void run(int animIdx, boolean looping)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].run(animIdx, looping);
	}

	/**
	 * Like the other queries here, this answers from the first part only, so an empty anims array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getAnimSize(byte animIdx)
	{
		return anims[0].getAnimSize(animIdx);
	}

	@Override
	public void animateAndTransform()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].animateAndTransform();
	}

	@Override
	public void freeze()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].freeze();
	}

	@Override
	public void resize(float ratio)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].resize(ratio);
	}

	@Override
	public void updateModel()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].updateModel();
	}

	@Override
	public int getAnimCount()
	{
		return anims[0].getAnimCount();
	}

	@Override
	public void setTime(float time)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].setTime(time);
	}

	@Override
	public void renderObj(G3DScene.ShaderCtxt shader)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].renderObj(shader);
	}

	/**
	 * Draws nothing, so the composite casts no shadow through this call.
	 */
	@Override
	public void renderShadow(G3DScene.ShaderCtxt shader)
	{
	}

	@Override
	public float[] getTriangles()
	{
		return NO_TRIS;
	}
	
	@Override
	public void setPose(float[][] pose)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].setPose(pose);
	}

	@Override
	public void weakRun(int animIdx, int linkedAnim)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].weakRun(animIdx, linkedAnim);
	}

	@Override
	public void setLooping(boolean looping)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].setLooping(looping);
	}

	@Override
	public float getAnimTime(byte animIdx)
	{
		return anims[0].getAnimTime(animIdx);
	}

	@Override
	public float[] getSpeeds()
	{
		return anims[0].getSpeeds();
	}

	@Override
	public void set_360()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].set_360();
	}

	@Override
	public boolean isStarted()
	{
		return anims[0].isStarted();
	}

	@Override
	public void setLinkedObj(Obj3D obj)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].setLinkedObj(obj);
	}
	
	@Override
	public void removeLinkedObj()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].removeLinkedObj();
	}

	@Override
	public void showExtension(int i, boolean visibility)
	{
		for(int j = 0;j < anims.length; j++)
			anims[j].showExtension(i, visibility);
	}

	@Override
	public float getAnimRunPercent()
	{
		return anims[0].getAnimRunPercent();
	}

	@Override
	public Obj3D getLinkObj()
	{
		return anims[0].getLinkObj();
	}

	@Override
	public boolean extensionExists(short idx)
	{
		return anims[0].extensionExists(idx);
	}

	@Override
	public void disposeExtension(short idx)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].disposeExtension(idx);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].render(shaders);
	}
	
	@Override
	public void renderMultiPass(G3DScene.ShaderCtxt shaders)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].renderMultiPass(shaders);
	}
	
	@Override
	public void renderHalo(G3DScene.ShaderCtxt shaders)
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].renderHalo(shaders);
	}
	
	@Override
	protected void fillInBuffer()
	{
		for(int i = 0;i < anims.length; i++)
			anims[i].fillInBuffer();
	}
	
	/**
	 * Returns a static CObj3D rather than an animation. Each part's deep clone goes into objs at
	 * the same index, and its texture is set to this composite's texture.
	 */
	@Override
	public CObj3D deepClone()
	{
		CObj3D cobj = new CObj3D();
		
		cobj.objs = new Obj3D [anims.length];
		for(int i = 0;i < anims.length; i++)
		{
			cobj.objs[i] = anims[i].deepClone();
			cobj.objs[i].texture = texture;
		}
		return cobj;
	}
}
