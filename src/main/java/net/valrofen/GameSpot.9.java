package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.GLayer;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.britenix.CallBack;
import net.valrofen.common.Sale;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SlotBar;

public class GameSpot extends  S3DScene {

	private enum STEP {
		SOCIAL, EXTANIM, EXTBANIM, INIT,
		ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL,
		WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, 
		PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, 
		FX, FX_BONE, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, 
		TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, 
		FX_BORDER, ELECTRO, HALO,
		FX_DISCARD
	};

	public boolean  lookigShop=false;
	public static GameInputController ioCtrller;

	public final Control controls = new Control();


	public ClientMap gMap;
	public Obj3D pendingActionnable;
	public Label.LabelStyle stampStyle;

	public int mapOrientCorrectness,score;

	public Anim3D.ActionnableSentinel  actionnableActors = new Anim3D.ActionnableSentinel(true);
	
	public ChatAndTime chatAnTime;

	public GLayer gui;
	StatFrame statFrame;
	
	
	public class Control {



		public long lastHPotzUsed,lastMoonUsed,lastXPotzUsed;
		
		public PaddedIcons.Slot lastHPotzSlot=null,lastMoonStoneSlot=null,lastXPotzSlot=null;
		
		public MiniMap miniMap;

		public Actor dirPad;

		public Button attackButton;

		public Button autoSelection;

		public SlotBar inventorySlotBar;

		public SlotBar currentSlotBar;

		public SlotBar skillSlotBar;
		
		private final PickMeLater pickMeLater = new  PickMeLater();

		public CallBack inventoryBarBuilder, skillBarBuilder ;

		public boolean slotChanged=true,nearArrow;

		public void selectNextSlotbar(){
			selectSlotbar(currentSlotBar.next);
		}

		public void selectInventoryAndClearSkills(){
			// Switch to the inventory first, while currentSlotBar may still be the skill bar, and
			// only then drop it.
			selectSlotbar(inventorySlotBar);
			skillSlotBar = null;
			linkAllBars();
		}
		
		public void selectPreviousSlotbar(){
			selectSlotbar(currentSlotBar.previous);
		}

		public void selectSlotbar(SlotBar selected){

			// A null target is ignored, so next/previous on an unlinked bar does nothing. The old
			// bar is detached before the new one is attached.
			if( selected!=null){
				currentSlotBar.attach2UI(ui, false);
				currentSlotBar=selected;
				currentSlotBar.attach2UI(ui, true);
				slotChanged=true;		}	
		}

		public boolean isInPad(){
			float d1 = ( Gdx.input.getX()-ioCtrller.xCenter );
			float d2 = ( Gdx.input.getY()-ioCtrller.yCenter );
			// Touch counts as on the pad within a radius of 70 density-scaled px of the controller
			// centre.
			return Math.sqrt( d1*d1 + d2*d2 ) < GUI.fit2Density( 70 );
		}

		public Actor getPad() {
			return dirPad;
		}

		public float  getPadX() {
			return  dirPad.x;
		}
		public float getPadY() {
			// Converts the stage's bottom-up y to top-down screen y. With height 480, pad y 20 and
			// height 100, this gives 360.
			return  Gdx.graphics.getHeight() - ( dirPad.y + dirPad.height);
		}

		/**
		 * With no skill bar, the inventory's links become null and switching bars stops. With one,
		 * the two bars form a ring.
		 */
		void linkAllBars() {
			inventorySlotBar.next =  skillSlotBar;
			inventorySlotBar.previous = skillSlotBar;
			if (skillSlotBar !=null) {
				skillSlotBar.next = inventorySlotBar;
				skillSlotBar.previous = inventorySlotBar;
			}
		}

		public void nextSlot(){
			slotChanged=true;
			currentSlotBar.selectNextSlot();
		}
		public void previousSlot(){
			slotChanged=true;
			currentSlotBar.selectPreviousSlot();
		}

		/**
		 * Requires a pending useHPPotz, because lastHPotzSlot is null otherwise. It unlocks and
		 * forgets the slot.
		 */
		public void decreaseHPotzStock(){
			lastHPotzSlot.decreaseStock( (byte) 1);
			lastHPotzSlot.lock = false;
			lastHPotzSlot=null;
		}
		/**
		 * Requires a pending useMoonStone, because lastMoonStoneSlot is null otherwise.
		 */
		public void decreaseMoonStoneStock(){
			lastMoonStoneSlot.decreaseStock( (byte) 1);
			lastMoonStoneSlot.lock = false;
			lastMoonStoneSlot=null;
		}

