/*
 * Groups several Obj3D parts so that rendering and disposal calls reach every part in objs, in
 * array order. objs must be set before any call.
 */
package net.ce.gfx;

public class CObj3D extends Obj3D
{
	Obj3D [] objs;
	
	@Override
	public void render(final G3DScene.ShaderCtxt shaders)
	{
		for(int i = 0;i < objs.length; i++)
			objs[i].render(shaders);
	}
	
	public void renderMultiPass(final G3DScene.ShaderCtxt shaders)
	{
		for(int i = 0;i < objs.length; i++)
			objs[i].render(shaders);
	}

	@Override
	public void dispose()
	{
		for(int i = 0;i < objs.length; i++)
			objs[i].dispose();
	}

	@Override
	public void disposeMesh()
	{
		for(int i = 0;i < objs.length; i++)
			objs[i].disposeMesh();
	}
}
