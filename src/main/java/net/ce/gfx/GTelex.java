/*
 * A scrolling message log: this actor only paints a translucent background, while its labels are
 * added to and removed from the container GUI as separate actors. Y is the fixed top anchor;
 * showMax, showMin and showNone pick how many labels are attached and resize the background below
 * that anchor to match. add pushes every line down one slot and writes the newest at the top.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;

public class GTelex extends Actor {
	public final static Label.LabelStyle style = GUI.skin.getStyle("small", Label.LabelStyle.class);
	BitmapFont font;
	protected float OPACITY = .7f;
	GUI container;
	protected Label msg[];
	protected byte min;
	protected float Y;
	
	public GTelex(float x, float y, float w, int maxNumOfLine, int minNumOfLine, GUI container){
		this.container = container;
		msg = new Label[maxNumOfLine];
		min = (byte)minNumOfLine;
		this.x = x;
		Y = y;
		height = GUI.getSFSize()*maxNumOfLine;
		width = w;
		// The box hangs below the anchor by its own height plus one large-font line.
		this.y = y - height - GUI.getFLFSize();
		
		// Labels get fixed positions, starting 5 density-scaled units under the box top and one
		// small-font line apart. Because msg[0] is the top line, showMin keeps the first min
		// labels aligned with its shorter box.
		float ly = this.y+GUI.getSFSize()*maxNumOfLine-GUI.fit2Density(5);
		for(int i = 0; i < msg.length; i++){
			msg[i] = new Label("", style);
			msg[i].x = this.x;
			msg[i].y = ly;
			ly -= GUI.getSFSize();
		}
	}
	
	public void add(String text, String from){
		// Copying from the bottom up shifts each line down one; the oldest text, in the last
		// label, is overwritten.
		for(int i = msg.length-1; i > 0; i--)
			msg[i].setText(msg[i-1].getText());
		msg[0].setText(from+":"+text);
	}
		
	/**
	 * Returns this for points inside the area, so touches over the area stop here.
	 */
	public Actor hit(float x, float y){
		return x >= 0 && x < width && y >= 0 && y < height ? this : null;
	}
	
	public void showNone(){
		height = 0;
		for(int i = 0; i < msg.length; i++)
			container.removeActor(msg[i]);
	}
	
	public void showMax(){
		// Removing every label first keeps a label from being attached twice when switching modes.
		showNone();
		height = GUI.getSFSize()*msg.length;
		y = Y - height - GUI.getFLFSize();
		for(int i = 0; i < msg.length; i++)
			container.addActor(msg[i]);
	}
	
	public void showMin(){
		showNone();
		height = GUI.getSFSize()*min;
		y = Y - height - GUI.getFLFSize();
		for(int i = 0; i < min; i++)
			container.addActor(msg[i]);
	}
	
	@Override
	public void draw(SpriteBatch batch, float parentAlpha){
		// Nothing is drawn until GDialog.bg is set; the colour is reset so later batch draws are
		// not faded.
		if(GDialog.bg != null){
			batch.setColor(1, 1, 1, OPACITY);
			batch.draw(GDialog.bg, x, y, width, height);
			batch.setColor(1, 1, 1, 1);
		}
	}
}
