/*
 * Shows a dialog that lays out skill buttons on a grid whose size and cells come from SkillCfg,
 * and lets the player spend skill points on them and move between them with directional input. The
 * constructor creates a button for each configured skill whose grid column is not -1. onShow
 * reloads the points into dlgSP, then places each button relative to the dialog and adds it to the
 * container; onHide removes them. Spending in SkillButton.action changes only the buttons' lvl and
 * the dialog's dlgSP and skillCount, and getSkills later gathers the buttons with a level above
 * zero. skillX and skillY hold the focused cell, which navigation and action share.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.britenix.CallBack;
import net.valrofen.common.SkillCfg;

public abstract class SkillGrid extends BrowsableDialog {
	
	public static final byte MAX_SKILL = 5;
	public static final float OFFSET_FIX = 10f;

	/**
	 * Set true by onShow and false by onHide.
	 */
	public static boolean displayed;

	public static SkillGrid instance;

	private final int MATRIX_HEIGHT = SkillCfg.gridH;
	private final int MATRIX_WIDTH = SkillCfg.gridW;
	
	/**
	 * Read once from the character when the grid is built and not reset in onShow; action raises
	 * it when a skill gets its first point, and draw compares it with MAX_SKILL to decide on
	 * unlocking and on showing level badges.
	 */
	private byte skillCount = Client.instance.character.getDistinctSkillCount();
	/**
	 * Focused cell, changed only through setAndGetCurrentSkillButton; action spends a point only
	 * on the button that sits at this cell.
	 */
	private int skillX = 0;
	private int skillY = 0;
	
	/**
	 * Used only by the deprecated one-argument constructor to hand out cells in order; onShow sets
	 * it back to zero.
	 */
	private byte cpt = 0;
	protected int dlgSP;
	/**
	 * One callback shared by every button: when it ends, it sets first to true on each button in
	 * the grid and returns false.
	 */
	private final CallBack set2Click = new CallBack(){
		
		@Override
		public boolean doWhenEnded() {
			for(int i = 0; i < skillMatrix.length; i++)
				for(int j = 0; j < skillMatrix[0].length; j++)
					if(skillMatrix[i][j] != null)
						skillMatrix[i][j].first = true;
			
			return false;
		}};
		
	private String header;
	private Label.LabelStyle style;
		
	SkillButton[][] skillMatrix;

	public SkillGrid(Label.LabelStyle style, int x, int y, GUI container, GLayer underLayer, String txtLeft, String txtRight, String msg) {
		super(x, y, container, underLayer, txtLeft, txtRight, "");
		OPACITY = 1f;
		header = msg;
		
		// Each grid row adds a 58-unit row, scaled by density; h adds 50 on top, so 4 rows give h
		// = fit2Density(282).
		height += MATRIX_HEIGHT * GUI.fit2Density(58);
		this.style = style;
		h = GUI.fit2Density(MATRIX_HEIGHT * 58 + 50);
		
		// Indexed [column][row]. A skill whose gridX is -1 gets no button and its cell stays null,
		// so every loop and move must test cells for null.
		skillMatrix = new SkillButton[MATRIX_WIDTH][MATRIX_HEIGHT];
		for(int skillNo = 0; skillNo < SkillCfg.numOfSkills; skillNo++)
		{
			if(SkillCfg.gridX[skillNo] != -1)
			{
				// The skill number becomes rune id skillNo + 1, which picks both the icon in
				// allRunesHD and the character's level for that rune.
				skillMatrix[SkillCfg.gridX[skillNo]][SkillCfg.gridY[skillNo]] = 
						new SkillButton(skillNo, (byte) SkillCfg.gridX[skillNo], (byte) SkillCfg.gridY[skillNo]);
			}
		}
	}
	
	/**
	 * Wraps around: with limit 4, 3 goes to 0, and decrementCoord takes 0 to 3.
	 */
	private int incrementCoord(int actual, int limit) {
		return actual < limit - 1 ? actual + 1 : 0;
	}

	private int decrementCoord(int actual, int limit) {
		return actual > 0 ? actual - 1 : limit - 1;
	}
	
	/**
	 * x is the column times the button width plus the dialog x plus 8; y is the row times the
	 * button height from the dialog y, lowered by fit2Density(20) per grid row and by
	 * fit2Density(10) more. Empty cells are skipped.
	 */
	private void addSkill(int i, int j) {
		if(skillMatrix[i][j] != null)
		{
			((SkillButton) skillMatrix[i][j]).x = i * skillMatrix[i][j].width + this.x + 8;
			skillMatrix[i][j].y = j * skillMatrix[i][j].height + this.y - MATRIX_HEIGHT * GUI.fit2Density(20) - GUI.fit2Density(10f);
			
			container.addActor(skillMatrix[i][j]);
		}
	}
	
	/**
	 * Records (x, y) as the focused cell, points the input focus at that button and sets
	 * slotChanged. The cell is not checked for null here; every caller checks it first or passes
	 * its own cell.
	 */
	private SkillButton setAndGetCurrentSkillButton(int x, int y) {
		Client.instance.getGameSpot().controls.slotChanged = true;
		
		this.skillX = x;
		this.skillY = y;
		
		ic.focus.widget = skillMatrix[x][y];
		ic.focusEnabled = true;

		return skillMatrix[x][y];
	}

	@Override
	protected float getDlgWidth() {
		// Five times the width of the first rune icon.
		return CharacterHall.allRunesHD[0].getWidth() * 5;
	}

	@Override
	protected void onShow() {
		cpt = 0;
		// The points are reloaded from the character each time the dialog opens, and the message
		// shows the header followed by the points left.
		dlgSP = Client.instance.character.sp;
		msg.setText(header + dlgSP);
		
		super.onShow();
		
		for(int i = 0; i < skillMatrix.length; i++)
			for(int j = 0; j < skillMatrix[0].length; j++)
				addSkill(i, j);
		
		msg.y += 15.0f;

		displayed = true;
	}
	
	@Override
	protected void onHide() {
		super.onHide();
		
		for(int i = 0; i < skillMatrix.length; i++)
			for(int j = 0; j < skillMatrix[0].length; j++)
				container.removeActor(skillMatrix[i][j]);
		
		displayed = false;
		// Undoes the menuMode(true) that action sets when an unfocused button is pressed.
		ic.menuMode(false);
		
		Client.instance.getGameSpot().controls.slotChanged = true;
	}

	public class SkillButton extends BrowsableIconButton {
		boolean modified;
		int runeId;
		
		byte xIdx;
		byte yIdx;
		
		/**
		 * Starts from the character's points for this rune. A negative value counts as locked:
		 * draw turns it to 0 once a neighbour is above 0, and action raises it up to 10.
		 */
		byte lvl;
		
		@Deprecated
		public SkillButton(int id)
		{
			super(CharacterHall.allRunesHD[id + 1], set2Click);
			this.runeId = 1 + id;
			// Fills column by column: with MATRIX_HEIGHT 4, the sixth button (cpt 5) lands in
			// column 1, row 1.
			xIdx = (byte) (cpt / MATRIX_HEIGHT);
			yIdx = (byte) (cpt % MATRIX_HEIGHT);
			cpt++;
			
			lvl = Client.instance.character.getSkillPts(runeId);
		}
		
		public SkillButton(int id, byte xIdxIS, byte yIdxIS)
		{
			super(CharacterHall.allRunesHD[id + 1], set2Click);
			this.runeId = 1 + id;
			xIdx = xIdxIS;
			yIdx = yIdxIS;
			
			lvl = Client.instance.character.getSkillPts(runeId);
		}
		
		@Override
		public Browsable goUp() {
			// Up raises the row index and reads the dialog's focused cell, not this button's
			// indices. Wrapping to row 0 leaves the grid and gives focus back to the dialog, and
			// an empty cell leaves focus where it is.
			int y = incrementCoord(skillY, MATRIX_HEIGHT);
			if(y == 0)
				return SkillGrid.this;
			else if (isNotNull(skillMatrix[skillX][ y ]))
			{
				SkillButton button;
				(button = setAndGetCurrentSkillButton(skillX, y)).first = false;
				return button;
			}
			else
				return ic.focus.widget;
		}
		
		@Override
		public Browsable goRight() {
			// Right lowers the column index and wraps around, so horizontal moves never leave the
			// grid.
			int x = decrementCoord(skillX, MATRIX_WIDTH);
			if (isNotNull(skillMatrix[ x ][skillY]))
			{
				SkillButton button;
				(button = setAndGetCurrentSkillButton(x, skillY)).first = false;
				return button;
			}
			else
				return ic.focus.widget;
		}
		
		@Override
		public Browsable goLeft() {
			// Left raises the column index, wrapping from the last column to 0.
			int x = incrementCoord(skillX, MATRIX_WIDTH);
			if (isNotNull(skillMatrix[ x ][skillY]))
			{
				SkillButton button;
				(button = setAndGetCurrentSkillButton(x, skillY)).first = false;
				return button;
			}
			else
				return ic.focus.widget;
		}
		
		@Override
		public Browsable goDown() {
			// Down lowers the row index. Wrapping from row 0 to the last row hands focus back to
			// the dialog instead of moving.
			int y = decrementCoord(skillY, MATRIX_HEIGHT);
			if(y == MATRIX_HEIGHT - 1)
				return SkillGrid.this;
			else if (isNotNull(skillMatrix[skillX][ y ]))
			{
				SkillButton button;
				(button = setAndGetCurrentSkillButton(skillX, y)).first = false;
				return button;
			}
			else
				return ic.focus.widget;
		}

		@Override
		public void action() {
			// A point is spent only when this button is the focused cell; a press on any other
			// button focuses it through the else branch.
			if(skillMatrix[skillX][skillY] == this)
			{
				// With no skill learned yet and a point left, any button, locked or not, can be
				// taken as the first skill and goes straight to level 1.
				if(skillCount == 0 && dlgSP > 0)
				{
					dlgSP--;
					msg.setText(header + dlgSP);
					skillCount++;
					lvl = 1;
					modified = true;
				}
				else if(dlgSP > 0 && lvl < 10 && ((lvl > -1 && skillCount < MAX_SKILL) || lvl > 0))
				{
					dlgSP--;
					msg.setText(header + dlgSP);
					if(lvl == 0)
						skillCount++;
					lvl++;
					modified = true;
				}
			}
			else
			{
				// Shows the help text, enters menu mode and moves the focused cell to this
				// button's own indices.
				Client.instance.getGameSpot().annouce(I18N.getGUILabel("skill.help"));
				ic.focus.widget = this;
				ic.menuMode(true);
				setAndGetCurrentSkillButton(xIdx, yIdx);
			}
		}
		
		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			// Always drawn at full opacity, whatever parentAlpha is.
			super.draw(batch, 1);
			
			if(lvl < 0)
			{
				// a locked skill becomes learnable when a neighbouring skill has been learned
				if(skillCount < MAX_SKILL && 
						(xIdx >= 1 && isNotNull(skillMatrix[xIdx - 1][yIdx]) && skillMatrix[xIdx - 1][yIdx].lvl > 0
						|| xIdx < MATRIX_WIDTH - 1 && isNotNull(skillMatrix[xIdx + 1][yIdx]) && skillMatrix[xIdx + 1][yIdx].lvl > 0
						|| yIdx >= 1 && isNotNull(skillMatrix[xIdx][yIdx - 1]) && skillMatrix[xIdx][yIdx - 1].lvl > 0
						|| yIdx < MATRIX_HEIGHT - 1 && isNotNull(skillMatrix[xIdx][yIdx + 1]) && skillMatrix[xIdx][yIdx + 1].lvl > 0
								) )
				{
					// The unlock is a change of state made while drawing: from this frame on, the
					// button counts as lvl 0 and action may raise it.
					lvl = 0;
					drawSkillLevel(batch, lvl);
				}
			}
			else
			{
				// Once MAX_SKILL skills are learned, buttons still at level 0 lose their badge.
				if(skillCount < MAX_SKILL || lvl > 0)
					drawSkillLevel(batch, lvl);
			}
		}

		private boolean isNotNull(Object o)
		{
			return o != null;
		}

		/**
		 * Draws the learn icon at the button's origin and the level near its right edge. For spts
		 * 10 on a low-density screen, i is 1 and the text starts at width - 22.
		 */
		private void drawSkillLevel(SpriteBatch batch, int spts) {
			int i = 0;
			batch.draw(Client.learn, x, y);
			// two-digit levels are shifted left
			if(spts / 10.0 >= 1.0)
				i = 1;
			if(GUI.isLowDensity())
				style.font.draw(batch, "" + spts, x + width - 17 - (i != 0 ? 5 : 0), y + 20);
			else
				style.font.draw(batch, "" + spts, x + width - 27 - (i != 0 ? 9 : 0), y + 31);
		}
	}

	public ArrayList<SkillButton> getSkills() {
		// The list is static and refilled on each call, so a list returned earlier changes with
		// the next call.
		tmp.clear();
		for(int i = 0; i < skillMatrix.length; i++)
		{
			for(int j = 0; j < skillMatrix[0].length; j++)
			{
				if(skillMatrix[i][j] != null && skillMatrix[i][j].lvl > 0)
				{
					tmp.add(skillMatrix[i][j]);
				}
			}
		}

		Collections.sort(tmp, new Comparator<SkillButton>() {

			@Override
			public int compare(SkillButton o1, SkillButton o2) {
				
				// Ascending by rune id, which is skill number plus one.
				return o1.runeId - o2.runeId;
			}
		});
		
		return tmp;
	}

	/**
	 * Shared by all SkillGrid instances.
	 */
	private static final ArrayList<SkillButton> tmp = new ArrayList<SkillButton>();

	@Override
	public Browsable goUp() {
		int i;
		// Enters the grid in column 0 at the lowest row index that holds a button; column 0 must
		// hold at least one button for the scan to stop.
		for(i = 0; skillMatrix[0][i] == null; i++);
		
		return setAndGetCurrentSkillButton(0, i);
	}

	@Override
	public Browsable goDown() {
		int i;
		// Enters column 0 at the highest row index that holds a button.
		for(i = this.MATRIX_HEIGHT - 1; skillMatrix[0][i] == null; i--);
		
		return setAndGetCurrentSkillButton(0, i);
	}
	
	public byte getSkillId() {
		// The rune id of the focused cell, which is its skill number plus one, cut down to a byte.
		return (byte) skillMatrix[skillX][skillY].runeId;
	}
}
