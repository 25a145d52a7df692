// Stand-in for libGDX: scene2d.ui ImageButton.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ImageButton extends Button {
	public ImageButton(TextureRegion up, TextureRegion down) {
		super(up, down);
	}
}
