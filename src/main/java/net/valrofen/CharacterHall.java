/*
 * Builds the character hall: create() loads the shared game assets one step per call and returns
 * the fraction loaded, then initHall prepares the preview. render() either shows the new-character
 * form with a 3D preview model or, for an existing character, joins its last map once. The
 * anonymous SGUI ui builds the form (class arrows, skin slider, three balanced stat sliders, enter
 * and dice buttons) and writes the chosen values into Client.instance.character before encoding
 * and sending it to the server. Loaded textures, models, poses, effects, hot classes and scripts
 * are kept in public static fields. Render needs charactersModels filled for the current model and
 * skin.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import net.ce.BobLoader;
import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.gfx.Anim3D;
import net.ce.gfx.BAnim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.Extension3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.ce.tool.FSQLoader;
import net.britenix.util.LRUMap;
import net.valrofen.common.Equipment;
import net.valrofen.common.SkillCfg;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.GameHelper;
import net.valrofen.util.HotClass;
import net.valrofen.util.InputManager;
import net.valrofen.util.SocialInitiator;
import net.valrofen.util.SoundHandler;

public class CharacterHall extends S3DScene {
	/**
	 * Shared map that loadHotClazz empties after each reload of the hot classes.
	 */
	public static HashMap<String, Object> context = new HashMap<String, Object>();
	/**
	 * Starting value of angle, which render copies into the preview model's rotation every frame.
	 */
	protected static final float ANGLE = 180;
	/**
	 * Lets an existing character join its last map on the first render only.
	 */
	private boolean first = true;
	protected float angle = ANGLE;
	Texture bg, cloud;
	GLayer form;
	private GFrame gFrame,sFrame;
	private Table frameStat;
	float d;
	/**
	 * Scale factor computed in ui.create from crop, aspect ratio and scaling. Loaded character and
	 * equipment models are resized by it (0.63 or 0.39 times it by class parity), and the plate by
	 * 2.5 times it.
	 */
	float resFix;
	/**
	 * render sets this to false only for its first ui.render pass, so slideBG draws the frame
	 * backgrounds once per frame and not again over the 3D model.
	 */
	boolean hideBG = false;
	public String[] runesPngs;
	public String[] itemsPngs;
	public String[] equipmentPngs;
	/**
	 * Suffix of the high-resolution icon files. The matching low-resolution name is derived by
	 * replacing it with ".png", so initPngs must set it before any icon is loaded.
	 */
	public static String hdExt = ".hd.png";
	public static HotClass[] hotClasses;
	public static PScript[] hotScripts;
	public static PScript[] hotItems;
	public static Texture[] allRunes;
	public static Texture[] allRunesHD;
	public static Texture[] allItems;
	public static Texture[] allItemsHD;
	public static Texture[] allEquipments;
	public static Texture[] allEquipmentsHD;
	public static Anim3D[] allEquipmentObjs;
	public static Anim3D[][] charactersModels;
	/**
	 * Number of character classes. Class indices wrap around within 0..CLAZZ_NUM-1.
	 */
	public static int CLAZZ_NUM = 2;
	/**
	 * Stays -1 until counted from the char<N>.fsq files. Skins are split across two classes, so
	 * each class has SKIN_NUM/2 skins; for example 6 files give 3 skins per class.
	 */
	public static int SKIN_NUM = -1;
	public static Obj3D carpet, cage;
	/**
	 * Idle poses indexed by class and skin, filled in the last loading step.
	 */
	public static float[][][][] afks;
	public static float[][][][][] charactersSkulls;
	public static Texture shine;
	public static GTexture gritz;
	public Anim3D[] noobEquipmentHallObjs;
	public static Anim3D lootTemplate;
	public static LRUMap<String, GTexture> avatars;
	public static Fx3D[] fxs;
	public static Fx3D upFX;
	public static Fx3D bloodFX;
	public static Fx3D pyroFX;
	public static Fx3D bubbleFX;
	public static Fx3D cometFX;
	public static Fx3D middleFX;
	public static Fx3D rainFX;
	public static Fx3D splashFX;
	public static Fx3D waveFX;
	public static Fx3D arrowFX;
	public static GTexture avatar;
	public static Fx3D hpFX;
	public static SoundHandler soundHandler;
	public static PaddedIcons.IconCatalog iconCatalog;
	public static byte[] skillGrid;
	/**
	 * When false, create() clears the static assets through resetHall before loading. resetHall
	 * and the final loading step both set it to true.
	 */
	public static boolean initialized;
	/**
	 * When this equals the current user, the hall re-stats an existing character. Class cycling is
	 * blocked, equipment is not reset, and the enter button rejoins the character's last map and
	 * spawn.
	 */
	public static String restatUSR;

	/**
	 * Form GUI sized to the client's zoomed dimensions. Its fields and helpers exist only for the
	 * character creation form.
	 */
	SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(),false) {
		// Slider width, set in create to fit2Screen(120) plus whatever fit2Screen adds to the
		// label width.
		int ATTR_LENTGH;
		static final int ATTR_SPACING = 20;
		int ATTR_LBL = 70;
		Table table;
		Attribute skinSlider;
		Stat[] statBalance;

		@Override
		public void render() {
			if (newCharacter) {
				float bw = random.width+go.width+5;
				bw /= 2;
				float xOff = sFrame.width/2 + sFrame.x - bw +12;
				random.x = xOff;
				random.y = sFrame.y-random.height/2+5;
				go.x = random.width+xOff+5;
				go.y = sFrame.y-go.height/2+5;
				super.render();
			}else {
				Client.instance.checkForward();
				super.doForward();
			}
		}

		@Override
		public void leave(Client.Spot spot) {
			// Stores the current form values in the character before moving to another spot.
			updateCharacter();
			Client.instance.goSpot(spot);
		}

		// Copies the last value of each stat into the character: statBalance[0] goes to speed with
		// a +40 offset (10 becomes 50), [1] to health and [2] to mental. Slot 0 of inventory 0
		// then holds one item of type 3 whose id is the class model.
		private void updateCharacter() {
			// statBalance
			Client.instance.character.mental = statBalance[2].last;
			Client.instance.character.speed = statBalance[0].last + 40.0f;
			Client.instance.character.health = statBalance[1].last;
			// build equipment
			Client.instance.character.inventories[0].itemCount = 1;
			Client.instance.character.inventories[0].itemId = Client.instance.character.model;
			Client.instance.character.inventories[0].itemType = 3;
		}

		@Override
		public void create() {
			// SKIN_NUM is counted once and then reused by later halls.
			if (SKIN_NUM == -1) {
				SKIN_NUM = countNumOfSkin();
			}
			SocialInitiator.connect();
			Client.instance.invited = false;
			Client.instance.joining = false;
			Client.instance.application = 0;
			// The slider grows by the same amount fit2Screen adds to the label width, so slider
			// and label scale together.
			ATTR_LENTGH = fit2Screen(120)+(fit2Screen(ATTR_LBL)-ATTR_LBL);

			// With an aspect ratio of exactly 0.666 and scaling 0, resFix is 0.24. Each unit of
			// scaling adds 0.01, and aspect distance times cropY subtracts 0.0015 per unit.
			resFix = 0.24f -(cropY*Math.abs(aspectRatio-0.666f)*0.0015f) + (scaling*0.01f);
			table = new Table();
			table.height = height();
			table.padTop(fit2Screen(-80));
			// All three stats start at 10 of 20, a total of 30. Both the dice and the stat
			// balancing keep this total.
			float SIV = 10, DIV = 10, AIV = 10;
			// The form, frames and background are built only in register mode.
			if (LoginSpot.registerMode) {
				buildLook();
				Table turnT = buildTurnButtons();
				statBalance = new Stat[] { new Stat("gui.label.speed", skin, SIV),
						new Stat("gui.label.defense", skin, DIV),
						new Stat("gui.label.attack", skin, AIV) };
				buildCtrlButtons();
				// Navigable takes its arguments in the order up, down, right, left. Stats chain
				// vertically from the skin label down to the enter button, and left/right stay on
				// the same stat.
				statBalance[0].nav = new Navigable(skinSlider.label, statBalance[1].label, statBalance[0].label, statBalance[0].label);
				statBalance[1].nav = new Navigable(statBalance[0].label, statBalance[2].label, statBalance[1].label, statBalance[1].label);
				statBalance[2].nav = new Navigable(statBalance[1].label, go, statBalance[0].label, statBalance[0].label);
				skinSlider.nav = new Navigable(go, statBalance[0].label, clazzLabel, clazzLabel);

				table.width = width()/2-getWiderStatLabel()/2;
				
				Table frameT = new Table();
				frameT.width = width();
				frameT.height = height();
				frameT.padTop(fit2Screen(5));
				frameT.padLeft(fit2Screen(205));
				gFrame = new GFrame(0,0,fit2Screen(220),fit2Screen(265));
				frameT.add(gFrame);
				frameStat = new Table();
				frameStat.width = width();
				frameStat.height = height();
				frameStat.padTop(fit2Screen(5));
				frameStat.padLeft(fit2Screen(-225));

				table.padLeft(fit2Screen(-210));
				table.width = frameStat.width;
				sFrame = new GFrame(0,0,fit2Screen(195),fit2Screen(265));
				frameStat.add(sFrame);
				
				// Draws the two frame backgrounds plus a cloud strip. cx advances one pixel every
				// 0.1 s and wraps after 197, so a 197-pixel-wide window slides across the cloud
				// texture. hit returns null so the actor never captures input.
				slideBG = new Actor(){
					int cx,cy;
					float dt;
					
					@Override
					public void draw(SpriteBatch batch, float parentAlpha) {
						if (!hideBG) {						
							dt+=Gdx.graphics.getDeltaTime();
							if (dt>0.1) {
								cx++;
								dt = 0;
								if(cx> 197){
									cx = 0;
								}
							}
							TextureRegion tr = new TextureRegion(cloud,cx,cy,197,cloud.getHeight());
							batch.draw(ch_l,sFrame.x+13,sFrame.y+37,sFrame.width,sFrame.height-20);
							batch.draw(ch_r,gFrame.x+13,sFrame.y+37,gFrame.width,gFrame.height-20);
							batch.draw(tr,sFrame.x+13,sFrame.y+37+sFrame.height/2,sFrame.width,sFrame.height/2-20);
							batch.draw(tr,gFrame.x+13,sFrame.y+37+sFrame.height/2,gFrame.width,gFrame.height/2-20);
						}
					}

					@Override
					public Actor hit(float x, float y) {
						return null;
					}
				};
				// Layer order puts the background actor first, under the buttons, tables and
				// frames.
				form = new GLayer(slideBG,turnT,table,go,random,frameT,frameStat);
				form.attach(this);
			}
		}

		// Returns the widest stat label text, or 0 when there are no stats.
		private float getWiderStatLabel() {
			float ret = 0f;
			for(Stat stat: statBalance){
				ret = Math.max(ret, stat.label.getTextBounds().width);
			}
			return ret;
		}

		private void buildLook() {
			// Slider range 0..SKIN_NUM/2-1 in steps of 1, one position per skin of a class. On
			// change the value is stored as the character's skin, and the preview is rebuilt only
			// when the value differs from the previous skin.
			skinSlider = new Attribute("gui.label.skin", 0, ((int) SKIN_NUM/2)-1, 1,skin){
				@Override
				protected void doOnChange(float value) {
					short prevVal = Client.instance.character.skin;
					Client.instance.character.skin = (short) (byte) value;
					slide.setValue(Client.instance.character.skin);
					if(prevVal!=value){
						startUpCharacter();
					}
					setSaveMode(true);
				}
			};
			table.row();
			table.add().height(fit2Screen(ATTR_SPACING));
			table.row();
			skinSlider.slide.setValue(Client.instance.character.skin);
			table.row();
			table.add(skinSlider.slide).width(ATTR_LENTGH);
			table.add(skinSlider.label).width(ATTR_LBL);
		}

		private void buildCtrlButtons() {
			// Enter button. Both branches encode the character with its model and send it, then
			// clear the modified flag before joining. Re-statting rejoins lastMap/lastSpawn and
			// keeps the inventory. A new character goes through updateCharacter and joins the
			// fixed map and spawn given here.
			go = new BrowsableButton(I18N.getGUILabel("gui.button.enter"),skin){
				@Override
				public Browsable goLeft() {
					return clazzLabel;
				}
				
				@Override
				public Browsable goRight() {
					return random;
				}
				
				@Override
				public Browsable goUp() {
					return statBalance[2].label;
				}
				
				@Override
				public Browsable goDown() {
					return skinSlider.label;
				}

				@Override
				public void action() {
					if(Client.instance.user.equals(restatUSR)){
						restatUSR = null;
						// statBalance
						Client.instance.character.mental = statBalance[2].last;
						Client.instance.character.speed = statBalance[0].last + 40.0f;
						Client.instance.character.health = statBalance[1].last;
						MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
						Client2ServerEncoder.instance.character(msg.buffer, Client.instance.character, (byte) Client.instance.character.model);
						Client.instance.sendMsg(msg);
						Client.instance.characterModified = false;
						Client.instance.joinGame(Client.instance.character.lastMap,Client.instance.character.lastSpawn);
					}else {
						updateCharacter();
						MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
						Client2ServerEncoder.instance.character(msg.buffer, Client.instance.character, (byte) Client.instance.character.model);
						Client.instance.sendMsg(msg);
						Client.instance.characterModified = false;
						Client.instance.joinGame((byte)11,(byte)0);
					}
				}
			};
			// Dice button that derives every choice from the current milliseconds r. An odd r
			// advances the class, skin is r % (SKIN_NUM/2), v2 and v3 fall in 7..12, and v4 = 30 -
			// v2 - v3 falls in 6..18. Example with r = 1000007 and 3 skins per class: next class,
			// skin 2, v2 12, v3 11, v4 7.
			random = new BrowsableIconButton(Client.instance.dice){
				@Override
				public Browsable goLeft() {
					return go;
				}

				@Override
				public Browsable goRight() {
					return clazzLabel;
				}

				@Override
				public Browsable goUp() {
					return statBalance[2].label;
				}

				@Override
				public Browsable goDown() {
					return skinSlider.label;
				}

				@Override
				public void action() {
					long r = System.currentTimeMillis();
					if (r % 2 == 1) {
						nextClazz();
					}
					short v1 = (short) (r % ((int) SKIN_NUM/2));
					short v2 = (short) ((r / 3) % 6 + 7);
					short v3 = (short) ((r / 7) % 6 + 7);
					short v4 = (short) (30 - (v2 + v3));
					skinSlider.slide.setValue(v1);
					statBalance[0].slide.setValue(v2);
					statBalance[1].slide.setValue(v3);
					statBalance[2].slide.setValue(v4);
					// last is set directly, so the stored stats match the sliders and sum to 30.
					statBalance[0].last = v2;
					statBalance[1].last = v3;
					statBalance[2].last = v4;
					Client.instance.character.skin = v1;
					startUpCharacter();
					setSaveMode(true);
				}
			};
		}

		// Builds two tables with the same padding. The returned one holds the arrow buttons 100 px
		// apart and goes into the form layer. The other holds the class label and is added
		// straight to the GUI.
		private Table buildTurnButtons() {
			Table clazzT = new Table();
			clazzT.width = width();
			clazzT.height = height();
			clazzT.padTop(fit2Screen(260));
			clazzT.padLeft(fit2Screen(227));
			
			Table clazzL = new Table();
			clazzL.width = width();
			clazzL.height = height();
			clazzL.padTop(fit2Screen(260));
			clazzL.padLeft(fit2Screen(227));

			prevClazz = new Button(new TextureRegion(Client.buttonLeftTexture),
					new TextureRegion(Client.buttonLeftPushedTexture));
			nextClazz = new Button(new TextureRegion(Client.buttonRightTexture),
					new TextureRegion(Client.buttonRightPushedTexture));
			clazzLabel = new BrowsableLabel("clazz." + Client.instance.character.model,skin.getStyle(Label.LabelStyle.class)){
				@Override
				public Browsable goLeft() {
					return random;
				}

				@Override
				public Browsable goRight() {
					return go;
				}

				@Override
				public Browsable goUp() {
					// Up and down return the label itself, so vertical navigation stays on the
					// class selector.
					return this;
				}

				@Override
				public Browsable goDown() {
					return this;
				}

				@Override
				public void action1() {
					previousClazz();
				}

				@Override
				public void action2() {
					nextClazz();
				}
			};
			clazzT.add(prevClazz).space(fit2Screen(100));
			clazzL.add(clazzLabel);
			prevClazz.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					previousClazz();
				}
			});
			nextClazz.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					nextClazz();
				}
			});
			clazzT.add(nextClazz);
			
			addActor(clazzL);
			
			return clazzT;
		}

		// Stat slider over 0..20 in 0.5 steps. Ids come from statIdx in order of construction, so
		// they match the statBalance indices 0, 1 and 2 used by the balancing loop.
		class Stat extends Attribute {

			float last;
			int id;

			public Stat(String name, Skin skin, float value) {
				super(name, 0, 20, 0.5f,skin);
				slide.setRange(0, 20);
				slide.setValue(value);
				last = slide.getValue();
				
				table.row();
				table.add().height(GUI.fit2Screen(ATTR_SPACING));
				table.row();
				table.add(slide).width(ATTR_LENTGH);
				table.add(label).width(ATTR_LBL);
				id = statIdx++;
			}

			@Override
			protected void doOnChange(float value) {
				// Counts the change in half-steps with opposite sign; raising a stat from 10 to 11
				// gives (10-11)/0.5 = -2, so step is -0.5. The other stats then absorb the
				// difference so the total stays 30.
				int pts2dispatch = (int) ((last - value) / 0.5f);
				float step;
				if (pts2dispatch > 0) {
					step = 0.5f;
				} else {
					step = -0.5f;
				}
				if (pts2dispatch != 0) {
					// spread the difference over the other stats, one step at a time
					while (pts2dispatch != 0) {
						// Spreads round-robin over the other stats, skipping this stat's own id
						// and any stat whose new value would reach 0 or 20. dispatchStatRollingId
						// persists between calls, so successive changes start at different stats.
						if (dispatchStatRollingId != id) {
							float newVal = statBalance[dispatchStatRollingId].last + step;
							if (
									(newVal > 0)
									&&
									(newVal < 20)
									) {
								statBalance[dispatchStatRollingId].slide
								.setValue(newVal);
								statBalance[dispatchStatRollingId].last = newVal;
								// The compound assignment narrows back to int, truncating toward
								// zero, so each dispatched half-step reduces the count by exactly
								// one; for example -2 becomes -1.5, then -1.
								pts2dispatch -= step;
							}
						}
						dispatchStatRollingId++;
						if (dispatchStatRollingId == statBalance.length) {
							dispatchStatRollingId = 0;
						}
					}
				}
				// Records the accepted value, which the next change measures against.
				last = value;
				setSaveMode(true);
			}
		}

		// Next id handed to a new Stat.
		int statIdx = 0;
		// Next stat to receive a dispatched half-step, cycling 0..statBalance.length-1.
		int dispatchStatRollingId = 0;

		// Advances the class and wraps to 0 after CLAZZ_NUM-1; previousClazz wraps the other way.
		// Both do nothing while re-statting.
		private void nextClazz() {
			if (restatUSR==null) {
				if (Client.instance.character.model == (CLAZZ_NUM-1)) {
					Client.instance.character.model = 0;
				} else {
					Client.instance.character.model++;
				}
				changeClazz(Client.instance.character.model);
			}
		}

		private void previousClazz() {
			if (restatUSR==null) {
				if (Client.instance.character.model == 0) {
					Client.instance.character.model = (short) (CLAZZ_NUM-1);
				} else {
					Client.instance.character.model--;
				}
				changeClazz(Client.instance.character.model);
			}
		}

		// Relabels the class, rebuilds the preview and marks the character modified. Equipment
		// slot 0 then gets the allEquipments entry whose index equals the class index.
		private void changeClazz(int clazzIdx) {
			// clazz
			clazzLabel.setText(I18N.getGUILabel("clazz." + clazzIdx));
			startUpCharacter();
			setSaveMode(true);
			// equip
			Client.instance.character.equipments[0] = Equipment.allEquipments.get(clazzIdx);
			Client.instance.character.setEquipmentLocation((short) 0, (byte) 0);
		}
	};

	/**
	 * Pairs a slider with a keypad-browsable label. The label's action1 raises the value by one
	 * step and action2 lowers it, each only if the result stays within min..max, and both call
	 * doOnChange directly. Dragging the slider reaches doOnChange through its listener.
	 */
	public abstract class Attribute {
		Navigable nav;
		Slider slide;
		BrowsableLabel label;

		Attribute(String name, float min, float max, final float step,Skin skin) {
			slide = new Slider(min, max, step, skin);
			label = new BrowsableLabel(name,skin.getStyle(Label.LabelStyle.class)){
				@Override
				public Browsable goLeft() {
					return nav.left;
				}
				
				@Override
				public Browsable goRight() {
					return nav.right;
				}
				
				@Override
				public Browsable goUp() {
					return nav.up;
				}
				
				@Override
				public Browsable goDown() {
					return nav.down;
				}

				@Override
				public void action1() {
					float val = slide.getValue()+step;
					if(val<=max){
						slide.setValue(val);
						doOnChange(val);
					}
				}

				@Override
				public void action2() {
					float val = slide.getValue()-step;
					if(val>=min){
						slide.setValue(val);
						doOnChange(val);
					}
				}
			};
			slide.setValueChangedListener(new Slider.ValueChangedListener() {
				@Override
				public void changed(Slider slider, float value) {
					doOnChange(value);
				}
			});
		}

		protected abstract void doOnChange(float value);
	}
	
	/**
	 * Neighbour targets for keypad navigation from an attribute label.
	 */
	class Navigable {
		Browsable up, down, right, left;
		public Navigable(Browsable up, Browsable down,
				Browsable right, Browsable left) {
			this.up = up;
			this.down = down;
			this.right = right;
			this.left = left;
		}
	}

	int loadingStep = -1;
	static float COMPLETE;
	public boolean newCharacter;

	/**
	 * Registers the form GUI and a game input controller on the multiplexer. Focus starts on the
	 * enter button.
	 */
	public CharacterHall(InputMultiplexer im,boolean newCharacter) {
		this.newCharacter = newCharacter;
		im.addProcessor(ui);
		GameInputController ic = new GameInputController();
		InputManager.add(im, ic);
		ic.focus.widget = go;
		ui.addActor(ic.focus);
	}

	/**
	 * Loads class bytes from an asset file named after the class with every '$' replaced by '_';
	 * for example HotClazz0$1 reads HotClazz0_1.class.
	 */
	private final ClassLoader cl = new ClassLoader() {
		@Override
		public Class findClass(String name) {
			byte[] b = loadClassData(name);
			return defineClass(name, b, 0, b.length);
		}

		private byte[] loadClassData(String name) {
			FileHandle fh = CE.getAssetFileHandle((name
					.indexOf("$") != -1 ? name.replaceAll("\\$", "_")
					: name) + ".class");
			return fh.readBytes();
		}
	};
	private int si = 0;

	/**
	 * Loads the shared effects from the home folder, then picks ".hd.png" on low-density screens
	 * and ".xd.png" otherwise. It lists rune, item and equipment icons and sizes their texture
	 * arrays. It also allocates SKIN_NUM/2 model slots per class and one effect and one sound slot
	 * per rune.
	 */
	private void initPngs() throws IOException {
		upFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "UP.fx"),true);
		upFX.animTemplate.resizeXY(0.5f);
		bloodFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "blood.fx"),true);
		pyroFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "pyro.fx"),true);
		bubbleFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "buble.fx"),true);
		middleFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "middle.fx"),true);
		rainFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "rain.fx"),false);
		splashFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "splash.fx"),(byte)2);
		cometFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "comet.fx"),(byte)2);
		waveFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "wave.fx"),false);
		arrowFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "fire.fx"),true);
		hpFX = new Fx3D(Gdx.files.external(CE.getHome() + File.separator + "hp.fx"),false);
		if (GUI.isLowDensity()) {
			hdExt = ".hd.png";
		} else {
			hdExt = ".xd.png";
		}
		runesPngs = initIcons(0, "rune_",hdExt);
		allRunesHD = new Texture[runesPngs.length];
		allRunes = new Texture[runesPngs.length];
		itemsPngs = initIcons(0, "item_",hdExt);
		allItemsHD = new Texture[itemsPngs.length];
		allItems = new Texture[itemsPngs.length];
		equipmentPngs = initIcons(false, 0, "equip_",hdExt);
		allEquipmentsHD = new Texture[equipmentPngs.length];
		allEquipments = new Texture[equipmentPngs.length];
		byte numOfChar = (byte) (initIcons(1, "char", ".fsq").length);
		byte skinCount = (byte) SKIN_NUM;
		charactersModels = new Anim3D[CLAZZ_NUM][skinCount/2];
		charactersSkulls = new float[CLAZZ_NUM][][][][];
		fxs = new Fx3D[runesPngs.length];
		soundHandler.fxSounds = new CESoundHandler.CESound[fxs.length];
		SKIN_NUM = skinCount;
	}

	/**
	 * Same listing as below, sorted numerically.
	 */
	private String[] initIcons(int ridx,String suffix, String fext) {
		return initIcons(true,ridx, suffix, fext);
	}
	
	/**
	 * Probes suffix+index from ridx upward and stops at the first missing file; for example rune_0
	 * and rune_1 present with rune_2 absent give two names. A ".sc" file for an index supplies the
	 * base name used instead. Sorting parses the text between suffix and extension as an int, so
	 * names must keep that numeric form.
	 */
	private String[] initIcons(boolean sort,int ridx,final String suffix, final String fext) {
		boolean more = true;
		List<String> rl = new ArrayList<>();
		final String root = CE.getHome()+File.separator;
		while (more) {
			String radi = suffix+ridx;
			String shortcut = root + radi+".sc";
			FileHandle fh = Gdx.files.external(shortcut);
			String name;
			if(fh.exists()){
				name = fh.readString()+fext;
			}else{
				name = radi+fext;
			}
			String base = root+name;
			if (Gdx.files.external(base).exists()) {
				rl.add(name);
			} else {
				more = false;
			}
			ridx++;
		}
		String[] pngs = new String[rl.size()];
		pngs = rl.toArray(pngs);
		if (sort) {
			// numeric order of the index between suffix and extension
			Arrays.sort(pngs, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int id1 = Integer.parseInt(o1.substring(suffix.length(),
						o1.length()-fext.length()));
					int id2 = Integer.parseInt(o2.substring(suffix.length(),
						o2.length()-fext.length()));
					return id1-id2;
				}
			});
		}
		return pngs;
	}

	@Override
	public float create() throws IOException {
		float ret;
		// Compared before the increment, so the call after the final step just reports completion.
		if (loadingStep == COMPLETE) {
			ret = 1;
		} else {
			if (LoginSpot.mapMode) {
				LoginSpot.circleIcon.dispose();
				LoginSpot.gamePad.dispose();
				LoginSpot.rightBumperIcon.dispose();
				LoginSpot.leftBumperIcon.dispose();
				LoginSpot.leftTriggerIcon.dispose();
			}
			if (!initialized) {
				resetHall();
			}
			loadingStep++;
			// bg is null only on the first call, so textures, configuration files and the sound
			// handler load once.
			if (bg == null) {
				bg = GUI.loadTexture("bg");
				cloud = GUI.loadTexture("cloud");
				if(ch_r==null){
					ch_r = GUI.loadTexture("ch_R");
				}
				if(ch_l==null){
					ch_l = GUI.loadTexture("ch_L");
				}
				Equipment.loadAllFromCfgFile(CE.getAssetFileHandle("stats.cfg").read());
				SkillCfg.loadAllFromCfgFile(CE.getAssetFileHandle("skill.cfg").read());
				soundHandler = new SoundHandler();
				super.create();
			}
			// Step 0 also adds the icon counts to COMPLETE, so later progress fractions use the
			// full total.
			if (loadingStep == 0) {
				if (Client.card == null) {
					Client.card = CE.getAssetTexture("card");
					Client.cardS = CE.getAssetTexture("cardS");
					Client.cardWon = CE.getAssetTexture("card_won");
					Client.cardLost = CE.getAssetTexture("card_lost");
					Client.cardEmpty = CE.getAssetTexture("card_empty");
				}
				lootTemplate = GameHelper.loadLootAnim("mob0");
				afks = new float[CLAZZ_NUM][SKIN_NUM/2][][];
				carpet = Obj3D.loadFrom3da(CE.getAsset3DAHandler("carpet"));
				cage = Obj3D.loadFrom3da(CE.getAsset3DAHandler("cage"));
				shine = new Texture(Gdx.files.getFileHandle(CE.getHome()+File.separator+"garrow.fx.png",Files.FileType.External));
				if (GUI.isLowDensity()) {
					gritz = new GTexture(CE.getAssetFileHandle("gritz.png"));
				} else {
					gritz = new GTexture(CE.getAssetFileHandle("gritz.hd.png"));
				}
				avatars = new LRUMap<>(10);
				loadHotItems();
				loadHotScripts();
				loadHotClazz();
				Fx3D.init();
				initPngs();
				avatar = CE.getGAssetTexture("avatar",false);
				allEquipmentObjs = new Anim3D[equipmentPngs.length];
				noobEquipmentHallObjs = new Anim3D[equipmentPngs.length];
				COMPLETE += runesPngs.length + itemsPngs.length
						+ equipmentPngs.length;
				ret = loadingStep / COMPLETE;
			} else if (loadingStep <= CLAZZ_NUM) {
				// Step 1 loads the female skull into index 0, and step 2 the male skull into index
				// 1.
				int i = loadingStep - 1;
				try {
					if (i == 1) {
						charactersSkulls[1] = BobLoader
								.loadSkullAnim(CE.getAssetFileHandle("male.banim").file());
					} else {
						charactersSkulls[0] = BobLoader
								.loadSkullAnim(CE.getAssetFileHandle("female.banim").file());
					}
				} catch (Exception e) {
					throw new IOException("unable to load character skulls ", e);
				}
				ret = loadingStep / COMPLETE;
			} else if (loadingStep < (runesPngs.length) + (CLAZZ_NUM)) {
				ret = loadRune(loadingStep - CLAZZ_NUM - 1);
			}
			else {
				// The last rune shares this step with the first item, because the rune branch
				// above stops one short.
				if (loadingStep == (runesPngs.length) + (CLAZZ_NUM)) {
					loadRune(loadingStep - CLAZZ_NUM - 1);
				}
				upFX.front = true;
				if (loadingStep < (itemsPngs.length) + (runesPngs.length)
						+ (CLAZZ_NUM)) {
					int i = loadingStep - CLAZZ_NUM - (runesPngs.length);
					allItemsHD[i] = new Texture(
							CE.getAssetFileHandle(itemsPngs[i]));
					// The low-resolution variant is the same name with hdExt replaced by ".png".
					allItems[i] = new Texture(CE.getAssetFileHandle(itemsPngs[i].replaceAll(hdExt, ".png")));
					ret = loadingStep / COMPLETE;
				} else if (loadingStep < (equipmentPngs.length)
						+ (itemsPngs.length) + (runesPngs.length) + (CLAZZ_NUM)) {
					int i = loadingStep - CLAZZ_NUM - (runesPngs.length)
							- (itemsPngs.length);
					allEquipmentsHD[i] = new Texture(CE
							.getAssetFileHandle(equipmentPngs[i]));
					allEquipments[i] = new Texture(CE
							.getAssetFileHandle(equipmentPngs[i].replaceAll(hdExt, ".png")));
					FileHandle fh = CE.getAssetFSQHandler("equip_" + i);
					// Equipment without an fsq file keeps a null model. The skull and scale follow
					// the parity of the equipment index.
					if (fh.file().exists()) {
						allEquipmentObjs[i] = FSQLoader.loadModel(fh.file().getAbsolutePath(), charactersSkulls[i%2]);
						if (i % 2 == 1) {
							allEquipmentObjs[i].resize(resFix*0.63f);
						} else {
							allEquipmentObjs[i].resize(resFix*0.39f);
						}
					}
					ret = loadingStep / COMPLETE;
				} else if (loadingStep < COMPLETE) {
					int idx = loadingStep
							- (runesPngs.length)
							- (itemsPngs.length)- CLAZZ_NUM
							- (equipmentPngs.length);
					Log.log("loading skins and avatars #" + idx, Level.INFO);
					// Skin files alternate classes, so idx % 2 picks the class and idx / 2 the
					// skin; the file number is idx + 1. For example idx 3 loads char4.fsq as class
					// 1, skin 1.
					int cs = idx % 2;
					int cm = idx / 2;
					charactersModels[cs][cm] = FSQLoader
							.loadModel(CE.getAssetFileHandle(
									"char" + (idx + 1) + ".fsq").file().getAbsolutePath(),
									charactersSkulls[cs]);
					if (cs == 1) {
						charactersModels[cs][cm].resize(resFix*0.63f);
					} else {
						charactersModels[cs][cm].resize(resFix*0.39f);
					}
					ret = loadingStep / COMPLETE;
				} else {
					final int hsn = SKIN_NUM / 2;
					for (int i = 0; i < hsn; i++) {
						// Poses cycle through three files per class, so skin 3 reuses pose 0.
						final int ii = i%3;
						afks[0][i] = BAnim3D.getPoseFromFile(CE.getAssetFileHandle("afk_0_"+ii+".banim").file());
						afks[1][i] = BAnim3D.getPoseFromFile(CE.getAssetFileHandle("afk_1_"+ii+".banim").file());
					}
					// all resource are loaded so start-up SGUI and hall
					initHall();
					initialized = true;
					ret = loadingStep/ COMPLETE;
				}
			}
		}
		return ret;
	}

	/**
	 * Loads HotClazz0, HotClazz1 and so on until a class file is missing. On Android it first
	 * tries a DexClassLoader built by reflection over classes.jar and falls back to cl. A class
	 * that fails to load is logged and left out, so later classes move down one index; initHall
	 * calls hotClasses[2].
	 */
	private void loadHotClazz() {
		int i = 0;
		String cn = "HotClazz0";
		FileHandle fh = CE.getAssetFileHandle(cn + ".class");
		ArrayList<HotClass> list = new ArrayList<>();
		for (; fh.exists(); fh = CE
				.getAssetFileHandle(cn + ".class")) {
			try {
				Class<?> c;
				if (GUI.android) {
					try {
						Class<?> dcl = Class
								.forName("dalvik.system.DexClassLoader");
						Class<?>[] dclp = new Class[] { String.class, String.class, String.class, ClassLoader.class };
						Constructor<?> cons = dcl
								.getConstructor(dclp);
						c = Class.forName(cn, true,
								(ClassLoader) cons.newInstance(
										CE.getAssetFileHandle("classes.jar").file().getAbsolutePath(),
										Client.dexCache.getAbsolutePath(), null, Thread
												.currentThread()
												.getContextClassLoader()));
					} catch (Exception e) {
						e.printStackTrace();
						c = cl.loadClass(cn);
					}
				} else {
					c = cl.loadClass(cn);
				}
				HotClass hc = (HotClass) c.newInstance();
				list.add(hc);
			} catch (Exception e) {
				Log.log("Hot class loading issue : "+cn, e, Level.SEVERE);
				e.printStackTrace();
			}
			cn = "HotClazz" + (++i);
		}
		hotClasses = new HotClass[list.size()];
		hotClasses = list.toArray(hotClasses);
		context.clear();
	}

	/**
	 * Reads hotscript_0.ps, hotscript_1.ps and so on, stopping at the first gap; loadHotItems does
	 * the same for hotitem files.
	 */
	private void loadHotScripts() {
		int i = 0;
		FileHandle fh = CE.getAssetFileHandle("hotscript_" + i + ".ps");
		ArrayList<PScript> list = new ArrayList<>();
		for (; fh.exists(); fh = CE.getAssetFileHandle("hotscript_"
				+ (++i) + ".ps")) {
			PScript p = new PScript(fh.readString());
			list.add(p);
		}
		hotScripts = new PScript[list.size()];
		hotScripts = list.toArray(hotScripts);
	}

	private void loadHotItems() {
		int i = 0;
		FileHandle fh = CE.getAssetFileHandle("hotitem_" + i + ".ps");
		ArrayList<PScript> list = new ArrayList<>();
		for (; fh.exists(); fh = CE.getAssetFileHandle("hotitem_"
				+ (++i) + ".ps")) {
			PScript p = new PScript(fh.readString());
			list.add(p);
		}
		hotItems = new PScript[list.size()];
		hotItems = list.toArray(hotItems);
	}

	/**
	 * Counts consecutive char1.fsq, char2.fsq… files in the home folder. If char1 to char6 exist,
	 * idx stops at 7 and 6 is returned; 0 is returned when char1 is absent.
	 */
	private int countNumOfSkin() {
		boolean more = true;
		short idx = 1;
		while (more) {
			String name = "char" + idx + ".fsq";
			if (!Gdx.files.external(CE.getHome()+File.separator+name).exists()) {
				break;
			}
			idx++;
		}
		return idx - 1;
	}

	/**
	 * Loads both textures and the effect for rune i. Building the effect leaves its sound name in
	 * Fx3D.sndName, which is loaded into the matching sound slot and then cleared so the next rune
	 * does not inherit it.
	 */
	private float loadRune(int i) throws IOException {
		allRunesHD[i] = new Texture(
				CE.getAssetFileHandle(runesPngs[i]));
		allRunes[i] = new Texture(CE.getAssetFileHandle(runesPngs[i].replaceAll(hdExt, ".png")));
		fxs[i] = new Fx3D(CE.getAssetFileHandle("rune_" + i + ".fx"),false);
		if (Fx3D.sndName != null) {
			soundHandler.fxSounds[i] = soundHandler.load(Fx3D.sndName);
		}
		Fx3D.sndName = null;
		return loadingStep / COMPLETE;
	}

	/**
	 * In new-character mode, loads the plate and, unless re-statting, equips the class's default
	 * equipment. The icon catalog takes its size from the first HD item, so at least one item icon
	 * must exist. Its four categories are runes, items, action icons and equipment, in that order.
	 */
	private void initHall() throws FileNotFoundException {
		if (newCharacter) {
			plate = GameHelper.loadUIObj("plate");
			plate.scale = resFix*2.5f;
			plate.resize();
			if (!Client.instance.user.equals(restatUSR)) {
				Client.instance.character.equipments[0] = Equipment.allEquipments
						.get(Client.instance.character.model);
				Client.instance.character.setEquipmentLocation((short) 0, (byte) 0);
			}
		}
		iconCatalog = new PaddedIcons.IconCatalog(allItemsHD[0].getWidth(),
			new PaddedIcons.IconCatalog.BasicIconCategory(allRunes,allRunesHD),
			new PaddedIcons.IconCatalog.OverlayCategory(allItems, allItemsHD, Client.lock),
			new PaddedIcons.IconCatalog.BasicIconCategory(Client.actionIcons,Client.actionIcons),
			new PaddedIcons.IconCatalog.OverlayCategory(allEquipments, allEquipmentsHD, Client.lock));
		if (plate != null) {
			plate.updateModel();
		}
		startUpCharacter();
		hotClasses[2].call();
	}

	/**
	 * Computed once from a pick ray through gFrame's centre, 1.5 units along the ray, and reused
	 * every frame.
	 */
	Vector3 characterLocation = null;
	boolean firstFrame = true;

	/**
	 * Only in register mode: unlocks the current class/skin model, attaches the class's equipment
	 * model as its extension, shows it and runs animation 0.
	 */
	private void startUpCharacter() {
		if (LoginSpot.registerMode) {
			charactersModels[Client.instance.character.model][Client.instance.character.skin].lock = false;
			charactersModels[Client.instance.character.model][Client.instance.character.skin].addExtension(new Extension3D[] {allEquipmentObjs[Equipment.getSkin(Client.instance.character.model)]});
			allEquipmentObjs[Equipment.getSkin(Client.instance.character.model)].alpha = 7.0f;
			charactersModels[Client.instance.character.model][Client.instance.character.skin]
			        .showExtension(0, true);
			charactersModels[Client.instance.character.model][Client.instance.character.skin].run(0);
		}
	}

	@Override
	public void render() {
		if (newCharacter) {
			super.render();

			Fx3D.bloomHandler.startCapture();

			hideBG = false;
			ui.render();
			hideBG = true;
			
			if (form.isAttached() && !ui.isForwarding()) {
				// In zoom mode the pick point is shifted by the zoom offsets, and its y is scaled
				// by 1.5 - ZOOM_RATIO instead of 1.5.
				if (characterLocation == null) {
					Ray ray;
					if (GUI.zoom) {
						ray = getController().cam.getPickRay(
								gFrame.getCenterX() - GUI.getXZoomOffset(),
								(int) ((gFrame.getCenterY() - GUI.getYZoomOffset()) * (1.5 - GUI.ZOOM_RATIO)));
					} else {
						ray = getController().cam.getPickRay(
								gFrame.getCenterX(),
								(int) (gFrame.getCenterY() * 1.5));
					}
					characterLocation = ray.getEndPoint(1.5f);
				}
				charactersModels[Client.instance.character.model][Client.instance.character.skin].x = characterLocation.x;
				charactersModels[Client.instance.character.model][Client.instance.character.skin].y = characterLocation.y + 0.3f;
				charactersModels[Client.instance.character.model][Client.instance.character.skin].z = characterLocation.z;
				charactersModels[Client.instance.character.model][Client.instance.character.skin].rotation = angle;
				// The light follows the camera and aims at the origin.
				light.position.set(cam.position.x, cam.position.y, cam.position.z);
				light.lookAt(0, 0, 0);
				light.normalizeUp();
				light.update();
				prepareRendering();
				shaders.begin(shaders.boneShader);
				charactersModels[Client.instance.character.model][Client.instance.character.skin].animateStickAndRender(shaders);
				shaders.end();
				shaders.begin(shaders.projTexShader);
				// The plate is placed once, since the model position comes from the cached
				// characterLocation.
				if (firstFrame) {
					plate.transform(charactersModels[Client.instance.character.model][Client.instance.character.skin].x, 
						charactersModels[Client.instance.character.model][Client.instance.character.skin].y, 
						charactersModels[Client.instance.character.model][Client.instance.character.skin].z, 
						angle, 
						1);
					firstFrame = false;
				}
				plate.render(shaders);
				shaders.projTexShader.end();
			}
			Fx3D.bloomHandler.render();
			ui.render();
		} else if(first) {
			first = false;
			Client.instance.joinGame(Client.instance.character.lastMap,Client.instance.character.lastSpawn);
		}else {
			super.render();
			ui.render();
		}
	}

	/**
	 * Clears the static asset references and seeds COMPLETE with SKIN_NUM + CLAZZ_NUM, the steps
	 * that do not depend on icon counts. Setting initialized here stops later create calls from
	 * resetting again.
	 */
	private static final void resetHall() {
		allItemsHD = null;
		allItems = null;
		allEquipmentsHD = null;
		allEquipments = null;
		allEquipmentObjs = null;
		allRunes = null;
		allRunesHD = null;
		charactersModels = null;
		afks = null;
		carpet = null;
		cage = null;
		charactersSkulls = null;
		shine = null;
		avatars = null;
		fxs = null;
		upFX = null;
		bloodFX = null;
		pyroFX = null;
		arrowFX = null;
		COMPLETE = SKIN_NUM + CLAZZ_NUM;
		initialized = true;
	}

	/**
	 * Marks the client's character as modified, or as saved when false.
	 */
	private void setSaveMode(boolean b) {
		Client.instance.characterModified = b;
	}

	/**
	 * Each release is wrapped separately so one failure does not skip the rest. The static asset
	 * arrays are not released here.
	 */
	@Override
	public void dispose() {
		if (noobEquipmentHallObjs != null) {
			try {
				for (Obj3D obj : noobEquipmentHallObjs)
					obj.disposeMesh();
			} catch (Exception e) {
			}
		}
		try {
			if (bg != null)
				bg.dispose();
		} catch (Exception e) {
		}
		try {
			if (cloud != null)
				cloud.dispose();
		} catch (Exception e) {
		}
		try {
			if (arkandia != null)
				arkandia.dispose();
		} catch (Exception e) {
		}
		try {
			if (ch_l != null)
				ch_l.dispose();
		} catch (Exception e) {
		}
		try {
			if (ch_r != null)
				ch_r.dispose();
		} catch (Exception e) {
		}
		try {
			if (plate != null) {
				plate.dispose();
				plate = null;
			}
		} catch (Exception e) {
		}
		try {
			super.dispose();
		} catch (Exception e) {
		}
	}

	@Override
	public GUI getGUI() {
		return ui;
	}

	BrowsableButton go;
	BrowsableIconButton random;
	BrowsableLabel clazzLabel;
	Button prevClazz, nextClazz;
	Actor slideBG;
	Texture ch_r, ch_l,arkandia;

	@Override
	protected SGUI getUI() {
		return ui;
	}

	Obj3D plate;

	/**
	 * For equipment with model 1 whose id parity differs from the class, uses the neighbouring
	 * entry: +1 for class 1, -1 otherwise. For example class 1 with id 4 uses entry 5. Returns a
	 * deep clone of that entry's model, indexed by its skin.
	 */
	public static Obj3D getEquipmentObj(short clazz, short contentId) {
		Equipment e = Equipment.allEquipments.get(contentId);
		if (e.model==1 && clazz != (contentId % 2)) {
			if (clazz == 1) {// male
				e = Equipment.allEquipments.get(contentId + 1);
			}else{
				e = Equipment.allEquipments.get(contentId - 1);
			}
		}
		return allEquipmentObjs[e.skin].deepClone();
	}
}
