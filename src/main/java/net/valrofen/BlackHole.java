/*
 * Scene shown during the move: create sends Client.instance.enterWorld once, guarded by entered,
 * and returns 1 so loading ends at once. The SGUI subclass builds a table the size of the zoomed
 * screen with a centred loading label; render clears color and depth and draws it. The same object
 * is returned as both GUI and SGUI and is disposed with the scene.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import java.io.IOException;

import net.ce.GUI;
import net.ce.I18N;
import net.valrofen.gui.S2DScene;
import net.valrofen.gui.SGUI;

/**
 * Waiting screen while the game server moves the player to another game. On its first create it
 * asks the server to enter that game; the startGame that answers sets the GAME forward on this
 * scene's GUI, which performs it on its next render.
 */
public class BlackHole extends S2DScene {
	private boolean entered;

	final SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		@Override
		public void create() {
			Table table = new Table();
			table.width = Client.instance.getZoomWidth();
			table.height = Client.instance.getZoomHeight();
			table.center();
			table.add(new Label(I18N.getGUILabel("gui.msg.loading"), GUI.skin));
			addActor(table);
		}
	};

	/**
	 * Ready at once, so Client.render calls render and the forward can run.
	 */
	@Override
	public float create() throws IOException {
		// Keeps enterWorld from being sent again when create is called more than once.
		if (!entered) {
			entered = true;
			Client.instance.enterWorld();
		}
		return 1f;
	}

	@Override
	public void render() {
		// Depth is cleared as well as color, so nothing from the scene before shows through.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		ui.render();
	}

	@Override
	public GUI getGUI() {
		return ui;
	}

	@Override
	public SGUI getUI() {
		return ui;
	}

	@Override
	public void dispose() {
		ui.dispose();
	}
}
