/*
 * Modal clan-name dialog with a message label, one text field capped at eight characters and the
 * two inherited choice buttons. The Browsable methods move focus between the field and the
 * buttons, and currentButton holds the selected button. An on-screen keyboard edits the field,
 * opened either from the field's action or through the context registered in the constructor.
 * show(true, controller) must run first, because it stores the controller that the keyboard code
 * and show(false, …) read.
 */
package net.valrofen.gui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

public abstract class CreateClanDialog extends GDialog implements Browsable {
	public TextFieldHandler clan;
	protected GameInputController ic;
	protected TextButton currentButton;
	public boolean first = true;
	public final Label account = new Label(GUI.skin);
	
	public CreateClanDialog(int originX, int originY, GUI gui, GLayer underLayer, String arg1stChoice, String arg2ndChoice,
			String message) {
		// The base dialog gets an empty message; the text goes into the account label instead,
		// which onShow places.
		super(originX, originY, gui, underLayer, arg1stChoice, arg2ndChoice, "");
		OPACITY = 1.0f;
		account.setText(message);
		h += GUI.FIT2DENSITY_45;
		if (!GUI.isLowDensity()) {
			h += 30;
		}

		currentButton = choice1;
		// From the field, up or down returns focus to the dialog with choice1 selected, while left
		// and right keep focus on the field.
		clan = new TextFieldHandler(false) {
			@Override
			public Browsable goUp() {
				currentButton = choice1;
				return CreateClanDialog.this;
			}

			@Override
			public Browsable goRight() {
				return clan;
			}

			@Override
			public Browsable goLeft() {
				return clan;
			}

			@Override
			public Browsable goDown() {
				currentButton = choice1;
				return CreateClanDialog.this;
			}

			@Override
			public String format(String str) {
				// The text is cut before it is trimmed, so leading blanks count against the limit:
				// "  abcdefghij" becomes "  abcdef" and then "abcdef".
				if (str.length() > 8) {
					str = str.substring(0, 8);
				}
				return str.trim();
			}

			@Override
			public void action1() {
				VKeyBoard vk = new VKeyBoard() {
					@Override
					public void done() {
						super.done();
						format();
					}
				};
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, clan.tf, ic,
						false, clan);
			}

		};

		// Resets keyboard state, then registers a context whose setup opens an eight-character
		// keyboard on the field, stores it as VKeyBoard.instance and moves input focus to the
		// field.
		VKeyBoard.reset();
		VKeyBoard.VKContext vkc = new VKeyBoard.VKContext() {
			@Override
			public void setup() {
				VKeyBoard vk = new VKeyBoard();
				VKeyBoard.instance = vk;
				vk.maxLength = 8;
				vk.show(Client.instance.getGameSpot().ui, clan.tf, ic,
						false, clan);
				
				ic.focus.widget = clan;
				ic.focusEnabled = true;
			}
		};

		VKeyBoard.setContext(vkc, clan.tf);

		clan.tf.setText("");
	}

	/**
	 * Left and right do the same thing: each flips the selection between the two buttons.
	 */
	@Override
	public Browsable goLeft() {
		if (currentButton == choice2) {
			currentButton = choice1;
		} else {
			currentButton = choice2;
		}
		return this;
	}

	@Override
	public Browsable goRight() {
		if (currentButton == choice2) {
			currentButton = choice1;
		} else {
			currentButton = choice2;
		}
		return this;
	}

	@Override
	public Browsable goUp() {
		return (currentButton == choice1 || currentButton == choice2) ? clan
				: this;
	}

	@Override
	public Browsable goDown() {
		return (currentButton == choice1 || currentButton == choice2) ? clan
				: this;
	}

	@Override
	public void selection() {

	}

	@Override
	public void chat() {
	}

	@Override
	public void action1() {
		action();
	}

	@Override
	public void action2() {
		action();
	}

	private void action() {
		currentButton.click(0, 0);
	}

	/**
	 * Fills the caller's rectangle with the selected button's position and size instead of
	 * allocating a new one.
	 */
	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = ((TextButton) currentButton).x;
		dim.y = currentButton.y;
		dim.width = currentButton.width;
		dim.height = currentButton.height;
		return dim;
	}

	@Override
	protected void onHide() {
		container.removeActor((clan.tf));
		container.removeActor((account));
		super.onHide();
	}

	@Override
	protected float getDlgWidth() {
		return super.getDlgWidth() * 1.6f;
	}

	@Override
	protected void onShow() {
		y = originY + 10;
		super.onShow();
		container.addActor(clan.tf);
		container.addActor(account);
		
		((Label) account).x = x + getDlgWidth() / 2
				- ((Label) account).getTextBounds().width
				/ 2 + 10;
		account.y = y + GUI.fit2Density(50);

		// Leaves room for eight characters, matching the format limit; it is set before the
		// centring on the next line, which reads it.
		clan.tf.width = GUI.FIT2DENSITY_17 * 8;
		((BasicTextField)clan.tf).x = x + getDlgWidth() / 2 - clan.tf.width / 2 + 10;
		clan.tf.y = y;
		
		// Buttons move up 30, or 50 on denser screens, then shift left and share a single width.
		choice1.y += 30;
		choice2.y += 30;
		if (!GUI.isLowDensity()) {
			choice1.y += 20;
			choice2.y += 20;
		}
		
		((TextButton) choice1).x -= GUI.FIT2DENSITY_5;
		((TextButton) choice2).x -= GUI.FIT2DENSITY_5;
		
		float w = GUI.fit2Density(80);
		choice1.width = w;
		choice2.width = w;
		
	}

	/**
	 * Showing takes the controller, focuses this dialog, enters menu mode, stops a moving player
	 * at its animation position and clears pending input; hiding reverses the focus and menu mode
	 * and then drops the controller.
	 */
	public void show(boolean shown, GameInputController inputCtrl) {
		super.show(shown);
		if (shown) {
			ic = inputCtrl;
			ic.focus.widget = this;
			ic.menuMode(true);
			ic.game.ui.addActor(ic.focus);

			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE) {
				cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			}
			
			ic.clear();
		} else {
			ic.focus.widget = null;
			ic.menuMode(false);
			ic.game.ui.removeActor(ic.focus);

			ic = null;
		}

	}
}
