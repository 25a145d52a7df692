/*
 * Game menu dialog with six stacked items (party, skills, shop, guild, advanced, quit), navigated
 * through a one-column BrowsableMatrix whose last row is the dialog itself. Choosing an item calls
 * one of the abstract hooks that subclasses supply. All items except party also set lock, which
 * blocks further item actions until fastShow clears it, and remove choice1. fastHide and fastShow
 * hide and restore the layer and frame without calling show(false), so the controller stays set.
 * Each item redraw works out again whether the party item offers grouping or leaving.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.valrofen.BrowsableClickableLabel;
import net.valrofen.BrowsableDialog;
import net.valrofen.BrowsableMatrix;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.GameSpot;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

public abstract class MenuDialog extends BrowsableDialog {
	/**
	 * Time of the last party request in milliseconds, shared by all menus; grouping is offered
	 * again only once more than 15000 ms have passed since then.
	 */
	public static long lastPartyRequest = 0;
	
	/**
	 * Widest item text, computed in stackMenuItems and used as the width and background width of
	 * every item.
	 */
	private float itemWidth;
	public boolean lock;
	Browsable[][] matrix;
	BrowsableMatrix navigation = new BrowsableMatrix();
	public boolean canGroup = false;
	public boolean canLeave = false;
	public boolean ready;
	
	private GLayer dlgLayer = new GLayer();
	
	public BrowsableClickableLabel advanced, quit, skills, party, guild, shop;
	
	public MenuDialog(Label.LabelStyle style, int originX, int originY, GUI container, GLayer underLayer) {
		super(originX, originY, container, underLayer,
				I18N.getGUILabel("gui.dlg.menu"));
		Browsable[][] matrix = new Browsable[7][1];
		
		height += GUI.fit2Density(120);
		h = GUI.fit2Density(160);
		
		advanced = new MenuItem(navigation, "action.6", style) {
			@Override
			protected void doAction() {
				if (MenuDialog.this.lock) {
					return;
				}
				
				MenuDialog.this.advanced();

				MenuDialog.this.fastHide();
				MenuDialog.this.lock = true;
				MenuDialog.this.choice1.remove();
			}
		};

		quit = new MenuItem(navigation, "action.0", style) {
			@Override
			public void doAction() {
				if (MenuDialog.this.lock) {
					return;
				}
				
				// A yes/no dialog: yes logs out, while no closes it and brings the menu back with
				// focus on quit.
				BrowsableDialog quitDlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(),
								Client.instance.getGameSpot().ui, Client.instance.getGameSpot().gui,
								I18N.getGUILabel("gui.button.yes"),
								I18N.getGUILabel("gui.button.no"),
								I18N.getGUILabel("gui.msg.quit")) {

					@Override
					protected void do2ndChoice() {
						show(false, ic);
						MenuDialog.this.fastShow(MenuDialog.this.quit);
					}

					@Override
					protected void do1stChoice() {
						Client.instance.logout();
					}
					
				};
				
				quitDlg.OPACITY = 1.0f;
				// The menu is hidden with fastHide rather than show(false), so its controller is
				// still set when it is passed to the new dialog.
				MenuDialog.this.fastHide();
				quitDlg.show(true, MenuDialog.this.ic);
				MenuDialog.this.lock = true;
				MenuDialog.this.choice1.remove();
			}
		};

		Label.LabelStyle skillStyle = style;
		// A nonzero sp gives the skills item a different colour.
		if (Client.instance.character.sp != 0) {
			skillStyle = new Label.LabelStyle(style.font, new Color(1, 0.7f, 0, 5));
		}
		
		skills = new MenuItem(navigation, "action.3", skillStyle) {
			@Override
			public void doAction() {
				MenuDialog.this.lock = true;
				MenuDialog.this.choice1.remove();
				MenuDialog.this.skills();
			}

		};
		
		party = new MenuItem(navigation, "action.2", style) {
			@Override
			public void doAction() {
				MenuDialog.this.party();
			}
		};

		guild = new MenuItem(navigation, "action.4", style) {
			@Override
			public void doAction() {
				// Without a guild the item does nothing, and draw dims it as well.
				if (Client.instance.getPlayerInfo().guild.length() == 0) {
					return;
				}
				
				MenuDialog.this.lock = true;
				MenuDialog.this.choice1.remove();
				MenuDialog.this.guild();
			}
		};

		shop = new MenuItem(navigation, "action.1", style) {
			@Override
			public void doAction() {
				MenuDialog.this.lock = true;
				MenuDialog.this.choice1.remove();
				MenuDialog.this.shop();
			}
		};

		matrix[0][0] = party;
		matrix[1][0] = skills;
		matrix[2][0] = shop;
		matrix[3][0] = guild;
		matrix[4][0] = advanced;
		matrix[5][0] = quit;
		// Row 6 is the dialog itself, and goUp and goDown start from there.
		matrix[6][0] = this;

		// Items are passed bottom to top, so quit ends up lowest and party highest.
		stackMenuItems(originX + GUI.getXZoomOffset(), dlgLayer, quit, advanced,
				guild, shop, skills, party);

		navigation.setWidgets(matrix);
	}

	@Override
	protected float getDlgWidth() {
		return GUI.fit2Density(140);
	}

	@Override
	public void draw(SpriteBatch batch, float alpha) {
		super.draw(batch, alpha);
		batch.draw(Client.book, 			
				x,
				30 + (y + height / 2), 
				20 + width,
				height / 1.8f);
	}
	
	protected  void stackMenuItems(float baseX, GLayer layer,
			BrowsableClickableLabel ... labels) {
		float offset = 0;
		
		for (BrowsableClickableLabel item : labels) {
			// The first pass finds the widest text so that the second pass can line up every item
			// on one x.
			itemWidth = Math.max(itemWidth, item.getTextBounds().width);
			layer.addActor(item);
		}
		
		for (BrowsableClickableLabel item : labels) {
			item.x = baseX - width / 2 - itemWidth / 2 + 10;
			// offset shrinks by 1.5 font sizes per item, so each later item sits higher: with a
			// font size of 20, quit is at the base y, advanced is 30 above it, and party is 150
			// above it.
			item.y = y + height / 2 - GUI.fit2Density(110) - offset - (GUI.fit2Density(30) - 30);
			offset -= (GUI.getFLFSize() * 1.5);
		} 	
	}

	@Override
	public void show(boolean shown, GameInputController gameCtrller) {
		ready = true;
		super.show(shown);
		if (shown) {
			ic = gameCtrller;
			ic.focus.widget = this;
			gameCtrller.menuMode(true);

			ic.game.ui.addActor(ic.focus);

			// A moving player is stopped at its current animation position while the menu is open.
			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			if (cp.action == ClientActor.ActorAction.MOVE) {
				cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			}
		} else {
			// Hiding uses the ic stored by the earlier show(true, …); focus may be absent, so it
			// is checked before it is used.
			if (ic.focus != null) {
				ic.focus.widget = null;
			}
			
			gameCtrller.menuMode(false);
			if (ic.focus != null) {
				ic.game.ui.removeActor(ic.focus);
			}

			ic = null;
		}

	}


	@Override
	protected void onShow() {
		offsetH = 65;
		super.onShow();
		underlayer.attach(container);
		dlgLayer.attach(container);
	}

	@Override
	public void onHide() {
		super.onHide();
		dlgLayer.detach(container);
		if (ic != null) {
			ic.menuMode(false);
		}
	
	}

	@Override
	public Browsable goUp() {
		// Navigation restarts at the dialog's own row 6 before each move.
		navigation.setLocation(6, 0);
		return navigation._up();
	}

	@Override
	public Browsable goDown() {
		navigation.setLocation(6, 0);
		return navigation._down();
	}
	
	public void disableParty() {
		lastPartyRequest = System.currentTimeMillis();
	}
	
	public void setDisbandAllowed() {
		canLeave = true;
		canGroup = false;
		party.setText(I18N.getGUILabel("action.5"));
	}
	
	/**
	 * Hides the items, message and frame but leaves ic and menu mode as they are, so fastShow can
	 * bring the menu back quickly.
	 */
	public void fastHide() {
		dlgLayer.detach(Client.instance.getGameSpot().ui);
		visible = false;
		msg.remove();
		frame.remove();
	}
	
	/**
	 * Reattaches the items, frame and choice1, clears lock, and takes GameSpot.ioCtrller as the
	 * controller with focus on the given widget.
	 */
	public void fastShow(Browsable widget) {
		dlgLayer.attach(Client.instance.getGameSpot().ui);
		visible = true;
		offsetH = 100;
		Client.instance.getGameSpot().ui.addActor(frame);
		lock = false;
		GameSpot.ioCtrller.menuMode(true);
		ic = GameSpot.ioCtrller;
		GameSpot.ioCtrller.focus.widget = widget;
		Client.instance.getGameSpot().ui.addActor(choice1);
		GameSpot.ioCtrller.game.ui.addActor(GameSpot.ioCtrller.focus);
	}


	public abstract void advanced();
	public abstract void party();
	public abstract void shop();
	public abstract void guild();
	public abstract void skills();

	public abstract class MenuItem extends BrowsableMatrix.MenuLabel {
		public MenuItem(BrowsableMatrix browsableMatrix, String str,
				Label.LabelStyle style) {
			browsableMatrix.super(str, style);
		}

		protected abstract void doAction();
		
		@Override
		public void action() {
			if (!MenuDialog.this.lock) {
				doAction();
			}
		}
		
		@Override
		public void chat() {
			MenuDialog.this.do1stChoice();
		}
		
		@Override
		public void selection() {
			MenuDialog.this.do1stChoice();
		}
		
		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			width = MenuDialog.this.itemWidth;
			
			GameSpot gs = Client.instance.getGameSpot();
			GameSpot.Target target = gs.target;
			
			// Type 3 turns off both party options. Otherwise grouping is offered if the target
			// allows it and the 15000 ms wait has passed; failing that, leaving is offered if the
			// target allows it. Example: a request at time t and a draw at t + 10000 skip grouping
			// and fall through to the leave check.
			if (Client.instance.currentGame.info.i18nType == 3) {
				MenuDialog.this.canGroup = false;
				MenuDialog.this.canLeave = false;
			} else if (target.canGroup()&& (System.currentTimeMillis() - lastPartyRequest > 15000)) {
				setGroupAllowed();
			} else if (target.canLeaveGroup()) {
				MenuDialog.this.setDisbandAllowed();
			} else {
				MenuDialog.this.canGroup = false;
				MenuDialog.this.canLeave = false;
			}
			
			if (this == MenuDialog.this.guild && Client.instance.getPlayerInfo().guild.length() == 0) {
				parentAlpha = 0.5f;
			}

			
			// The party item dims when it offers neither action; in every other case, including
			// all other items, ready is set.
			if ((!MenuDialog.this.canLeave && !MenuDialog.this.canGroup) && this == MenuDialog.this.party) {
				parentAlpha = 0.5f;
			} else {
				MenuDialog.this.ready = true;
			}
				
			Client instance = Client.instance;
			// Each item draws a background strip as wide as the widest item, then its text.
			batch.draw(Client.bg, x, y, MenuDialog.this.itemWidth, height);
			
			super.draw(batch, parentAlpha);
		}
		
		private void setGroupAllowed() {
			MenuDialog.this.party.setText(I18N.getGUILabel("action.2"));
			MenuDialog.this.canGroup = true;
			MenuDialog.this.canLeave = false;
		}
	}

}
