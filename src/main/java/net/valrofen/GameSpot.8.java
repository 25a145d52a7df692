package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GFrame;
import net.ce.gfx.GProgress;
import net.ce.gfx.GTelex;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.valrofen.gui.S3DScene;
import net.valrofen.util.ClientActor;

public class GameSpot extends S3DScene {
	private STEP step;

	public static boolean tutoMode = false;
	public final static I18N.Counter challengeCounter = new I18N.Counter();
	public Label.LabelStyle uiStyle;
	public final Control controls = new Control();
	public final TextureRegion emptyBAR = new TextureRegion(
			Client.hpBarTexture, 1, 0, 1, 3);
	public final TextureRegion fillXP = new TextureRegion(
			Client.hpBarTexture, 2, 0, 5, 1);

	class ChatAndTime extends TextField {
		BrowsableIconButton menu;
		Label timer;

		TeamMate teamMate1 = null;
		TeamMate teamMate2 = null;
		float partyIdxX = 0;
		float partyIdxY = 0;

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			if (Client.instance.currentGame.info.i18nMap != 11) {
				if (Client.instance.character.sp > 0) {
					// pulsing hint showing the unspent skill points
					final float b = (float) Math
							.abs(Math.cos((System.currentTimeMillis() / 500.0)
									% 360.0));
					// Every tint set for the hint is reset below, otherwise later draws in this
					// batch would inherit the pulsing alpha.
					batch.setColor(1f, 1f, 1f, b);
					float yp = y + 15f;
					batch.draw(Client.tuto,
							menu.x - 10f,
							yp - Client.tuto.getHeight() - 12f);
					uiStyle.font.setColor(1, 1, 1, b);
					uiStyle.font.draw(batch, (int) Client.instance.character.sp + " PTS",
							menu.x - GUI.fit2Density(30), yp
									- Client.tuto.getHeight()
									- 10f);
					uiStyle.font.setColor(1, 1, 1, 1);
					batch.setColor(1f, 1f, 1f, 1f);
				}

				updateTime();

				if (teamMate1 != null) {
					teamMate1.pos(partyIdxX, partyIdxY + 10f);
					teamMate1.draw(batch, parentAlpha);
				}
				if (teamMate2 != null) {
					teamMate2.pos(partyIdxX, partyIdxY + GUI.getSFSize()
							+ 20f);
					teamMate2.draw(batch, parentAlpha);
				}
				// The field itself is always drawn at 0.6 alpha, whatever parentAlpha is.
				super.draw(batch, 0.6f);
			}
		}

		public void ended() {
			if (Client.instance.currentGame.info.i18nType >= 2)
				ui.removeActor(timer);
		}

		public boolean isTeamMate(ClientActor info) {
			return (teamMate1 != null && info.user.equals(teamMate1.user))
					|| (teamMate2 != null && info.user.equals(teamMate2.user));
		}

