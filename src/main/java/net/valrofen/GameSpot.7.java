package net.valrofen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import java.util.List;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.gfx.Browsable;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GLayer;
import net.britenix.util.StringUtil;
import net.valrofen.gui.AdvDialog;
import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.VoIP;

/**
 * Game scene holding the in-game HUD: chat field, timer, target and the on-screen controls.
 */
public class GameSpot extends S3DScene {
	public GAnnounce annouce;
	public ChatAndTime chatAnTime;
	public Target target;
	public static GameInputController ioCtrller;
	public GLayer gui;
	StatFrame statFrame;
	public Label.LabelStyle worldStyle;
	public Label.LabelStyle uiStyle;
	public Label.LabelStyle uiRedStyle;
	public final Control controls = new Control();

	/**
	 * Chat entry field that also owns the top-right buttons (menu, messages, chat/voice) and the
	 * match timer.
	 */
	class ChatAndTime extends TextField {
		BrowsableIconButton www, chat, menu, msg;
		Label timer;

		boolean menuDisplayed = false, talking = false;
		final private com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();
		String[] members = new String[0];
		boolean noHurryUp = true;
		float partyIdxX = 0, partyIdxY = 0;
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		MenuDialog menuDlg = null;
		TeamMate teamMate1 = null;
		TeamMate teamMate2 = null;

