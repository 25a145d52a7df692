/*
 * Builds and runs the login screen on top of a ForwardGUI subclass whose create() loads Conf and
 * lays out the user and password fields, login and register buttons, remember, options, repair and
 * server controls in one Table, linking them through goUp/goDown/goLeft/goRight so a pad or
 * keyboard can move focus. goIn() checks the form, saves the account choice, then starts a thread
 * that connects and sends a handshake. That thread and disconnect() write the volatile uiState,
 * and the UI thread's render() turns it into popups or spot changes and then resets it to PENDING.
 * The outer create() is polled until the NetUpdater reaches step 1, then picks a server through
 * setUpSplug(), and enter() later sends the register or authenticate message. On first launch with
 * pad input, GamePadMapper records twelve key codes and writes them to Conf.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.PeerChannel;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GPopUp;
import net.ce.gfx.GScene;
import net.britenix.util.CryptoEngine;
import net.britenix.util.StringUtil;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.ClickableLabel;
import net.valrofen.gui.Disconnectable;
import net.valrofen.gui.ForwardGUI;
import net.valrofen.gui.LoadingSplash;
import net.valrofen.gui.ValrofenProgress;
import net.valrofen.gui.TextFieldHandler;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;
import net.valrofen.util.NetUpdater;

public class LoginSpot implements GScene, Disconnectable
{
	/**
	 * Resolved IP address of the game server, written by the connect thread; getKeyFile() and
	 * getKeyIdFile() build their file names from it.
	 */
	public static String gameServId;
	/**
	 * True when the register button started the attempt; render() uses it to choose HALL or
	 * HIDDENHALL, and enter() uses it to choose register or authenticate.
	 */
	public static boolean registerMode;
	/**
	 * True while GamePadMapper is prompting for keys; it is cleared once all twelve slots are
	 * filled and saved.
	 */
	public static boolean mapMode;
	static Texture rightBumperIcon;
	static Texture leftBumperIcon;
	static Texture rightTriggerIcon;
	static Texture leftTriggerIcon;
	static Texture circleIcon;
	/**
	 * When set before the GUI's create() runs, the process exits instead of building the screen.
	 */
	public static boolean shutdown = false;
	/**
	 * Shared updater, started either by the outer create() or by the repair action; its step value
	 * gates the server setup.
	 */
	static NetUpdater upter;

	/**
	 * render() reacts once to FAIL, SUCCESS, DISCONNECTED or FATAL and then resets the state to
	 * PENDING; NONE holds until the widgets are built.
	 */
	public enum LoginState
	{
		NONE, PENDING, FAIL, FATAL, SUCCESS, DISCONNECTED
	}

	/** user name **/
	TextFieldHandler user;
	/** user password **/
	TextFieldHandler password;
	BrowsableButton login;
	BrowsableButton register;
	ClickableLabel server;

	CheckBox remember;

	GLayer form;
	ForwardGUI ui;

	/**
	 * Key code waiting to be mapped, with 0 meaning none is waiting; GamePadMapper consumes it and
	 * sets it back to 0.
	 */
	public static int lastKey = 0;

	/**
	 * Pad image for the mapper; null means the mapper has not loaded yet, and render() then opens
	 * it when firstLaunch and tv or ouya input apply.
	 */
	static Texture gamePad = null;

	GPopUp popUp;
	ClickableLabel optionLabel;
	ClickableLabel repairLabel;
	ClickableLabel rememberLabel;
	BackGround background;
	LoadingSplash progress;

	/**
	 * One slot per entry of GamePadMapper.actions, in the same order; 0 marks a slot that is not
	 * mapped yet.
	 */
	int[] actionMap = new int[12];

	short count = 0;
	/**
	 * Index of the action whose prompt and icon the mapper draws next.
	 */
	int padMapIdx = 0;

	/**
	 * Index into the numbered server.* entries of Conf, advanced by nextServer() and stored by
	 * setUpSplug().
	 */
	private byte serverIdx = 0;

	/**
	 * Volatile because the connect thread writes it while render() reads it on the UI thread.
	 */
	public volatile LoginState uiState = LoginState.NONE;

	public LoginSpot(InputMultiplexer im)
	{
		ui = new ForwardGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false)
		{

			Table table;

			@Override
			public void dispose()
			{
				if (background != null)
				{
					background.dispose();
				}
				super.dispose();
			}

			@Override
			public void create()
			{

				// Shutdown requested: exit at once without building any widget.
				if (shutdown)
				{
					// hard shutdown
					System.exit(0);
				}
				else
				{
					try
					{
						// A failed Conf load is logged and ends the process, since every widget
						// below reads Conf values.
						Conf.load();
					}
					catch (Exception e)
					{
						System.err.println(e);
						Log.log("Unable to load configuration", e, Level.SEVERE);
						System.exit(0);
					}
					progress = new LoadingSplash(I18N.getGUILabel("gui.msg.connect"), skin.getStyle(Label.LabelStyle.class));

					table = new Table();

					form = new GLayer(table);
					// Hiding the popup sets lastAttempt 500 ms back, so the next goIn() is allowed
					// 500 ms after closing an error instead of 1000 ms: hiding at t=10000 gives
					// lastAttempt=9500, and a try at 10500 passes the 1000 ms check.
					popUp = new GPopUp(Client.instance.getXZoomCenter(), Client.instance.getYZoomCenter(), this, form)
					{
						@Override
						protected void onHide()
						{
							super.onHide();
							lastAttempt = System.currentTimeMillis() - 500;
						}
					};

					// Both buttons call goIn with themselves so it can tell login from register;
					// left and right just switch between the two buttons.
					login = new BrowsableButton(I18N.getGUILabel("gui.button.login"), skin)
					{

						@Override
						public Browsable goUp()
						{
							return password;
						}

						@Override
						public Browsable goRight()
						{
							return register;
						}

						@Override
						public Browsable goLeft()
						{
							return register;
						}

						@Override
						public Browsable goDown()
						{
							return rememberLabel;
						}

						@Override
						public void action()
						{
							goIn(this);
						}
					};

					// From here on disconnect() can move the state to FAIL, because it ignores
					// NONE.
					uiState = LoginState.PENDING;

					register = new BrowsableButton(I18N.getGUILabel("gui.button.register"), skin)
					{

						@Override
						public Browsable goUp()
						{
							return password;
						}

						@Override
						public Browsable goRight()
						{
							return login;
						}

						@Override
						public Browsable goLeft()
						{
							return login;
						}

						@Override
						public Browsable goDown()
						{
							return optionLabel;
						}

						@Override
						public void action()
						{
							goIn(this);
						}
					};

					user = new TextFieldHandler(false)
					{

						@Override
						public String format(String value)
						{
							// Cuts to eight characters and then trims, so "  abcdefghij" becomes "
							// abcdef" and then "abcdef".
							return (value.length() > 8 ? value.substring(0, 8) : value).trim();
						}

						@Override
						public Browsable goUp()
						{
							return server;
						}

						@Override
						public Browsable goDown()
						{
							return password;
						}

						@Override
						public Browsable goLeft()
						{
							// Left and right return the field itself, so horizontal moves keep
							// focus here.
							return this;
						}

						@Override
						public Browsable goRight()
						{
							return this;
						}

						@Override
						public void action1()
						{
							// The on-screen keyboard is shown on non-Android builds, or when both
							// the tv and ouya flags are set; its eight-character limit matches
							// format().
							if (!GUI.android || (GUI.tv && GUI.ouya))
							{
								VKeyBoard vk = new VKeyBoard();
								vk.maxLength = 8;
								vk.show(ui, user.tf, inputController, false, user);
							}

						}
					};

					// Earlier contexts are cleared before one context is registered for each text
					// field; each setup() opens the keyboard and moves focus to its own field.
					VKeyBoard.reset();
					VKeyBoard.VKContext vkc = new VKeyBoard.VKContext()
					{
						@Override
						public void setup()
						{
							VKeyBoard vk = new VKeyBoard();
							vk.maxLength = 8;
							vk.show(ui, user.tf, inputController, false, user);
							inputController.focus.widget = user;
							inputController.focusEnabled = true;
						}
					};
					VKeyBoard.setContext(vkc, user.tf);

					Label userLabel = new Label(I18N.getGUILabel("gui.label.user"), skin.getStyle(Label.LabelStyle.class));
					password = new TextFieldHandler(true)
					{

						@Override
						public String format(String value)
						{
							// Password text is passed through StringUtil.fit2SizeOnRight with ' '
							// and size 8 whenever format() is applied.
							return StringUtil.fit2SizeOnRight(value, ' ', 8);
						}

						@Override
						public Browsable goUp()
						{
							return user;
						}

						@Override
						public Browsable goDown()
						{
							return login;
						}

						@Override
						public Browsable goLeft()
						{
							return this;
						}

						@Override
						public Browsable goRight()
						{
							return this;
						}

						@Override
						public void action1()
						{
							if (!GUI.android || (GUI.tv && GUI.ouya))
							{
								VKeyBoard vk = new VKeyBoard();
								vk.maxLength = 8;
								vk.show(ui, password.tf, inputController, false, password);
							}
						}
					};
					VKeyBoard.VKContext vkc2 = new VKeyBoard.VKContext()
					{
						@Override
						public void setup()
						{
							VKeyBoard vk = new VKeyBoard();
							vk.maxLength = 8;
							vk.show(ui, password.tf, inputController, false, password);
							inputController.focus.widget = password;
							inputController.focusEnabled = true;
						}
					};
					VKeyBoard.setContext(vkc2, password.tf);
					String lastUsr = Conf.getLastUser();
					// A saved password is restored only together with a saved user name.
					if (lastUsr != null)
					{
						user.setText(Conf.getLastUser());
						password.setText(Conf.getLastPassword());
					}
					Label passLabel = new Label(I18N.getGUILabel("gui.label.password"), skin.getStyle(Label.LabelStyle.class));
					// The table fills the zoomed screen with rows for the user field, the password
					// field, the two buttons, the remember/options labels, the checkbox/options
					// icon, the server/repair labels and their icon buttons.
					table.width = Client.instance.getZoomWidth();
					table.height = Client.instance.getZoomHeight();

					table.add(userLabel);
					table.add(user.widget).width(GUI.fit2Density(90));
					table.row();
					table.add(passLabel);
					table.add(password.widget).width(GUI.fit2Density(90));
					table.row();
					table.add(login).pad(20);
					table.add(register);
					table.row();

					remember = new CheckBox(skin);
					rememberLabel = new ClickableLabel(I18N.getGUILabel("gui.label.remember"), skin)
					{

						@Override
						protected void clicked()
						{
							// Clicking the label toggles the checkbox by forwarding a click at
							// 0,0.
							remember.click(0, 0);
						}

						@Override
						public Browsable goLeft()
						{
							return optionLabel;
						}

						@Override
						public Browsable goRight()
						{
							return optionLabel;
						}

						@Override
						public Browsable goUp()
						{
							return login;
						}

						@Override
						public Browsable goDown()
						{
							return server;
						}
						
					};

					final ImageButton options = new ImageButton(new TextureRegion(GUI.loadTexture("pad")), new TextureRegion(GUI
							.loadTexture("padBD")));

					options.setClickListener(new ClickListener()
					{
						@Override
						public void click(Actor actor, float x, float y)
						{
							// With GUI.ouya set, this clears every mapped slot and both indices,
							// drops focus, sets firstLaunch and nulls gamePad, so the next
							// render() opens GamePadMapper again; otherwise it switches to the
							// options spot.
							if (GUI.ouya)
							{
								for (int i = 0; i < actionMap.length; i++)
									actionMap[i] = 0;
								count = 0;
								padMapIdx = 0;
								inputController.focus.widget = null;
								Conf.firstLaunch = true;
								gamePad = null;
							}
							else
							{
								Client.instance.goSpot(Client.Spot.OPTIONS);
							}
						}
					});

					// REPAIR BUTTON
					final Button repair = new Button(new TextureRegion(Client.repair));

					repair.setClickListener(new ClickListener()
					{
						BrowsableButton repairConfirmButton;
						BrowsableButton repairCancelButton;

						// Set while the confirm and cancel buttons are shown, so further clicks on
						// repair don't add another pair until hideRep() clears it.
						boolean confirm = false;

						public void hideRep()
						{
							// Collapses the two added cells to zero height before removing the
							// buttons, then returns pad focus to the repair label.
							table.getCell(repairConfirmButton).height(0);
							table.getCell(repairCancelButton).height(0);
							repairConfirmButton.remove();
							repairCancelButton.remove();
							if (GUI.ouya || GUI.tv)
							{
								inputController.focus.widget = repairLabel;
							}
							confirm = false;
						}

						@Override
						public void click(Actor actor, float x, float y)
						{
							if (!confirm)
							{
								confirm = true;

								repairConfirmButton = new BrowsableButton(I18N.getGUILabel("gui.label.fullupt"), GUI.skin)
								{

									@Override
									public Browsable goUp()
									{
										return repairCancelButton;
									}

									@Override
									public Browsable goRight()
									{
										return repairConfirmButton;
									}

									@Override
									public Browsable goLeft()
									{
										return repairConfirmButton;
									}

									@Override
									public Browsable goDown()
									{
										return repairCancelButton;
									}

									@Override
									public void action()
									{
										// Deletes every file in the external CE home except names
										// starting with cfg.properties or server.dat, then hides
										// the choice and starts a new NetUpdater with lastUpt set
										// to 0.
										File f = Gdx.files.getFileHandle(CE.getHome(), Files.FileType.External).file();
										File[] fl = f.listFiles();
										for (int i = 0; i < fl.length; i++)
										{
											if (!fl[i].getName().startsWith("cfg.properties")
													&& !fl[i].getName().startsWith("server.dat"))
												fl[i].delete();
										}
										hideRep();
										NetUpdater.lastUpt = 0;
										upter = new NetUpdater(Client.instance.loading);
										upter.start();
									}
								};
								repairCancelButton = new BrowsableButton(I18N.getGUILabel("gui.label.donoting"), GUI.skin)
								{

									@Override
									public Browsable goUp()
									{
										return repairConfirmButton;
									}

									@Override
									public Browsable goRight()
									{
										return repairCancelButton;
									}

									@Override
									public Browsable goLeft()
									{
										return repairCancelButton;
									}

									@Override
									public Browsable goDown()
									{
										return repairConfirmButton;
									}

									@Override
									public void action()
									{
										hideRep();
									}
								};
								table.add(repairCancelButton).colspan(2).right();
								table.row();
								// The confirm button is given the cancel button's width so the two
								// stacked buttons line up.
								table.add(repairConfirmButton).colspan(2).right().width((int) repairCancelButton.width);
								if (GUI.ouya || GUI.tv)
								{
									// On tv or ouya, focus starts on the cancel button.
									inputController.focus.widget = repairCancelButton;
									inputController.focusEnabled = true;
								}
							}
						}
					});
					repairLabel = new ClickableLabel(I18N.getGUILabel("gui.label.repair"), skin)
					{
						@Override
						protected void clicked()
						{
							// The label and the icon share one action by forwarding a click at
							// 0,0, as optionLabel does for options.
							repair.click(0, 0);
						}

						@Override
						public Browsable goLeft()
						{
							return server;
						}

						@Override
						public Browsable goRight()
						{
							return server;
						}

						@Override
						public Browsable goUp()
						{
							return optionLabel;
						}

						@Override
						public Browsable goDown()
						{
							return user;
						}
					};

					optionLabel = new ClickableLabel(I18N.getGUILabel("gui.label.options"), skin)
					{
						@Override
						protected void clicked()
						{
							options.click(0, 0);
						}

						@Override
						public Browsable goLeft()
						{
							return rememberLabel;
						}

						@Override
						public Browsable goRight()
						{
							return rememberLabel;
						}

						@Override
						public Browsable goUp()
						{
							return register;
						}

						@Override
						public Browsable goDown()
						{
							return repairLabel;
						}
					};

					// Both the plug icon and the server label step to the next configured server.
					Button iconServer = new Button(new TextureRegion(Client.buttonPlug), new TextureRegion(Client.buttonPlugBD));
					iconServer.setClickListener(new ClickListener()
					{

						@Override
						public void click(Actor actor, float x, float y)
						{
							nextServer();
						}
					});
					// Starts with the stored server.last text; setUpSplug() replaces it with the
					// bracketed social domain.
					server = new ClickableLabel(Conf.getValue("server.last"), GUI.skin)
					{

						@Override
						public Browsable goUp()
						{
							return rememberLabel;
						}

						@Override
						public Browsable goRight()
						{
							return repairLabel;
						}

						@Override
						public Browsable goLeft()
						{
							return repairLabel;
						}

						@Override
						public Browsable goDown()
						{
							return user;
						}

						@Override
						protected void clicked()
						{
							nextServer();
						}

					};

					table.add(rememberLabel);
					table.add(optionLabel);
					table.row();
					table.add(remember);
					table.add(options);
					table.row();
					table.add(server).center();
					table.add(repairLabel).center();
					table.row();
					table.add(iconServer).center();
					table.add(repair).center();
					table.row();
					background = new BackGround();

					addActor(background);
					addActor(table);
				}
			}

			private void nextServer()
			{
				// Pre-increments the index and wraps to 0 when no domain exists at the new index:
				// with entries 0 to 2, index 2 becomes 3, finds null and resets to 0.
				String domain = Conf.getValue("server.social.domain." + (++serverIdx));

				if (domain == null)
				{
					serverIdx = 0;
				}
				setUpSplug();
			}

			// Throttled to one accepted attempt per 1000 ms. Checks run in this order: password
			// length and register-only characters on the raw text, then format and save the
			// account choice, then the user-name rules, then the connect thread. The Conf save
			// happens even when a later user-name check rejects the attempt.
			private void goIn(BrowsableButton button)
			{
				long now = System.currentTimeMillis();
				if (now - lastAttempt >= 1000)
				{
					lastAttempt = now;
					// A three-character password such as "abc" is rejected here, before any
					// formatting.
					if (password.getText().length() < 4)
					{
						popup(I18N.getGUILabel("errmsg.password.length"));
						displayErrMSG();
					}
					else if (button == register && Conf.invalidEncodedChar(password.getText()))
					{
						popup(I18N.getGUILabel("errmsg.password.char"));
						displayErrMSG();
					}
					else
					{
						password.format();
						user.format();

						if (remember.isChecked())
							Conf.setLastAccount(user.getText(), password.getText());
						else
							Conf.clearLastAccount();

						Conf.save();

						// Register only: letters and digits with optional surrounding spaces, so
						// "bob1" passes and "bob 1" is rejected.
						if (button == register && !user.getText().matches("\\s*[a-zA-Z0-9]+\\s*"))
						{
							popup(I18N.getGUILabel("errmsg.account.invalid"));
							displayErrMSG();
						}
						else if (user.getText().length() == 0)
						{
							popup(I18N.getGUILabel("errmsg.account.length"));
							displayErrMSG();
						}
						else
						{
							CharacterHall.initialized = false;
							if (button == register)
							{
								registerMode = true;
							}
							else
							{
								registerMode = false;
							}

							form.detach(ui);
							addActor(progress);

							// Stamps this attempt in NetPlug.conlastattempt; a failing thread
							// shows its error only if no newer attempt has replaced the stamp, so
							// a stale thread cannot overwrite a later attempt's state.
							final long cla = new Date().getTime();

							NetPlug.conlastattempt = cla;
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										Client.instance.connect();
										// The IP is resolved and stored before the key file names
										// are built, because both names include gameServId.
										String ip = String.valueOf(InetAddress.getByName(SPLUG.GAME_SERV).getHostAddress());

										gameServId = ip;

										String keyIdFile = getKeyIdFile();
										// With a stored key id, the id is parsed as a short and
										// the key bytes are loaded from the other file before the
										// handshake; without it the handshake carries id 0.
										if (CE.getAssetFileHandle(keyIdFile).exists())
										{
											String keyIdStr = CE.getAssetFileHandle(keyIdFile).readString();

											short keyId = Short.valueOf(keyIdStr);
											Client.instance.setKey(CE.getAssetFileHandle(getKeyFile()).readBytes());
											MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
											Client2ServerEncoder.instance.handshake(msg.buffer, keyId);
											Client.instance.sendMsg(msg);
										}
										else
										{
											MsgBuffer<Client> msg = Client.instance.getMsgBuffer();
											Client2ServerEncoder.instance.handshake(msg.buffer, (short) 0);
											Client.instance.sendMsg(msg);
										}
										long start = System.currentTimeMillis();
										// Polls every 200 ms until the client reports connected,
										// throwing IOException "time out" once more than 12
										// seconds have passed.
										while (true)
										{

											if (!Client.instance.isConnected())
											{
												Thread.sleep(200);
												long now = System.currentTimeMillis();
												if (now - start > 12 * 1000)
												{
													throw new IOException("time out");
												}
											}
											else
											{
												break;
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										// Only an IOException, including the timeout, sets FAIL;
										// any other exception is only printed.
										if (e instanceof IOException)
											if (cla == NetPlug.conlastattempt)
											{
												popup(I18N.getGUILabel("errmsg.server.ko"));
												uiState = LoginState.FAIL;
											}
									}
								}
							}).start();
						}
					}
				}
			}

			@Override
			public void render()
			{
				// Checked on every frame; the mapper takes over the screen while firstLaunch
				// holds, tv or ouya input applies and no pad image has been loaded.
				if (Conf.firstLaunch && (GUI.ouya || GUI.tv) && gamePad == null)
				{
					form.detach(ui);
					ui.addActor(new GamePadMapper());
					background.visible = false;
				}
				super.render();
				// Any state other than PENDING is handled once and then set back to PENDING, so
				// each change from the connect thread produces a single reaction.
				if (uiState != LoginState.PENDING)
				{
					switch (uiState)
					{
					// The popup text has already been set through popup() by whoever set FAIL.
					case FAIL:
						ui.removeActor(progress);
						displayErrMSG();
						uiState = LoginState.PENDING;
						break;
					case SUCCESS:
						LoginSpot spot = LoginSpot.this;
						if (registerMode)
							Client.instance.goSpot(Client.Spot.HALL);
						else
						{
							Client.instance.goSpot(Client.Spot.HIDDENHALL);
						}

						uiState = LoginState.PENDING;

						break;
					case DISCONNECTED:
						displayErrMSG();
						uiState = LoginState.PENDING;
						break;
					// A fatal state shows the popup in a mode where closing it quits.
					case FATAL:
						ui.removeActor(progress);
						popUp.show(true);
						popUp.quitOnClose(true);
						uiState = LoginState.PENDING;
						break;
					default:
						break;
					}
				}
			}

			// Draws the pad image and the prompt for actions[padMapIdx], and stores each pending
			// key in the first empty slot. A key already used in slot i clears slots i onward and
			// restarts there: with slots [21,22,0,...] and lastKey 22, slot 1 matches, slots 1 to
			// 11 become 0 and padMapIdx becomes 1.
			class GamePadMapper extends Actor
			{

				/**
				 * One action to map: its i18n key, its translated label and its icon position as
				 * fractions of the pad image size.
				 */
				class PadAction
				{
					float X;
					float Y;
					Texture icon;
					String key;
					String label;

					public void setIcon(Texture t, float X, float Y)
					{
						this.icon = t;
						this.X = X;
						this.Y = Y;
					}

					public PadAction(String i18n)
					{
						this.key = i18n;
						this.label = I18N.getGUILabel(i18n);
					}

					public void drawIcon(SpriteBatch batch)
					{
						// The pad is centered; the icon goes at fraction X of its width from its
						// left edge. A 400-pixel-wide pad on an 800-pixel screen gives locX 200,
						// and X 0.19 puts the icon at 276.
						float locX = Client.instance.getZoomWidth() / 2 - gamePad.getWidth() / 2;
						float locY = Client.instance.getZoomHeight() / 2 - gamePad.getHeight() / 2;
						batch.draw(icon, gamePad.getWidth() * X + locX, gamePad.getHeight() * Y + locY);
					}
				}

				@Override
				public void draw(SpriteBatch batch, float delta)
				{
					// The first draw loads the images, places the icons by index into actions, and
					// clears lastKey so a key pressed before the mapper opened is not recorded.
					if (gamePad == null)
					{
						mapMode = true;
						gamePad = GUI.loadTexture("gpm");
						rightBumperIcon = GUI.loadTexture("gpm_r1");
						leftBumperIcon = GUI.loadTexture("gpm_l1");
						rightTriggerIcon = GUI.loadTexture("gpm_r2");
						leftTriggerIcon = GUI.loadTexture("gpm_l2");
						circleIcon = GUI.loadTexture("gpm_circle");
						actions[0].setIcon(circleIcon, 0.19f, 0.38f); // left
						actions[1].setIcon(circleIcon, 0.28f, 0.38f); // right
						actions[2].setIcon(circleIcon, 0.23f, 0.45f); // up
						actions[3].setIcon(circleIcon, 0.23f, 0.30f); // down
						actions[5].setIcon(leftTriggerIcon, 0.17f, 0.83f); // prev
																			// bar
						actions[4].setIcon(rightTriggerIcon, 0.71f, 0.83f); // next
																			// bar
						actions[6].setIcon(rightBumperIcon, 0.70f, 0.76f); // next
																			// item
						actions[7].setIcon(leftBumperIcon, 0.13f, 0.76f); // prev
																			// item
						actions[9].setIcon(circleIcon, 0.74f, 0.38f); // autosel
						actions[11].setIcon(circleIcon, 0.68f, 0.46f); // chat
						actions[10].setIcon(circleIcon, 0.63f, 0.38f); // recast
						actions[8].setIcon(circleIcon, 0.68f, 0.30f); // attack
						lastKey = 0;

					}

					boolean ok = false;

					batch.draw(gamePad, Client.instance.getZoomWidth() / 2 - gamePad.getWidth() / 2, Client.instance
							.getZoomHeight() / 2 - gamePad.getHeight() / 2);

					if (lastKey != 0)
					{
						for (int i = 0; i < actionMap.length; i++)
						{
							if (actionMap[i] == lastKey)
							{
								lastKey = 0;
								for (int j = i; j < actionMap.length; j++)
								{
									actionMap[j] = 0;
								}
								padMapIdx = i;
								break;
							}
							if (actionMap[i] == 0)
							{
								actionMap[i] = lastKey;
								lastKey = 0;
								// Filling the last slot (i = 11) ends prompting on this frame.
								if (i + 1 == actionMap.length)
								{
									ok = true;
								}
								padMapIdx = i + 1;
								break;
							}
						}
					}
					if (!ok)
					{
						// Until done, the label is drawn centered horizontally, 50 pixels below
						// the screen center, with its icon.
						String lbl = actions[padMapIdx].label;
						float len = ValrofenProgress.font.getBounds(lbl).width;
						ValrofenProgress.font.draw(batch, lbl, Client.instance.getZoomWidth() / 2 - len / 2, Client.instance
								.getZoomHeight() / 2 - 50);
						actions[padMapIdx].drawIcon(batch);
					}
					else
					{
						// up/down and left/right are stored swapped
						for (int j = 0; j < actionMap.length; j++)
						{
							if (actions[j].key == "ctrl.up")
							{
								Conf.setCharCode("ctrl.down.ouya", String.valueOf(actionMap[j]));
							}
							else if (actions[j].key == "ctrl.down")
							{
								Conf.setCharCode("ctrl.up.ouya", String.valueOf(actionMap[j]));
							}
							else if (actions[j].key == "ctrl.left")
							{
								Conf.setCharCode("ctrl.right.ouya", String.valueOf(actionMap[j]));
							}
							else if (actions[j].key == "ctrl.right")
							{
								Conf.setCharCode("ctrl.left.ouya", String.valueOf(actionMap[j]));
							}
							else
							{
								// Other actions are stored under their key plus ".ouya", for
								// example "ctrl.attack.ouya".
								Conf.setCharCode(actions[j].key + ".ouya", String.valueOf(actionMap[j]));
							}
						}
						Conf.save();
						// After saving, input handling is re-initialized, the mapper removes
						// itself, the form returns and focus goes to the user field.
						inputController.init();
						ui.removeActor(this);
						form.attach(ui);
						background.visible = true;

						inputController.focus.widget = user;

						mapMode = false;
					}
				}

				/**
				 * The order of this array sets the slot order of actionMap and the indices used
				 * when icons are assigned.
				 */
				PadAction[] actions = new PadAction[] { new PadAction("ctrl.left"), new PadAction("ctrl.right"),
						new PadAction("ctrl.up"), new PadAction("ctrl.down"), new PadAction("ctrl.nextBar"),
						new PadAction("ctrl.prevBar"), new PadAction("ctrl.nextItem"), new PadAction("ctrl.prevItem"),
						new PadAction("ctrl.attack"), new PadAction("ctrl.autoSel"), new PadAction("ctrl.recast"),
						new PadAction("ctrl.chat"), };

				@Override
				public Actor hit(float x, float y)
				{
					// Returning null keeps the mapper from taking touches.
					return null;
				}

			}
		};

		// The GUI joins the multiplexer, and the input controller is registered through
		// InputManager; its focus marker starts on the user field and is added to both the form
		// and the GUI.
		im.addProcessor(ui);
		inputController = new GameInputController();
		InputManager.add(im, inputController);
		inputController.focus.widget = user;
		form.addActor(inputController.focus);
		ui.addActor(inputController.focus);
	}

	/**
	 * Time in milliseconds of the last accepted goIn(), also moved back by the popup's onHide().
	 */
	long lastAttempt = 0;
	GameInputController inputController;

	public static String getKeyFile()
	{
		// Built from gameServId; if that is still null, Java string concatenation puts "null" in
		// the name.
		String keyFile = "keyid_" + gameServId + ".dat";
		return keyFile;
	}

	public static String getKeyIdFile()
	{
		String keyIdFile = "key_" + gameServId + ".dat";
		return keyIdFile;
	}

	/**
	 * Splash image chosen by GUI.isWR() and centered horizontally. Dividing the height by 2.25
	 * raises it: with a 480-pixel screen and a 450-pixel image, the bottom sits at 240 - 200 = 40
	 * instead of the centered 15.
	 */
	class BackGround extends Actor
	{

		Texture bg;
		int w;
		int h;

		public BackGround()
		{
			if (GUI.isWR())
			{
				bg = new Texture(Gdx.files.getFileHandle("ui/splash.wr.png", Files.FileType.Internal));
			}
			else
			{
				bg = new Texture(Gdx.files.getFileHandle("ui/splash.hd.png", Files.FileType.Internal));
			}
			w = ((int) Client.instance.getZoomWidth() / 2) - (bg.getWidth() / 2);
			h = (int) (Client.instance.getZoomHeight() / 2 - bg.getHeight() / 2.25f);
		}

		@Override
		public void draw(SpriteBatch batch, float delta)
		{
			// While the popup is shown, the splash is drawn at half alpha.
			if (popUp.show)
			{
				batch.setColor(1, 1, 1, 0.5f);
			}
			batch.draw(bg, w, h);
		}

		@Override
		public Actor hit(float x, float y)
		{
			return null;
		}

		public void dispose()
		{
			bg.dispose();
		}
	}

	/**
	 * Hands popUp.close to the input controller's closable before showing, so pad input can close
	 * the error popup.
	 */
	public void displayErrMSG()
	{
		inputController.closable = popUp.close;
		popUp.show(true);
	}

	@Override
	public void dispose()
	{
		ui.dispose();
	}

	@Override
	public void render()
	{
		Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		ui.render();
	}

	/**
	 * Polled and returns the updater's step as progress. The updater is started only if none
	 * exists, and the multiplexer, server list and last server are set up on each call while step
	 * equals 1.
	 */
	@Override
	public float create() throws IOException
	{
		if (upter == null)
		{
			upter = new NetUpdater(Client.instance.loading);
			upter.start();
		}
		if (upter.step == 1)
		{
			Gdx.input.setInputProcessor(Client.instance.multiplexer);
			Conf.loadServers();
			serverIdx = Conf.getLastServer();
			setUpSplug();
		}
		return upter.step;
	}

	/**
	 * Reads the social and game domain and port for serverIdx, initializes SPLUG with them, stores
	 * the index as the last server and shows the domain in brackets.
	 */
	private void setUpSplug()
	{
		SPLUG.initPlug(Conf.getValue("server.social.domain.", serverIdx), Conf.getValueAsInt("server.social.port.", serverIdx),
				Conf.getValue("server.game.domain.", serverIdx), Conf.getValueAsInt("server.game.port.", serverIdx));

		Conf.setLastServer(serverIdx);
		server.setText("[ " + Conf.getValue("server.social.domain." + serverIdx) + " ]");

	}

	/**
	 * The password is encoded as latin1 bytes. Register sends those bytes with a checksum from
	 * CryptoEngine.encode and the client key. Login sends only a number derived from the password,
	 * the server's checkStr and the key.
	 */
	public void enter(long checkStr) throws IOException
	{
		byte[] pass = password.getText().getBytes("latin1");
		Client.instance.pass = new String(password.getText().getBytes("latin1"), Charset.forName("latin1"));
		Client.instance.account.password = pass;
		Client.instance.state.value = PeerChannel.PeerState.State.READY;
		Client.instance.user = user.getText();

		if (registerMode)
		{
			int chksum = CryptoEngine.encode(pass, Client.instance.getKey());
			MsgBuffer<Client> buff = Client.instance.getMsgBuffer();
			Client2ServerEncoder.instance.register(buff.buffer, user.getText(), pass, chksum);
			Client.instance.sendMsg(buff);
		}
		else
		{
			long passNum = CryptoEngine.getPassNum(pass, checkStr, Client.instance.getKey());
			MsgBuffer<Client> buff = Client.instance.getMsgBuffer();
			Client2ServerEncoder.instance.authenticate(buff.buffer, user.getText(), passNum);
			Client.instance.sendMsg(buff);
		}
	}

	/**
	 * Only sets the text; displayErrMSG() or render() shows it.
	 */
	public void popup(String string)
	{
		popUp.txt = string;
	}

	@Override
	public void disconnected()
	{
	}

	public void disconnect()
	{
		// Ignored before the widgets exist (NONE) or when a failure is already pending; otherwise
		// render() removes the progress splash and shows the message, and closing it quits.
		if (uiState != LoginState.FAIL && uiState != LoginState.NONE)
		{
			uiState = LoginState.FAIL;
			popUp.quitOnClose(true);
			popup(I18N.getGUILabel("errmsg.disconnected"));
		}
	}

	@Override
	public GUI getGUI()
	{
		return ui;
	}

	@Override
	public void checkAlive(long time)
	{
	}

	public GameInputController getKeyCtrler()
	{
		return this.inputController;
	}

}
