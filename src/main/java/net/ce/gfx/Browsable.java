/*
 * Contract for elements browsed by four directional moves, each returning a Browsable, plus
 * selection, two actions, chat and bounds.
 */
package net.ce.gfx;

import com.badlogic.gdx.math.Rectangle;

public interface Browsable
{
	Browsable goUp();
	Browsable goDown();
	Browsable goLeft();
	Browsable goRight();
	void selection();
	Rectangle getBounds(Rectangle out);

	void action1();

	void action2();
	void chat();
}
