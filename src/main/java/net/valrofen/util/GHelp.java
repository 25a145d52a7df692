/*
 * Shows a help message as stacked labels inside a frame, with one button, on the given container.
 * onShow lays out and adds the labels, button and frame, then detaches the underlayer from the
 * container. onHide removes them and reattaches it, so the two calls must be paired. Both dialog
 * choices and the button click call the subclass's doButton.
 */
package net.valrofen.util;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.gfx.GDialog;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.valrofen.BrowsableDialog;

/** Help dialog showing a message split on '#' into lines, with a single button. */
public abstract class GHelp extends BrowsableDialog {

	BitmapFont font;
	protected GUI container;
	
	protected Label[] lines;  
	public GLayer underlayer;
	public GFrame frame;
	
	public GHelp(int x, int y, GUI container, GLayer underlayer, String buttonLabel,String text) {
		super(x, y, container, underlayer, "");
		monoChoice = true;
		String[] msg = text.split("#");
		this.container = container;
		this.underlayer = underlayer;
		lines = new Label[msg.length];
		// Labels are stored in reverse: for "A#B#C", lines[0] is "C" and lines[2] is "A". onShow
		// raises y with the index and scene2d y grows upward, so "A" ends up on top.
		for(int i = msg.length-1,k=0;i>=0;i--,k++)
			lines[i] = new Label(msg[k],GUI.skin);
		originX = x;
		originY = y;
		this.y=y;
		// Allows 20 density units per line plus 20 for the button row; for example, three lines
		// give fit2Density(20)*4.
		this.height = GUI.fit2Density(20)+GUI.fit2Density(20)*lines.length;
		currentButton = choice1;
		frame = new GFrame();
	}
	
	@Override
	protected void do1stChoice() {
		doButton();
	}
	
	@Override
	protected void do2ndChoice() {
		doButton();
	}
	
	protected abstract void doButton();
	
	/**
	 * Returns itself whatever the coordinates, so the dialog is reported as hit at any point it is
	 * asked about.
	 */
	@Override
	public Actor hit (float x, float y) {
		return this;
	}

	@Override
	public void show(boolean b){
		if(b) onShow();
		else onHide();
	}
	
	@Override
	protected void onHide() {
		container.removeActor(this);
		for(int i=0;i<lines.length;i++)
			container.removeActor(lines[i]);
		container.removeActor(choice1);
		container.removeActor(frame);
		underlayer.attach(container);
	}

	@Override
	protected void onShow() {
		float maxw = 0;
		int i;
		for(i=0;i<lines.length;i++){
			float w = lines[i].getTextBounds().width;
			// Each label is centred on originX by its own width. x is used as scratch here and set
			// to the box's left edge after the loop.
			x = originX-w/2;
			((Label) lines[i]).x = x+8;
			lines[i].y = y+GUI.fit2Density(20)*i-GUI.fit2Density(25);
			maxw = Math.max(maxw, w);
		}
		width = maxw;
		x = originX-maxw/2;
		int h = GUI.fit2Density(lines.length*20+20);
		((TextButton) choice1).x=x+width/2-choice1.width/2;
		// lines[lines.length-1] is the top line, so the button sits h below it. Non-HD screens
		// move it 5 units further down.
		if(GUI.hd)choice1.y = lines[lines.length-1].y-h;
		else choice1.y = lines[lines.length-1].y-h-5;
		frame.init((int) x, (int) y-h/2-20, (int)width, h+30, true);
		// A new listener is set on the button at every show.
		ClickListener clickListener = new ClickListener(){
			
			@Override
			public void click(Actor actor,float clickX, float clickY) {
				GHelp.this.doButton();
			}
			
		};
		choice1.setClickListener(clickListener);
		container.addActor(this);
		container.addActor(choice1);
		container.addActor(frame);
		for(i=0;i<lines.length;i++)container.addActor(lines[i]);
		underlayer.detach(container);
	}
	
	@Override
	public void draw(SpriteBatch batch, float alpha) {
		// Draws only the background, offset from the frame bounds, and nothing at all when
		// GDialog.bg is null. Labels, button and frame are drawn by the container as separate
		// actors.
		if(GDialog.bg != null)batch.draw(GDialog.bg, ((GFrame)frame).x+8, frame.y+7, frame.width+5, frame.height+10);
	}

}
