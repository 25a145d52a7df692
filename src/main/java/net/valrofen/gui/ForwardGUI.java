/*
 * GUI that switches the client to a queued spot after a frame. setForward stores the target and
 * its callback; the next render, after drawing, calls goSpot, then the callback, then clears the
 * target, so each queued forward runs once.
 */
package net.valrofen.gui;

import net.ce.GUI;
import net.britenix.CallBack;
import net.valrofen.Client;

public abstract class ForwardGUI extends GUI {
	protected Client.Spot forward = null;
	protected boolean forwarding;
	protected CallBack cb;

	public ForwardGUI(float virtualWidth, float virtualHeight, boolean pro) {
		super(virtualWidth, virtualHeight, pro);
	}

	public boolean isForwarding() {
		return forwarding;
	}

	protected void doForward() {
		if (forward != null) {
			forwarding = true;
			Client.instance.goSpot(forward);
			cb.doWhenEnded();
			forward = null;
		}
	}
	
	@Override
	public void render() {
		super.render();
		doForward();
	}


	public void setForward(CallBack cb, Client.Spot spot) {
		this.cb = cb;
		forward = spot;
	}
}
