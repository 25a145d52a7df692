/*
 * Pop-up alert actor that shows a message, one button and a frame over a GUI container. show(true)
 * lays these out around the alert's origin x and adds them, while show(false) removes them and
 * reattaches the underlying layer. Subclasses supply the button action.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;

public abstract class GAlert extends Actor {

	protected GUI container;
	public GLayer  underlayer;

	protected Label                 msg;
	BitmapFont font;
	public TextButton button;
	public GFrame frame;

	public GAlert(int x, int y, GUI c, GLayer l, String b, String message) {
		container = c;
		underlayer = l;

		msg = new Label(message, GUI.skin.getStyle(Label.LabelStyle.class));
		originX = x;
		this.originY = y;
		this.y = y;
		height = 40;
		button = new TextButton(b, GUI.skin);
		frame = new GFrame();
	}

	public GAlert() {
	}

	@Override
	public Actor hit(float x, float y) {
		return this;
	}

	public void show(boolean b) {
		if (b) {
			onShow();
		} else {
			onHide();
		}
	}

	protected void onHide() {
		container.removeActor(this);
		container.removeActor(msg);
		container.removeActor(button);
		container.removeActor(frame);
		underlayer.attach(container);
	}

	protected void onShow() {
		// Centres the alert on originX by the message width: a width of 100 at originX 240 gives x
		// 190.
		float width = msg.getTextBounds().width;
		x = originX - width / 2;
		msg.x = x+8;
		msg.y = y + height / 2 - 3;
		this.width = width;
		int wButton = 50;
		int hButton = 10;

		// Density-scaled drop from the message to the button, also used for the frame height.
		int h = GUI.fit2Density(wButton);

		int pRev = GUI.fit2Density(hButton);
		button.x = msg.x+width / 2 - button.width / 2;
		button.y = msg.y - h + pRev;
		frame.init((int) x, (int) y - h / 2 - 20, (int) width, h + 20, true);

		ClickListener cl = new ClickListener() {
			@Override
			public void click(Actor actor, float x, float y) {
				doButton();
			}
		};
		button.setClickListener(cl);
		container.addActor(this);
		container.addActor(msg);
		container.addActor(button);
		container.addActor(frame);
		// The underlayer stays detached from the container while the alert shows; onHide removes
		// the four actors and attaches it again.
		underlayer.detach(container);

	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		// Draws the shared dialog background scaled to the frame, only when GDialog.bg is set.
		if(GDialog.bg!=null)
			batch.draw(GDialog.bg, 8+frame.x, frame.y+7, 5+frame.width, frame.height+10);

	}

	protected abstract void doButton();
}
