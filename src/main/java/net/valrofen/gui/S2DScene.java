/*
 * 2D scene whose disconnect handler only flags its UI; SGUI.render acts on that flag on the next
 * frame.
 */
package net.valrofen.gui;

import net.ce.gfx.GScene;

public abstract class S2DScene implements GScene, Disconnectable {
	@Override
	public void disconnected() {
		SGUI gui = getUI();
		gui.disconnected = true;
	}
	
	@Override
	public void checkAlive(long time) {
	}

	public abstract SGUI getUI();
}
