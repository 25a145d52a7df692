/*
 * A row of icon slots drawn from left to right. build links the slots into a circular, doubly
 * linked list and fills counters so that counters[i] gives the position index that follows i. draw
 * paints firstSlot at x, then follows next around the ring and places each slot holding stock at
 * the next precomputed position. An IconCatalog chooses a category by a slot's contentType; the
 * category draws the texture for its contentId, shading it during a cooldown.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;
import net.ce.common.TYPES;

public abstract class PaddedIcons extends Actor implements TYPES {
	public short[] counters;
	public Slot firstSlot;
	public IconCatalog iconsRef;
	public float[] positions;
	/** The x that positions were computed for: draw moves them by how far x has gone since. */
	private float positionsX;
	public Slot[] slots;
	boolean firstCall = true;
	
	public PaddedIcons(IconCatalog icons, byte slotNumber){
		build(icons, slotNumber);
	}
	
	private void build(IconCatalog icons, byte slotNumber) {
		iconsRef = icons;
		// Example with slotNumber 3: slots 0 -> 1 -> 2 -> 0, with previous links reversed, and
		// counters becomes {1, 2, 0}.
		Slot first = new Slot((byte)0), last;
		slots = new Slot[slotNumber];
		last = first;
		int i = 1;
		counters = new short[slotNumber];
		for(; i < slotNumber; i++){
			Slot slot = new Slot((byte)i);
			slot.previous = last;
			last.next = slot;
			last = slot;
			slots[i] = last;
			counters[i-1] = (short)i;
		}
		// The last counter wraps back to position 0.
		counters[i-1] = 0;
		slots[0] = first;
		first.previous = last;
		last.next = first;
		firstSlot = first;
		
		positions = new float[slotNumber];
		computePositions(getOffset());
	}

	public PaddedIcons(IconCatalog icons, byte slotNumber, int yOffset){
		y = yOffset;
		build(icons, slotNumber);
	}
	
	/**
	 * Recomputes positions for the new x and records it in positionsX; unlike computePositions,
	 * slot contents are kept.
	 */
	public void setPosition(int x, int y){
		this.y = y;
		this.x = x;
		positionsX = x;
		
		float offset = getOffset();
		for(int j = 0; j < positions.length; j++){
			positions[j] = x + offset + j * iconsRef.getWidth();
		}
	}
	
	public float getOffset(){
		return 0;
	}
	
	protected void computePositions(float offset){
		positionsX = x;
		for(int j = 0; j < positions.length; j++){
			positions[j] = x + offset + j * iconsRef.getWidth();
			// Recomputing positions also empties every slot's contentId.
			slots[j].contentId = 0;
		}
	}
	
	public void draw(SpriteBatch arg0, float arg1) {
		arg0.setColor(1, 1, 1, 1);
		Slot s = firstSlot;
		short idx = 0;
		// The first slot is always drawn at x, whatever its number.
		iconsRef.drawIconHD(s, arg0, x, y);
		while((s = s.next) != firstSlot){
			if(s.number > 0){
				// Empty slots take no position. For example, if slot 1 is empty and slot 2 holds
				// one item, slot 2 is drawn at positions[0]. Adding x - positionsX moves every
				// position with the actor after the last recompute.
				iconsRef.drawIconHD(s, arg0, x - positionsX + positions[idx], y);
				idx = counters[idx];
			}
		}
	}

	@Override
	public Actor hit(float X, float Y) {
		// Always null, so the row never takes touches.
		return null;
	}
	
	/**
	 * Sets the id and a count of 1 but leaves contentType unchanged.
	 */
	public void setInBar(short contentId, int idx){
		slots[idx].contentId = contentId;
		slots[idx].number = 1;
	}
	
	public final class Slot {
		public byte idx, meta;
		public Slot next, previous;
		public short contentId;
		public short contentType;
		public byte number;
		public boolean lock;
		
		public Slot(byte idx){
			this.idx = idx;
		}
		public Slot(){}
		
		/**
		 * The slot is cleared only when number lands exactly on 0; listeners are notified either
		 * way.
		 */
		public void decreaseStock(byte quantity){
			number-=quantity;
			if(number == 0){
				contentId = 0;
				contentType = 0;
			}
			notifyStockUpdated(this);
		}

		public String toString(){
			return contentId+"("+contentType+")"+"x"+number;
		}
	}
	
	/**
	 * Hook called after every stock change; it does nothing unless overridden.
	 */
	public void notifyStockUpdated(Slot s){}

	/**
	 * Categories are indexed by Slot.contentType, and each category indexes its textures by
	 * contentId.
	 */
	public static class IconCatalog {
		/**
		 * A single static region is reused for every cooldown draw in all catalogs.
		 */
		private static final TextureRegion textureRegion = new TextureRegion();
		public IconCategory[] categories;
		private float width;
		
		public IconCatalog(float iconWidth, IconCategory ... categories){
			this.categories = categories;
			width = iconWidth;
		}
		
		public float getWidth(){
			return width;
		}
		
		public void drawIcon(Slot s, SpriteBatch g, float x, float y){
			categories[s.contentType].drawIcon(g, s, x, y);
		}
		
		public void drawIconHD(Slot s, SpriteBatch g, float x, float y){
			categories[s.contentType].drawIconHD(g, s, x, y);
		}

		public static class OverlayCategory extends BasicIconCategory {
			Texture overlay;
			
			public OverlayCategory(Texture[] icons, Texture[] iconsHD, Texture overlay) {
				super(icons, iconsHD);
				this.overlay = overlay;
			}
			
			public void drawIcon(SpriteBatch g, Slot slot, float x, float y){
				super.drawIcon(g, slot, x, y);
			}
			
			public void drawIconHD(SpriteBatch g, Slot slot, float x, float y){
				super.drawIconHD(g, slot, x, y);
				// The overlay is drawn at the icon's own origin, over the HD icon, only when the
				// slot is locked.
				if(slot.lock)
					g.draw(overlay, x, y);
			}
		}
		
		public static class BasicIconCategory implements IconCategory {
			private ParticleEffect particleEffect;
			private float[] times, coolDown;
			private long[] cdStart;
			private Texture[] icons, iconsHD;
			
			public BasicIconCategory(Texture[] icons, Texture[] iconsHD){
				// Cooldown state is sized by the HD icon array, one entry for each id.
				coolDown = new float[iconsHD.length];
				cdStart = new long[iconsHD.length];
				
				this.icons = icons;
				this.iconsHD = iconsHD;
			}
			
			public void drawIcon(SpriteBatch g, Slot slot, float x, float y){
				g.draw(icons[slot.contentId], x, y);
			}
			
			public void drawIconHD(SpriteBatch g, Slot slot, float x, float y){
				Texture t;
				float elapsed, cd;

				// While the stored fraction is above 0 it is recomputed from the elapsed time.
				// Example: a 4 s cooldown with 1 s gone gives cd 0.75, so h is three quarters of
				// the texture height. The region then starts h pixels down and covers only the
				// remaining quarter, which is drawn at full strength, so the visible part grows as
				// cd falls.
				if((cd=coolDown[slot.contentId]) > 0){
					elapsed = (System.currentTimeMillis()-cdStart[slot.contentId])/1000f;
					// Durations are read at contentId - 1, while cooldown state uses contentId
					// itself.
					cd = 1f - elapsed/times[slot.contentId-1];
					if(cd < 0)
						cd = 0;
					coolDown[slot.contentId] = cd;
					t = iconsHD[slot.contentId];
					textureRegion.setRegion(t);
					int h = (int)(t.getHeight()*cd);
					textureRegion.setRegion(0, h, t.getWidth(), t.getHeight()-h);
					g.draw(textureRegion, x, y);
					
					//Draw ICON with Alpha
					g.setColor(1, 1, 1, .35f);
					// The particle effect runs only in the last 30% of the cooldown.
					if(cd < .3 && particleEffect != null){
						particleEffect.setPosition(GUI.fit2Density(30)+x, GUI.fit2Density(30)+y);
						particleEffect.update(Gdx.graphics.getDeltaTime());
						particleEffect.draw(g);
					}
				}
				// The whole icon is drawn on top, at 0.35 alpha during a cooldown and opaque
				// otherwise.
				g.draw(iconsHD[slot.contentId], x, y);
				g.setColor(1, 1, 1, 1);
			}
			
			public void drawIcon(SpriteBatch g, short id, float x, float y){
				g.draw(icons[id], x, y);
			}
			
			public Texture getIcon(int id){
				return GUI.isLowDensity() ? icons[id] : iconsHD[id];
			}

			@Override
			public void setCoolDown(float[] timeRef, int id) {
				// One durations array is stored for the whole category, replaced by each call
				// whatever the id.
				times = timeRef;
				cdStart[id] = System.currentTimeMillis();
				coolDown[id] = 1f;
			}
			
			@Override
			public float getCoolDown(short contentId) {
				return coolDown[contentId];
			}
			@Override
			public void registerCoolDownEffect(ParticleEffect particleEffect) {
				this.particleEffect = particleEffect;
			}
		}
		
		public static interface IconCategory {
			void drawIcon(SpriteBatch g, Slot slot, float x, float y);
			void drawIconHD(SpriteBatch g, Slot slot, float x, float y);
			void drawIcon(SpriteBatch g, short id, float x, float y);
			Texture getIcon(int id);
			void setCoolDown(float[] timeRef, int id);
			float getCoolDown(short contentId);
			void registerCoolDownEffect(ParticleEffect particleEffect);
		}
	}
}