		/**
		 * Counts set slots: 0, 1 or 2, including when only the second mate is set.
		 */
		public byte countTeamMate() {
			byte num = 0;
			if (teamMate1 != null)
				num = 1;
			if (teamMate2 != null)
				num++;
			return num;
		}
	}

	class TeamMate {
		Label l2;
		String user;
		short pId;

		public TeamMate(String user, short pId) {
			l2 = new Label(user, GTelex.style);
			this.user = user;
			this.pId = pId;
		}

		public void draw(SpriteBatch batch, float parentAlpha) {
			ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
			// bright with bars while the mate is present, faded otherwise
			if (mate != null && mate.user.equals(user)) {
				mate.stamp.drawBars(batch, l2.x, l2.y);
				l2.setColor(Color.WHITE);
				l2.draw(batch, parentAlpha);
			} else
				l2.draw(batch, 0.5f);
		}

		public void pos(float x, float y) {
			l2.x = x;
			l2.y = y - 5;
		}

	}

	class ZoneGraph {
		ZoneGraph next;
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();

		public ZoneGraph() {
		}
	}

	public class Info extends Label {
		public long challengeTime;
		String from;
		GTexture msgAvatar;
		int posX;
		int posY;
		Label header = new Label("", GUI.skin);
		Label text = new Label("", GUI.skin);
		float chalWidth = 0;
		float chalOffset = 0;
		float chalHeight = 0;

		public Info(CharSequence text, LabelStyle style) {
			super(text, style);
		}

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {

			batch.setColor(1F, 1F, 1F, 1F);
			batch.draw(Client.bg, x, y - 5f,
					controls.attackButton.x - x, GUI.FIT2DENSITY_17);
			super.draw(batch, 0.75f);
			if (msgAvatar != null) {
				batch.draw(msgAvatar, posX, posY, msgAvatar.getWidth() / 2,
						msgAvatar.getHeight() / 2);
				batch.draw(Client.radioactive2, text.x, text.y - chalOffset,
						chalWidth, chalHeight);
				header.draw(batch, parentAlpha);
				text.draw(batch, parentAlpha);
			}
		}

		public void cleanMsg() {
			if (msgAvatar != null) {
				msgAvatar.free();
				msgAvatar = null;
			}
		}

		public void challengeNotified() {
			msgAvatar = null;
			from = null;
		}

		public void notifyChallenge(String line1, String line2) {

			I18N.setCounterIfAny(line1, challengeCounter);
			byte currChallenge = Client.instance.character
					.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
			byte p = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][currChallenge];
			// p is the progress of the challenge in percent
			challengeCounter.count = (short) (challengeCounter.howMany * p / 100f);

			CharacterHall.soundHandler.click.play();
			cleanMsg();
			challengeTime = System.currentTimeMillis();
			from = ".M.gritz";
			header.setText(line1);
			text.setText(line2);
			chalWidth = header.getTextBounds().width;
			float h = header.getTextBounds().height;
			boolean multi = (line2 != null && line2.length() > 0);
			// The order matters: chalHeight uses the offset before the single-line halving. With h
			// = 10, two lines give offset 20 and height 60; one line gives height 40 and offset 5.
			chalOffset = (multi ? h * 2f : h);
			chalHeight = (this.chalOffset + h) * 2f;
			if (!multi)
				chalOffset = chalOffset / 2f;

			msgAvatar = CharacterHall.gritz;
			// This centers the avatar's half width plus the wider line on screen. Width 800,
			// avatar 128 and widest text 200 give 400 - (64 + 200) / 2 = 268.
			posX = (int) (Client.instance.width / 2 - (msgAvatar.getWidth() / 2 + Math
					.max(text.getTextBounds().width,
							header.getTextBounds().width)) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			// Compound assignment narrows the float result back to int without an explicit cast.
			posY += GUI.getYZoomOffset() / 2f;

			header.x = posX + (msgAvatar.getWidth() / 2);
			header.y = posY + (msgAvatar.getHeight() / 3);
			text.x = header.x;
			text.y = header.y - GUI.getFLFSize();

			if (Client.instance.currentGame.info.i18nMap == 4 && currChallenge == 1)
				tutoMode = true;
		}

		public void message(String from, String header, String text) {
			chalWidth = 0;
			this.from = from;
			this.header.setText(header);
			this.text.setText(text);
			msgAvatar = Client.instance.socialPlug.getAvatar(from);
			// This avatar is marked in use; cleanMsg and update are the places that free it.
			msgAvatar.use();

			posX = (int) (Client.instance.width / 2 - (msgAvatar.getWidth() / 2 + Math
					.max(this.text.getTextBounds().width,
							this.header.getTextBounds().width)) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			posY += GUI.getYZoomOffset() / 2f;

			this.header.x = posX + (msgAvatar.getWidth() / 2);
			this.header.y = posY + (msgAvatar.getHeight() / 3);

			this.text.x = this.header.x;
			this.text.y = this.header.y - GUI.getFLFSize();

			chalWidth = this.header.getTextBounds().width;
			float h = this.header.getTextBounds().height;
			chalOffset = h * 2f;
			chalHeight = (this.chalOffset + h) * 2f;
		}

		public void update(GTexture t, String id) {
			// The avatar is swapped only while a message from the same sender id is still shown,
			// and the new texture takes over the use count.
			if (msgAvatar != null && id.equals(this.from)) {
				msgAvatar.free();
				msgAvatar = t;
				msgAvatar.use();
			}
		}
	}

	public class StatFrame extends GFrame {
		public float ataBonus;
		public float defBonus;
		public double nextLvl;
		public boolean powerUp;
		public float speBonus;
		private float tutoX;
		private float tutoY;
		public int xp;
		public float stamina = 1f;
		public float xOffset = 0;
		public float xOffset2 = 0;
		public float xOffset1 = 0;

		public float defY = 0;
		public float ataY = 0;
		public float speY = 0;
		public float gemY = 0;
		public TextureRegion stamReg = new TextureRegion(Client.staminaBar, 0, 0,
				Client.staminaBar.getWidth(), Client.staminaBar.getHeight());

		public StatFrame(int x, int y, int width, int height) {
			super();

			// The frame, and with it the empty and full XP bar height, is 70% of the requested
			// height.
			this.height = height * 0.7f;
			this.y = y - GUI.fit2Density(140) + 15;

			def = new Label(GUI.skin);
			ata = new Label(GUI.skin);
			gem = new Label(GUI.skin);
			spe = new Label(GUI.skin);

			int i = (int) (x + GUI.getLeftOverScan());

			// Rows are spaced FLFSize + 7 apart, starting two rows down. FLFSize 20 puts def at y
			// - 54, ata y - 81, spe y - 108 and gem y - 135.
			def.y = y - (GUI.getFLFSize() + 7) * 2;
			defY = def.y - 10f;
			def.x = i + 43;
			ata.y = y - (GUI.getFLFSize() + 7) * 3;
			ata.x = i + 43;
			ataY = ata.y - 10f;
			spe.y = y - (GUI.getFLFSize() + 7) * 4;
			spe.x = i + 43;
			speY = spe.y - 10f;
			gem.y = y - (GUI.getFLFSize() + 7) * 5;
			gem.x = i + 43;
			gemY = gem.y - 14f;

			xOffset = i + 18;
			xOffset2 = i + 10;
			xOffset1 = i + 2;

			computeNextLvlXP();
			refreshStats();
		}

		public void powerUp() {
			CharacterHall.soundHandler.potz.play();
			powerUp = true;
			refreshStats();
		}

		public void computeNextLvlXP() {
			nextLvl = Client.instance.character.nextlvl();
		}

		/**
		 * @return true when the experience reached the next level
		 */
		public boolean refreshStats() {
			boolean ret = false;

			// nextLvl of zero does not throw, since this is double division: positive xp gives
			// Infinity and is clamped to 1; zero xp gives NaN, which fails the test and casts to a
			// bar height of 0.
			double p = Client.instance.character.xp / nextLvl;

			// Clamping keeps the XP fill within the frame height; true tells the caller the level
			// threshold was reached.
			if (p >= 1f) {
				p = 1f;
				ret = true;
			}
			xp = (int) (this.height * p);

			float defStat = (Client.instance.stat.stats.def + Client.instance.character.equipmentStats.health);
			float attackStat = (Client.instance.stat.stats.magic + Client.instance.character.equipmentStats.mental);

			// The power-up bonus scales base plus equipment before jewels are applied, so jewel
			// effects are not multiplied by 1.2.
			if (powerUp) {
				defStat *= 1.2f;
				attackStat *= 1.2f;
			}
			attackStat = Client.instance.character.applyJewelsOnStat(
					(short) 12, attackStat);

			defStat = Client.instance.character.applyJewelsOnStat(
					(short) 14, defStat);

			// The short cast truncates toward zero, and abs shows only the magnitude.
			def.setText(
					String.valueOf(
							Math.abs((short) (defBonus + defStat))));
			spe.setText(String.valueOf((short) (Client.instance.stat.stats.speed
					+ Client.instance.character.equipmentStats.speed + speBonus)));
			ata.setText(
					String.valueOf(Math.abs((short) (ataBonus + (attackStat)))));

			gem.setText(String.valueOf(Client.instance.character.gems));

			return ret;

		}

		public short[] items = new short[5];
		private float premItemOffset = 0;
		public Label def;
		public Label ata;
		public Label gem;
		public Label spe;

		@Override
		public void draw(SpriteBatch graph, float parentAlpha) {
			// The offset restarts at the overscan edge every frame. Each display call advances it
			// by 36 or 66, so the icons line up left to right in call order.
			premItemOffset = GUI.getLeftOverScan();
			def.draw(graph, 0.7f);
			ata.draw(graph, 0.7f);
			spe.draw(graph, 0.7f);
			gem.draw(graph, 0.7f);
			graph.setColor(1, 1, 1, 0.7f);
			graph.draw(Client.stat_def, xOffset,
					defY);
			graph.draw(Client.stat_ata, xOffset,
					ataY);
			graph.draw(Client.stat_spe, xOffset,
					speY);
			graph.draw(Client.stat_gem, xOffset,
					gemY);
			graph.setColor(1, 1, 1, 1f);
			graph.draw(emptyBAR, xOffset2, y,
					4f,
					this.height);
			graph.draw(fillXP, xOffset2, y,
					4f,
					xp);
			graph.draw(emptyBAR, xOffset1, y,
					7f,
					this.height);

			// The region is cut from the bottom of the texture so the bar empties from the top.
			// Height 100 and stamina 0.3 give a 30 px region starting at row 70.
			int diff = (int) (stamina * Client.staminaBar.getHeight());
			stamReg.setRegion(0, Client.staminaBar.getHeight() - diff,
					Client.staminaBar.getWidth(), diff);
			graph.draw(stamReg, xOffset1, y,
					7f,
					diff);

			// stamina slowly regenerates
			stamina = Math.min(1f, stamina
					+ (Gdx.graphics.getDeltaTime() * 0.1f));

			// premium items with their quantity
			if (controls.inventorySlotBar.slots.length > 5) {
				// Only slots beyond the first five are counted here.
				displayPremiumItem(graph, 4,
						controls.inventorySlotBar.slots.length - 5);
			}

			if (Client.instance.character.xpBoost > 0) {
				displayPremiumItem(graph, 5, Client.instance.character.xpBoost);
			}
			if (Client.instance.character.dropBoost > 0) {
				displayPremiumItem(graph, 7,
						Client.instance.character.dropBoost);
			}
			if (powerUp) {
				displayItem(graph, 9);
			}

			// Entries are read until the first non-positive one.
			for (int i = 0; items[i] > 0; i++)
				displayItem(graph, items[i]);

			if (Client.instance.character.jewel > 0)
				displayItem(graph, Client.instance.character.jewel);

			if (Client.instance.application < 0)
				displayLastItem(graph, 10, -Client.instance.application);

			// tutorial drag item arrow
			if (GUI.android && !GUI.ouya && !GUI.tv) {
				if (tutoMode) {
					float QUATERX = controls.currentSlotBar.x + 50;
					float QUATERY = controls.currentSlotBar.y + 50f;
					if (controls.currentSlotBar == controls.inventorySlotBar) {
						// The drag arrow shows only while the first inventory slot has neither
						// content type 1 nor content id 1.
						if (controls.currentSlotBar.firstSlot.contentType != 1) {
							if (controls.currentSlotBar.firstSlot.contentId != 1) {
								graph.draw(Client.dragRight, tutoX, QUATERY);
								// The arrow slides at 200 px per second and snaps back after 200
								// px, restarting about once a second.
								tutoX += Gdx.graphics.getDeltaTime() * 200;
								if (tutoX - QUATERX > 200)
									tutoX = QUATERX;
							}
						}
					} else {
						graph.draw(Client.dragUp, QUATERX, tutoY);
						tutoY += Gdx.graphics.getDeltaTime() * 200;
						if (tutoY - QUATERY > 200)
							tutoY = QUATERY;
					}
				}
			}
		}

		public void displayPremiumItem(SpriteBatch graph, int id, int quty) {
			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				GProgress.font.draw(graph, String.valueOf(quty),
						premItemOffset + xOffset1 + 12, y + height + 40);
				premItemOffset += 36;
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				GProgress.font.draw(graph, String.valueOf(quty), premItemOffset, y + height
						+ 70);
				premItemOffset += 66;
			}
		}

		public void displayLastItem(SpriteBatch graph, int id, int step) {
			// The step text is built only while the cache is null, so a later different step keeps
			// showing the cached text.
			if (Client.instance.stepCacheStr == null)
				Client.instance.stepCacheStr = String.valueOf(step);

			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				GProgress.font.draw(graph, Client.instance.stepCacheStr,
						premItemOffset + xOffset1 + 12, y + height + 40);
				GProgress.font.draw(graph, "/", premItemOffset + xOffset1 + 17,
						y + height + 40);
				GProgress.font.draw(graph, "6", premItemOffset + xOffset1 + 26,
						y + height + 40);
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset, y + height
						+ 70);
				GProgress.font.draw(graph, "/", premItemOffset + 12, y + height + 70);
				GProgress.font.draw(graph, "6", premItemOffset + 26, y + height + 70);
			}
		}

		public void displayItem(SpriteBatch graph, int id) {
			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				premItemOffset += 36;
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				premItemOffset += 66;
			}
		}
	}
}
