package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GFrame;
import net.ce.gfx.PaddedIcons;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.SkillGrid;
import net.valrofen.common.Equipment;
import net.valrofen.util.ClientActor;

/**
 * The class for a slot bar.
 */
public abstract class SlotBar extends PaddedIcons {
	/** local move disabling field */
	public static boolean noMove = false;
	/** A link to a GFrame indicating what is selected. */
	public ActiveActionFrame activeActionFrame;
	/** slot lock flag */
	public boolean lock;
	/**slot label position */
	protected float skillLabelX = -1, skillLabelY = -1;
	/** previous sibling */
	public SlotBar previous;
	/** next sibling */
	public SlotBar next;
	/** an 'scored' flag */
	public boolean scored;
	/** first click handling */
	boolean first = true;
	/** the transparent button placed on top to handle clicks */
	Button button;

	/**
	 * Creates an empty slot bar.
	 * 
	 * @param icons the icon catalog
	 * @param slotNumber the number of slots
	 */
	public SlotBar(final IconCatalog icons, byte slotNumber) {
		super(icons, slotNumber, (int) GUI.FIT2DENSITY_20);
		x = GUI.getLeftOverScan();
		y = GUI.getBottomOverScan() + GUI.FIT2DENSITY_20 + 4;

		button = new TransparentButton();
		button.x = x;
		button.y = y;
		button.width = iconsRef.getWidth();
		// The button is a square one icon wide, at the bar's origin.
		button.height = iconsRef.getWidth();
		button.setClickListener(new ClickListener() {
			@Override
			public void click(Actor event, float clickX, float clickY) {
				SlotBar.this.hit(-1);
			};
		});
	}

	/**
	 * Gets the offset needed by GUI actors for a bar.
	 * 
	 * @return the offset (in pixel)
	 */
	@Override
	public float getOffset() {
		// A new frame is built on every call, and its constructor runs init(). draw and hit(float,
		// float) use activeActionFrame, so this must run before them. The offset is 63 + 25 = 88
		// at low density, otherwise 100 + 25 = 125.
		if (GUI.isLowDensity()) activeActionFrame = new ActiveActionFrame(
			(int) (x + GUI.getLeftOverScan()), (int) (y + GUI.getBottomOverScan()), 63,
			38, true);
		else activeActionFrame = new ActiveActionFrame((int) (x + GUI.getLeftOverScan()),
			(int) (y + GUI.getBottomOverScan()), 100, 75, true);
		float fw = activeActionFrame.width + 25;
		return fw;
	}

	/**
	 * Attaches ou detaches a bar to/from a GUI instance.
	 * 
	 * @param ui the UI
	 * @param attached the flag
	 */
	public void attach2UI(GUI ui, boolean attached) {
		if (attached) {
			ui.addActor(this);
			ui.addActor(button);
			// The bar is moved to index 0 of the parent that addActor gave it, so it is drawn
			// beneath the click button.
			Group g = parent;
			g.removeActor(this);
			g.addActorAt(0, this);
		} else {
			ui.removeActor(this);
			ui.removeActor(button);
		}
	}

	public Texture getCurrentIcon() {
		return iconsRef.categories[firstSlot.contentType]
			.getIcon(firstSlot.contentId);
	}

	/**
	 * Draws a bar with a frame indicating what is the current selected action.
	 * 
	 * @param batch the batch
	 * @param alpha
	 */
	@Override
	public void draw(SpriteBatch batch, float alpha) {
		super.draw(batch, alpha);
		activeActionFrame.draw(batch, alpha);
	}

