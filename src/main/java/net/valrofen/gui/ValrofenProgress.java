/*
 * Progress indicator drawn as an hourglass cut from one texture, with the message text centred
 * above it.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import net.ce.GUI;
import net.ce.gfx.GProgress;

public class ValrofenProgress extends GProgress {

	public ValrofenProgress(int x, int y) {
		super(GUI.skin);
		
		init(x, y);
		progressSkin = GUI.loadTexture("hourglass");
		font = GUI.skin.getFont("evanescence-font");
	}

	@Override
	public void draw(SpriteBatch graph, float arg1) {
		float len = font.getBounds(getText()).width;
		float centerX = originX;

		final float xOffset = centerX - progressSkin.getWidth()/2 + 1 - 4;
		int halfHeight = progressSkin.getHeight() / 2;
		// Number of texture rows taken by progress: with a 64-pixel texture and progress 0.5,
		// pieceY is 16; at progress 0 the 0.01 floor still rounds to 0, which leaves the flipped
		// piece empty.
		int pieceY = Math.round(Math.max((progressSkin.getHeight() * progress) / 2, 0.01f));
		
		font.draw(graph, getText(), centerX - len / 2 - 2,
				y + 45 + GUI.fit2Density(35));

		// The rows from pieceY onward are drawn at y + height + 8 and the first pieceY rows are
		// drawn flipped beneath them; the lower half of the texture is then drawn twice, once
		// plain and once flipped.
		TextureRegion t1 = new TextureRegion(progressSkin, 0, pieceY, progressSkin.getWidth(), progressSkin.getHeight() - pieceY);
		graph.draw(t1, xOffset, y + progressSkin.getHeight() + 8);
		
		TextureRegion t2 = new TextureRegion(progressSkin, 0, 0, progressSkin.getWidth(), pieceY);
		t2.flip(false, true);
		graph.draw(t2, xOffset, y + progressSkin.getHeight());
		
		
		TextureRegion t3 = new TextureRegion(progressSkin, 0, halfHeight, progressSkin.getWidth(), halfHeight);
		graph.draw(t3, xOffset, y + progressSkin.getHeight() + 8);
		t3.flip(false, true);
		graph.draw(t3, xOffset, y + progressSkin.getHeight() + halfHeight);
		
	}
}
