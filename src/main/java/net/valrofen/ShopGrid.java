/*
 * Shows a dialog with a grid of items for sale. The constructor parses the bundled shop.dat list
 * through ShopItems and sizes a matrix five columns wide; onShow fills it with PurchaseButtons,
 * with EmptyButtons padding the last row, and onHide removes them. Arrow navigation moves the
 * selection through setAndGetCurrentSkillButton, which records skillX/skillY and the focused
 * widget, and a button buys only when it is already the selected cell. A purchase opens a confirm
 * or clan-name dialog, sends a gateway request and deducts credits locally, while the shared
 * locked flag blocks more taps until backToGrid, shopOOW or the slot-error path clears it.
 */
package net.valrofen;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.britenix.CallBack;
import net.britenix.util.CryptoEngine;
import net.valrofen.gui.CreateClanDialog;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.GatewayRequest;
import net.valrofen.util.SteamHelper;

public abstract class ShopGrid extends BrowsableDialog {
	/**
	 * True from onShow until onHide.
	 */
	public static boolean displayed;
	/**
	 * Set by each constructor to the newest grid; refund uses it to refresh the label.
	 */
	public static ShopGrid instance;
	/**
	 * Volatile so a write from another thread is seen by draw, which then runs updateCredits on
	 * the rendering thread.
	 */
	public static volatile boolean refresh;
	/**
	 * Shared result list for getSkills; each call clears and refills it, so a list returned
	 * earlier changes too.
	 */
	private static final ArrayList<PurchaseButton> tmp = new ArrayList<ShopGrid.PurchaseButton>();
	/**
	 * True while a purchase or clan dialog is open; action ignores every tap meanwhile.
	 */
	private boolean locked;
	/**
	 * Column and row of the selected cell, changed only by setAndGetCurrentSkillButton.
	 */
	private int skillX;
	private int skillY;

