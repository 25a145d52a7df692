/*
 * Turns keyboard, mouse-wheel and touch events into player movement, camera turns, target
 * selection, slot changes and menu focus moves, and draws a nine-patch focus frame around the
 * focused menu widget. Held direction keys are kept in a linked history, newest first, and
 * computeDirection merges the newest key with an older perpendicular one into a diagonal, then
 * shifts it by the map orientation before the map is asked for a destination. Touches inside the
 * on-screen pad pick one of sixteen angle sectors, while other touches become clicks, horizontal
 * drags or vertical drags when released. Every move ends in moveToLocation, which does nothing
 * while the static pin flag is set or the player is dead, and which keeps the game's current zone
 * in step with the destination. When MenuMode is set, keys steer the focus instead of the player
 * and the touch and scroll handlers do nothing.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

import java.util.ArrayList;
import java.util.List;

import net.ce.GUI;
import net.ce.Location;
import net.ce.Map;
import net.ce.PovDir;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.valrofen.gui.SlotBar;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;
import net.valrofen.util.Movement;

public class GameInputController extends ValrofenController implements InputProcessor {
	enum CtrlMode {
		CLICK, DRAG, DRAGX, DRAGY, PAD
	}

	/**
	 * Sixteen 22.5-degree sectors of the pad angle, counted from the positive screen X axis;
	 * padMove indexes it with alpha / 22.5, so angle 0 gives west and 135 (index 6) gives
	 * northEast.
	 */
	static final PovDir[] dirPerAngle = { PovDir.west, PovDir.northWest, PovDir.northWest, PovDir.north,
			PovDir.north, PovDir.northEast, PovDir.northEast, PovDir.east, PovDir.east, PovDir.southEast,
			PovDir.southEast, PovDir.south, PovDir.south, PovDir.southWest, PovDir.southWest, PovDir.west };
	/**
	 * Cuts the focus texture one pixel in from each edge and keeps a 3-pixel unstretched border on
	 * all four sides; it reads this controller's t, width and height, and is built only through
	 * getInstance.
	 */
	public class Focus9Patch extends NinePatch {

		private Focus9Patch() {
			super(new TextureRegion(GameInputController.this.t, 1, 1, GameInputController.this.width,
					GameInputController.this.height), 3, 3, 3, 3);
		}
	}

	/**
	 * Overlay actor that paints the focus frame over the current widget's bounds; it draws nothing
	 * unless the controller is in menu mode with focus enabled and a widget set.
	 */
	public class Focus extends Actor {

		public Browsable last;
		public Browsable widget;

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			if (MenuMode && focusEnabled && widget != null) {
				// The button sound plays once per focus change because last is moved to the new
				// widget here; until CharacterHall is initialized neither happens.
				if (widget != last && CharacterHall.initialized) {
					last = widget;
					CharacterHall.soundHandler.button.play();
				}
				// Fills the shared static dim rectangle, so all Focus actors reuse one Rectangle
				// and this call must come before its fields are read.
				widget.getBounds(dim);

				float x = dim.x;
				float y = dim.y;
				float w = dim.width;
				float h = dim.height;

				getInstance().draw(batch, x, y, w, h);
			}
		}

		@Override
		public Actor hit(float x, float y) {
			return null;// focus layer should not interact with events
		}
	}
	/**
	 * Node of the doubly linked key history. The head sentinel (code -1) builds its own tail node
	 * (code 999, dir null, next null); held direction keys sit between them, newest first, and a
	 * node whose next is null marks the end.
	 */
	class MoveKey {

		boolean pressed;
		int code;
		PovDir dir;
		MoveKey next;
		MoveKey previous;

		public MoveKey(int code, PovDir dir) {
			this.code = code;
			this.dir = dir;
			if (code == -1) {
				next = new MoveKey(999, null);
				next.previous = this;
			}
		}

		/**
		 * Returns null here; each direction key overrides it to merge a perpendicular direction
		 * into a diagonal and to return any other direction unchanged, which is how
		 * computeDirection detects a perpendicular key.
		 */
		public PovDir alter(PovDir dir) {
			return null;
		}
	}

	/**
	 * Shared output of gMap.fixEndPoint in doClick; its x and y become the walk target's x and z.
	 */
	public static final Map.Coord coord = new Map.Coord();

	/**
	 * Replaced by each constructor and filled by Focus.draw with the focused widget's bounds.
	 */
	public static Rectangle dim;

	/**
	 * Built lazily by getInstance; each constructor nulls it so the next draw rebuilds it from the
	 * newest controller's texture.
	 */
	private static Focus9Patch instance;

	public PovDir currDir;
	public GameSpot game;
	/**
	 * Empty tail node that clear() links right after keyHistory to empty the history.
	 */
	final MoveKey NO_KEY = new MoveKey(999, null);
	int X, Y;
	private final Vector3 inter = new Vector3();
	/**
	 * Head sentinel of the held-key list; keyHistory.next is the newest direction key still held,
	 * or the tail when none is.
	 */
	MoveKey keyHistory = new MoveKey(-1, null);
	public InputMultiplexer im;
	public Focus focus;

	/**
	 * The frame region skips a one-pixel margin, so width and height are two less than the texture
	 * size; t is declared first, so it is loaded before these two fields read it.
	 */
	private final Texture t = GUI.loadTexture("focus.9");
	private final int width = t.getWidth() - 2;
	private final int height = t.getHeight() - 2;

	public CtrlMode mode = CtrlMode.CLICK;
	public boolean pcChat;
	public boolean focusEnabled;
	/**
	 * While set by capture, the next key press is stored as this button's mapping instead of being
	 * handled.
	 */
	OptionSpot.MapperButton mapper;
	/** pin mode prevents the player from moving */
	public static boolean pin;

	public Button closable;
	/**
	 * Each direction key turns a held perpendicular direction into the diagonal between it and its
	 * own; with right held and then up pressed, up.alter(east) gives northEast.
	 */
	final MoveKey up = new MoveKey(upKey, PovDir.north) {
		@Override
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.east) {
				dir = PovDir.northEast;
			} else if (dir == PovDir.west) {
				dir = PovDir.northWest;
			}
			return dir;
		}
	};
	final MoveKey down = new MoveKey(downKey, PovDir.south) {
		@Override
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.east) {
				dir = PovDir.southEast;
			} else if (dir == PovDir.west) {
				dir = PovDir.southWest;
			}
			return dir;
		}
	};
	final MoveKey left = new MoveKey(leftKey, PovDir.west) {
		@Override
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.north) {
				dir = PovDir.northWest;
			} else if (dir == PovDir.south) {
				dir = PovDir.southWest;
			}
			return dir;
		}
	};
	final MoveKey right = new MoveKey(rightKey, PovDir.east) {
		@Override
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.north) {
				dir = PovDir.northEast;
			} else if (dir == PovDir.south) {
				dir = PovDir.southEast;
			}
			return dir;
		}
	};
	/**
	 * When true, keys go to keyEventMenu and the touch, scroll and click handlers ignore input.
	 */
	boolean MenuMode;
	List<Actor> actors = new ArrayList<Actor>();
	FXEmitter fxe = null;
	/**
	 * curx and cury hold the latest drag point, xref and yref the first drag point, and delay the
	 * frame time summed while dragging.
	 */
	float cury, curx, xref, yref, delay;
	/**
	 * While true, direction key presses and releases produce no movement.
	 */
	boolean dash;

	public short pushed = 0;// the number of directional keys pushed

	/**
	 * Screen position of the pad's center, set by the GameSpot constructor and used by padMove as
	 * the origin of the touch angle.
	 */
	float xCenter, yCenter;

	public Location pointOfInterest;

	/**
	 * Controller without a game: it starts in menu mode so only the focus frame and menu keys
	 * apply.
	 */
	public GameInputController() {
		instance = null;
		dim = new Rectangle();
		focus = new Focus();
		menuMode(true);
	}

	/**
	 * Derives the pad center from the controls' pad position and size. Without zoom xo and yo stay
	 * 0 and the center is the pad's middle; with zoom xCenter is reduced by yo and the right
	 * overscan, and yCenter by xo.
	 */
	public GameInputController(GameSpot spot) {
		instance = null;
		dim = new Rectangle();
		focus = new Focus();
		this.game = spot;
		float yo = 0, xo = 0;
		if (GUI.zoom) {
			xo = game.controls.attackButton.height + (game.controls.dirPad.height / 2f) + GUI.yOverscanMargin;
			yo = (game.controls.dirPad.width / 2f) + GUI.xOverscanMargin;
		}
		if (GUI.zoom)
			xCenter = game.controls.getPadX() + (game.controls.getPad().width / 2f) - GUI.getRightOverScan() - yo;
		else
			xCenter = game.controls.getPadX() + (game.controls.getPad().width / 2f) - yo;
		yCenter = game.controls.getPadY() + (game.controls.getPad().height / 2f) - xo;
	}

	/**
	 * Creates the shared nine-patch on first use; it stays cached in the static field until a
	 * constructor resets it.
	 */
	public Focus9Patch getInstance() {
		if (instance == null)
			instance = new Focus9Patch();

		return instance;
	}

	/**
	 * Polls the live key state, not the key history, so it ignores MenuMode, dash and the pushed
	 * counter.
	 */
	public boolean isNotMoveKeyPushed() {
		return !Gdx.input.isKeyPressed(downKey) && !Gdx.input.isKeyPressed(upKey) && !Gdx.input.isKeyPressed(leftKey)
				&& !Gdx.input.isKeyPressed(rightKey);
	}

	/**
	 * On Android key presses are not processed here and are reported unhandled.
	 */
	@Override
	public boolean keyDown(int keycode) {
		return GUI.android ? false : onKeyDown(keycode);
	}

	/**
	 * Returns true only when a key is captured for remapping or chat is pressed; every other path,
	 * including menu navigation and moves, returns false, so an InputMultiplexer keeps passing the
	 * event to later processors.
	 */
	public boolean onKeyDown(int keycode) {
		boolean handled = true;
		LoginSpot.lastKey = keycode;
		if (mapper != null) {
			mapper.code = String.valueOf(keycode);
			mapper.setText(mapper.code);
			mapper.mapped();
			mapper = null;
		} else {
			if (MenuMode) {
				// The first key in menu mode only turns the focus frame on, so it does not also
				// move the focus or trigger an action.
				if (focusEnabled) {
					keyEventMenu(keycode);
				} else {
					focusEnabled = true;
				}
			} else if (game != null && !game.controls.currentSlotBar.lock && !MenuMode && !dash) {

				// Game keys need an unlocked slot bar and no dash. Hotkeys are read only while no
				// skill or attack is running; otherwise score() is called and a direction key can
				// still steer movement below.
				if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL
						&& Client.instance.getPlayerInfo().action != ClientActor.ActorAction.ATTACK) {
					if (keycode == attack) {
						game.attack();
						return false;
					}
					if (keycode == selection) {
						autoSelect();
						return false;
					}
					if (keycode == cast) {
						game.controls.currentSlotBar.useCurrentSlotContent(game.controls.currentSlotBar.firstSlot.contentId);
						return false;
					}
					if (keycode == chat) {
						// need to stop player in order to chat especially
						// on pc
						if (!MenuMode && (Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.END
								|| Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.STOP)) {
							// On desktop, chat only sets pcChat; otherwise the controller enters
							// menu mode and re-adds the focus actor to the game UI, which puts it
							// last in the stage's draw order, aimed at the chat widget.
							if (!GUI.android) {
								pcChat = true;
								return handled;
							}
							menuMode(true);
							focus.remove();
							game.ui.addActor(focus);
							focus.widget = game.chatAnTime.chat;
							focusEnabled = true;
						}
						return handled;
					}
					if (keycode == nextItem) {
						game.controls.nextSlot();
						return false;
					}
					if (keycode == previousItem) {
						game.controls.previousSlot();
						return false;
					}
					if (keycode == previousBar) {
						game.controls.selectPreviousSlotbar();
						return false;
					}
					if (keycode == nextBar) {
						game.controls.selectNextSlotbar();
						return false;
					}
				} else {
					game.controls.score();
				}

				if ((keycode == downKey || keycode == upKey || keycode == leftKey || keycode == rightKey)) {

					pushed++;

					if (keycode == upKey) {
						setKeyPressed(up);
					} else if (keycode == downKey) {
						setKeyPressed(down);
					} else if (keycode == rightKey) {
						setKeyPressed(right);
					} else if (keycode == leftKey) {
						setKeyPressed(left);
					}
					// forces view centering
					game.getCam().turning = G3DScene.Rotation.NONE;
					// A center result means no direction, so neither camera nor player is touched;
					// otherwise the map computes a destination from the player's position, the
					// direction and the camera angle, and a null result leaves the player in
					// place.
					PovDir dir = computeDirection();
					if (dir != PovDir.center) {
						rotateCam(dir);
						Anim3D anim = Client.instance.getPlayerInfo().anim;

						Vector3 destination = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x,
								anim.z, anim.y, computeDirection(), game.getCam().angle);
						if (destination != null) {
							moveToLocation(destination, false);
						}
					}
				}
			}
			handled = false;
		}
		return handled;
	}

	/**
	 * An open popup in closable takes the next key of any kind: it is clicked and cleared and the
	 * key does nothing else. Otherwise direction keys move the focus to the widget the navigation
	 * methods return, and action keys go to the focused widget.
	 */
	private void keyEventMenu(int keycode) {
		if (focus != null && focus.widget != null) {
			if (closable != null) {
				closable.click(0, 0);// popups handling
				closable = null;
			} else if (keycode == upKey) {
				focus.widget = focus.widget.goDown();
			} else if (keycode == downKey) {
				focus.widget = focus.widget.goUp();
			} else if (keycode == leftKey) {
				focus.widget = focus.widget.goLeft();
			} else if (keycode == rightKey) {
				focus.widget = focus.widget.goRight();
			} else if (keycode == attack) {
				focus.widget.action1();
			} else if (keycode == cast) {
				focus.widget.action2();
			} else if (keycode == chat) {
				focus.widget.chat();
			} else if (keycode == selection) {
				focus.widget.selection();
			}
		}
	}

	/**
	 * Only the four diagonals turn the camera, southwest and northwest using the hard rotations;
	 * any other direction leaves turning as it was.
	 */
	private void rotateCam(PovDir dir) {
		switch (dir) {
		case southEast: {
			game.getCam().turning = G3DScene.Rotation.LEFT;
			break;
		}
		case southWest: {
			game.getCam().turning = G3DScene.Rotation.LEFT_HARD;
			break;

		}
		case northEast: {
			game.getCam().turning = G3DScene.Rotation.RIGHT;
			break;

		}
		case northWest: {
			game.getCam().turning = G3DScene.Rotation.RIGHT_HARD;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * On Android key releases are reported handled without updating the history.
	 */
	@Override
	public boolean keyUp(int keycode) {
		return GUI.android ? true : onKeyUp(keycode);
	}

	/**
	 * Releasing a direction key re-evaluates the keys still held: if they give a direction the
	 * player is sent that way, otherwise the player is stopped where it stands unless a skill is
	 * running. The event is always reported handled.
	 */
	public boolean onKeyUp(int keycode) {
		if (keycode == downKey || keycode == upKey || keycode == leftKey || keycode == rightKey) {
			pushed--;
			if (!MenuMode && !dash) {
				if (keycode == upKey) {
					setKeyReleased(up);
				} else if (keycode == downKey) {
					setKeyReleased(down);
				} else if (keycode == rightKey) {
					setKeyReleased(right);
				} else if (keycode == leftKey) {
					setKeyReleased(left);
				}
				PovDir dir = computeDirection();
				Anim3D anim = Client.instance.getPlayerInfo().anim;
				if (dir != PovDir.center) {
					Vector3 destination = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z,
							anim.y, computeDirection(), game.getCam().angle);
					if (destination != null) {
						moveToLocation(destination, false);
					}
				} else if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
					((ClientPlayer) Client.instance.getPlayerInfo()).stopMove(anim.x, anim.z, anim.y);// center = stop player
				}
			}
		}

		// Once at most one key is counted as held, camera turning is reset.
		if (pushed <= 1 && game != null) {
			if (game.getCam() != null)
				game.getCam().turning = G3DScene.Rotation.NONE;
		}
		return true;
	}
	/**
	 * Starts from the newest held key and walks the older ones up to the tail; the first older key
	 * that the newest key's alter changes yields the diagonal, otherwise the newest key's own
	 * direction stands. Example: left held, then up pressed gives the list up, left;
	 * up.alter(west) is northWest. Up then down gives north, since up.alter(south) is unchanged.
	 * With no keys the result is center.
	 */
	public PovDir computeDirection() {
		PovDir dir = PovDir.center;
		MoveKey key = keyHistory.next, main = key;
		if (key.next != null) {
			dir = key.dir;
			for (key = key.next; key.next != null; key = key.next) {
				PovDir alteredDir = main.alter(key.dir);
				if (key.dir != alteredDir) {
					dir = alteredDir;
					break;
				}
			}
		}
		return convert(dir);
	}

	/**
	 * Shifts the direction's ordinal back by the map's orientation correction; results below 1
	 * wrap by adding length - 1, so with correction 1 an ordinal of 1 becomes length - 1. Center
	 * is returned unchanged.
	 */
	private PovDir convert(PovDir dir) {
		if (dir != PovDir.center) {
			int idx = dir.ordinal();
			PovDir[] values = PovDir.values();
			int length = values.length;
			idx -= game.mapOrientCorrectness;
			if (idx < 1)
				idx = length - 1 + idx;
			dir = values[idx];
		}
		return dir;
	}

	/**
	 * Inserts the key right after the head so it becomes the newest; a key already marked pressed
	 * stays where it is, so a repeated key-down does not link it twice.
	 */
	private void setKeyPressed(MoveKey key) {
		if (!key.pressed) {
			key.pressed = true;
			key.next = keyHistory.next;
			key.previous = keyHistory;
			keyHistory.next.previous = key;
			keyHistory.next = key;
		}
	}

	/**
	 * Unlinks the key from wherever it sits, so releasing an older key keeps the order of the
	 * newer ones; a key not marked pressed is ignored.
	 */
	private void setKeyReleased(MoveKey key) {
		if (key.pressed) {
			key.pressed = false;
			key.previous.next = key.next;
			key.next.previous = key.previous;
		}
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Any amount above 0 selects the next slot bar, and 0 or below the previous one, unless a
	 * skill is running; the event is never consumed.
	 */
	@Override
	public boolean scrolled(int amount) {
		if (!MenuMode) {
			if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
				if (amount > 0) {
					game.controls.selectNextSlotbar();
					game.controls.slotChanged = true;
				} else {
					game.controls.selectPreviousSlotbar();
					game.controls.slotChanged = true;
				}
			}
		}
		return false;
	}

	/**
	 * Decides the gesture at touch start: inside the pad it moves at once and enters PAD mode,
	 * elsewhere it starts as a click with the drag timer reset.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (!MenuMode) {
			if (game.controls.isInPad()) {
				padMove();
				mode = CtrlMode.PAD;
			} else {
				mode = CtrlMode.CLICK;
				delay = 0;
			}
		}
		return false;
	}

	/**
	 * The first drag event outside the pad only records the reference point and switches to DRAG;
	 * later events add the frame's delta time to delay and keep the latest point. A gesture that
	 * was not PAD or DRAG becomes PAD when the touch is in the pad.
	 */
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if (!MenuMode) {
			if (mode == CtrlMode.PAD) {
				padMove();
			} else if (mode == CtrlMode.DRAG) {
				delay += Gdx.graphics.getDeltaTime();
				curx = x;
				cury = y;
			} else {
				if (game.controls.isInPad()) {
					mode = CtrlMode.PAD;
				} else {
					mode = CtrlMode.DRAG;
					yref = y;
					xref = x;
				}
			}
		}
		return false;
	}

	/**
	 * Turns the touch position relative to the pad center into an angle from 0 to 360 degrees with
	 * screen Y growing downward, then into one of 16 sectors, shifted back two sectors per
	 * orientation step. Example: dX = -10, dY = 10 gives atan 45, then 180 - 45 = 135, sector 6,
	 * northEast; with mapOrientCorrectness 1 it is sector 4, north.
	 */
	private void padMove() {
		float evtX = Gdx.input.getX();
		float evtY = Gdx.input.getY();
		float dX = evtX - xCenter;
		float dY = evtY - yCenter;
		// With dX of 0 and nonzero dY the ratio is infinite, so atan gives 90 and the branches
		// below give 90 or 270.
		float alpha = (float)Math.toDegrees(Math.atan(Math.abs(dY) / Math.abs(dX)));
		if (dX < 0) {
			if (dY > 0) {
				alpha = 180 - alpha;
			} else {
				alpha = 180 + alpha;
			}
		} else {
			if (dY < 0) {
				alpha = 360 - alpha;
			}
		}
		// The cap keeps the index inside the 16-entry table.
		int idx = (int) Math.min(alpha / 22.5f, 15);
		idx -= game.mapOrientCorrectness * 2;
		// Negative indexes wrap around: sector 1 with correction 1 gives -1, then 16 - 1 = 15,
		// west.
		if (idx < 0) {
			idx = dirPerAngle.length + idx;
		}
		moveToLocation(dirPerAngle[idx]);
	}

	@Override
	public boolean touchMoved(int screenX, int screenY) {
		return false;
	}

	/**
	 * A DRAG is classified on release after more than 0.025 s of summed drag time: the larger axis
	 * wins, and under 20 pixels it counts as a click. Example: xref 100, curx 160, yref 200, cury
	 * 210 gives drx 60 and dry 10, so DRAGX with d = 60 and the previous slot is chosen. A PAD
	 * release stops the player and clears currDir so the next pad touch always moves. A dead
	 * player's release does nothing.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (!MenuMode) {
			if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.DEAD) {
				float d = 0;
				if (mode == CtrlMode.PAD) {
					game.getCam().turning = G3DScene.Rotation.NONE;
					Anim3D anim = Client.instance.getPlayerInfo().anim;
					Client.instance.stop(anim.x, anim.z, anim.y);
					game.stopPlayer();
					currDir = null;
				} else if (mode == CtrlMode.DRAG) {
					if (delay > 0.025f) {
						d = curx - xref;
						float drx = Math.abs(d);
						float dry = Math.abs(cury - yref);
						if (drx > dry) {
							if (drx < 20) {
								mode = CtrlMode.CLICK;
							} else {
								mode = CtrlMode.DRAGX;
							}
						} else {
							if (dry < 20) {
								mode = CtrlMode.CLICK;
							} else {
								mode = CtrlMode.DRAGY;
							}
						}
					} else {
						mode = CtrlMode.CLICK;
					}
				} else if (mode != CtrlMode.PAD) {
					mode = CtrlMode.CLICK;
				}
				switch (mode) {
				case CLICK: {
					doClick(button);
					break;
				}
				case DRAGX: {
					if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
						// d is only set in the DRAG branch; a rightward drag selects the previous
						// slot and a leftward one the next.
						if (d > 0) {
							game.controls.previousSlot();
						} else {
							game.controls.nextSlot();
						}
					}
					break;
				}
				case DRAGY: {
					if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
						// Vertical drags advance to the next slot bar in either direction.
						game.controls.selectNextSlotbar();
					}
					break;
				}
				default:
					break;
				}
			}
		}

		return false;

	}

	/**
	 * True when the picked object is the current target: same id, and either a mob against target
	 * type 2 or a player against target type 0.
	 */
	private boolean isClickOnSame(Obj3D obj) {
		if(obj!= null 
			&& game.target.info!= null
		 	&& game.target.info.id == obj.id 
		 	&& ((obj.type == Obj3D.TYPE.MOB &&  game.target.info.type == 2) || 
		 				obj.type == Obj3D.TYPE.PLAYER && game.target.info.type == 0))
			return true;
		return false;
	}
	/**
	 * Middle button hits the first slot of the current bar, right button attacks, and any other
	 * button picks along the camera ray in order: actionable objects, then selectable actors, then
	 * ground.
	 */
	protected void doClick(int button) {
		if (!MenuMode) {
			if (button == 2 /* BUTTON2 == MID */) {
				if (!game.controls.currentSlotBar.lock) {
					game.controls.currentSlotBar.hit(0);
				}
			} else if (button == 1 /* BUTTON1 == RIGHT */) {
				game.attack();
			} else {
				Obj3D actionnable;
				Ray pickRay = game.getCam().getPickRay(Gdx.input.getX(), Gdx.input.getY());
				// A pending actionable is kept while the ray still hits it; otherwise the closest
				// actionable along the ray is used.
				if(game.pendingActionnable != null){
					if(G3DScene.rayPicking(pickRay, GameSpot.localIntersection, null, GameSpot.localIntersection, game.pendingActionnable) !=null){
						actionnable = game.pendingActionnable;
					}else{
						actionnable = G3DScene.getClosestActionnable(pickRay, game.actionnableActors.nextActionable, inter);
					}
				}else{
					actionnable = G3DScene.getClosestActionnable(pickRay, game.actionnableActors.nextActionable, inter);
				}

				// Actionables react only within a 2D distance of 8.5 from the player. A primary
				// target of 0 opens the shop unless one is already being viewed, values below 60
				// go to goToSpawn with both targets, and larger values are sent as a game action
				// byte.
				if (actionnable != null
						&& actionnable.getClient2DDistance(Client.instance.getPlayerInfo().anim) < 8.5f) {
					short primaryTarget  = actionnable.getActionnablePrimayTarget();
					short secondaryTarget = actionnable.getActionnableSecondaryTarget(); 

					if(primaryTarget == 0 ){
						if(!game.lookigShop){
							Client.instance.lookShop(actionnable.id);
						}
					}else if(primaryTarget < 60 ){
						game.goToSpawn(primaryTarget, secondaryTarget);
					}else{
						Client.instance.doGameAction((byte)primaryTarget);
					}

				} else {
					// Clicking a new selectable actor selects it unless a skill is running;
					// clicking the current target again or empty space falls through to walking
					// when movement is allowed.
					Obj3D obj = G3DScene.getClosestIntersection(pickRay, game.getSelectableActors(), inter);
					boolean isClickOnSame = isClickOnSame(obj);

					if (obj != null && !isClickOnSame && Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
						selectActor(obj.id, obj.type);
					} else if(!SlotBar.noMove && !game.controls.currentSlotBar.lock) {
						// Road objects are tried before the other walkables of the current zone;
						// inter, given to these calls, is then read as the ground point, corrected
						// by fixEndPoint, and coord.y becomes inter.z.
						obj = G3DScene.getClosestIntersection(pickRay, game.getRoadForZone(), inter);
						if(obj == null){
							obj = G3DScene.getClosestIntersection(pickRay, game.getWalkablesForZone(), inter);
						}

						if (obj != null) {
							Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
							game.gMap.fixEndPoint(playerAnim.x, playerAnim.z, playerAnim.y, inter.x, inter.z, coord);
							inter.x = coord.x;
							inter.z = coord.y;
							moveToLocation(inter, true);
						}
					}
				}
			}
		}
	}
	/**
	 * Issues a move only when the pad direction changes, so repeated events in one sector do not
	 * resend the same movement.
	 */
	public void moveToLocation(PovDir pov) {
		if (currDir != pov) {
			game.getCam().turning = G3DScene.Rotation.NONE;
			Anim3D anim = Client.instance.getPlayerInfo().anim;
			Vector3 destination = null;
			destination = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, pov,
					game.getCam().angle);
			
			rotateCam(pov);
			if (destination != null) {
				moveToLocation(destination, false);
			}
			currDir = pov;
		}
	}
	/**
	 * Moves to (x, y) at the player's height only when gMap.isSpellAllowed accepts the segment
	 * from the player to that point; it writes into the shared inter vector.
	 */
	public void goTo(float x, float y) {
		inter.x = x;
		inter.z = y;
		Anim3D pAnim = Client.instance.getPlayerInfo().anim;
		if(game.gMap.isSpellAllowed(pAnim.x, pAnim.z, pAnim.y, x,y,pAnim.y))
				moveToLocation(inter, true);
	}
	private void moveToLocation(Vector3 inter, boolean click) {
		moveToLocation(inter, click, false);
	}

	/**
	 * Skipped entirely while pinned or dead. The map builds the Movement, the player is set to
	 * MOVE, and Client gets either a dash or the move; this dash parameter hides the dash field.
	 * Entering another zone updates currentZone and clears the walkables, so later clicks test the
	 * new zone.
	 */
	public void moveToLocation(Vector3 inter, boolean click, boolean dash) {

		ClientActor playerInfo = Client.instance.getPlayerInfo();
		if (!pin) {
			if (playerInfo.action != ClientActor.ActorAction.DEAD) {
				Movement mvt = game.move(inter.x, inter.z, playerInfo);
				mvt.clickedTarget = click;
				playerInfo.action = ClientActor.ActorAction.MOVE;
				if (dash) {
					Client.instance.dash(inter.x , inter.z );
					keyHistory.pressed = false;
				} else {
					Client.instance.playerMoved(mvt, playerInfo.anim.y);
				}
				byte zone = game.gMap.getZone(inter.x, inter.z);
				if (game.currentZone != zone) {
					game.currentZone = zone;
					game.clearWalkables();
				}
			}
		}
	}

	/**
	 * Looks the id up in the current game's mob or player array; other object types select
	 * nothing.
	 */
	public void selectActor(int id, Obj3D.TYPE type) {
		switch (type) {
		case MOB: {
			game.target.select(Client.instance.currentGame.mobs[id]);
			break;
		}
		case PLAYER: {
			game.target.select(Client.instance.currentGame.players[id]);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Starts at the head of the selectable chain when nothing is targeted, or at the object after
	 * the current target, and skips objects farther than 50 until the last; it selects the stop
	 * point only when another object follows it, and otherwise clears the target. Example: A at
	 * 80, B at 30, C last: A is skipped and B is selected.
	 */
	public void autoSelect() {
		if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.SKILL) {
			Obj3D actor;
			if (game.target.info == null) {
				actor = game.getSelectableActors();
			} else {
				actor = game.target.info.anim.nextSelectableObj;
			}
			while (actor.getClient2DDistance(Client.instance.getPlayerInfo().anim) > 50
					&& actor.nextSelectableObj != null) {
				actor = actor.nextSelectableObj;
			}
			if (actor.nextSelectableObj != null) {
				selectActor(actor.id, actor.type);
			} else {
				game.target.selectNone();
			}
		}
	}

	public void menuMode(boolean enabled) {
		MenuMode = enabled;
	}

	public void attack() {
		game.attack();
	}

	/**
	 * pin is static, so pinning affects every controller.
	 */
	public void pin() {
		pin = true;
	}

	public void unpin() {
		pin = false;
	}

	/**
	 * Empties the key history by making NO_KEY the tail right after the head, so computeDirection
	 * then returns center.
	 */
	public void clear() {
		keyHistory.pressed = false;
		keyHistory.next = NO_KEY;
		NO_KEY.pressed = false;
	}

	/**
	 * The next onKeyDown stores its keycode on mb and then drops it.
	 */
	public void capture(OptionSpot.MapperButton mb) {
		mapper = mb;
	}

	/**
	 * Replaces the controller's focus actor with a new one aimed at w; the old actor is not
	 * removed from any stage here.
	 */
	public Focus createFocus(Browsable w) {
		focus = new Focus();
		focus.widget = w;
		return focus;
	}
}