		public boolean useHPPotz( final byte slotIdx ){
			boolean taken=true;

			final long time = System.currentTimeMillis();
			// Refused within 1000 ms of the last potion. The slot stays locked until
			// decreaseHPotzStock runs.
			if( time - lastHPotzUsed > 1000){
				lastHPotzSlot =currentSlotBar.slots[slotIdx];
				lastHPotzSlot.lock=true;
				lastHPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
			}else 				taken=false;
			return taken;
		}

		public boolean useXPPotz( final  byte slotIdx ){

			boolean taken=true;
			final  long time = System.currentTimeMillis();
			if( time - lastXPotzUsed > 1000){

				lastXPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
				Client.instance.useItem(slotIdx);
				statFrame.refreshStats();
				inventorySlotBar.slots[slotIdx].decreaseStock((byte) 1);
			}else 			
				taken=false;

			return taken;
		}

		public boolean useMoonStone(byte slotIdx ){
			boolean taken=true;

			final long time = System.currentTimeMillis();
			// Only a second use within the same millisecond is refused. There is no real cooldown,
			// unlike the 1000 ms potions.
			if( time - lastMoonUsed > 0){
				lastMoonStoneSlot =currentSlotBar.slots[slotIdx];
				lastMoonStoneSlot.lock=true;
				lastMoonUsed = time;
				CharacterHall.soundHandler.enhance.play();

			}else 				taken=false;

			return taken;
		}

		public void bought(  Sale sale, byte quantity ) {
			CharacterHall.soundHandler.cash.play();
			// Gems are adjusted locally by price times quantity. For example, 15 times 3 gives 45.
			final int price = sale.price * quantity;
			Client.instance.character.gems -= price;
			statFrame.refreshStats();
			inventorySlotBar.addToBar( sale.itemId, sale.itemType, quantity);

		}
		
		public void sold(  Sale sale, byte quantity ) {
			CharacterHall.soundHandler.cash.play();
			final int price = sale.price * quantity;
			Client.instance.character.gems += price;
			statFrame.refreshStats();
			inventorySlotBar.remove(sale.slotIdx, quantity);
			rebuildInventory();
		}

		public void showBuyDlg( short sellerId ) {
			// Opens only for the actor currently pending action. Either dialog choice clears
			// lookigShop and hides the dialog.
			if(sellerId == pendingActionnable.id){

				lookigShop=true;

				final BuyDialog buyDlg = new BuyDialog( Client.instance.getPlayerInfo(sellerId).shop.getSales() , stampStyle, Client.instance.getXCenter(),  Client.instance.getYCenter(),  ui,  gui  ){
					@Override
					protected void do2ndChoice() {
						lookigShop=false;
						show( false, ioCtrller);
					}
					@Override
					protected void do1stChoice() {
						lookigShop=false;
						show( false, ioCtrller );

					}
				};

				buyDlg.show( true, ioCtrller );
			}

		}

		public void unLockSales(Sale[] sales) {

			for( int i=0; i < sales.length; i++)
				inventorySlotBar.slots[sales[i].slotIdx].lock=false;

		}
		public void score() {
			if(skillSlotBar!=null)
				skillSlotBar.scored=true;
		}


		public void rebuildSkills() {
			skillBarBuilder.doWhenEnded();
			if( inventorySlotBar !=currentSlotBar){
				controls.currentSlotBar.attach2UI(ui, false);
				currentSlotBar =inventorySlotBar;
				controls.currentSlotBar.attach2UI(ui, true);
			}
			controls.linkAllBars();

		}

		public void rebuildInventory() {

			// Detach before the builder runs. Afterwards, whatever inventorySlotBar now holds is
			// attached.
			if( currentSlotBar == inventorySlotBar)
				currentSlotBar.attach2UI(ui, false);

			inventoryBarBuilder.doWhenEnded();

			controls.linkAllBars();
			currentSlotBar =inventorySlotBar;
			currentSlotBar.attach2UI(ui, true);
			slotChanged=true;
		}

		public void used(byte slot) {
			controls.currentSlotBar.slots[slot].decreaseStock( (byte) 1);
			controls.currentSlotBar.slots[slot].lock = false;
		}

