/*
 * Abstract trade dialog that lets the player pick a quantity and a unit price, either with step
 * buttons or by typing, and switches its second choice button between sell and trash. Each of its
 * two QuantityPanel instances lays out an icon, a text field and four step buttons in one row on
 * dlgLayer. A button runs its panel's step method, and refreshLines then rewrites both fields from
 * itemCount and from priceHead times multiplicator. navigation maps these widgets to a five-row
 * grid for directional browsing, with the dialog itself as the last row, and callers read the
 * result through getPrice and getQuantity.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GRow;
import net.britenix.util.StringUtil;
import net.valrofen.gui.BasicTextField;
import net.valrofen.gui.TextFieldHandler;
import net.valrofen.gui.VKeyBoard;

abstract public class TradeDialog extends BrowsableDialog {

    /**
     * Regex stripped from typed text before parsing, so "12a3" becomes "123".
     */
    private static final String NOT_NUMERIC = "[^0-9]";
    /**
     * Upper bound for a typed price; stepping stops lower, at 99 × 100000 = 9900000.
     */
    private static final int MAX_PRICE = 99999999;
    /**
     * Declared above the panels because field initializers run in text order, and the panels'
     * buttons and fields are inner objects of navigation, so it must already be set when they are
     * built.
     */
    BrowsableMatrix navigation = new BrowsableMatrix();
    public boolean trashMode;
    /**
     * Quantity as stepped by the buttons, kept within 1..maxItemCount; typing into the field does
     * not change it.
     */
    private short itemCount = 1;
    /**
     * Price digits from 0 to 99 moved by the small buttons; 0 puts the dialog in trash mode.
     */
    private int priceHead = 0;
    /**
     * Power of ten from 1 to 100000 moved by the fast buttons; the shown price is priceHead times
     * this, e.g. 15 × 100 = 1500.
     */
    private int multiplicator = 1;
    short maxItemCount;
    Label x = new Label(GUI.skin);

    public TradeDialog(Texture item, short maxItemNum, Label.LabelStyle style, int centerX, int centerY, GUI container, GLayer underLayer, String choice1, String choice2) {
        super(centerX, centerY, container, underLayer, choice1, choice2, I18N.getGUILabel("gui.dlg.trade"));
        // expand the background
        height += GUI.fit2Density(160);
        h = GUI.fit2Density(210);
        maxItemCount = maxItemNum;

        // item count panel
        itemCountPanel.value = navigation.new TextField(false) {
            // Keeps only digits and accepts 1..maxItemNum; anything else, including empty text or
            // a number too long for int, gives "1". With maxItemNum 50, "3x2" gives "32" and "70"
            // gives "1".
            public String format(String s) {
                String qt = s.replaceAll(NOT_NUMERIC, "");
                if (StringUtil.isNotEmpty(qt)) {
                    int value;
                    try {
                        value = Integer.parseInt(qt);
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    if (value >= 1 && value <= maxItemNum) return String.valueOf(value);
                }
                return String.valueOf(1);
            }

            public void action1() {
                VKeyBoard vk = new VKeyBoard();
                vk.show(Client.instance.getGameSpot().ui, itemCountPanel.value.tf, ic, itemCountPanel.value);
            }
        };
        itemCountPanel.value.setText("1");
        int offset = GUI.fit2Density(10);
        // Left edge of the dialog plus a small margin; the price row below reuses this x.
        itemCountPanel.x = centerX - getDlgWidth() / 2 + offset;
        itemCountPanel.y = centerY + GUI.fit2Density(35);

        // unit price panel
        unitPricePanel.value = navigation.new TextField(false) {
            // Unlike the count, a number too long for int is treated as Integer.MAX_VALUE and then
            // clamped, so "123456789012" becomes "99999999"; empty text gives "1".
            public String format(String s) {
                String qt = s.replaceAll(NOT_NUMERIC, "");
                if (StringUtil.isNotEmpty(qt)) {
                    int value;
                    try {
                        value = Integer.parseInt(qt);
                    } catch (NumberFormatException e) {
                        value = Integer.MAX_VALUE;
                    }
                    return value <= MAX_PRICE ? String.valueOf(value) : String.valueOf(MAX_PRICE);
                }
                return String.valueOf(1);
            }

            public void action1() {
                VKeyBoard vk = new VKeyBoard();
                vk.show(Client.instance.getGameSpot().ui, unitPricePanel.value.tf, ic, unitPricePanel.value);
            }
        };
        // Matches the price of 1 that unitPricePanel.doIncrease() sets at the end of the
        // constructor. Without that call priceHead stays 0 while the field shows 1.
        unitPricePanel.value.setText("1");
        unitPricePanel.x = itemCountPanel.x;
        unitPricePanel.y = centerY - GUI.fit2Density(45);

        // draw lines on layer
        itemCountPanel.add2Layer(dlgLayer, item);
        unitPricePanel.add2Layer(dlgLayer, Client.gemicon);

        // draw cross between lines
        x.setText("X");
        // Aligned with the count field's left edge and placed halfway between the two fields
        // vertically, raised by half a field height.
        x.x = ((BasicTextField) itemCountPanel.value.tf).x;
        x.y = (itemCountPanel.value.tf.y + unitPricePanel.value.tf.y) / 2f + unitPricePanel.value.tf.height / 2f;
        dlgLayer.addActor(x);

        // Five rows of three columns. The text field fills the first column of both rows of its
        // panel, and the last row is the dialog itself, where goUp and goDown start.
        navigation.setWidgets(new Browsable[][]{
            {itemCountPanel.value, itemCountPanel.decrease, itemCountPanel.increase},
            {itemCountPanel.value, itemCountPanel.fastDecrease, itemCountPanel.fastIncrease},
            {unitPricePanel.value, unitPricePanel.decrease, unitPricePanel.increase},
            {unitPricePanel.value, unitPricePanel.fastDecrease, unitPricePanel.fastIncrease},
            {this, this, this}
        });
        // initialize the price and the sell/trash button
        unitPricePanel.doIncrease();
    }

    @Override
    protected float getDlgWidth() {
        return GUI.fit2Density(240);
    }

    /**
     * Overwrites both fields from the stepped state, so after any step button a value typed into
     * either field is replaced.
     */
    private void refreshLines() {
        itemCountPanel.value.setText(String.valueOf(itemCount));
        unitPricePanel.value.setText(String.valueOf(multiplicator * priceHead));
    }

    /**
     * Holds every widget the panels and the X label draw; attached in onShow and detached in
     * onHide.
     */
    private GLayer dlgLayer = new GLayer();
    /**
     * One row of the dialog. Subclasses supply the four step operations, and each button runs its
     * step and then refreshLines.
     */
    abstract class QuantityPanel {
        Image icon;
        TextFieldHandler value;
        float x;
        float y;
        BrowsableIconButton increase = navigation.new IconButton(Client.buttonRightTexture) {
            public void action() {
                doIncrease();
                refreshLines();
            }
        };
        BrowsableIconButton decrease = navigation.new IconButton(Client.buttonLeftTexture) {
            public void action() {
                doDecrease();
                refreshLines();
            }
        };
        BrowsableIconButton fastIncrease = navigation.new IconButton(Client.buttonFastRightTexture) {
            public void action() {
                doFastIncrease();
                refreshLines();
            }
        };
        BrowsableIconButton fastDecrease = navigation.new IconButton(Client.buttonFastLeftTexture) {
            public void action() {
                doFastDecrease();
                refreshLines();
            }
        };

        /**
         * Builds the row at (x + 10, y) plus the zoom offsets: icon and field inside a border,
         * then decrease with fastDecrease stacked on it, then increase with fastIncrease stacked
         * on it. x, y and value must be set before this is called.
         */
        public void add2Layer(GLayer underlayer, Texture img) {
            OPACITY = 0.8f;
            GRow row = new GRow(x + 10 + GUI.getXZoomOffset(), y + GUI.getYZoomOffset(), 5, dlgLayer);
            icon = new Image(img);
            value.widget.width = GUI.fit2Density(80);
            row.startBorder();
            row.add(icon, 20 - GUI.fit2Density(20));
            row.add(value.widget, GUI.fit2Density(10) - 10);
            row.space();
            row.endBorder();
            row.space();
            row.add(decrease);
            row.stackOnLast(fastDecrease, GUI.fit2Density(10) - 10);
            row.add(increase);
            row.stackOnLast(fastIncrease, GUI.fit2Density(10) - 10);
        }

        public abstract void doDecrease();

        public abstract void doIncrease();

        public abstract void doFastDecrease();

        public abstract void doFastIncrease();
    }

    @Override
    protected void onShow() {
        super.onShow();
        underlayer.attach(container);
        dlgLayer.attach(container);
    }

    @Override
    protected void onHide() {
        // Detaches only dlgLayer, then turns ic's menu mode off.
        super.onHide();
        dlgLayer.detach(container);
        ic.menuMode(false);
    }

    /**
     * Price stepping. When priceHead reaches 0, choice2 gets the upper-case trash label, grows by
     * fit2Density(30) and trashMode is set; any increase undoes both. The trashMode checks keep
     * the width change from being applied twice.
     */
    QuantityPanel unitPricePanel = new QuantityPanel() {
        public void doIncrease() {
            // Steps by 5 from 10 upward and by 1 below that, capped at 99: 9 → 10 → 15.
            int offset = priceHead >= 10 ? 5 : 1;
            priceHead = Math.min(priceHead + offset, 99);
            if (trashMode) {
                choice2.width -= GUI.fit2Density(30);
                choice2.setText(I18N.getGUILabel("gui.button.sell"));
                trashMode = false;
            }
        }

        public void doDecrease() {
            // Steps by 5 above 10 and by 1 at 10 or below, so 15 → 10 → 9; reaching 0 also resets
            // multiplicator to 1.
            int offset = priceHead <= 10 ? 1 : 5;
            priceHead = Math.max(priceHead - offset, 0);
            if (priceHead == 0) multiplicator = 1;
            if (priceHead == 0 && !trashMode) {
                choice2.setText(I18N.getGUILabel("gui.button.trash").toUpperCase());
                choice2.width += GUI.fit2Density(30);
                trashMode = true;
            }
        }

        public void doFastIncrease() {
            // A head of 0 becomes 1, so one press from trash mode shows 1 × 10 = 10.
            if (priceHead == 0) priceHead = 1;
            multiplicator = Math.min(100000, multiplicator * 10);
            if (trashMode) {
                choice2.width -= GUI.fit2Density(30);
                choice2.setText(I18N.getGUILabel("gui.button.sell"));
                trashMode = false;
            }
        }

        public void doFastDecrease() {
            // At multiplicator 1, one more press clears the head: with head 5 and multiplicator
            // 100 the shown price goes 500, 50, 5, then 0.
            if (multiplicator == 1) priceHead = 0;
            multiplicator = Math.max(1, multiplicator / 10);
            if (priceHead == 0 && !trashMode) {
                choice2.setText(I18N.getGUILabel("gui.button.trash").toUpperCase());
                choice2.width += GUI.fit2Density(30);
                trashMode = true;
            }
        }
    };

    /**
     * Count stepping by 1 or 20, clamped to 1..maxItemCount; with a maximum of 30, a fast increase
     * from 15 gives 30.
     */
    QuantityPanel itemCountPanel = new QuantityPanel() {
        public void doIncrease() {
            itemCount = (short) Math.min(maxItemCount, itemCount + 1);
        }

        public void doFastIncrease() {
            itemCount = (short) Math.min(maxItemCount, itemCount + 20);
        }

        public void doFastDecrease() {
            itemCount = (short) Math.max(1, itemCount - 20);
        }

        public void doDecrease() {
            itemCount = (short) Math.max(1, itemCount - 1);
        }
    };

    @Override
    public Browsable goUp() {
        // Each call first puts the cursor on row 4, column 0, the dialog itself, and then moves
        // from there.
        navigation.setLocation(4, 0);
        return navigation._up();
    }

    @Override
    public Browsable goDown() {
        navigation.setLocation(4, 0);
        return navigation._down();
    }

    /**
     * Read from the field, which holds the stepped value or the one typed since.
     */
    public int getPrice() {
        // Formatting first means an empty field gives 1 and a typed value above MAX_PRICE gives
        // MAX_PRICE.
        return Integer.parseInt(unitPricePanel.value.format(unitPricePanel.value.getText()));
    }

    public byte getQuantity() {
        // Through format, a typed count outside 1..maxItemCount reads back as 1.
        return (byte) Integer.parseInt(itemCountPanel.value.format(itemCountPanel.value.getText()));
    }
}
