/*
 * Loading screen with a progress bar, plus an actor that draws a shared map image above the bar
 * and a centred label naming the current file. The bar exists only after create(), so setMsg and
 * progress depend on create() having run; setMsg also blanks the file label.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.valrofen.Client;

public class LoadingUI extends GUI {
	public static Texture map;
	private ValrofenProgress progressBar;
	public Label file = new Label(skin);
	
	private class ModeIcon extends Actor {		
		@Override
		public void draw(SpriteBatch batch, float alpha) {
			drawMap(batch);
		}
		
		private void drawMap(SpriteBatch batch) {
			// The texture is static: it is loaded on the first draw and then reused by every
			// instance.
			if (map == null) {
				map = loadTexture("loading");
			}
			
			float mapX = Client.instance.getXCenter() - map.getWidth() / 2;
			batch.draw(map, mapX, progressBar.y + 25);
			((Label)file).x = Client.instance.getXCenter() - ((Label)file).getTextBounds().width / 2;
			file.y = progressBar.y;
			file.draw(batch, 0.8f);
		}
		
		@Override
		public Actor hit(float x, float y) {
			return null;
		}
	}
	
	public LoadingUI(float virtualWidth, float virtualHeight, boolean pro) {
		super(virtualWidth, virtualHeight, pro);
	}
	
	public void setFile(String name) {
		file.setText(name);
	}

	public void setMsg(String msg) {
		setFile("");
		progressBar.setText(msg);
	}
	
	public void progress(float f) {
		progressBar.progress = f;
	}
	
	@Override
	public void create() {
		progressBar = new ValrofenProgress(Client.instance.getXCenter(), Client.instance.getYCenter() - 100);
		ModeIcon mi = new ModeIcon();
		
		addActor(mi);
		addActor(progressBar);
	}
}
