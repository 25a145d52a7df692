/*
 * Loading label drawn over a particle effect, both placed at the client's zoom centre, with the
 * text centred horizontally and raised 10 density units. The effect loads from ui/loading.pe with
 * its images taken from the ui folder. On each draw it advances by the frame time before the text
 * is drawn, so the text stays on top. Its resources are released only through dispose.
 */
package net.valrofen.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;

import net.ce.GUI;
import net.valrofen.Client;

public class LoadingSplash extends Label {
	private ParticleEffect particleEffect = new ParticleEffect();
	
	public LoadingSplash(CharSequence text, LabelStyle style) {
		super(text, style);
		
		particleEffect.load(Gdx.files.internal("ui" + File.separator + "loading.pe"), Gdx.files.internal("ui"));
		particleEffect.setPosition(Client.instance.getXZoomCenter(), Client.instance.getYZoomCenter());
		
		fit2Text();
	}
	
	private void fit2Text() {
		x = Client.instance.getXZoomCenter() - ((Label)this).getTextBounds().width / 2;
		y = Client.instance.getYZoomCenter() + GUI.fit2Density(10);
	}

	@Override
	public void setText(CharSequence text) {
		super.setText(text);
		fit2Text();
	}

	@Override
	public void draw(SpriteBatch spriteBatch, float alpha) {
		particleEffect.draw(spriteBatch, Gdx.graphics.getDeltaTime());
		super.draw(spriteBatch, alpha);
	}

	public void dispose() {
		particleEffect.dispose();
	}
}
