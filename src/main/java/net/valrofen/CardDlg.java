/*
 * Runs an abstract card-flip dialog on a three-by-two grid of Card buttons, indexed [x][y]: the
 * y=0 row holds three numeric cards, and the y=1 row holds a numeric card, an item card and a
 * numeric quantity card, each with a frame and a caption. Each flip costs 10 gems and sends a game
 * action, and notify later fills in card values by id. Both paths update the shared state through
 * isLost, isWon and isEnded. Focus moves between the dialog and the cards through the goUp,
 * goDown, goLeft and goRight overrides, which wrap around the grid. onShow places the cards,
 * frames and labels in the container, and onHide removes them again.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;

public abstract class CardDlg extends BrowsableDialog
{
	/**
	 * Static flags shared by every instance: onShow sets displayed, and onHide clears both
	 * displayed and inGame.
	 */
	public static boolean displayed;
	public static boolean inGame = false;
	public static CardDlg instance;
	ACK ack;

	Texture card, cardEmpty;

	/**
	 * Frames built in onShow: f1 to f3 cover the three y=1 cards, and f4 starts at card [0][0] and
	 * spans the row.
	 */
	GFrame f1, f2, f3, f4;

	/**
	 * Grid coordinates of the focused card, changed only through setAndGetCurrentSkillButton.
	 */
	private int skillX;
	private int skillY;
	/**
	 * Game phase, moved forward by notify, Card.action and Card.draw.
	 */
	State state = State.RUN;

	enum State
	{
		RUN, LOST, WIN, CLOSE, ENDED
	}

	/**
	 * The constructor flag marks a card that shows a number; only [1][1] is false, and it shows an
	 * item texture instead.
	 */
	Card[][] skillMatrix =
	{
	{ new Card(true), new Card(true) }, //
			{ new Card(true), new Card(false) },
			{ new Card(true), new Card(true) } };

	/**
	 * Height is the y count and width the x count, matching skillMatrix's 3 by 2 shape.
	 */
	private final int MATRIX_HEIGHT = 2;
	private final int MATRIX_WIDTH = 3;
	private final int LIMIT = 1;
	// declared after skillMatrix so the counter is reset once the cards are built
	private byte cardCounter = 0;

	/**
	 * Steps forward with wrap-around: with limit 3, 0 goes to 1, 1 to 2, and 2 back to 0.
	 */
	private int incrementCoord(int actual, int limit)
	{
		return actual < limit - 1 ? actual + 1 : 0;
	}

	private int decrementCoord(int actual, int limit)
	{
		// Steps back with wrap-around: with limit 3, 0 goes to 2 and 2 goes to 1.
		return actual > 0 ? actual - 1 : limit - 1;
	}

	private void dealCard(int i, int j)
	{
		// Columns are one card width plus 15 apart, and rows are one card height plus
		// fit2Density(10) apart, all offset from the dialog origin by 30 in x and by -65 in y.
		skillMatrix[i][j].x = (i * (skillMatrix[i][j].width + 15))
				+ this.x + 30;
		skillMatrix[i][j].y = j * skillMatrix[i][j].height
				+ GUI.fit2Density(10) * j + this.y - 40 - 25;
		container.addActor(skillMatrix[i][j]);

	}

	GameSpot.Control ctrl;
	GameSpot.StatFrame sf;

	GameSpot g;
	private String header;
	Label.LabelStyle digit;
	private Label.LabelStyle style;

	/**
	 * The dialog text passed to super is empty, and msg is kept in header. Height grows by 101
	 * plus the scaled 55, and h becomes the scaled 60 plus 156.
	 */
	public CardDlg(GameSpot game, int x, int y, GUI container,
			GLayer underLayer, String choice1, String choice2, String msg)
	{
		super(x, y, container, underLayer, choice1, choice2, "");
		digit = game.xpStyle;
		ctrl = game.controls;
		sf = game.statFrame;
		g = game;
		this.OPACITY = 1f;
		header = msg;

		height += 156 - 55 + GUI.fit2Density(55);
		style = game.uiStyle;
		h = GUI.fit2Density(60) + 156;
		bank = new Label(I18N.getGUILabel("gui.card.bank"), "evanescence-font",
				Color.BLACK, net.ce.GUI.skin);
		reward = new Label(I18N.getGUILabel("gui.card.reward"),
				"evanescence-font", Color.BLACK, net.ce.GUI.skin);
		multiplicator = new Label(I18N.getGUILabel("gui.card.mul"),
				"evanescence-font", Color.BLACK, net.ce.GUI.skin);
	}

	/**
	 * Moves focus to card [x][y], records it as current, and flags a slot change on the game
	 * controls.
	 */
	private Card setAndGetCurrentSkillButton(int x, int y)
	{
		Client.instance.getGameSpot().controls.slotChanged = true;
		skillX = x;
		skillY = y;
		ic.focus.widget = skillMatrix[x][y];
		ic.focusEnabled = true;
		return skillMatrix[x][y];
	}

	@Override
	protected float getDlgWidth()
	{
		// Three card widths, each with its 15 gap, plus a density-scaled margin.
		return (Client.card.getWidth() + 15) * 3 + GUI.FIT2DENSITY_30;
	}

	@Override
	protected void onShow()
	{
		cardCounter = 0;
		super.onShow();
		// Positions are recomputed on each show because dealCard reads the dialog's current x and
		// y.
		for (int i = 0; i < skillMatrix.length; i++)
		{
			for (int j = 0; j < skillMatrix[0].length; j++)
			{
				dealCard(i, j);
			}
		}
		// Each caption frame is 22 narrower and 25 shorter than the card it covers.
		f1 = new GFrame((int) skillMatrix[0][1].x,
				(int) skillMatrix[0][1].y, (int) skillMatrix[0][1].width - 22,
				(int) skillMatrix[0][1].height - 25, true);
		f2 = new GFrame((int) skillMatrix[1][1].x,
				(int) skillMatrix[1][1].y, (int) skillMatrix[1][1].width - 22,
				(int) skillMatrix[1][1].height - 25, true);
		f3 = new GFrame((int) skillMatrix[2][1].x,
				(int) skillMatrix[2][1].y, (int) skillMatrix[2][1].width - 22,
				(int) skillMatrix[2][1].height - 25, true);
		// f4 spans three card widths plus 8.
		f4 = new GFrame((int) skillMatrix[0][0].x,
				(int) skillMatrix[0][0].y, (int) skillMatrix[0][0].width
						* 3 + 8, (int) skillMatrix[2][1].height - 25, true);

		// Each caption sits 5 past the middle of its frame and 20 up from the frame's y; in HD
		// both offsets are reduced.
		bank.x = f1.x + f1.width / 2 + 5;
		bank.y = f1.y + 20;
		reward.x = f2.x + f2.width / 2 + 5;
		reward.y = f2.y + 20;
		multiplicator.x = f3.x + f3.width / 2
				+ 5;
		multiplicator.y = f3.y + 20;

		if (GUI.hd)
		{
			bank.x -= 5;
			reward.x -= 5;
			multiplicator.x -= 5;
			bank.y -= 10;
			reward.y -= 10;
			multiplicator.y -= 10;
		}

		// ack is added after the cards and frames, so the effect it draws appears above them.
		ack = new ACK();
		container.addActor(f1);
		container.addActor(f2);
		container.addActor(f3);
		container.addActor(f4);

		container.addActor(bank);
		container.addActor(reward);
		container.addActor(multiplicator);

		container.addActor(sf);
		container.addActor(ack);
		// Raises the message by 15 on each show.
		msg.y += 15f;
		displayed = true;
	}

	@Override
	protected void onHide()
	{
		super.onHide();
		// Removes every actor that onShow added, so a later show can add them again.
		for (int i = 0; i < skillMatrix.length; i++)
		{
			for (int j = 0; j < skillMatrix[0].length; j++)
			{
				container.removeActor(skillMatrix[i][j]);
			}
		}
		container.removeActor(f1);
		container.removeActor(f2);
		container.removeActor(f3);
		container.removeActor(f4);

		container.removeActor(bank);
		container.removeActor(reward);
		container.removeActor(multiplicator);
		container.removeActor(sf);
		container.removeActor(ack);

		inGame = false;
		displayed = false;
		ic.menuMode(false);
		Client.instance.getGameSpot().controls.slotChanged = true;
	}

	@Override
	public Browsable goUp()
	{
		// While the game is ended or lost, focus stays on the dialog; otherwise up enters card
		// [0][0] and down enters card [0][1].
		return state == State.ENDED || state == State.LOST ? this
				: setAndGetCurrentSkillButton(0, 0);
	}

	@Override
	public Browsable goDown()
	{
		return state == State.ENDED || state == State.LOST ? this
				: setAndGetCurrentSkillButton(0, 1);
	}

	private void setVal(Card c, byte val)
	{
		// Keeps both forms: the text is drawn, and the number is used for comparisons and
		// inventory.
		c.value = String.valueOf(val);
		c.valNum = val;
	}

	public void notify(byte id, byte data)
	{
		// Ids 1 to 3 fill the y=0 cards from x=0 to x=2, and ids 4 to 6 fill the y=1 cards; any
		// other id changes no card but the state is still re-evaluated.
		switch (id)
		{
		case 1:
			setVal(skillMatrix[0][0], data);
			break;
		case 2:
			setVal(skillMatrix[1][0], data);
			break;
		case 3:
			setVal(skillMatrix[2][0], data);
			break;
		case 4:
			setVal(skillMatrix[0][1], data);
			break;
		case 5:
			setVal(skillMatrix[1][1], data);
			break;
		case 6:
			setVal(skillMatrix[2][1], data);
			break;
		}
		// A loss is checked before any win, and focus moves to the dialog.
		if (isLost())
		{
			state = State.LOST;
			GameSpot.ioCtrller.focus.widget = this;
		}
		else
		{
			// The first win starts the perfect effect. From CLOSE, a win becomes ENDED once all
			// y=1 cards and at least one y=0 card are turned; otherwise the state returns to WIN.
			if (state == State.RUN && isWon())
			{
				Client.perfectEffect.start();
				state = State.WIN;
			}
			if (state == State.CLOSE && isWon())
			{
				if (isEnded())
				{
					state = State.ENDED;
					GameSpot.ioCtrller.focus.widget = this;
				}
				else
					state = State.WIN;
			}
			if (state == State.ENDED)
			{
				// The quantity comes from [2][1] and is cast to byte, so a value of 200 becomes
				// -56; the item id comes from [1][1].
				byte quty = (byte) skillMatrix[2][1].valNum;
				short itmId = skillMatrix[1][1].valNum;
				Client.instance.character.storeInInventory((byte) 0x01, itmId,
						quty, (byte) 0, true);
				ctrl.inventorySlotBar.addToBar(itmId, (byte) 0x01, quty);
			}
		}

	}

	/**
	 * An overlay actor: each frame it pins focus to the dialog once the game is over, and while in
	 * WIN it advances and draws the perfect effect near the screen centre.
	 */
	class ACK extends Actor
	{
		@Override
		public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch,
				float parentAlpha)
		{
			if (state == State.ENDED || state == State.LOST)
				CardDlg.this.ic.focus.widget = CardDlg.this;
			if (state == State.WIN)
			{
				Client.perfectEffect
						.setPosition(
								Client.instance.getZoomWidth() / 2f + 10,
								Client.instance.getZoomHeight() / 2f + 55);
				Client.perfectEffect
						.update(com.badlogic.gdx.Gdx.graphics.getDeltaTime());
				Client.perfectEffect.draw(batch);
			}
		}

		@Override
		public com.badlogic.gdx.scenes.scene2d.Actor hit(float x, float y)
		{
			// Returning null means this overlay never takes touches away from the cards.
			return null;
		}
	}

	Label bank;
	Label reward;
	Label multiplicator;

	public class Card extends BrowsableIconButton
	{
		boolean turned;
		short valNum;
		String value;
		boolean numeric;
		byte xIdx;
		byte yIdx;

		@Override
		public String toString()
		{
			return value;
		}

		public Card(boolean num)
		{
			super(Client.card);
			numeric = num;
			// The counter runs 0 to 5 while skillMatrix is built one row at a time, so xIdx and
			// yIdx equal the array indices; for example, counter 3 gives [1][1].
			xIdx = (byte) (cardCounter / 2);
			yIdx = (byte) (cardCounter % 2);

			cardCounter++;
		}

		@Override
		public Browsable goUp()
		{
			// With height 2, up from y=0 reaches y=1; from y=1 it wraps to 0, and the dialog gets
			// focus instead.
			int y = incrementCoord(skillY, MATRIX_HEIGHT);
			if (y == 0)
				return CardDlg.this;
			Card card = setAndGetCurrentSkillButton(skillX, y);
			card.first = false;
			return card;
		}

		@Override
		public Browsable goRight()
		{
			// Right decrements x and left increments it, both with wrap-around, so right from x=0
			// lands on x=2.
			Card sb = setAndGetCurrentSkillButton(
					decrementCoord(skillX, MATRIX_WIDTH), skillY);
			sb.first = false;
			return sb;
		}

		@Override
		public Browsable goLeft()
		{
			Card sb = setAndGetCurrentSkillButton(
					incrementCoord(skillX, MATRIX_WIDTH), skillY);
			sb.first = false;
			return sb;
		}

		@Override
		public Browsable goDown()
		{
			// Down from y=1 reaches y=0; from y=0 it wraps to 1, and the dialog gets focus
			// instead.
			int y = decrementCoord(skillY, MATRIX_HEIGHT);
			if (y == 1)
				return CardDlg.this;
			Card card = setAndGetCurrentSkillButton(skillX, y);
			card.first = false;
			return card;
		}

		@Override
		public void action()
		{
			// Flips are refused once the game is over or closing, on a card that is already
			// turned, and on y=0 cards after a win.
			if (state == State.LOST || state == State.ENDED
					|| state == State.CLOSE || turned
					|| (state == State.WIN && yIdx == 0))
				return;
			// Each flip costs 10 gems; with fewer gems, an announcement is shown and nothing else
			// changes.
			if (Client.instance.character.gems >= 10)
			{
				Client.instance.character.gems -= 10;
				sf.refreshStats();
				turned = true;
				// The action id is 0x3E plus x + 3y, so [0][0] sends 0x3E and [2][1] sends 0x43.
				byte aid = (byte) (0x3E + xIdx + yIdx * 3);
				Client.instance.doGameAction(aid);
				// Checked against the current values; CLOSE follows once [0][1] and any y=0 card
				// are turned.
				if (isLost())
				{
					GameSpot.ioCtrller.focus.widget = this;
					state = State.LOST;
				}
				else if (skillMatrix[0][1].turned
						&& (skillMatrix[0][0].turned || skillMatrix[1][0].turned
								|| skillMatrix[2][0].turned))
				{
					state = State.CLOSE;
				}
			}
			else
			{
				g.annouce(I18N.getGUILabel("gui.msg.brokenIG"));
			}
		}

		@Override
		public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch,
				float parentAlpha)
		{
			// While in CLOSE, the loss is checked again on each frame.
			if (state == State.CLOSE && isLost())
			{
				state = State.LOST;
			}
			if (!turned)
			{
				// Face down, a y=0 card uses the button's own drawing at full alpha, and a y=1
				// card uses the cardS texture.
				if (yIdx == 0)
					super.draw(batch, 1f);
				else
					batch.draw(Client.cardS, x, y);
			}
			else
			{
				// Turning a y=1 card hides its caption: x=0 hides bank, x=1 reward, and x=2
				// multiplicator.
				if (yIdx == 1)
				{
					if (xIdx == 0)
					{
						bank.visible = false;
					}
					else if (xIdx == 1)
					{
						reward.visible = false;
					}
					else
					{
						multiplicator.visible = false;
					}
				}
				batch.draw(Client.cardEmpty, x, y);
				// Nothing is printed on the face until setVal has given the card a value.
				if (value != null)
				{
					if (numeric)
					{
						digit.font.draw(batch, value, x
								+ Client.cardEmpty.getWidth() / 2f - GUI.fit2Density(8),
								y + Client.cardEmpty.getHeight() + GUI.fit2Density(40) - 60);
					}
					else
					{
						// valNum must be a valid index into allItemsHD.
						Texture itm = CharacterHall.allItemsHD[valNum];
						batch.draw(itm, x
								+ Client.cardEmpty.getWidth()
								/ 2f
								- itm.getWidth()
								/ 2f, y
								- GUI.fit2Density(40) + 60);
						if (state == State.ENDED)
							batch.draw(Client.cardWon, x, y);
					}
				}

			}
			// The lost overlay goes on [0][1], the card that every loss is measured against.
			if (state == State.LOST && xIdx == 0 && yIdx == 1)
				batch.draw(Client.cardLost, x, y);
		}
	}

	private boolean isEnded()
	{
		// Ended when all three y=1 cards and at least one y=0 card are turned.
		return skillMatrix[0][1].turned
				&& skillMatrix[1][1].turned
				&& skillMatrix[2][1].turned
				&& (skillMatrix[0][0].turned || skillMatrix[1][0].turned || skillMatrix[2][0].turned);
	}

	private boolean isWon()
	{
		// Won when [0][1] is turned and its value is below at least one y=0 value; for example, 3
		// against 1, 5 and 2 wins.
		return (skillMatrix[0][1].valNum < skillMatrix[0][0].valNum
				|| skillMatrix[0][1].valNum < skillMatrix[1][0].valNum || skillMatrix[0][1].valNum < skillMatrix[2][0].valNum)
				&& skillMatrix[0][1].turned;
	}

	private boolean isLost()
	{
		// Lost when [0][1] is turned and its value is at least every y=0 value, such as 5 against
		// 1, 5 and 2; a y=0 row that is still all zeros is not a loss.
		return skillMatrix[0][1].turned
				&& skillMatrix[0][1].valNum >= skillMatrix[0][0].valNum
				&& skillMatrix[0][1].valNum >= skillMatrix[1][0].valNum
				&& skillMatrix[0][1].valNum >= skillMatrix[2][0].valNum
				&& (skillMatrix[0][0].valNum != 0
						|| skillMatrix[1][0].valNum != 0 || skillMatrix[2][0].valNum != 0);
	}

}
