/*
 * Contract for attachments that render, animate and stick to a character.
 */
package net.ce.gfx;

public interface Extension3D
{
	public void render(final G3DScene.ShaderCtxt shaders);
	public void run(final int animIdx);
	public void disposeMesh();
	public Obj3D asOBJ();
	public void stickTo(final Anim3D character);
}