	/**
	 * Uses the current slot content unless the player is performing a skill.
	 * 
	 * @param iconId
	 */
	public void hit(int iconId) {
		// Test scored
		if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
			// While the player performs a skill, the content is not used and scored records that.
			scored = false;
			useCurrentSlotContent(firstSlot.contentId);
		} else {
			scored = true;
		}
	}

	/**
	 * Is selected slot empty ?
	 * 
	 * @return the status
	 */
	public boolean isCurrentSlotEmpty() {
		return firstSlot.contentId == 0;
	}

	/**
	 * Selects next slot.
	 */
	public void selectNextSlot() {
		// Slots form a ring and empty ones (number 0) are skipped. If every slot is empty, the
		// selection stays where it was.
		Slot start = firstSlot;
		firstSlot = firstSlot.next;
		while (firstSlot.number == 0 && firstSlot != start)
			firstSlot = firstSlot.next;
	}

	/**
	 * Selects previous slot.
	 */
	public void selectPreviousSlot() {
		Slot start = firstSlot;
		firstSlot = firstSlot.previous;
		while (firstSlot.number == 0 && firstSlot != start)
			firstSlot = firstSlot.previous;
	}

	/**
	 * The slot content is used, number of items (if any) is decreased accordingly.
	 */
	public void useCurrentSlotContent() {
		// Only a slot with a positive count is used and then decremented.
		if (firstSlot.number > 0) {
			useCurrentSlotContent(firstSlot.contentId);
			done();
		}
	}

	/**
	 * Updates GUI and decreases number of items accordingly (if applied).
	 */
	public void done() {
		/* Decrease the total number */
		firstSlot.number--;
		// A contentId of 0 marks a slot as empty, so id and type are cleared and the count is
		// clamped to 0.
		if (firstSlot.number <= 0) {
			firstSlot.contentId = 0;
			firstSlot.contentType = 0;
			firstSlot.number = 0;
		}
		notifyStockUpdated(firstSlot);
	}

	/**
	 * Adds an identifier to Padded icons. Minimum identifier is 1 (not 0).
	 * 
	 * @param contentId the identifier
	 * @return true if the identifier could be stacked or added
	 */
	public boolean addToBar(short contentId, byte type) {
		// True only if nothing was left over.
		return addToBar(contentId, type, (byte) 1) == 0;
	}

	/**
	 * Sets a slot directly.
	 * 
	 * @param contentId the identifier
	 * @param type the category
	 * @param occurences the number of items
	 * @param index the slot index
	 */
	public void setInBar(short contentId, byte type, byte occurences, int index) {
		// The count is added to what the slot holds, and id and type are overwritten.
		addContent(contentId, type, slots[index], occurences);
	}

	/**
	 * Adds an identifier to Padded icons. Minimum identifier is 1 (not 0). If
	 * identifier already stacked, overflow is tried for stacking overflow.
	 * 
	 * @param contentId the identifier
	 * @param occurences the number of occurences
	 * @return The number of identifiers that could not be added (no slot was
	 *         available).
	 */
	public byte addToBar(short contentId, byte type, byte occurences) {
		PaddedIcons.Slot availableSlotIdx = null;
		Slot first = slots[0];
		Slot s = first;
		do {
			/* No item stacking if category is 'equipement' */
			if (s.contentId == contentId && s.contentType == type && type != 3) {
				occurences = stackContent(s, occurences);
				if (occurences == 0) {
					return 0;
				}
			} else {
				// The last empty slot met in the walk is the one used, not the first.
				if (s.number == 0) {
					availableSlotIdx = s;
				}
			}
			s = s.next;
		} while (s != first);
		byte remaining = 0;
		if (availableSlotIdx != null) {
			addContent(contentId, type, availableSlotIdx, occurences);
		} else {
			remaining = occurences;
		}
		return remaining;
	}

	public byte addToBarIfEmptySlot(short contentId, byte type, byte meta) {
		PaddedIcons.Slot availableSlotIdx = null;
		Slot first = slots[0];
		Slot s = first;
		do {
			if (s.number == 0) {
				availableSlotIdx = s;
			}
			s = s.next;
		} while (s != first);
		// Returns 1 when no slot is empty, else 0. Only this path stores meta.
		byte remaining = 1;
		if (availableSlotIdx != null) {
			addContent(contentId, type, availableSlotIdx, (byte) 1, meta);
			remaining = 0;
		}
		return remaining;
	}

	/**
	 * Adds all items to the bar.
	 * 
	 * @param category the category (item etc.)
	 * @param contentIds the content ids
	 * @param occurences the number of occurences
	 */
	public void addAllToBar(byte category, byte[] contentIds, byte[] occurences) {
		// The walk runs from last to first, which decides which entry takes which empty slot.
		for (int idx = contentIds.length - 1; idx >= 0; idx--) {
			addToBar(contentIds[idx], category, occurences[idx]);
		}
	}

	/**
	 * Stacks a content (add a number of items).
	 * 
	 * @param s the slot
	 * @param increment the number to be stacked
	 * @return the number of items overflowed
	 */
	private byte stackContent(PaddedIcons.Slot s, byte increment) {
		byte remaining = 0;
		int total = s.number + (int) increment;
		// Stacks are capped at 99. With 95 in the slot and 10 added, the slot holds 99 and 6 is
		// returned.
		if (total > 99) {
			s.number = 99;
			notifyStockUpdated(s);
			remaining = (byte) (total - 99);
		} else {
			s.number += increment;
			notifyStockUpdated(s);
		}
		return remaining;
	}

	/**
	 * Adds a content in a slot.
	 * 
	 * @param id the identifier
	 * @param s the slot
	 * @param occurences the number of items to add
	 */
	private void addContent(short id, byte type, PaddedIcons.Slot s,
		byte occurences) {
		s.number += occurences;
		s.contentId = id;
		s.contentType = type;
		notifyStockUpdated(s);
	}

	private void addContent(short id, byte type, PaddedIcons.Slot s,
		byte occurences, byte meta) {
		s.number += occurences;
		s.contentId = id;
		s.contentType = type;
		s.meta = meta;
		notifyStockUpdated(s);
	}

	/**
	 * toString override.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Listing starts at the selected slot.
		Slot first = firstSlot;
		Slot s = first;
		do {
			sb.append(" @").append(s.idx).append(">");
			sb.append(s.toString());
			s = s.next;
		} while (s != first);
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.badlogic.gdx.scenes.scene2d.Actor#hit(float, float)
	 */
	@Override
	public Actor hit(float X, float Y) {
		/* Calculated right clamp */
		Slot fs = Client.instance.getGameSpot().controls.currentSlotBar.firstSlot;
		byte c = 0;
		if (fs.number == 0) c = 1;
		for (byte i = 0; i < slots.length; i++) {
			if (fs.number > 0) c++;
			fs = fs.next;
		}
		float off = activeActionFrame.width;
		float slotBeginX = x + off + GUI.fit2Density(17);
		float slotEndY = iconsRef.getWidth();
		// The hit area starts just right of the action frame and covers (c - 1) icon widths, where
		// c counts the occupied slots in the ring, plus one if the selected slot is empty. With
		// width 40, slotBeginX 150 and c = 4, X must fall between 150 and 270.
		if (Y < slotEndY && X > slotBeginX && X < (c - 1)
			* iconsRef.getWidth() + slotBeginX) {
			noMove = true;
			// The advance happens only on every other hit inside the area; the hit in between just
			// resets the flag.
			if (first) {
				// The touched slot offset, plus one. With X = 235, slotBeginX 150 and width 40, 85
				// / 40 + 1 = 3.125 truncates to 3, so nextSlot runs three times.
				byte got = (byte) ((X - slotBeginX) / iconsRef.getWidth() + 1);
				for (byte i = 0; i < got; i++) {
					Client.instance.getGameSpot().controls.nextSlot();
				}
				first = false;
			} else first = true;
		} else {
			noMove = false;
		}

		// Always null, so this actor never captures touches itself; its effect is noMove and slot
		// selection.
		return null;
	}

	/**
	 * Called when the active action frame is created.
	 */
	protected void init() {
		/* Do nothing. */
	}

	/**
	 * Gets the description of the selected skill or of the current slot content.
	 * 
	 * @param uikc the input controller
	 * @return the description
	 */
	public CharSequence getInfo(GameInputController uikc) {
		byte rid;
		String s;
		if (SkillGrid.displayed && !(uikc.focus.widget instanceof SkillGrid)) {
			// Skill ids start at 1 and rune label keys at 0. Skill 5 reads "rune.4.title".
			rid = (byte) (SkillGrid.instance.getSkillId() - 1);
			s = I18N.getAssetLabel("rune." + (int) rid + ".title") + " > "
				+ I18N.getAssetLabel("rune." + (int) rid + ".info");
		} else {
			// Type 0 with id 0, or an unknown type, falls through to the empty-slot label.
			switch (firstSlot.contentType) {
			case 0:
				if (firstSlot.contentId != 0) {
					rid = (byte) (firstSlot.contentId - 1);
					return I18N.getAssetLabel("rune." + (int) rid + ".title") + " > "
						+ I18N.getAssetLabel("rune." + (int) rid + ".info");
				}
				break;
			case 1:
				return I18N.getAssetLabel("item." + (int) firstSlot.contentId);
			case 2:
				return I18N.getGUILabel("action." + (int) firstSlot.contentId);
			case 3: {
				Equipment eq = Equipment.getEquipment(firstSlot.contentId);
				return eq.getFullDesc(I18N.getAssetLabel("equip." + (int) firstSlot.contentId),
					(short) firstSlot.meta);
			}
			default:
				break;
			}
			s = I18N.getGUILabel("gui.slot.empty");
		}
		return s;
	}

	/**
	 * Locks a slot.
	 * 
	 * @param i the slot index
	 */
	public void lock(int i) {
		slots[i].lock = true;
	}

	/**
	 * Removes a quantity of items from a slot.
	 * 
	 * @param slotIdx the slot index
	 * @param quantity the quantity to remove
	 */
	public void remove(byte slotIdx, byte quantity) {
		slots[slotIdx].number -= quantity;
		if (slots[slotIdx].number <= 0) {
			slots[slotIdx].contentId = 0;
			slots[slotIdx].contentType = 0;
		}
		notifyStockUpdated(slots[slotIdx]);
	}

	/**
	 * Finds the index of the slot holding an item.
	 * 
	 * @param contentId the item identifier
	 * @param quty the quantity
	 * @return the slot index, or -1 if not found
	 */
	public byte findItemSlotIdx(byte contentId, byte quty) {
		Slot first = slots[0];
		Slot s = first;
		// Only item slots (type 1) match, and -1 comes back after one full turn of the ring.
		while (s.contentId != contentId || s.contentType != 1) {
			s = s.next;
			if (s == first) {
				return -1;
			}
		}
		return s.idx;
	}

	/**
	 * Draws the selected action.
	 * 
	 * @param batch
	 */
	public abstract void drawWhenSelected(SpriteBatch batch);

	/**
	 * Uses the given content.
	 * 
	 * @param contentId the content id
	 */
	public abstract void useCurrentSlotContent(short contentId);

	/**
	 * The transparent button class.
	 */
	public class TransparentButton extends Button {
		public TransparentButton() {
			super(GUI.skin);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.badlogic.gdx.scenes.scene2d.ui.Button#draw(com.badlogic.gdx.graphics
		 * .g2d.SpriteBatch, float)
		 */
		@Override
		public void draw(SpriteBatch batch, float alpha) {
		}
	}

	/**
	 * Class that highlights the action selected in a slot bar.
	 */
	public class ActiveActionFrame extends GFrame {
		/**
		 * Constructor.
		 * 
		 * @param x
		 * @param y
		 * @param w
		 * @param h
		 * @param isVisible
		 */
		public ActiveActionFrame(int x, int y, int w, int h, boolean isVisible) {
			super(x, y, w, h, isVisible);
			SlotBar.this.init();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see net.ce.gfx.GFrame#draw(com.badlogic.gdx.graphics.g2d.SpriteBatch, float)
		 */
		@Override
		public void draw(SpriteBatch batch, float alpha) {
			// The selected action is drawn first, then the arrow, then the frame on top.
			SlotBar.this.drawWhenSelected(batch);
			batch.draw(Client.arrow, x + GUI.fit2Density(17), y
				- GUI.fit2Density(3));
			super.draw(batch, alpha);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see net.ce.gfx.GFrame#hit(float, float)
		 */
		@Override
		public Actor hit(float hitX, float hitY) {
			// The frame never takes touches.
			return null;
		}
	}
}
