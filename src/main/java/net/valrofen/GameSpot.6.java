package net.valrofen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import net.ce.GUI;
import net.ce.gfx.GFrame;
import net.ce.gfx.GTelex;
import net.ce.gfx.GTexture;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.util.ClientActor;

public class GameSpot extends S3DScene {
	public ChatAndTime chatAnTime;
	public Label.LabelStyle stampStyle;
	StatFrame statFrame;
	public Target target;
	public Label.LabelStyle uiStyle;
	public final TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(),
			Client.bloodBar.getHeight());
	/**
	 * A one-pixel-wide strip of the bar texture, stretched to the full bar width as the empty
	 * background.
	 */
	public final TextureRegion emptyBAR = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);

	public class Target extends Label implements Socialized {
		public ClientActor info;
		volatile GTexture avatar = CharacterHall.avatar;
		int size = GUI.fit2FLD(80);
		int halfSize = size / 2;
		private final com.badlogic.gdx.utils.StringBuilder sbhp = new com.badlogic.gdx.utils.StringBuilder();
		int avaW;
		int avaH;
		Label hp;
		Label lvl;
		GFrame frame;
		float LVL_OFFSET_Y_1;
		float LVL_OFFSET_Y_2;
		float LVL_OFFSET_X_1;
		float LVL_OFFSET_X_2;
		float AVA_Y;
		float AVA_X;
		float HP_Y;
		public Target() {
			super("", stampStyle);
			// On ouya or tv the avatar is scaled to 65%, so the draw call at that size passes
			// explicit dimensions.
			if(!GUI.ouya && !GUI.tv) {
				avaW = (int) avatar.getWidth();
				avaH = (int) avatar.getHeight();
			} else {
				avaW = (int) (avatar.getWidth() * 0.65f);
				avaH = (int) (avatar.getHeight() * 0.65f);
			}
			hp = new Label(GUI.skin);
			lvl = new Label("", uiStyle);
			x = avaW + GUI.FIT2DENSITY_15 
					+ GUI.getLeftOverScan();
			y = Client.instance.height - 14 + GUI.getTopOverScan();
			frame = new GFrame((int) x,
					(int) y, 
					(int) getTextBounds().width, 
					(int) (getTextBounds().height * 2f + GUI.FIT2DENSITY_10),
					true);
			setupFrame();
			statFrame
					= new StatFrame(0, (int)y - 80 - (avaW - 100), GUI.fit2Density(50), GUI.fit2Density(130));
			LVL_OFFSET_Y_1 = y - frame.height / 2f - Client.buble.getHeight() / 2;
			LVL_OFFSET_Y_2 = LVL_OFFSET_Y_1 + 19f + GUI.fit2Density(5);
			LVL_OFFSET_X_1 = x + frame.width;
			LVL_OFFSET_X_2 = LVL_OFFSET_X_1 + 18f;
			AVA_Y = y - avaH + 15;
			AVA_X = x - avaW - GUI.FIT2DENSITY_15;
			HP_Y = y - GUI.FIT2DENSITY_20;
		}

		/**
		 * Returning null lets touches pass through the target panel to whatever lies beneath it.
		 */
		@Override
		public Actor hit(float touchX, float touchY) { return null; }

		/**
		 * Requires a player target other than yourself, fewer than two team mates, and a target
		 * who is not already in either slot; isPlayerTargeted() guards the later info.user
		 * accesses.
		 */
		public boolean canGroup() {
			return isPlayerTargeted() && 
				!target.isCurrentPlayer() &&
				chatAnTime.countTeamMate() < 2 
				&& (chatAnTime.teamMate1 == null ||
						!chatAnTime.teamMate1.user
							.equals(target.info.user))
				&& (chatAnTime.teamMate2 == null ||
						!chatAnTime.teamMate2.user
							.equals(target.info.user));
				
		}

		public boolean canLeaveGroup() {
			return Client.instance.currentGame.info.i18nType != 3 
				&& chatAnTime.countTeamMate() >= 1;
		}

		public boolean isCurrentPlayer() {
			return info.anim == getPlayer();
		}

		public boolean isPlayerTargeted() {
			return info != null && info.type == 0;
		}

		@Override
		public void draw(final SpriteBatch batch, final float parentAlpha) {
			if(info != null) {
				// The target is dropped once its 2D distance from the player's own actor exceeds
				// 52.5.
				if(info.anim.getClient2DDistance(
						Client.instance.getPlayerInfo()
						.anim) > 52.5f) {
					selectNone();
				} else {
					frame.draw(batch, 0.3f);
					
					Texture t = avatar;
					
					batch.draw(emptyBAR, x, y - GUI.FIT2DENSITY_15,
							Client.bloodBar.getWidth(), 
							Client.bloodBar.getHeight());
					
					// Health is clamped to maxHP so the bar never runs past the full bar width,
					// and the displayed value never exceeds the maximum.
					short realHP = (short) (int) Math.min(info.health, info.maxHP);
					
					final int hps = (int)(Client.bloodBar.getWidth() * (realHP / info.maxHP));
					fillHP.setRegion(0, 0,
							hps,
							Client.bloodBar.getHeight());
					batch.draw(fillHP, x, y - GUI.FIT2DENSITY_15, hps, Client.bloodBar.getHeight());
					
					if(!GUI.ouya && !GUI.tv)
						batch.draw(t, AVA_X, AVA_Y);
					else batch.draw(t, AVA_X, AVA_Y, avaW, avaH);
					batch.setColor(1, 1, 1, 1);
					batch.draw(Client.buble, LVL_OFFSET_X_1, LVL_OFFSET_Y_1);
					hp.x = x;
					hp.y = HP_Y - GUI.FIT2DENSITY_5;
					sbhp.delete(0, sbhp.length);
					sbhp.append(realHP);
					sbhp.append("/");
					sbhp.append((short) (int) info.maxHP);
					hp.setText(sbhp.toString());
					hp.draw(batch, 0.6f);
					lvl.setText(String.valueOf(info.lvl));
					final float
						lh = lvl.getTextBounds().height / 2,
						lw = lvl.getTextBounds().width / 2;
					lvl.x = LVL_OFFSET_X_2 - lw;
					lvl.y = LVL_OFFSET_Y_2 - lh;
					lvl.draw(batch, 1f);
					// Buff icons are laid out 35 pixels apart, each looked up at its buff value
					// plus one in allRunes.
					if(info.buffs.length > 0) {
						for(int i = 0; i < info.buffs.length; i++)
							batch.draw(CharacterHall.allRunes[info.buffs[i] + 1], 
									x + i * 35, frame.y - frame.height - 50f + GUI.FIT2DENSITY_30);
					}
					super.draw(batch, parentAlpha);
				}
			}
			// The stat frame is drawn even when there is no target.
			statFrame.draw(batch, 8f);
		}
		private void setupFrame() {
			frame.width = size + 5;
			frame.height = GUI.FIT2DENSITY_17 * 2f - 15 + GUI.FIT2DENSITY_5;
			frame.x = x  -10;
			frame.y = y + 2 - GUI.FIT2DENSITY_17 * 2f - GUI.FIT2DENSITY_5;
		}
		public void select(ClientActor inf) {
			// The previous avatar is released only when a target was set, since the initial avatar
			// was never taken with use() here.
			if(info != null) {
				avatar.free();
			}
			setText(inf.user);
			info = inf;
			if(inf.type == 2)
				avatar = Client.instance.currentGame.mobsAvatars[inf.skin];
			else avatar = Client.instance.socialPlug.getAvatar(info.user);
			// Each use() is paired with a free() in select, selectNone or update when the avatar
			// is replaced.
			avatar.use();
		}
		public void selectNone() {
			if(info != null) avatar.free();
			target.info = null;
		}
		@Override
		public void update(GTexture avatar, String id) {
			// Ignores avatar updates for any user other than the current target.
			if(info != null && info.user.equals(id)) {
				this.avatar.free();
				this.avatar = avatar;
				this.avatar.use();
			}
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
			final ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
			// The label is dimmed and drawn without bars when the actor with this pId is gone or
			// now belongs to a different user.
			if(mate == null || !mate.user.equals(user))
				l2.draw(batch, 0.5f);
			else {
				mate.stamp.drawBars(batch, l2.x, l2.y);
				l2.setColor(Color.WHITE);
				l2.draw(batch, parentAlpha);
			}
		}
		public void pos(float x, float y) {
			l2.x = x;
			l2.y = y - 5;
		}
	}
	class ChatAndTime extends TextField {
		boolean menuDisplayed;
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		MenuDialog menuDlg = null;
		TeamMate teamMate1 = null;
		TeamMate teamMate2 = null;
		float partyIdxX = 0;
		float partyIdxY = 0;
		boolean talking = false;
		private final com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();
		String[] members = new String[0];
		boolean noHurryUp = true;
		Label timer;
		BrowsableIconButton www;
		BrowsableIconButton chat;
		BrowsableIconButton menu;
		BrowsableIconButton msg;
	}
}