		public ChatAndTime(Skin skin) {
			super(skin);
			// Placeholder text, stripped on the first typed character and on an Android tap.
			setText("abc...");
			setTextFieldFilter(new TextFieldFilter() {
				@Override
				public boolean acceptChar(TextField textField, char c) {
					boolean result = false;
					String t = getText();
					// Drops the six-character placeholder before the length check, so it never
					// counts toward the limit.
					if (t.startsWith("abc...")) {
						setText(t.substring(6, t.length()));
					}
					// Builds the text as it would be after inserting c at the cursor, so the
					// 50-character limit holds wherever the character goes.
					sbInput.delete(0, sbInput.length);
					sbInput.append(textField.getText());

					if (textField.getCursorPosition() < sbInput.length) {
						sbInput.insert(textField.getCursorPosition(), c);
					} else {
						sbInput.append(c);
					}

					// Rejects the character when the result would exceed 50 characters, e.g. a
					// 50-character text refuses any further key.
					result = sbInput.length <= 50;
					return result;
				}
			});
			partyIdxX = Client.instance.width - GUI.fit2Density(100) + GUI.getRightOverScan();
			partyIdxY = controls.dirPad.y + controls.dirPad.height;

			timer = new Label(skin);
			www = new BrowsableIconButton(Client.link) {

				@Override
				public Browsable goUp() {
					return menu;
				}

				@Override
				public Browsable goRight() {
					return menu;
				}

				@Override
				public Browsable goLeft() {
					return menu;
				}

				@Override
				public Browsable goDown() {
					return menu;
				}

				@Override
				public void action() {
					outOfMenu();
					ShopGrid.goWWW(false);
				}

				@Override
				public void selection() {
					outOfMenu();

				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};
			www.x = GUI.getLeftOverScan();
			// Reads statFrame.y, so statFrame must be set before this field is built.
			www.y = statFrame.y - 40f;

			chat = new BrowsableIconButton(Client.chat) {

				@Override
				public Browsable goUp() {
					return this;
				}

				@Override
				public Browsable goRight() {
					return showVK();
				}

				@Override
				public Browsable goLeft() {
					return msg;
				}

				@Override
				public Browsable goDown() {
					return this;
				}

				@Override
				public void action() {
					outOfMenu();
					// Goes through the overridden click below, so the voice and team checks also
					// apply to pad input.
					chat.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}

				@Override
				public void click(float x, float y) {
					VKeyBoard.forceHide();
					// With team mates, empty text means voice chat, which starts only when VoIP is
					// WAITING; otherwise the click is ignored.
					if (countTeamMate() > 0) {
						if (chatAnTime.getText().length() == 0) {
							if (VoIP.instance.state == VoIP.STATE.WAITING) {
								talking = true;
							} else {
								return;
							}
						}
					} else if (chatAnTime.getText().length() == 0) {
						// Without team mates, empty text only shows the team-only notice, then
						// still falls through to the normal click.
						GameSpot.this.annouce(I18N.getGUILabel("msg.voip.teamonly"));
					}
					super.click(x, y);
				}
			};

			menu = new BrowsableIconButton(Client.speak) {

				@Override
				public Browsable goUp() {
					return this;
				}

				@Override
				public Browsable goRight() {
					return msg;
				}

				@Override
				public Browsable goLeft() {
					return www;
				}

				@Override
				public Browsable goDown() {
					return this;
				}

				@Override
				public void action() {
					outOfMenu();
					menu.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};

			msg = new BrowsableIconButton(Client.msg) {

				@Override
				public Browsable goUp() {
					return chat;
				}

				@Override
				public Browsable goRight() {
					return chat;
				}

				@Override
				public Browsable goLeft() {
					return menu;
				}

				@Override
				public Browsable goDown() {
					return chat;
				}

				@Override
				public void action() {
					outOfMenu();
					msg.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};

			setTextFieldListener(new TextFieldListener() {
				@Override
				public void keyTyped(TextField textField, char key) {
					// Character 13 is carriage return, so Enter sends the message.
					if ((byte) key == 13) {
						talk();
					}
				}

			});
			// Buttons are laid out right to left: buttonsWidth grows by each button, putting menu
			// rightmost, then msg, then chat.
			float buttonsWidth = 0;
			float buttonOffset = GUI.fit2Density(14);
			y = Client.instance.height - GUI.fit2Density(18) + GUI.getTopOverScan();
			timer.y = y - GUI.getSFSize() * 3 + (-GUI.FIT2DENSITY_10);
			timer.x = Client.instance.width - GUI.fit2Density(35) + GUI.getRightOverScan();

			buttonsWidth += menu.width;
			menu.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			menu.y = y - buttonOffset;
			menu.setClickListener(new ClickListener() {

				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					// menuDisplayed keeps a second menu from opening; every way out of the menu
					// resets it.
					if (!menuDisplayed) {
						menuDlg = new MenuDialog(uiStyle, Client.instance.getXCenter(),
								Client.instance.getYCenter(), ui, gui) {
							@Override
							protected void do1stChoice() {
								show(false, ioCtrller);
								menuDisplayed = false;
							}

							@Override
							protected void do2ndChoice() {
								// none
							}

							@Override
							public void party() {
								if (canGroup) {
									menuDlg.disableParty();
									annouce(target.info.user
											+ " " + I18N.getGUILabel("msg.PR"));
									Client.party(target.info.id);
								} else if (canLeave) {
									annouce(I18N.getGUILabel("msg.disband"));
									// Clears the last party request time so a new request is not
									// held back after disbanding.
									MenuDialog.lastPartyRequest = 0;
									Client.disband();
									teamMate1 = null;
									teamMate2 = null;
								}
							}

							@Override
							public void shop() {
								ShopGrid shop = new ShopGrid(uiStyle, Client.instance.getXCenter(),
										Client.instance.getYCenter() + GUI.fit2Density(20), ui, gui,
										I18N.getGUILabel("gui.button.close"), "", "") {

									@Override
									protected void do2ndChoice() {
										// none
									}

									@Override
									protected void do1stChoice() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
										controls.slotChanged = true;
										ShopGrid.instance = null;
									}

									@Override
									public void chat() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
									}

									@Override
									public void selection() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
									}
								};
								menuDlg.fastHide();
								shop.show(true, ic);
							}

							@Override
							public void skills() {
								SkillGrid.instance = new SkillGrid(uiStyle,
										Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
										I18N.getGUILabel("gui.button.save"),
										I18N.getGUILabel("gui.button.cancel"),
										I18N.getGUILabel("gui.msg.availableSP")) {
									protected void do1stChoice() {
										// Skills are sent only when the available points changed;
										// skills and skillPts keep the same order as getSkills().
										if (Client.instance.character.sp != (byte) dlgSP) {
											// update skills
											List<SkillButton> skillList = getSkills();
											byte[] skills = new byte[skillList.size()];
											byte[] skillPts = new byte[skillList.size()];
											int idx = 0;
											for (SkillButton sb : skillList) {
												skills[idx] = (byte) sb.runeId;
												skillPts[idx] = sb.lvl;
												idx++;
											}
											Client.instance.character.skills = skills;
											Client.instance.character.skillPts = skillPts;
											controls.rebuildSkills();
											Client.instance.character.sp = (byte) dlgSP;
											Client.instance.learn(skills, skillPts);
											controls.selectNextSlotbar();
											controls.selectNextSlotbar();
										}
										show(false, GameSpot.ioCtrller);
										menuDlg.fastShow(menuDlg.skills);
									}

									protected void do2ndChoice() {
										show(false, GameSpot.ioCtrller);
										menuDlg.fastShow(menuDlg.skills);
									}

									@Override
									public void chat() {
										do2ndChoice();
									}

									@Override
									public void selection() {
										do2ndChoice();
									}

								};
								SkillGrid.instance.show(true, GameSpot.ioCtrller);
								menuDlg.fastHide();
							}

							@Override
							public void guild() {
								if (Client.instance.getPlayerInfo().rank > 0) {
									// ranked member, open clan management dialog
									ClanDialog cdlg = new ClanDialog(
											Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
											I18N.getGUILabel("gui.button.close"),
											I18N.getGUILabel("gui.button.clan.lead"),
											I18N.getGUILabel("gui.button.clan.invit"),
											I18N.getGUILabel("gui.button.clan.kick"), "") {

										@Override
										protected void do3rdChoice() {
											if (account.getText().length() > 0) {
												// Each clan action needs a non-empty account name:
												// do3rdChoice sends 0, do4thChoice 1, do2ndChoice 2.
												Client.instance.guild(account.getText(), (byte) 0);
											}
										}

										@Override
										protected void do4thChoice() {
											if (account.getText().length() > 0) {
												Client.instance.guild(account.getText(), (byte) 1);
											}
										}

										@Override
										protected void do1stChoice() {
											VKeyBoard.forceHide();
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}

										@Override
										protected void do2ndChoice() {
											if (account.getText().length() > 0) {
												Client.instance.guild(account.getText(), (byte) 2);
											}
										}
									};
									cdlg.show(true, ic);
									menuDlg.fastHide();
								} else {
									// unranked member, open leave dialog
									BrowsableDialog leaveGuild = new BrowsableDialog(
											Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
											I18N.getGUILabel("gui.button.no"),
											I18N.getGUILabel("gui.button.yes"),
											I18N.getGUILabel("gui.msg.clan.leave")) {

										@Override
										protected void do2ndChoice() {
											Client.instance.leaveClan();
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}

										@Override
										protected void do1stChoice() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}
									};
									leaveGuild.OPACITY = 1f;
									leaveGuild.show(true, ic);
									menuDlg.fastHide();
								}
							}

							@Override
							public void selection() {
								menuDisplayed = false;
								menuDlg.show(false, GameSpot.ioCtrller);
							}

							@Override
							public void chat() {
								menuDisplayed = false;
								menuDlg.show(false, GameSpot.ioCtrller);
							}

							@Override
							public void advanced() {
								AdvDialog adlg = new AdvDialog(
										worldStyle,
										Client.instance.getXCenter(),
										Client.instance.getYCenter(), ui, gui) {

									@Override
									protected void do1stChoice() {
										show(false, ic);
										lock = false;
										menuDisplayed = false;
									}
								};
								adlg.show(true, GameSpot.ioCtrller);
							}
						};
						menuDisplayed = true;
						menuDlg.OPACITY = 0.9f;
						menuDlg.show(true, GameSpot.ioCtrller);
					}
				}
			});