		public void checkPostPonedPick(){
			
			// The pick stays pending while both adds return nonzero, so it is retried on each
			// later call.
			if( pickMeLater.todo && pickMeLater.count >0)
				if( 0 == inventorySlotBar.addToBar(pickMeLater.itemId, pickMeLater.type, pickMeLater.count)){
					pickMeLater.todo=false;
				}else if( 0 ==   inventorySlotBar.addToBarIfEmptySlot(pickMeLater.itemId, pickMeLater.type, pickMeLater.meta) )
					pickMeLater.todo=false;
				
		}

		/**
		 * Overwrites any earlier pending pick; only one pick is held.
		 */
		public void postPonePick(short itemId, byte slotTypeEquipment, byte meta,byte count) {
			pickMeLater.count=count;
			pickMeLater.todo=true;
			pickMeLater.itemId=itemId;
			pickMeLater.type=slotTypeEquipment;
			pickMeLater.meta = meta;

		}

		class PickMeLater{
			short  itemId;
			byte type;
			byte count;
			byte meta;
			boolean todo=false;
		}
	}

	class MiniMap extends Actor {

		int[] mapSize;
		int 	numOfRot=0;
		byte[][] map;

		public MiniMap() {}

		@Override
		public Actor hit(float x, float y) {
			return null;
		}

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			// Built lazily on the first draw, so gMap must be loaded by then. The matrix must have
			// at least one row.
			if( map==null ){
				map = gMap.getColMatrix();

				mapSize = new int[]{gMap.matrix.length, gMap.matrix[0].length};

				// Orientation maps to a rotation count: 0 gives 2, 2 gives 4, 3 gives 0, 5 gives
				// 2. It is computed once, because map stays cached after the first draw.
				if( mapOrientCorrectness>=3)
					numOfRot = mapOrientCorrectness-3;
				else
					numOfRot = mapOrientCorrectness+2;

				for( int i =0; i<numOfRot;i++)
					map = gMap.rotateColMatrixLeft(map);
			}


			// Each cell is 2.5 px. Rows step leftwards from x and columns step upwards from y.
			batch.setColor(1, 1, 1, 0.3f);
			for (int i = 0; i < map.length; i++)
				for (int j = 0; j < map[0].length; j++){
					if(map[i][j]>0)
						batch.draw(Client.fillTexture, (int)(x-i*2.5), (int)(y+ j*2.5));
				}

			batch.setColor(0.0f, 1.0f, 0.0f, 1.0f);
			if( ioCtrller.pointOfInterest!=null)
				drawPoint(batch, Client.pointTexture, ioCtrller.pointOfInterest);

			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			drawPoint(batch, Client.pointTexture, Client.instance.getPlayerInfo().anim);
			if(chatAnTime.teamMate1!=null && Client.instance.getPlayerInfo(chatAnTime.teamMate1.pId)!=null)
				drawPoint(batch, Client.buddyPtTexture, Client.instance.getPlayerInfo(chatAnTime.teamMate1.pId).anim);
			if(chatAnTime.teamMate2!=null && Client.instance.getPlayerInfo(chatAnTime.teamMate2.pId)!=null)
				drawPoint(batch, Client.buddyPtTexture, Client.instance.getPlayerInfo(chatAnTime.teamMate2.pId).anim);

			// The walk starts at the first actor after the sentinel and follows nextActionable
			// links.
			for( Obj3D act = actionnableActors.nextActionable; act.nextActionable!=null; act= act.nextActionable){
				short mid=act.getActionnablePrimayTarget();
				// only targets with an id in 1..59 are marked on the mini map
				if(  mid > 0 && mid < 60 ){
					drawPoint(batch, Client.interestPtTexture, act);
				}

			}
		}

		private void drawPoint(SpriteBatch batch, Texture t, Location l ) {
			int mapX,mapY;
			mapX = gMap.toMapCoord( l.x );
			mapY = gMap.toMapCoord( l.z );

			// rotate the point the same way the collision matrix was rotated
			for( int i=0; i<numOfRot; i++){
				// Each left rotation swaps the two dimensions, so mapSize alternates by i%2. With
				// mapSize {10,20} and point (2,5), one turn gives (4,2) and a second gives (17,4).
				int x=mapX;
				mapX=mapSize[i%2]-1-mapY;
				mapY=x;
			}
			batch.draw(t, (int) (x-mapX*2.5), (int) (y+mapY*2.5));
		}


	}



}
