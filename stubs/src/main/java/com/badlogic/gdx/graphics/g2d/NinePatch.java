// Stand-in for libGDX: NinePatch; drawing does nothing.
package com.badlogic.gdx.graphics.g2d;

public class NinePatch {
	public NinePatch(TextureRegion region, int left, int right, int top, int bottom) {
	}

	public void draw(SpriteBatch batch, float x, float y, float width, float height) {
	}
}
