package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Anim3D;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTelex;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.britenix.CallBack;
import net.valrofen.common.Equipment;
import net.valrofen.common.GameActor;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.SlotBar;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;

public class GameSpot extends S3DScene {
	public static GameInputController ioCtrller;

	public final InfoStamp stamps = new InfoStamp(true);
	public int score;
	public GTelex telex;
	public GAnnounce annouce;
	public boolean restat = false;
	public long lastRendered;
	public JoinClanDlg joinClan;

	MapDlg mapDlg;

	MutableActorInfo pInfo;
	public BattleScore battle;
	FileHandle s;
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Target target;
	public Info infoBar;
	public Label.LabelStyle hitStyle, xpStyle, healStyle, uiStyle, uiRedStyle, worldStyle;
	public Label.LabelStyle stampStyle;
	public final Control controls = new Control();
	float loading = 0.f;
	StatFrame statFrame;
	public BrowsableDialog deathDlg;
	public ChatAndTime chatAnTime;
	public ClientMap gMap;
	public GLayer gui;


	public abstract class MapDlg extends BrowsableDialog {
		byte mapId;
		byte spawnId;

		public MapDlg(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
		}

		public void setMap(byte id) {
			mapId = id;
			setMsg(I18N.getGUILabel("gui.msg.goto") + I18N.getAssetLabel("game.map." + id));
		}

		public void setSpawnSpot(byte _spawnId) {
			spawnId = _spawnId;
		}
	}

	public abstract class JoinClanDlg extends BrowsableDialog {
		public boolean displayed;

		public JoinClanDlg(int x, int y, GUI container, GLayer underLayer, String guiLabel) {
			super(x, y, container, underLayer, guiLabel);
		}

		public JoinClanDlg(int x, int y, SGUI container, GLayer underLayer, String choice1, String choice2, String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
		}

		@Override
		public void show(boolean b, GameInputController imputCtrller) {
			super.show(b, imputCtrller);
			displayed = b;
		}
	}

	public SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		private byte rebornIn = 5;
		final Vector3 v3 = new Vector3();

		@Override
		public void create() {
			skin.getFont("default-font").setScale(1.f);

			stampStyle = skin.getStyle("fixedlen", Label.LabelStyle.class);
			hitStyle = skin.getStyle("hit", Label.LabelStyle.class);
			healStyle = skin.getStyle("heal", Label.LabelStyle.class);
			xpStyle = skin.getStyle("xp", Label.LabelStyle.class);
			uiStyle = skin.getStyle("default", Label.LabelStyle.class);
			uiRedStyle = skin.getStyle("uiRed", Label.LabelStyle.class);
			worldStyle = skin.getStyle("world", Label.LabelStyle.class);

			annouce = new GAnnounce(true, worldStyle, 4, this);
			annouce.setBold();
			infoBar = new Info("", uiStyle);
			infoBar.x = getLeftOverScan();
			infoBar.y = getBottomOverScan() + 8;
			target = new Target();
			controls.attackButton = new Button(new TextureRegion(Client.buttonAttackTexture), new TextureRegion(Client.buttonAttackPushedTexture)) {

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					// While nearArrow is set, the pushed texture is drawn whatever the button's
					// own state.
					if (controls.nearArrow)
						batch.draw(Client.buttonAttackPushedTexture, x, y, controls.attackButton.width, controls.attackButton.height);
					else super.draw(batch, 1f);
				}
			};