	/**
	 * Fills the unused cells of the last row. It draws nothing, keeps itemId 0 and price 0 so
	 * getSkills skips it, and does not advance buttonCount.
	 */
	public class EmptyButton extends PurchaseButton {
		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
		}
		public EmptyButton() {
			super(CharacterHall.allItemsHD[0]);
		}
	}
	public class PurchaseButton extends BrowsableIconButton {
		int itemId;
		byte xIdx;
		byte yIdx;
		/**
		 * Held in a byte: addItem narrows the short read from shop.dat, so prices above 127 wrap.
		 */
		byte price;
		
		public PurchaseButton(int itemId, byte price) {
			super(CharacterHall.allItemsHD[itemId],set2Click);
			this.itemId = itemId;
			// Indices follow creation order: with MATRIX_HEIGHT 2, the fourth button (buttonCount
			// 3) gets xIdx 1 and yIdx 1.
			xIdx = (byte) (buttonCount/MATRIX_HEIGHT);
			yIdx = (byte) (buttonCount%MATRIX_HEIGHT);
			buttonCount++;
			this.price=price;
		}
		public PurchaseButton(Texture t) {
			super(t);
		}
		@Override
		public Browsable goUp() {
			int y = incrementCoord(skillY, MATRIX_HEIGHT);
			PurchaseButton button;
			Browsable msg2;
			if (y == 0) {
				msg2 = ShopGrid.this.msg2;
			} else {
				button = setAndGetCurrentSkillButton(skillX, y);
				msg2 = button;
				button.first = false;
			}
			return msg2;
		}

		@Override
		public Browsable goRight() {
			// The column index wraps at both edges through decrementCoord/incrementCoord, so the
			// selection never leaves the grid sideways.
			PurchaseButton sb = setAndGetCurrentSkillButton(decrementCoord(skillX, MATRIX_WIDTH), skillY);
			sb.first = false;
			return sb;
		}

		@Override
		public Browsable goLeft() {
			PurchaseButton sb = setAndGetCurrentSkillButton(incrementCoord(skillX, MATRIX_WIDTH), skillY);
			sb.first = false;
			return sb;
		}

		@Override
		public Browsable goDown() {
			int y = decrementCoord(skillY, MATRIX_HEIGHT);
			PurchaseButton button;
			Browsable browsable;
			if (y == MATRIX_HEIGHT - 1) {
				browsable = ShopGrid.this;
			} else {
				button = setAndGetCurrentSkillButton(skillX, y);
				browsable = button;
				button.first = false;
			}
			return browsable;
		}
		
		@Override
		public synchronized void action() {
			if (!locked) {
				if (shopMAtrix[skillX][skillY] == this) {
					if (Client.instance.account.credits >= price) {
						try {
							// Item 3 asks for a clan name first; its confirm passes the typed text
							// to performPurchase as the extra request field.
							if (itemId==3){
								locked = true;
								ShopGrid.this.choice1.remove();
								CreateClanDialog cdlg = new CreateClanDialog(
										Client.instance.getXCenter(), (int) (Client.instance
												.getYCenter() + GUI.FIT2DENSITY_20), Client.instance.getGameSpot().ui,
										Client.instance.getGameSpot().gui, I18N.getGUILabel("gui.button.register"),
										I18N.getGUILabel("gui.button.cancel"),
										I18N.getGUILabel("gui.label.createClan")) {
									@Override
									protected void do2ndChoice() {
										this.show(false, ic);
										backToGrid();
									}

									@Override
									protected void do1stChoice() {
										try {
											performPurchase(clan.tf.getText());
											ShopGrid.this.updateCredits();
										}catch (Exception e){
											shopOOW();
											e.printStackTrace();
										}
										this.show(false, ic);
										backToGrid();
									}
								};
								cdlg.show(true, ShopGrid.this.ic);
								return;
							}
							// && binds tighter than ||: item 5 is refused while xpBoost is
							// positive and item 7 while dropBoost is, without locking the grid.
							if (itemId==5 && Client.instance.character.xpBoost>0||itemId==7&& Client.instance.character.dropBoost>0){
								Client.instance.getGameSpot().annouce(I18N.getGUILabel("gui.msg.item.full"));
								return;
							}
							if (!locked) {
								BrowsableDialog confirm = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), 
										Client.instance.getGameSpot().ui,Client.instance.getGameSpot().gui,
										I18N.getGUILabel("gui.button.yes"), I18N.getGUILabel("gui.button.no"),
										I18N.getGUILabel("gui.msg.buy").replaceFirst("%1",I18N.getAssetLabel("item." + itemId))) {
									@Override
									protected void do2ndChoice() {
										this.show(false, ic);
										backToGrid();
									}

									@Override
									protected void do1stChoice() {
										try {
											performPurchase(null);
											ShopGrid.this.updateCredits();
										}catch (TooManySlotException e){
											Client.instance.getGameSpot().annouce(
													I18N.getGUILabel("errmsg.shop.tms"));
											ShopGrid.this.locked = false;
											Client.instance.getGameSpot().ui.addActor(ShopGrid.this.choice1);
										}catch (Exception e){
											e.printStackTrace();
											shopOOW();
										}
										this.show(false, ic);
										backToGrid();
									}
								};
								// The lock is taken and choice1 removed only once the confirm
								// dialog exists, so a failure while building it leaves the grid
								// usable.
								locked = true;
								ShopGrid.this.choice1.remove();
								confirm.OPACITY=1;
								confirm.show(true, ShopGrid.this.ic);
							}
						} catch (Exception e) {
							e.printStackTrace();
							shopOOW();
						}
					}
				} else {
					ShopGrid.this.ic.focus.widget = this;
					ShopGrid.this.ic.menuMode(true);
					setAndGetCurrentSkillButton(xIdx, yIdx);
				}
			}
		}

		/**
		 * Hands input back to GameSpot.ioCtrller in menu mode, focuses the dialog with choice1
		 * current, re-adds choice1 and the focus actor, then unlocks.
		 */
		private void backToGrid() {
			VKeyBoard.forceHide();
			GameSpot.ioCtrller.menuMode(true);
			ShopGrid.this.ic = GameSpot.ioCtrller;
			ShopGrid.this.currentButton = ShopGrid.this.choice1;
			GameSpot.ioCtrller.focus.widget = ShopGrid.this;
			Client.instance.getGameSpot().ui.addActor(ShopGrid.this.choice1);
			GameSpot.ioCtrller.game.ui.addActor(GameSpot.ioCtrller.focus);
			ShopGrid.this.locked = false;
		}

		/**
		 * Item 4 is refused client-side once the character has 25 or more inventory entries. The
		 * request carries the user, CryptoEngine.getPassNum over the latin1 password bytes,
		 * checkStr and key, the item id and the optional extra. Any reply but "true" (case
		 * ignored) throws IOException, so credits drop only after a confirmed purchase.
		 */
		private String performPurchase(String extra) throws IOException, TooManySlotException{
			if (itemId==4) if (Client.instance.character.inventories.length>=25)
				throw new TooManySlotException();
			String responset;
			byte[] pass = Client.instance.pass.getBytes("latin1");
			if (extra!=null)
				responset = new GatewayRequest(true,"/shop", Client.instance.user, CryptoEngine
						.getPassNum(pass, Client.instance.checkStr, Client.instance.key), (int)itemId, extra)
						.getResToStr();
			else responset = new GatewayRequest(true,"/shop", Client.instance.user, CryptoEngine
				.getPassNum(pass, Client.instance.checkStr, Client.instance.key), (int)itemId)
				.getResToStr();
			if (!responset.equalsIgnoreCase("true")) {
				throw new IOException("something was wrong with purchase attempt");
			}
			Client.instance.account.credits -= price;
			return responset;
		}

		/**
		 * Failure path for both dialogs and action's outer catch: announces the shop error,
		 * unlocks and restores choice1.
		 */
		private void shopOOW() {
			Client.instance.getGameSpot().annouce(I18N.getGUILabel("errmsg.shop.oow"));
			ShopGrid.this.locked = false;
			Client.instance.getGameSpot().ui.addActor(ShopGrid.this.choice1);
		}
		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			// Unaffordable items are drawn at half alpha.
			if (price>Client.instance.account.credits)super.draw(batch, 0.5f);
			else super.draw(batch, 1f);
			drawSkillLevel(batch, price);
		}
		/**
		 * Resets the batch colour after the 0.7-alpha credit icon so later draws are not tinted.
		 * Prices of 10 or more shift left, e.g. 12 moves 5 px at low density and 9 px otherwise.
		 */
		private void drawSkillLevel(SpriteBatch batch, int spts) {
			batch.setColor(1, 1, 1, 0.7f);
			batch.draw(Client.credit, x + Client.credit.getWidth() / 2 - 2, y - GUI.FIT2DENSITY_10);
			batch.setColor(1, 1, 1, 1);
			boolean twoDigits = spts / 10.0 >= 1;
			if (GUI.isLowDensity())
				ShopGrid.this.style.font.draw(batch, "" + spts, x + width - 17 + (twoDigits ? -5 : 0), y + 20);
			else ShopGrid.this.style.font.draw(batch, "" + spts, x + width - 27 + (twoDigits ? -9 : 0), y + 31);
		}
	}

	/**
	 * Starts at 2 but the constructor replaces it with the row count; the width of 5 matches the
	 * literal 5 used in numOfLine and addItem.
	 */
	private int MATRIX_HEIGHT = 2;
	private int MATRIX_WIDTH = 5;
	/**
	 * Counts created PurchaseButtons; onShow resets it before rebuilding the cells.
	 */
	private byte buttonCount = 0;
	ShopItems items = null;

	/**
	 * Handed to every PurchaseButton; when run it sets first on all cells, so every slot must
	 * already hold a button.
	 */
	private final CallBack set2Click = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			for (int i = 0; i < shopMAtrix.length; i++) {
				for (int j = 0; j < shopMAtrix[0].length; j++) {
					shopMAtrix[i][j].first = true;
				}
			}
			return false;
		}
	};
	PurchaseButton[][] shopMAtrix;

	public ShopGrid(Label.LabelStyle style, int x, int y, GUI container, GLayer underLayer,
			String choice1, String choice2, String msg) {
		super(x, y, container, underLayer, choice1, choice2, "");
		monoChoice = true;
		final FileHandle shopFile = CE.getAssetFileHandle("shop.dat");
		final String list = shopFile.readString();
		items = new ShopItems(list);
		this.numOfItems=(byte) items.getNumOfItem();
		// Rows round up: 7 items give 7/5 + 1 = 2 rows, and 10 items give exactly 2.
		numOfLine=(byte) (numOfItems/5+(numOfItems%5!=0?1:0));
		MATRIX_HEIGHT=this.numOfLine;
		instance = this;
		final int[] dims = { MATRIX_WIDTH, numOfLine };
		// The matrix is indexed [column][row].
		shopMAtrix = (PurchaseButton[][]) Array.newInstance(
				PurchaseButton.class, dims);
		OPACITY = 1f;
		// Each row adds 58 density-scaled units to the dialog height.
		height+=MATRIX_HEIGHT*GUI.fit2Density(58);
		this.style = style;
		h = GUI.fit2Density(MATRIX_HEIGHT * 58 + 70);
		final String text = ((int)Client.instance.account.credits)+" "+I18N.getGUILabel("gui.label.money")+"  [\u00a0"
				+ action + " ]";
		this.msg2 = new BrowsableLabel(GUI.skin.getStyle("link", Label.LabelStyle.class), text){
			@Override
			public Browsable goUp() {
				return ShopGrid.this;
			}

			@Override
			public Browsable goRight() {
				return this;
			}

			@Override
			public Browsable goLeft() {
				return this;
			}

			@Override
			public Browsable goDown() {
				// Entering the grid from the link selects the leftmost cell of the top row.
				return setAndGetCurrentSkillButton(0, MATRIX_HEIGHT - 1);
			}
			@Override
			public void action2() {goWWW(true);}
			@Override
			public void action1() {goWWW(true);}
		};
	}

	/**
	 * Wraps to 0 at the limit, e.g. incrementCoord(4, 5) is 0.
	 */
	private int incrementCoord(int actual, int limit) {
		return actual < limit - 1 ? actual + 1 : 0;
	}

	/**
	 * Wraps to the last index, e.g. decrementCoord(0, 5) is 4.
	 */
	private int decrementCoord(int actual, int limit) {
		return actual > 0 ? actual - 1 : limit - 1;
	}

	/**
	 * Cells map to item index j*5+i, so column 2 of row 1 holds item 7; indices at or past
	 * numOfItems get an EmptyButton. Placement is column times button width plus the dialog x, and
	 * row times button height plus the dialog y, lowered by MATRIX_HEIGHT * FIT2DENSITY_20 and a
	 * further 20 or 5 units per row depending on density.
	 */
	private void addItem(int i, int j) {
		float xhd = 4;
		float yhd;
		final int itemIdx = j*5+i;
		if (itemIdx<this.numOfItems) this.shopMAtrix[i][j] = new PurchaseButton(
				items.getId(itemIdx),(byte) items.getPrice(itemIdx));
		else this.shopMAtrix[i][j] = new EmptyButton();
		if (!GUI.isLowDensity()) {
			xhd = -2;
			yhd = MATRIX_HEIGHT * 20;
		} else {
			yhd = MATRIX_HEIGHT * 5;
		}
		shopMAtrix[i][j].x = i * shopMAtrix[i][j].width + x + xhd;
		shopMAtrix[i][j].y = j * shopMAtrix[i][j].height + y - MATRIX_HEIGHT * GUI.FIT2DENSITY_20
				- yhd;
		container.addActor(this.shopMAtrix[i][j]);
	}

	/**
	 * Also shows the item's label in the info bar and enables focus on the chosen cell.
	 */
	private PurchaseButton setAndGetCurrentSkillButton(int x, int y) {
		Client.instance.getGameSpot().infoBar.setText(I18N.getAssetLabel("item."
				+ shopMAtrix[x][y].itemId));
		skillX = x;
		skillY = y;
		ic.focus.widget = shopMAtrix[x][y];
		ic.focusEnabled = true;
		return shopMAtrix[x][y];
	}

	/**
	 * Thrown by performPurchase when item 4 would exceed the inventory limit.
	 */
	public static class TooManySlotException extends Exception{
		
	}

	@Override
	protected float getDlgWidth() {

		// Five rune-icon widths, one per column.
		return CharacterHall.allRunesHD[0].getWidth() * MATRIX_WIDTH;
	}
	
	byte numOfItems;
	byte numOfLine;
	private Label.LabelStyle style;
	BrowsableLabel msg2;
	/**
	 * Alternates between 0 and 1 so hit opens the web shop only on every other touch.
	 */
	byte clickCount;
	/**
	 * Bracketed link text; onShow picks the Steam reload label or SPLUG.SOCIAL_SERV.
	 */
	String action;
	@Override
	public Actor hit(float x, float y) {
		// a touch on the credits line opens the web shop, once every two hits
		if (y>this.msg.y-this.y-this.msg.getTextBounds().height){
			if (clickCount==0){
				goWWW(true);
			}
			clickCount++;
			if (clickCount==2)
				clickCount=0;
		}
		return super.hit(x, y);
	}
	/**
	 * On desktop with Steam, asks for the Steam ID and opens an overlay browser from a background
	 * thread; without Steam it opens getWWW in the system browser; on Android it runs
	 * Client.intent.
	 */
	public static void goWWW(final boolean fromShop) {
		if (!GUI.android) {
			if (SteamHelper.isSteamAvailable()) {
				try {
					SteamHelper.requestSteamID();
					final Thread t = new Thread(){
						@Override
						public void run() {
							try {
								// Polls every 75 ms with no limit until an ID arrives; any
								// exception ends the thread.
								while (true) {
									String sid = SteamHelper.getSteamID();
									if (sid == null) Thread.sleep(75);
									else {if (fromShop){
										// From the shop, the gateway's /steam reply is the page
										// shown in the overlay; otherwise getWWW is shown.
										String res = new GatewayRequest(true, "/steam",
												"ingame", Client.instance.user, sid).getResToStr();
										SteamHelper.overlayBrowser(res);
									} else SteamHelper.overlayBrowser(Client.instance.getWWW());
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (java.awt.Desktop.isDesktopSupported()) {
					try {
						java.awt.Desktop.getDesktop().browse(new URI(Client.instance.getWWW()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Client.intent.doWhenEnded();
		}

	}
	@Override
	protected void onShow() {
		if (SteamHelper.isSteamAvailable()) {
			action = I18N.getAssetLabel("label.reload");
		} else {
			action = SPLUG.SOCIAL_SERV;
		}
		buttonCount = 0;
		msg.setText(((int)Client.instance.account.credits)+" "+I18N.getGUILabel("gui.label.money")+"  [\u00a0"
				+ action + " ]");
		super.onShow();
		this.container.addActor(this.msg2);
		for (int i = 0; i < shopMAtrix.length; i++)
			for (int j = 0; j < shopMAtrix[0].length; j++) {
				addItem(i, j);
			}
		msg.y += 15;
		displayed = true;
		choice1.y = frame.y + GUI.FIT2DENSITY_17;
		updateCredits();
	}
	/**
	 * Splits the text: msg shows only the integer credits, and msg2 sits right after msg's text
	 * width, centred on msg.y less 3 density units.
	 */
	private void updateCredits() {
		msg.setText(((int)Client.instance.account.credits)+" "+I18N.getGUILabel("gui.label.money"));
		this.msg2.setText("  [\u00a0"+ action + " ]");
		this.msg2.x = msg.x+msg.getTextBounds().width;
		this.msg2.y=(msg.y-this.msg2.getTextBounds().height/2-GUI.fit2Density(3));
	}
	@Override
	protected void onHide() {
		super.onHide();
		this.container.removeActor(this.msg2);
		for (int i = 0; i < shopMAtrix.length; i++)
			for (int j = 0; j < shopMAtrix[0].length; j++)
				container.removeActor(shopMAtrix[i][j]);
		displayed = false;
		ic.menuMode(false);
		Client.instance.getGameSpot().controls.slotChanged = true;
	}
	/**
	 * price > 0 leaves out EmptyButtons; the rest is sorted by ascending itemId.
	 */
	public ArrayList<PurchaseButton> getSkills() {
		tmp.clear();
		for (int i = 0; i < shopMAtrix.length; i++) {
			for (int j = 0; j < shopMAtrix[0].length; j++) {
				if (shopMAtrix[i][j].price>0)tmp.add(shopMAtrix[i][j]);
			}
		}
		
		Collections.sort(tmp, new Comparator<PurchaseButton>() {
			@Override
			public int compare(PurchaseButton left, PurchaseButton right) {
				return left.itemId-right.itemId;
			}});
		return tmp;
	}
	@Override
	public Browsable goUp() {
		return setAndGetCurrentSkillButton(0, 0);
	}
	@Override
	public Browsable goDown() {
		return msg2;
	}
	/**
	 * The item id is narrowed to a byte.
	 */
	public byte getItemId() {
		return (byte) shopMAtrix[skillX][skillY].itemId;
	}
	private class DumbHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
	private SSLSocketFactory getSocketFactory() {
		SSLSocketFactory socketFactory = null;
		try {
			SSLContext context;
			context = SSLContext.getInstance("TLS");
			context.init(null, new X509TrustManager[] { new DumbX509TrustManager() },
					null);
			socketFactory = context.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketFactory;
	}
	private class DumbX509TrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {

		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

	}
	/**
	 * Adds 5 to the local balance and refreshes the label if a grid was ever built.
	 */
	public static void refund(){
		Client.instance.account.credits += 5;
		if (instance != null) {
			instance.updateCredits();
		}
	}
	
	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		// Consumes the refresh flag once per set.
		if (refresh){
			refresh = false;
			updateCredits();
		}
		super.draw(batch, parentAlpha);
	}
}
