/*
 * Shows a centered loading percentage while the client's shared textures and particle effects load
 * in five batches. Each call to create loads one batch into static Client fields (and GDialog.bg),
 * advances initPercent by 0.2 and returns it. render turns that fraction into the label text and,
 * once it equals 1, switches to the LOGIN spot. The anonymous ForwardGUI builds the label that
 * render updates.
 */
package net.valrofen;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import java.io.File;
import java.io.IOException;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GDialog;
import net.ce.gfx.GScene;
import net.valrofen.gui.ForwardGUI;

public class InitSpot implements GScene {


	/**
	 * Created in ui.create(); render writes into it on every call, so it has to exist before the
	 * first render.
	 */
	Label progress;
	/**
	 * Sized from the zoomed client dimensions when the field is initialised; its create() then
	 * derives the unzoomed size from them.
	 */
	ForwardGUI ui = new ForwardGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		@Override
		public void dispose() {
			super.dispose();
		}
		@Override
		public void create() {
			
			// Stores the unzoomed equivalent of the GUI's width and height on the client, then
			// sets up zoom and overscan from those values before any widget is built.
			Client.instance.width = Client.instance.getNoZoomSize((int) width());
			Client.instance.height = Client.instance.getNoZoomSize((int) height());
			GUI.initZoomAndOverscan(Client.instance.width, Client.instance.height);
			GUI.setZoomFont(true);
			
			// The table covers the whole zoomed screen and centers its single cell, so the label
			// stays in the middle whatever the length of its text.
			progress = new Label(GUI.skin);
			Table table = new Table();
			table.width = Client.instance.getZoomWidth();
			table.height = Client.instance.getZoomHeight();
			table.center();
			table.add(progress);
			addActor(table);
		}
	};
	
	/**
	 * Loading progress from 0 to 1 in steps of 0.2; both create and render branch on its exact
	 * value.
	 */
	float initPercent = 0f;


	public InitSpot(InputMultiplexer im) {

	}

	@Override
	public void dispose() {
		ui.dispose();
	}

	@Override
	public void render() {
		
		// Example: after the third batch initPercent is 0.6f, so the label shows the localized
		// loading message followed by 60%.
		progress.setText(I18N.getGUILabel("gui.msg.loading") + " " + (int)(initPercent*100f) + "%");
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		ui.render();
		
		// The switch comes after drawing, so the 100% frame is rendered once before the login spot
		// takes over.
		if(initPercent == 1f)
			Client.instance.goSpot(Client.Spot.LOGIN);
		
	}

	@Override
	public float create() throws IOException {
		
		// Once everything is loaded, further calls return at once without reloading anything.
		if(initPercent == 1f)
			return 1f;
		
		// Each branch loads one batch and returns, so a single call never runs more than one
		// stage. The exact float comparisons match because each stage stores the same literal that
		// the next branch tests.
		if(initPercent == 0f) {
			
			Client.buttonUpTexture = GUI.loadTexture("up");
			Client.buttonDownTexture = GUI.loadTexture("down");
			Client.buttonDownPushedTexture = GUI.loadTexture("downBD");
			Client.buttonUpPushedTexture = GUI.loadTexture("upBD");
			Client.buttonLeftPushedTexture = GUI.loadTexture("leftBD");
			Client.buttonLeftTexture = GUI.loadTexture("left");
			Client.buttonRightPushedTexture = GUI.loadTexture("rightBD");
			Client.buttonRightTexture = GUI.loadTexture("right");
			
			initPercent = 0.2f;
			return initPercent;
			
		}
		
		if(initPercent == 0.2f) {
			
			Client.link = GUI.loadTexture("www");
			Client.buttonFastRightTexture = GUI.loadTexture("fast_right");
			Client.buttonFastLeftTexture = GUI.loadTexture("fast_left");
			Client.buttonFastRightBDTexture = GUI.loadTexture("fast_rightBD");
			Client.buttonFastLeftBDTexture = GUI.loadTexture("fast_leftBD");
			Client.buttonPlug = GUI.loadTexture("plug");
			Client.buttonPlugBD = GUI.loadTexture("plugBD");
			Client.dice = GUI.loadTexture("dice");
			Client.buttonResetTexture = GUI.loadTexture("reset.hd");
			Client.buttonOkTexture = GUI.loadTexture("ok");
			Client.buttonKoTexture = GUI.loadTexture("ko");
			
			initPercent = 0.4f;
			return initPercent;
			
		}
		
		if(initPercent == 0.4f) {
			Client.buttonResetPushedTexture = GUI.loadTexture("resetBD");
			Client.buttonAutoSelTexture = GUI.loadTexture("autoSel");
			Client.buttonAutoSelPushedTexture = GUI.loadTexture("autoSelBD");
			Client.buttonAttackTexture = GUI.loadTexture("attack");
			Client.buttonAttackPushedTexture = GUI.loadTexture("attackBD");
			Client.enter = GUI.loadTexture("enter"); 
			Client.space = GUI.loadTexture("space"); 
			Client.del = GUI.loadTexture("del");
			Client.upcase = GUI.loadTexture("upcase");
			Client.victory = GUI.loadTexture("victory"); 
			Client.failure = GUI.loadTexture("failure"); 
			Client.shieldBright = GUI.loadTexture("brightShield");
			Client.bg = GUI.loadTexture("shopitm");
			Client.power = GUI.loadTexture("power");
			initPercent = 0.6f;
			
			return initPercent;
		}
		
		if(initPercent == 0.6f) {
			
			Client.radioactive = GUI.loadTexture("radio");
			Client.radioactive2 = GUI.loadTexture("radio2");
			Client.perfectEffect = new ParticleEffect();
			// Each effect file is read from the internal ui folder, which is also passed as the
			// directory holding the effect's images.
			Client.perfectEffect.load(Gdx.files.internal("ui" + File.separator + "runei.pe"), Gdx.files.internal("ui"));
			Client.reloadEffect = new ParticleEffect();
			Client.reloadEffect.load(Gdx.files.internal("ui" + File.separator + "reload.pe"), Gdx.files.internal("ui"));
			GDialog.bg = GUI.loadTexture("bg");
			Client.chat = GUI.loadTexture("chat");
			Client.chatPressed = GUI.loadTexture("chatBD");
			Client.speak = GUI.loadTexture("voice");
			Client.speakPressed = GUI.loadTexture("voiceBD");
			Client.msg = GUI.loadTexture("msg");
			Client.msgPressed = GUI.loadTexture("msgBD");
			Client.book = GUI.loadTexture("crown");
			Client.excla = GUI.loadTexture("excla");
			initPercent = 0.8f;
		
			return initPercent;
			
		}
		
		// The last batch sets initPercent to 1 and falls through to the final return instead of
		// returning inside the branch.
		if(initPercent == 0.8f) {
			Client.hpBarTexture = GUI.loadTexture("hpbar");
			Client.fillTexture = GUI.loadTexture("fill");
			Client.pointTexture = GUI.loadTexture("point");
			Client.buddyPtTexture = GUI.loadTexture("pointBuddy");
			Client.interestPtTexture = GUI.loadTexture("pointInterest");
			Client.dragUp = GUI.loadTexture("tuto-up");
			Client.dragRight = GUI.loadTexture("tuto-right"); 
			Client.credit = GUI.loadTexture("buy");
			Client.repair = GUI.loadTexture("repair");
			Client.buble = GUI.loadTexture("buble");
			Client.bloodBar = GUI.loadTexture("bloodBar"); 
			Client.bloodBorder = GUI.loadTexture("bloodBorder"); 
			Client.staminaBar = GUI.loadTexture("staminaBar");
			Client.dirpadTexture = GUI.loadTexture("dir");
			Client.stat_gem = GUI.loadTexture("stat_gem");
			Client.stat_def = GUI.loadTexture("stat_def"); 
			Client.stat_ata = GUI.loadTexture("stat_ata");
			Client.stat_spe = GUI.loadTexture("stat_spe");
			Client.arrow = GUI.loadTexture("arrow"); 
			Client.tuto = GUI.loadTexture("tuto");
			Client.gemicon = GUI.loadTexture("gem_icon");
			Client.lock = GUI.loadTexture("lock");
			Client.bar = GUI.loadBiggestTexture("bar", Files.FileType.Internal);
			Client.boneHead = GUI.loadTexture("boneHead");
			Client.lvup = GUI.loadTexture("lvup");
			Client.vip = GUI.loadTexture("vip");
			Client.clan = GUI.loadTexture("clan");
			Client.learn = GUI.loadBiggestTexture("learn", Files.FileType.Internal);
			initPercent = 1f;
		}
		
		return initPercent;
	}

	@Override
	public void checkAlive(long time) {


	}

	@Override
	public GUI getGUI() {
		return ui;
	}

}