			buttonsWidth += msg.width;
			msg.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			msg.y = y - buttonOffset;
			msg.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					// Only one recipient grid at a time; both choices set the instance back to
					// null so the button works again.
					if (RecipientGrid.instance == null) {
						new RecipientGrid(Client.instance.getXCenter(),
								Client.instance.getYCenter(), ui, gui, I18N.getGUILabel("gui.button.send"),
								I18N.getGUILabel("gui.button.close"), uiStyle, uiStyle) {
							@Override
							protected void do2ndChoice() {
								RecipientGrid.instance.show(false, ioCtrller);
								RecipientGrid.instance = null;
							}

							@Override
							protected void do1stChoice() {
								RecipientGrid.instance.show(false, ioCtrller);
								if (!StringUtil.isEmpty(chatAnTime.getText())) {
									// ---- send chat
									if (RecipientGrid.instance.isAnyoneSelected()) {
										// Recipient prefix picks the channel: "<" for clan, "@"
										// for the party, anything else is an account name.
										if (RecipientGrid.instance.account.getText().startsWith("<")) {
											// clan
											Client.instance.socialPlug
													.message2Clan(chatAnTime.getText());
										} else if (RecipientGrid.instance.account.getText().startsWith("@")) {
											// tell team
											Client.instance.socialPlug
													.message2Party(
															chatAnTime.getTeamMates(),
															chatAnTime.getText());
										} else {
											// tell
											Client.instance.socialPlug
													.message(chatAnTime.getText(),
															RecipientGrid.instance.account.getText());
										}
									}
								}
								// ---- clear entry
								chatAnTime.setText("");
								RecipientGrid.instance = null;
							}
						};
						// The new grid is reached through RecipientGrid.instance, here and in its
						// choices, not through a local reference.
						RecipientGrid.instance.show(true, GameSpot.ioCtrller);
						Client.instance.socialPlug.getConnectedAccounts();
					}
				}
			});

			buttonsWidth += chat.width;
			chat.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			chat.y = y - buttonOffset;
			chat.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					talk();
				}
			});
			// Field starts 550 density units left of the zoomed width, but never further left than
			// 260.
			float dxx = Client.instance.getZoomWidth() - GUI.fit2Density(550);
			if (dxx < GUI.fit2Density(260)) {
				x = GUI.fit2Density(260);
			} else {
				x = dxx;
			}
			// Width fills the gap from x up to the buttons, plus 8 pixels of overlap.
			width = Client.instance.width - x - buttonsWidth + 8 + GUI.getRightOverScan();
			height = GUI.fit2Density(17);
		}

		/**
		 * On Android, a tap inside the field clears the placeholder and opens the virtual
		 * keyboard, unless menu mode is on, and returns null so the field never takes the touch
		 * itself.
		 */
		public Actor hit(float x, float y) {
			Actor actor = null;
			if (!GUI.android) {
				actor = super.hit(x, y);
			} else {
				if (x > 0 && x < width && y > 0 && y < height) {
					if (!GameSpot.ioCtrller.MenuMode) {
						if ("abc...".equals(getText())) {
							setText("");
						}
						showVK();
					}
				}
			}
			return actor;
		}

		/**
		 * The array is reused and rebuilt only when the team size changes; a lone teamMate2 fills
		 * index 0.
		 */
		protected String[] getTeamMates() {
			if (members.length != countTeamMate()) {
				members = new String[countTeamMate()];
			}
			int idx = 0;
			if (teamMate1 != null) {
				members[idx++] = teamMate1.user;
			}
			if (teamMate2 != null) {
				members[idx] = teamMate2.user;
			}
			return members;
		}

		private void talk() {
			java.lang.String text = getText();
			ui.setKeyboardFocus(controls.getPad());
			// check for voice chat
			if (text.length() == 0) {
				if (chatAnTime.countTeamMate() > 0) {
					text = I18N.getGUILabel("chat.action.voip");
				} else {
					return;
				}
			}
			// "!x,y" and "!v" swap the text for the position or version and are then said; unknown
			// "!" commands are said unchanged.
			if (text.charAt(0) == '!') {
				// DEBUG CONTROLS
				if (text.equals("!x,y")) {
					// Cast to int, then short, truncates, e.g. 123.7 becomes 123.
					text = (short) (int) Client.instance.getPlayerInfo().anim.x + ","
							+ (short) (int) Client.instance.getPlayerInfo().anim.z;
				} else if (text.equals("!v")) {
					// version
					text = "v1.011 release#" + Client.release;
				} else if (text.startsWith("!go")) {
					// "!go120,-40" moves to x=120, z=-40; values outside the short range or a
					// missing comma are silently ignored, and the text is cleared either way.
					int commaIdx = text.indexOf(",");
					try {
						float goX = Short.parseShort(text.substring(3, commaIdx));
						float goY = Short.parseShort(text.substring(commaIdx + 1, text.length()));
						ioCtrller.pointOfInterest = new Location();
						ioCtrller.pointOfInterest.x = goX;
						ioCtrller.pointOfInterest.z = goY;
						ioCtrller.goTo(goX, goY);
					} catch (Exception any) {
					}
					setText("");
					return;
				} else if (text.startsWith("!lock")) {
					int spaceIdx = text.indexOf(" ");
					try {
						String usr;
						// "!lock" alone uses the current target, "!lock name" a named player; a
						// failed lookup is silently ignored.
						if (spaceIdx == -1 && target != null && target.info != null) {
							usr = target.info.user;
						} else {
							usr = text.substring(spaceIdx + 1, text.length());
						}
						ioCtrller.pointOfInterest = Client.instance.getPlayerByName(usr).anim;
					} catch (Exception any) {
					}
					setText("");
					return;
				}
			}
			// say
			Client.instance.say(text);
			setText("");
		}

		/**
		 * Only for game types 2 and up; shows the remaining time as minutes:seconds.
		 */
		public void updateTime() {
			if (Client.instance.currentGame.info.i18nType >= 2) {
				long now = System.currentTimeMillis();
				// Remaining seconds = duration minus elapsed, e.g. duration 300 and 90.5 s elapsed
				// give 209.5, shown as "3:29".
				Client.instance.currentGame.timeLimit = (float) Client.instance.currentGame.duration - (now - Client.instance.currentGame.startTime) / 1000f;
				// Clamped so an overrun shows "0:00" rather than a negative time.
				float secTotal = Math.max(0f, Client.instance.currentGame.timeLimit);
				float min = secTotal / 60f;
				float sec = secTotal % 60f;
				// Under one minute the timer is swapped, once, for a red label at the same spot;
				// noHurryUp keeps it from repeating.
				if (noHurryUp && min < 1) {
					// hurry up!
					noHurryUp = false;
					Label newTimer = new Label("", uiRedStyle);
					newTimer.x = timer.x;
					newTimer.y = timer.y;
					timer.remove();
					timer = newTimer;
					// timer already points at the new label here, so this adds the red one.
					ui.addActor(chatAnTime.timer);
				}
				sb.delete(0, sb.length);
				sb.append((int) min).append(":");
				String t = String.valueOf((int) sec);
				// Pads single-digit seconds, e.g. 5 shows as "0:05".
				if (t.length() == 1) {
					sb.append("0");
				}
				sb.append(t);
				timer.setText(sb.toString());
			}
		}
	}
}
