/*
 * Builds the options screen: a two-column grid of key mappers, a volume slider, a rendering
 * checkbox, a window-mode button, and back, save and reset buttons, all linked through Browsable
 * goUp/goDown/goLeft/goRight. mapped() resets any other mapper holding the same code to -1, and
 * save only writes to Conf when no -1 is left. The anonymous SGUI's create fills keyMatrix and the
 * widget fields that navigation, checkCfg, updateCfg and render read, so all of them depend on it
 * having run. render rebuilds the three decorative frames from widget positions on every call.
 */
package net.valrofen;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GFrame;
import net.ce.gfx.GScene;
import net.britenix.util.StringUtil;
import net.valrofen.gui.SGUI;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;

public class OptionSpot implements GScene {

	Table buttons;
	GameInputController ic = null;
	GFrame frameKeys, frameOptions, frameCtrl;
	CheckBox minRendering;
	BrowsableLabel minRenderingLabel;
	Slider sound;
	BrowsableLabel soundLabel;
	BrowsableIconButton back, save, defaut;
	BrowsableButton screen;
	/**
	 * Indexed [column][row]: two columns, each holding half of the configured keys.
	 */
	KeyMapper keyMatrix[][];
	
	// index of the next key mapper placed into the grid
	int mapperIndex = 0;

	public OptionSpot(InputMultiplexer multiplexer) {

		multiplexer.addProcessor(ui);

		ic = new GameInputController();
		InputManager.add(multiplexer, ic);
		
		ic.focus.widget = soundLabel;
		ui.addActor(ic.focus);
	}

	private boolean checkCfg() {
		
		for(int j=0;j<keyMatrix.length;j++) {
			for(int k=0;k<keyMatrix[0].length;k++) {
				KeyMapper km = keyMatrix[j][k];
				// A code of -1 marks a mapper whose code was taken by another mapper in mapped();
				// saving is refused while any such mapper remains.
				if(km.button.code == "-1") {

					return false;
				}
			}
		}
		
		return true;
	}
	
	private void updateCfg() {

		for(int j=0;j<keyMatrix.length;j++) {
			for(int k=0;k<keyMatrix[0].length;k++) {

				KeyMapper km = keyMatrix[j][k];
				// Writes each mapper's code under its Conf key, then the volume and the inverted
				// checkbox state; nothing is persisted until Conf.save is called.
				Conf.setCharCode(km.key, km.button.code);

			}
		}
		
		Conf.setVolume(sound.getValue());
		Conf.setRendering(!minRendering.isChecked());

	}

	SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		
		public void create() {
			
			HashMap<String, String> keymap = Conf.getAllKeys();

			Table table = new Table();
			table.width = Client.instance.getZoomWidth();
			table.height = Client.instance.getZoomHeight();
			
			// Example: with 8 configured keys the matrix is 2 by 4, and the loop below runs four
			// times, placing two mappers in each table row.
			keyMatrix = new KeyMapper[2][keymap.size() / 2];
			Iterator<String> it = keymap.keySet().iterator();
			
			// Each pass consumes two keys in HashMap iteration order, so a key's place in the grid
			// does not follow the order of the configuration.
			while(mapperIndex<keymap.size()) {

				createKeyMapper(keymap, table, it.next());
				createKeyMapper(keymap, table, it.next());
				
				table.row();
			
			}
			
			table.row();
			
			// Range 0 to 1 in steps of 0.1, the same step that soundLabel's actions use.
			sound = new Slider(0f, 1f, 0.1f, skin);
			sound.setValue(Conf.getVolume());
			
			minRendering = new CheckBox(skin);
			// The box is shown checked when cheap rendering is off; updateCfg stores the negated
			// checked state through setRendering.
			minRendering.setChecked(!Conf.isCheapRendering());
			
			minRenderingLabel = new BrowsableLabel(I18N.getGUILabel("gui.label.rendering"), skin) {
				
				public Browsable goUp() { return soundLabel; }
				public Browsable goRight() { return soundLabel; }
				public Browsable goLeft() {
					
					// On Android the window-mode button is not placed in the table, so navigation
					// goes from here straight to back.
					if(GUI.android)
						return back;
					
					return screen; 
				}
				public Browsable goDown() { return keyMatrix[0][0].button; }
				public void action2() { minRendering.setChecked(!minRendering.isChecked()); }
				public void action1() { minRendering.setChecked(!minRendering.isChecked()); }
			};

			soundLabel = new BrowsableLabel(I18N.getGUILabel("gui.label.sound"), skin) {
				
				// Moving up from the bottom controls lands on the last row of the left mapper
				// column; moving down wraps to the first mapper.
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length-1].button; }
				public Browsable goRight() { return defaut; }
				public Browsable goLeft() { return minRenderingLabel; }
				public Browsable goDown() { return minRenderingLabel; }
				
				public void action2() {
					
					// Both actions move the volume by 0.1 and do nothing once the value is at the
					// matching end of the range.
					if(sound.getValue()>0f)
						sound.setValue(sound.getValue()-0.1f);
					
				}
				
