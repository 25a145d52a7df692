/*
 * 3D counterpart of S2DScene: a lost connection sets the disconnected flag on its UI.
 */
package net.valrofen.gui;

import net.ce.gfx.G3DScene;

public abstract class S3DScene extends G3DScene implements Disconnectable {
	@Override
	public void disconnected() {
		SGUI gui = getUI();
		gui.disconnected = true;
	}
	
	protected abstract SGUI getUI();
}
