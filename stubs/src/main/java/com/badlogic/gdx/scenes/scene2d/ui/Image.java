// Stand-in for libGDX: scene2d.ui Image, sized to its texture.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.Texture;

public class Image extends Widget {
	public Image(Texture texture) {
		width = texture.getWidth();
		height = texture.getHeight();
	}
}