				public void action1() {
					
					if(sound.getValue()<1f)
						sound.setValue(sound.getValue()+0.1f);
					
				}
			};
			
			back = new BrowsableIconButton(Client.buttonKoTexture) {
				
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length-1].button; }
				public Browsable goRight() {
					
					if(GUI.android)
						return minRenderingLabel;
					
					return screen;
				}
				public Browsable goLeft() { return save; }
				public Browsable goDown() { return keyMatrix[0][0].button; }
				
				public void action() {
					Client.instance.goSpot(Client.Spot.LOGIN);
				}
			};

			save = new BrowsableIconButton(Client.buttonOkTexture) {
				
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length-1].button; }
				public Browsable goRight() { return back; }
				public Browsable goLeft() { return defaut; }
				public Browsable goDown() { return keyMatrix[0][0].button; }
				
				public void action() {
					
					// Saving, persisting and leaving only happen when every key has a code;
					// otherwise the button does nothing.
					if(checkCfg()) {
						updateCfg();
						Conf.save();
						Client.instance.goSpot(Client.Spot.LOGIN);
					}
				}
			};
			
			// Read once at creation, so both the label and the action reflect the mode Conf
			// reported when the screen was built.
			final boolean full = Conf.isFullScreen();
			final String label;
			if(!full)
				label = I18N.getGUILabel("gui.button.screen");
			else
				label = I18N.getGUILabel("gui.button.window");
			screen = new BrowsableButton(label, GUI.skin) {

				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length-1].button; }
				public Browsable goRight() { return soundLabel; }
				public Browsable goLeft() { return back; }
				public Browsable goDown() { return keyMatrix[0][0].button; }
				
				public void action() {

					String usrdir = System.getProperty("user.dir");
					File modeFile = new File(usrdir + File.separator + "window.mode");
				
					// In full-screen mode a window.mode file is created in the working directory;
					// otherwise that file is deleted. The process then exits in both cases, even
					// if creating the file failed.
					if(full) {
						try {
							modeFile.createNewFile();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						modeFile.delete();
					}

					System.exit(0);
					
				}
				
			};
		
			defaut = new BrowsableIconButton(Client.buttonResetTexture) {
	
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length-1].button; }
				public Browsable goRight() { return save; }
				public Browsable goLeft() { return soundLabel; }
				public Browsable goDown() { return keyMatrix[0][0].button; }
				
				public void action() {

					// Resets Conf and leaves without saving the values currently shown in the
					// widgets.
					Conf.reset();
					Client.instance.goSpot(Client.Spot.LOGIN);
				}
				
			};
		
			table.row();
			
			table.row();
			table.add().space(10);
			table.row();
			table.add(soundLabel);
			table.add(sound);
			table.row();
			table.add(minRendering);
			table.add(minRenderingLabel);
			table.add().space(5);
			
			buttons = new Table();
			buttons.width = 100;
			
			// On desktop the mode button gets its own cell before the button table; on Android the
			// button table spans two columns instead.
			if(!GUI.android) {
				table.add(screen).space(25);
				table.add(buttons);
			} else {
				table.add(buttons).colspan(2);
			}
			
			back.table = buttons;
			save.table = buttons;
			defaut.table = buttons;
			
			buttons.add(back).space(25);
			buttons.add(save).space(25);
			buttons.add(defaut).space(15);
			
			buttons.height(80);
			
			addActor(table);
			
			frameKeys = new GFrame();
			frameOptions = new GFrame();
			frameCtrl = new GFrame();
			
			addActor(frameKeys);
			addActor(frameOptions);
			addActor(frameCtrl);
		}
		
		/**
		 * Create a KeyMapper and add it at xGrid, yGrid into table.
		 */
		private void createKeyMapper(HashMap<String, String> keymap,
				Table table, String key) {
			
			// Even indices go to column 0 and odd ones to column 1. Example: index 5 gives column
			// 1, row 2. A spacer cell follows only the column 0 entries, which separates the two
			// columns within a row.
			int xGrid = mapperIndex % 2;
			int yGrid = mapperIndex / 2;
			
			KeyMapper mapper = new KeyMapper(key, keymap.get(key), xGrid, yGrid);
			table.add(mapper.button).width(GUI.fit2Density(60));
			table.add(mapper.label).fillX();
			
			if(xGrid == 0)
				table.add().space(20);
			
			keyMatrix[xGrid][yGrid] = mapper;
			
			mapperIndex++;
		}
	};
	
	abstract class MapperButton extends BrowsableButton {

		String code;
		
		public MapperButton(Skin skin, String code) {
			// Button text goes through StringUtil.fit2SizeOnLeft with '0' and width 3, both at
			// construction and in setText.
			super(StringUtil.fit2SizeOnLeft(code, '0', 3), skin);
			this.code = code;
		}

		public void setText(String text) {
			super.setText(StringUtil.fit2SizeOnLeft(text, '0', 3));
		}

		/**
		 * If the current code is already mapped then reset the mapped button.
		 */
		public void mapped() {

			for(int j=0;j<keyMatrix.length;j++) {
				for(int k=0;k<keyMatrix[0].length;k++) {

					// Compared with equals, so every other mapper with an equal code is cleared
					// while this button keeps its code.
					if(keyMatrix[j][k].button.code.equals(code) 
							&& keyMatrix[j][k].button != this) {
						
						keyMatrix[j][k].button.code = "-1";
						keyMatrix[j][k].button.setText("???");
					}
				}
			}
			
		}
	}
	
	class KeyMapper {

		String key;
		Label label;
		MapperButton button;
		
		public KeyMapper(String key, String code, final int kmX, final int kmY) {
			
			this.key = key;
			
			// The label lookup drops each .ouya occurrence and swaps the left/right and up/down
			// control labels; the unmodified key is still the one Conf stores.
			String nkey = key.replaceAll("\\.ouya", "");
				
			if(nkey.equals("ctrl.left")) nkey ="ctrl.right";
			else if(nkey.equals("ctrl.right")) nkey = "ctrl.left";
			else if(nkey.equals("ctrl.up")) nkey = "ctrl.down";
			else if(nkey.equals("ctrl.down")) nkey = "ctrl.up";
			
			this.label = new Label(I18N.getGUILabel(nkey), GUI.skin);
			button = new MapperButton(GUI.skin, code) {

				public Browsable goUp() {
					
					// Vertical moves leave the grid for the volume label at the top and bottom
					// rows, while horizontal moves wrap between the two columns.
					if(kmY>0)
						return keyMatrix[kmX][kmY-1].button;
					else 
						return soundLabel;
				}

				public Browsable goRight() {
					
					if(kmX<keyMatrix.length-1)
						return keyMatrix[kmX+1][kmY].button;
					else 
						return keyMatrix[0][kmY].button;
				}

				public Browsable goLeft() {
					
					if(kmX>0)
						return keyMatrix[kmX-1][kmY].button;
					else 
						return keyMatrix[keyMatrix.length-1][kmY].button;
				}

				public Browsable goDown() {
					
					if(kmY<keyMatrix[0].length-1)
						return keyMatrix[kmX][kmY+1].button;
					else 
						return soundLabel;
				}
				
				public void action() {
			
					// Only starts a capture when ic.mapper is null; the text becomes ... and this
					// button is handed to ic.capture.
					if(ic.mapper==null) {
						this.setText("...");
						ic.capture(this);
					}
				}
				
				public com.badlogic.gdx.math.Rectangle getBounds(Rectangle dim) {
					
					// Fills the caller's rectangle with this button's position and size and
					// returns it, so no new Rectangle is allocated.
					dim.x = button.x;
					dim.y = button.y;
					dim.width = button.width;
					dim.height = button.height;
					
					return dim;
				};
				
			};
		}
		
		
	}

	@Override
	public void dispose() {

	}

	@Override
	public float create() throws IOException {
		return 1f;
	}

	@Override
	public void render() {

		G3DScene.clearScreen(0, 0, 0, 1);
		
		// Keys frame: starts 10 pixels left of the first mapper and 12 below the bottom row, and
		// reaches the right edge of the second column's label and the top of the first row.
		int kx = (int)((MapperButton) keyMatrix[0][0].button).x - 10;
		int ky = (int)keyMatrix[0][keyMatrix[0].length-1].button.y - 12;
		int kw = (int) (keyMatrix[1][0].label.x + keyMatrix[1][0].label.width - ((MapperButton) keyMatrix[0][0].button).x);
		int kh = (int) (keyMatrix[0][0].button.y - keyMatrix[0][keyMatrix[0].length-1].button.y + keyMatrix[0][0].button.height);

		frameKeys.init(kx, ky, kw, kh, true);
		
		int ox = (int)((MapperButton) keyMatrix[0][0].button).x - 10;
		// Options frame encloses the checkbox and slider rows, starting 20 pixels below the
		// checkbox and 30 pixels wider than the span from checkbox to label.
		int oy = (int)minRendering.y - 20;
		int ow = (int) (minRenderingLabel.x + minRenderingLabel.width - minRendering.x) + 30;
		int oh = (int) (sound.y + sound.height - minRendering.y);
		
		frameOptions.init(ox, oy, ow, oh, true);

		// Controls frame starts 30 pixels right of the options frame and ends where the keys frame
		// ends. Example: with the first mapper at x 100, the right label edge at 500 and the
		// options frame ending at 300, cx is 330 and cw is 160, so the right edge is 490, which
		// equals kx + kw.
		int cx = (int) (frameOptions.x + frameOptions.width) + 30;
		int cy = (int)minRendering.y - 20;
		int cw = (int) (((MapperButton) keyMatrix[0][0].button).x - 10 + (keyMatrix[1][0].label.x + keyMatrix[1][0].label.width - ((MapperButton) keyMatrix[0][0].button).x) - cx);
		int ch = (int) (sound.y + sound.height - minRendering.y);
		
		frameCtrl.init(cx, cy, cw, ch, true);
		
		ui.render();
	}

	@Override
	public GUI getGUI() {
		return ui;
	}

	@Override
	public void checkAlive(long time) {
		
	}



}
