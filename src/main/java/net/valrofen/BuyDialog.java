/*
 * Builds one GRow per sale on its own layer, grows the dialog by one step per row, and fills a
 * one-column BrowsableMatrix whose icon rows come before the dialog's own row. Up and down from
 * the dialog restart at its row, so wrapping reaches the last or the first sale; the icons move
 * through the same matrix. onShow attaches the dialog layer after the under layer, and onHide
 * detaches it.
 */
package net.valrofen;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GRow;
import net.valrofen.common.Sale;

/**
 * Buy dialog listing another player's sales, one row each: the item icon, then count x unit price.
 * The action on a row buys that whole sale and closes the dialog through the first choice. Rows
 * are browsed from top to bottom, and the last row of the matrix is this dialog.
 */
public abstract class BuyDialog extends BrowsableDialog {
	/**
	 * The seller whose sales are shown. Set to -1 when the seller moves or leaves, and then nothing
	 * is bought.
	 */
	public static short currentSeller = -1;

	BrowsableMatrix navigation = new BrowsableMatrix();
	private GLayer dlgLayer = new GLayer();
	private final int dlgRow;

	public BuyDialog(Sale[] sales, Label.LabelStyle style, int centerX, int centerY, GUI container, GLayer underLayer) {
		super(centerX, centerY, container, underLayer, I18N.getGUILabel("gui.dlg.trade"));
		OPACITY = 1f;
		final int step = GUI.fit2Density(58);
		height += sales.length * step;
		h = GUI.fit2Density(50) + sales.length * step;
		// Every row is bought from the first sale's seller; with no sales it is -1.
		currentSeller = sales.length > 0 ? sales[0].sellerId : -1;
		// The dialog's row index is the number of sales: with 3 sales, rows 0 to 2 are icons and
		// row 3 is the dialog.
		dlgRow = sales.length;

		Browsable[][] matrix = new Browsable[sales.length + 1][1];
		for (int i = 0; i < sales.length; i++) {
			final Sale sale = sales[i];
			BrowsableIconButton icon = navigation.new IconButton(
					CharacterHall.iconCatalog.categories[sale.itemType].getIcon(sale.itemId)) {
				@Override
				public void action() {
					if (currentSeller != -1)
						Client.buy(currentSeller, sale.itemCount, sale.slotIdx);
					// The dialog closes through the first choice whether or not a buy was sent.
					BuyDialog.this.do1stChoice();
				}
			};
			// Rows go down from the message, one step apart.
			GRow row = new GRow(originX - getDlgWidth() / 2 + GUI.fit2Density(20), y + height / 2 - (i + 1) * step, 5, dlgLayer);
			row.add(icon);
			row.add(new Label(sale.itemCount + " x " + sale.price, style), GUI.fit2Density(20));
			matrix[i][0] = icon;
		}
		matrix[dlgRow][0] = this;
		navigation.setWidgets(matrix);
	}

	@Override
	protected float getDlgWidth() {
		return GUI.fit2Density(240);
	}

	@Override
	protected void onShow() {
		super.onShow();
		underlayer.attach(container);
		dlgLayer.attach(container);
	}

	@Override
	protected void onHide() {
		super.onHide();
		dlgLayer.detach(container);
	}

	@Override
	public Browsable goUp() {
		// Up from the dialog wraps to the last sale; with no sales the matrix has one row and this
		// dialog is returned.
		navigation.setLocation(dlgRow, 0);
		return navigation._up();
	}

	@Override
	public Browsable goDown() {
		navigation.setLocation(dlgRow, 0);
		return navigation._down();
	}
}
