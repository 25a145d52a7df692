/*
 * GUI that runs a check on each render before the base render: if flagged as disconnected, it
 * returns to the login spot and calls disconnect there; otherwise it asks the client to check for
 * a forward.
 */
package net.valrofen.gui;

import net.valrofen.Client;
import net.valrofen.LoginSpot;

public abstract class SGUI extends ForwardGUI {
	public boolean disconnected;

	public SGUI(float virtualWidth, float virtualHeight, boolean pro) {
		super(virtualWidth, virtualHeight, pro);
	}

	@Override
	public void render() {
		if (disconnected) {
			Client.instance.goSpot(Client.Spot.LOGIN);
			// The cast requires goSpot(LOGIN) to have made a LoginSpot the current spot.
			LoginSpot spot = (LoginSpot) Client.instance.spot();
			spot.disconnect();
		} else {
			Client.instance.checkForward();
		}

		super.render();
	}

	public void leave(Client.Spot spot) {
		Client.instance.goSpot(spot);
	}

}
