/*
 * GDialog with focus handling: currentButton holds whichever of choice1 and choice2 has the focus,
 * swap toggles it, and the action keys click it. show(true) must come before show(false), since
 * hiding reads ic, which only showing sets; after hiding ic is null again. Up and down keep the
 * focus on the dialog, and getBounds follows the current button.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

/**
 * Dialog browsed with the pad or keys: left and right swap between its two buttons, the action
 * keys click the current one, and chat or selection run the first choice.
 */
public abstract class BrowsableDialog extends GDialog implements Browsable {
	protected GameInputController ic;
	protected TextButton currentButton;

	public BrowsableDialog(int x, int y, GUI container, GLayer underLayer, String msg) {
		super(x, y, container, underLayer, msg);
		currentButton = choice1;
	}

	public BrowsableDialog(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg) {
		super(x, y, container, underLayer, choice1, choice2, msg);
		// this.choice1 is the button field; the parameter of the same name is only its text.
		currentButton = this.choice1;
	}

	/**
	 * A single-choice dialog keeps choice1, even when a second button was built.
	 */
	private Browsable swap() {
		if (!monoChoice)
			currentButton = currentButton == choice1 ? choice2 : choice1;
		return this;
	}

	@Override
	public Browsable goLeft() {
		return swap();
	}

	@Override
	public Browsable goRight() {
		return swap();
	}

	@Override
	public Browsable goUp() {
		return this;
	}

	@Override
	public Browsable goDown() {
		return this;
	}

	@Override
	public void action1() {
		currentButton.click(0f, 0f);
	}

	@Override
	public void action2() {
		currentButton.click(0f, 0f);
	}

	@Override
	public void chat() {
		do1stChoice();
	}

	@Override
	public void selection() {
		do1stChoice();
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = currentButton.x;
		dim.y = currentButton.y;
		dim.width = currentButton.width;
		dim.height = currentButton.height;
		return dim;
	}

	public String getMsg() {
		return msg.getText().toString();
	}

	/**
	 * Showing puts the focus on this dialog and stops a moving player. Hiding runs onHide while ic
	 * is still set, since subclasses use it there.
	 */
	public void show(boolean visible, GameInputController imputCtrller) {
		super.show(visible);
		if (visible) {
			this.ic = imputCtrller;
			// Focus goes to the dialog itself, which then sends the key moves to its buttons.
			this.ic.focus.widget = this;
			this.ic.menuMode(true);
			this.ic.game.ui.addActor(this.ic.focus);
			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			// Stops a moving player where its animation now stands, so it does not keep walking
			// behind the menu.
			if (cp.action == ClientActor.ActorAction.MOVE)
				cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			this.ic.clear();
		}
		else {
			// Undoes the steps of showing; it runs after super.show(false), so onHide has already
			// used ic.
			this.ic.focus.widget = null;
			this.ic.menuMode(false);
			this.ic.game.ui.removeActor(this.ic.focus);
			this.ic = null;
		}
	}
}