			controls.autoSelection = new Button(new TextureRegion(Client.buttonAutoSelTexture), new TextureRegion(Client.buttonAutoSelPushedTexture)) {

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					super.draw(batch, 1f);
				}
			};
			controls.autoSelection.setClickListener(new ClickListener() {
				public void click(Actor actor, float x, float y) {
					ioCtrller.autoSelect();
				}
			});
			controls.attackButton.setClickListener(new ClickListener() {
				public void click(Actor actor, float x, float y) {
					ioCtrller.attack();
				}
			});

			controls.autoSelection.x = Client.instance.width - controls.autoSelection.width + getRightOverScan() - 5;
			controls.autoSelection.y = getBottomOverScan();
			// Sits one button width left of the auto-select button, so both buttons are assumed to
			// be the same width.
			controls.attackButton.x = Client.instance.width - 2 * controls.attackButton.width + getRightOverScan() - 5;
			controls.attackButton.y = getBottomOverScan();
			controls.dirPad = new Actor() {

				@Override
				public Actor hit(float x, float y) {
					// Returning null lets touches pass through the pad to whatever lies below.
					return null;
				}

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					batch.draw(Client.dirpadTexture, x, y);
				}
			};
			controls.dirPad.width = Client.dirpadTexture.getWidth();
			controls.dirPad.height = Client.dirpadTexture.getHeight();
			controls.dirPad.x = Client.instance.width - controls.dirPad.width + getRightOverScan() + 3;
			// The pad sits directly above the auto-select button.
			controls.dirPad.y = getBottomOverScan() + controls.autoSelection.height;

			GFrame autoSelFrame = new GFrame((int) controls.autoSelection.x, (int) controls.autoSelection.y, (int) controls.autoSelection.width - 23, (int) controls.autoSelection.height - 23,
					true);
			GFrame attackFrame = new GFrame((int) controls.attackButton.x, (int) controls.attackButton.y, (int) controls.attackButton.width - 23, (int) controls.attackButton.height - 23, true);

			chatAnTime = new ChatAndTime(skin);

			controls.miniMap = new MiniMap();

			// TV and Ouya layouts get neither touch buttons nor a direction pad. The minimap moves
			// to the right edge at a fixed height.
			if (!tv && !GUI.ouya) {
				gui = new GLayer(controls.autoSelection, controls.attackButton, target, autoSelFrame, attackFrame);
				gui.attach(this);

				((MiniMap) controls.miniMap).x = controls.dirPad.x;
				controls.miniMap.y = controls.dirPad.y;

				addActor(controls.dirPad);
			} else {
				gui = new GLayer(target);
				gui.attach(this);

				((MiniMap) controls.miniMap).x =
						Client.instance.getZoomWidth() - GUI.getLeftOverScan();

				controls.miniMap.y = 50;
			}

			addActor(controls.miniMap);

			// The timer is added for types 2 and above. The battle score is added only for type 3.
			if (Client.instance.currentGame.info.i18nType >= 2)
				addActor(chatAnTime.timer);
			if (Client.instance.currentGame.info.i18nType == 3) {
				battle = new BattleScore();
				addActor(battle);
			}

			// Map 11 gets no telex or chat widgets.
			if (Client.instance.currentGame.info.i18nMap != 11) {
				// Telex line count depends on screen height: 4 or 5 above 600 px depending on hd,
				// otherwise 3.
				if (Client.instance.getZoomHeight() > 600) {
					if (hd)
						telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 4, 4, this);
					else
						telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 5, 5, this);
				} else
					telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 3, 3, this);

				addActor(telex);
				addActor(chatAnTime);
				telex.showMin();

				addActor(chatAnTime.chat);
				addActor(chatAnTime.menu);
				addActor(chatAnTime.www);
				addActor(chatAnTime.msg);
			}

			deathDlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, "             ", I18N.getGUILabel("gui.button.no"), I18N.getGUILabel("gui.msg.respwan")) {
				long hourOfDeath;
				byte t;
				boolean respawnLock = false;

				@Override
				protected void do2ndChoice() {

				}

				@Override
				protected void do1stChoice() {
					// Respawn only works after the countdown has ended and outside a finished
					// battle. Setting t back to 5 below blocks repeat clicks until onShow restarts
					// the countdown.
					if (t > 0 || respawnLock) return;

					Client.instance.character.jewel = 0;
					statFrame.refreshStats();

					Client.instance.joinGame(Client.instance.character.lastMap, Client.instance.character.lastSpawn);
					t = 5;
				}

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					super.draw(batch, alpha);

					// In type 3 games, once a result is known the dialog hides itself every frame
					// and respawn is refused.
					if (Client.instance.currentGame.info.i18nType == 3 && Client.instance.gameResult != 0) {
						respawnLock = true;
						show(false, ic);
					} else {
						respawnLock = false;
						if (hourOfDeath != 0) {
							// Remaining wait in whole seconds, cast to byte: 3200 ms after onShow
							// gives 5 - 3 = 2. Once it reaches zero, hourOfDeath is cleared, so
							// the label shows the respawn text and this countdown stops updating.
							t = (byte) (5 - ((System.currentTimeMillis() - hourOfDeath) / 1000));
							if (t <= 0) {
								hourOfDeath = 0;
								choice1.setText(I18N.getGUILabel("gui.button.respawn"));
							} else
								choice1.setText("" + t);
						}
					}
				}

				@Override
				protected void onShow() {
					hourOfDeath = System.currentTimeMillis();
					t = 5;
					super.onShow();
				}
			};
			deathDlg.monoChoice = true;

			joinClan = new JoinClanDlg(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, I18N.getGUILabel("gui.button.accept"), I18N.getGUILabel("gui.button.refuse"), I18N.getGUILabel("gui.msg.clan.join")) {
				@Override
				protected void do2ndChoice() {
					// Both answers send the reply with code 3, hide the dialog and clear the
					// pending invitation.
					Client.instance.guild("N", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}

				@Override
				protected void do1stChoice() {
					Client.instance.guild("Y", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}
			};

			mapDlg = new MapDlg(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, I18N.getGUILabel("gui.button.ok"), I18N.getGUILabel("gui.button.no"), "") {
				@Override
				protected void do2ndChoice() {
					show(false, ic);
				}

				@Override
				protected void do1stChoice() {
					// Storing the destination as lastMap and lastSpawn makes the death dialog
					// respawn there later.
					Client.instance.character.lastMap = mapId;
					Client.instance.character.lastSpawn = spawnId;
					Client.instance.joinGame(mapId, spawnId);
				}
			};

			buildInventoryBar();
			buildSkillBar();

			// The inventory bar must exist before this point, so buildInventoryBar runs before the
			// bars are linked and attached.
			controls.currentSlotBar = controls.inventorySlotBar;
			controls.linkAllBars();
			Client.instance.character.setEquipmentsFromLocations();
			controls.currentSlotBar.attach2UI(this, true);

			addActor(infoBar);
		}

		private void buildSkillBar() {
			controls.skillBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.skillSlotBar = new SkillLauncherBar(CharacterHall.iconCatalog, (byte) Client.instance.getSkillSlotsSize()) {

						@Override
						public void done() {
						}

						@Override
						public void drawWhenSelected(SpriteBatch g) {
							super.drawWhenSelected(g);
							// The label position is computed once, on the first selected draw,
							// when activeActionFrame has a width.
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.width - GUI.FIT2DENSITY_15 + GUI.getLeftOverScan();
								skillLabelY = scoreOffset + getBottomOverScan() + y;
							}
							uiStyle.font.draw(g, "+" + firstSlot.number, skillLabelX, skillLabelY);
							// Resets the batch colour after the text is drawn.
							g.setColor(1, 1, 1, 1);
						}
					};
					controls.skillSlotBar.addAllToBar((byte) 0, Client.instance.character.skills, Client.instance.character.skillPts);
					return false;
				}
			};

			// The skill bar is only built when the character has skill points. Until then
			// controls.skillSlotBar stays unset and the builder is kept for a later call.
			if (Client.instance.character.getSkillPts() > 0)
				controls.skillBarBuilder.doWhenEnded();
		}

		private void buildInventoryBar() {
			controls.inventoryBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.inventorySlotBar = new SkillLauncherBar(CharacterHall.iconCatalog, (byte) Client.instance.character.inventories.length) {
						private boolean dlgDisplayed;

						@Override
						public void useCurrentSlotContent() {
							if (firstSlot.number > 0)
								useCurrentSlotContent(firstSlot.contentId);
						}

						private void useItem() {
							// Equipment (type 3) may go on with content id 0. Other types need a
							// real id.
							if (firstSlot.contentId == 0 && firstSlot.contentType != 3)
								return;

							// In far mode, and always for equipment, a use-or-trash dialog is
							// shown. Otherwise only type 1 items trigger directly.
							if (Conf.isInvFarMode() || firstSlot.contentType == 3) {
								if (firstSlot.lock)
									return;

								String lib, act;
								if (firstSlot.contentType == 3) {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("equip." + firstSlot.contentId);
									act = I18N.getGUILabel("gui.button.equip");
								} else {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("item." + firstSlot.contentId);
									act = I18N.getGUILabel("gui.button.use");
								}

								BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui,
										gui, act, I18N.getGUILabel("gui.button.trash"), lib) {
									@Override
									protected void do1stChoice() {
										useItemOrEquip();
										show(false, ioCtrller);
									}

									@Override
									protected void do2ndChoice() {
										Client.dropItem(firstSlot.idx);
										if (firstSlot.number > 1) {
											firstSlot.number = 1;
											notifyStockUpdated(firstSlot);
										}
										show(false, ioCtrller);
									}
								};
								dlg.show(true, ioCtrller);
							} else if (firstSlot.contentType == 1) {
								triggerItem(firstSlot.contentId, firstSlot.idx);
							}
						}

						private void useItemOrEquip() {
							if (firstSlot.contentType == 3) {
								if (Equipment.getEquipment(firstSlot.contentId).lvl > Client.instance.character.lvl)
									annouce(I18N.getGUILabel("msg.badLvl"));
								else if (Equipment.isEquippable(firstSlot.contentId, Client.instance.character.model)) {
									// The old piece is fully taken off before the new one goes on:
									// its model extension, slot lock and stats are removed first.
									// Its stats must be removed before the new stats are added, or
									// both sets would count.
									firstSlot.lock = true;
									// equip !
									short model = Equipment.getModel(firstSlot.contentId);
									Equipment oldEquipment = Client.instance.character.getEquipped(model);
									if (oldEquipment.isNotNone()) {
										Client.instance.getPlayerInfo().anim.disposeExtension(model);
										byte slotId = Client.instance.character.getEquipmentSlotIdx(model);
										slots[slotId].lock = false;
										Client.instance.character.removeStatForEquipment(oldEquipment);
										Client.instance.character.unequip(firstSlot.contentId);
									}

									Obj3D eo = CharacterHall.getEquipmentObj(Client.instance.character.model, firstSlot.contentId);
									Client.instance.getPlayerInfo().anim.setExtension(model, eo);
									Client.instance.getPlayerInfo().anim.showExtension(model, true);
									Equipment newEquip = Client.instance.character.equip(firstSlot.contentId);
									Client.instance.character.setEquipmentLocation(model, firstSlot.idx);
									// The bewitched flag follows the meta of the slot recorded at
									// equipment location 0; a meta of 100 sets it.
									Client.instance.getPlayerInfo().bewitched = slots[Client.instance.character.equipmentLocations[0]].meta == 100;

									Client.instance.character.addStatForEquipment(newEquip);
									CharacterHall.soundHandler.tick.play();

									statFrame.refreshStats();
									// The server is told about the use only after the local model,
									// stats and stat frame are updated.
									Client.instance.useItem(firstSlot.idx);
								} else
									annouce(I18N.getGUILabel("msg.badGender"));
							} else
								triggerItem(firstSlot.contentId, firstSlot.idx);
						}

						@Override
						public void useCurrentSlotContent(short contentId) {
							// dlgDisplayed stays true while a trade dialog is open, so presses are
							// ignored until that dialog closes.
							if (ioCtrller.MenuMode || (firstSlot.contentId == 0 && firstSlot.contentType != 3) || dlgDisplayed)
								return;

							// trash, use, equip
							// sell
							if (Client.instance.currentGame.info.i18nType == 0) {
								boolean inSale = Client.instance.getPlayerInfo().shop.open;
								// Walks the actionable list the same way, skipping the head and
								// the final node. The player's own store does not count. Any other
								// actor within 10 turns the press into an attack or a message
								// instead of an item action.
								for (Obj3D actacts = actionnableActors.nextActionable; actacts.nextActionable != null; actacts = actacts.nextActionable) {
									if (actacts != Client.instance.getPlayerInfo().store && actacts.getClient2DDistance(Client.instance.getPlayerInfo().anim) < 10) {
										if (actacts.getActionnablePrimayTarget() > 60)
											attack();
										else
											annouce(I18N.getGUILabel("msg.TDFA"));

										return;
									}
								}

								// Locked or empty slots, and anything pressed while an open shop
								// is full, do nothing.
								if (firstSlot.lock || firstSlot.number <= 0 || (inSale && (firstSlot.lock || !Client.instance.getPlayerInfo().shop.isNotFull())))
									return;

								String lib, actlib;
								if (firstSlot.contentType == 3) {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("equip." + firstSlot.contentId);
									actlib = I18N.getGUILabel("gui.button.equip");
								} else {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("item." + firstSlot.contentId);
									actlib = I18N.getGUILabel("gui.button.use");
								}

								BrowsableDialog bd = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui,
										gui, actlib, I18N.getGUILabel("gui.button.sale"), lib) {
									@Override
									protected void do2ndChoice() {
										show(false, ioCtrller);
										displayTradeDlg();
									}

									@Override
									protected void do1stChoice() {
										boolean lastMod = Conf.isInvFarMode();
										show(false, ioCtrller);
										Conf.setInvMode(false);
										useItemOrEquip();
										Conf.setInvMode(lastMod);
									}
								};
								bd.show(true, ioCtrller);

								return;
							}else {
								useItem();
							}
						}

						private void displayTradeDlg() {
							TradeDialog tradeDlg = new TradeDialog(getCurrentIcon(), firstSlot.number, stampStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
									I18N.getGUILabel("gui.button.cancel"), I18N.getGUILabel("gui.button.sell")) {
								@Override
								protected void do2ndChoice() {
									int price = getPrice();
									byte quty = getQuantity();
									if (trashMode) {
										boolean lastChannel = Conf.isWorldChat();
										Conf.setChatChannel(false);
										Client.instance.say("!drop@" + firstSlot.idx + ":" + quty);
										// With number 5 and quty 2 this leaves 4.
										firstSlot.number = (byte) (firstSlot.number - quty + 1);
										notifyStockUpdated(firstSlot);
										Conf.setChatChannel(lastChannel);
										dlgDisplayed = false;
										show(false, ioCtrller);
									} else if (price > 0 && quty > 0) {
										InventoryItem ii = Client.instance.character.inventories[firstSlot.idx];

										Sale sale = new Sale(ii, price, Client.instance.getPlayerInfo().id, firstSlot.idx, quty);
										Client.instance.getPlayerInfo().add2Shop(firstSlot.idx, sale);

										Client.instance.forSale(firstSlot.idx, price, quty, (short) -1);
										// A slot put up for sale stays locked, so it cannot be
										// used or offered again.
										controls.inventorySlotBar.firstSlot.lock = true;

										dlgDisplayed = false;
										show(false, ioCtrller);
									}
								}

								@Override
								protected void do1stChoice() {
									dlgDisplayed = false;
									show(false, ioCtrller);
								}
							};
							tradeDlg.show(true, ioCtrller);
							dlgDisplayed = true;
						}

						@Override
						public void drawWhenSelected(SpriteBatch g) {
							super.drawWhenSelected(g);
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.width - GUI.FIT2DENSITY_15 + getLeftOverScan();
								skillLabelY = scoreOffset + getBottomOverScan() + y;
							}
							uiStyle.font.draw(g, "" + firstSlot.number, skillLabelX, skillLabelY);
						}

						@Override
						public void notifyStockUpdated(PaddedIcons.Slot slot) {
							InventoryItem item = Client.instance.character.inventories[slot.idx];

							item.itemCount = slot.number;
							// The slot is copied back into the character inventory. A count of
							// zero or less clears id and type, so the entry reads as empty.
							if (item.itemCount <= 0) {
								item.itemId = 0;
								item.itemType = 0;
							} else {
								item.itemId = slot.contentId;
								item.itemType = (byte) slot.contentType;
							}
						}
					};

					// idx counts every inventory entry, empty ones too, so slot index always
					// equals inventory index.
					int idx = 0;
					for (InventoryItem item : Client.instance.character.inventories) {
						if (item.itemCount != 0) {
							controls.inventorySlotBar.setInBar(item.itemId, item.itemType, item.itemCount, idx);
							controls.inventorySlotBar.slots[idx].meta = item.meta;
							if (item.itemType == 3) {
								net.valrofen.common.Character chara = Client.instance.character;
								// Equipment recorded at equipment slot 0 or 1 starts locked.
								if (chara.getEquipmentSlotIdx((short) 0) == idx || chara.getEquipmentSlotIdx((short) 1) == idx)
									controls.inventorySlotBar.lock(idx);

							}
						}
						idx++;
					}
					return true;
				}
			};

			controls.inventoryBarBuilder.doWhenEnded();
		}

		@Override
		public void render() {
			// place the info stamps above their actors on screen
			for (InfoStamp stamp = stamps.next; stamp.next != null; stamp = stamp.next) {
				Anim3D chara = stamp.info.anim;
				final float yOffset = stamp.info.maxHeight;

				v3.set(chara.x, chara.y + yOffset, chara.z);
				GameSpot.this.cam.project(v3);

				// In zoom mode the point is pulled a third of the way toward the screen centre: x
				// 100 on an 800-wide screen becomes 100 + (400 - 100) / 3 = 200.
				if (zoom) {
					v3.x += (Client.instance.width / 2 - v3.x) / 3f;
					v3.y += (Client.instance.height / 2 - v3.y) / 3f;
				}

				// Visibility is tested against the real screen size, but the centre offset uses
				// the zoomed size.
				if (v3.x > 0 && v3.x < Gdx.graphics.getWidth()
						&& v3.y > 0 && v3.y < Gdx.graphics.getHeight()) {
					float val = v3.x - (Client.instance.getZoomWidth() / 2);
					float hv = v3.y - (Client.instance.getZoomHeight() / 2);

					// Pow squares away the sign, so each branch picks the direction. Stamps move
					// toward the centre by (distance / 200)^2, which is 4 px at 400 px from
					// centre. The +30 lifts them above the actor.
					if (val > 0)
						stamp.x = v3.x - stamp.halfSize - (float) Math.pow(val / 200, 2);
					else
						stamp.x = v3.x - stamp.halfSize + (float) Math.pow(val / 200, 2);
					if (hv > 0)
						stamp.y = v3.y - (float) Math.pow(hv / 200, 2) + 30;
					else
						stamp.y = v3.y + (float) Math.pow(hv / 200, 2) + 30;

					stamp.x += getXZoomOffset();
					stamp.y += getYZoomOffset();
					stamp.hidden = false;
				} else stamp.hidden = true;
			}

			// The info text is rebuilt only when the selected slot changed, not every frame.
			if (controls.slotChanged) {
				infoBar.setText(controls.currentSlotBar.getInfo(ioCtrller));
				controls.slotChanged = false;
			}
			super.render();

			// Checked after drawing. While restat is set, every frame sends the client back to the
			// hall in register mode with skin 0.
			if (restat) {
				CharacterHall.restatUSR = Client.instance.getPlayerInfo().user;
				CharacterHall.initialized = false;
				Client.instance.character.skin = 0;
				LoginSpot.registerMode = true;

				Client.instance.goSpot(Client.Spot.HALL);
				Client.instance.loading.setMsg(I18N.getGUILabel("gui.msg.loading"));
			}
		}

		class SkillLauncherBar extends SlotBar {
			float castTime, t;
			short percent;
			public long spellSnd;
			final short SCORE_HEIGHT;
			final short SCORE_WIDTH;
			/**
			 * scoreX is set before the constructor body runs, so it calls initSW directly rather
			 * than reading SCORE_WIDTH. For the same reason the init helpers may only read static
			 * state.
			 */
			float scoreX = Client.instance.width / 2 - initSW() / 2
					+ getXZoomOffset();
			float scoreY = Client.instance.height / 3 + getYZoomOffset();
			final short HALH_SCORE_WIDTH;
			Label score;
			int scoreOffset;
			public TextureRegion powerBar;

			public SkillLauncherBar(PaddedIcons.IconCatalog
											icons, byte slotNumber) {
				super(icons, slotNumber);
				SCORE_WIDTH = initSW();
				SCORE_HEIGHT = initSH();
				HALH_SCORE_WIDTH = initHSW();

				powerBar = new TextureRegion(
						Client.power, 0, 0, Client.power.getWidth(), Client
						.power.getHeight());
			}

			private final short initSW() {
				return GUI.isLowDensity() ? (short) 150 : (short) 250;
			}

			private final short initSH() {
				return GUI.isLowDensity() ? (short) 20 : (short) 30;
			}

			private final short initHSW() {
				return (short) (initSW() / 2);
			}

			@Override
			protected void init() {
				score = new Label("0 %", skin.getStyle("blood", Label.LabelStyle.class));

				if (GUI.isLowDensity()) scoreOffset = 21;
				else scoreOffset = GUI.fit2Density(17);
			}

			@Override
			public void useCurrentSlotContent(short contentId) {
				scored = false;
				castTime = GameActor.getCastTime(Client.instance.getPlayerInfo().speed);
				t = 0;
				// Skill ids start at 1, so rId is the zero-based index into the SkillCfg per-skill
				// tables.
				byte rId = (byte) (contentId - 1);
				ClientActor pInfo = Client.instance.getPlayerInfo();

				Obj3D nearest = null;

				// self target spell
				int i;
				for (i = 0; i < SkillCfg.onlySelfTarget.length; ++i) {
					if (contentId == SkillCfg.onlySelfTarget[i]) {
						target.select(Client.instance.getPlayerInfo());
						break;
					}
				}
				for (i = 0; i < SkillCfg.noMobTargetAllowed.length; ++i) {
					if (contentId == SkillCfg.noMobTargetAllowed[i] &&
							target.info != null && target.info.anim.type == Obj3D.TYPE.MOB) {
						target.select(Client.instance.getPlayerInfo());
						break;
					}
				}
				if (target.info == null) {
					boolean self = false;
					for (i = 0; i < SkillCfg.selfTargetIfNone.length; ++i) {
						if (contentId == SkillCfg.selfTargetIfNone[i]) {
							nearest = pInfo.anim;
							self = true;
							break;
						}
					}

					if (!self) nearest = findNearest(pInfo.anim, 35);

					if (nearest != null)
						target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
				} else if (target.info == Client.instance.getPlayerInfo()) {
					for (i = 0; i < SkillCfg.noSelfTargetAllowed.length; ++i) {
						if (contentId == SkillCfg.noSelfTargetAllowed[i]) {
							nearest = findNearest(pInfo.anim, 35);
							if (nearest != null) {
								target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
							} else target.selectNone();
							break;
						}
					}
				}

				if (firstSlot.contentId == 0 || lock || Client.instance.getPlayerInfo().statue) return;
				// rId 4 skips the target, range and map checks.
				if ((target.info != null
						&& SkillCfg.distCheckers[rId].isCloseEnoughClientSide(pInfo.anim, target.info.anim, firstSlot.number)
						&& gMap.isSpellAllowed(pInfo.anim.x, pInfo.anim.z, pInfo.anim.y, target.info.anim.x, target.info.anim.z, target.info.anim.y)) || rId == 4) {

					if (chatAnTime.isTeamMate(target.info) && SkillCfg.noPartyTargetAllowed[rId])
						annouce(I18N.getGUILabel("msg.CAT"));
					else if (iconsRef.categories[0].getCoolDown(firstSlot.contentId) != 0f)
						annouce(I18N.getGUILabel("msg.SOCD"));
					else if (target.info.isAlreadyBuffed(rId))
						annouce(I18N.getGUILabel("game.msg.alreadyBuff"));
					else {
						if (!target.isCurrentPlayer())
							Client.instance.getPlayerInfo().anim.rotateTo(target.info.anim.x, target.info.anim.z);

						Client.instance.getPlayerInfo().action = ClientActor.ActorAction.SKILL;
						Client.instance.spellCasting(
								Client.instance.getPlayerInfo().anim.x,
								Client.instance.getPlayerInfo().anim.z,
								Client.instance.getPlayerInfo().anim.y,
								Client.instance.getPlayerInfo().anim.rotation);

						Client.instance.getPlayerInfo().anim.smoothRun(4, true);
					}
				} else
					annouce(I18N.getGUILabel("msg.TOOS"));
			}

			@Override
			public void drawWhenSelected(SpriteBatch g) {
				if (firstSlot.contentId != 0) {
					final ClientActor pa = Client.instance.getPlayerInfo();
					if (ClientActor.ActorAction.SKILL == pa.action) {
						// Progress runs 4.5 times slower than the cast time, so a castTime of 1
						// fills the bar after about 4.5 seconds of frames. Reaching 1 ends the
						// charge.
						float progress = t / castTime / 4.5f;

						if (progress < 1 && !scored) {
							t += Gdx.graphics.getDeltaTime();
							percent = (short) (100 * progress);
							// Rounds down to a multiple of ten, for example 57 becomes 50, so the
							// label changes in steps of ten.
							percent -= percent % 10;
							score.setText(percent + " %");
						} else if (!lock && !pa.stamp.shield) {
							final ClientActor info = target.info;
							if (info != null) {
								final Obj3D obj = target.info.anim;
								if (obj != null) {
									lock = true;
									spellSnd = GameSpot.this.lastRendered;
									Client.reloadEffect.start();
									iconsRef.categories[0].setCoolDown(SkillCfg.curCoolDown, firstSlot.contentId);
									iconsRef.categories[0].registerCoolDownEffect(Client.reloadEffect);
									int i = obj.type == Obj3D.TYPE.MOB ? 2 : 0;
									Client.instance.spellCasted(obj.id, firstSlot.idx, (byte) i, progress);
								}
							}
						} else if (GameSpot.this.lastRendered - spellSnd > 6000 && pa.health > 0) {
							lock = false;
							pa.action = ClientActor.ActorAction.MOVE;
						}

						score.x = scoreX + HALH_SCORE_WIDTH - score.getTextBounds().width / 2;
						score.y = scoreY - (SCORE_HEIGHT * 2 + 5);

						// The visible width grows with progress: SCORE_WIDTH 250 at progress 0.4
						// shows 100 pixels. The source row shifts by 16 * progress.
						powerBar.setRegion(0, (int) (16 * progress), (int) (SCORE_WIDTH * progress), 5);

						score.draw(g, 1f);

						g.draw(Client.bar, scoreX - 15, scoreY - GUI.fit2Density(7), SCORE_WIDTH + GUI.fit2Density(30), SCORE_HEIGHT);
						g.draw(powerBar, scoreX, scoreY, powerBar.getRegionWidth(), GUI.fit2Density(5));
					}
				}
			}
		}
	};
}
