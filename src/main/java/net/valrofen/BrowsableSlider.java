/*
 * Slider with a veto: a drag (through the value-changed listener) and the action keys both end in
 * decide, which compares the whole-number state with lastVal and asks action(). A rejected change
 * sets the slider back to lastVal; if that fires the listener again, decide finds no difference
 * and returns.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import net.ce.GUI;
import net.ce.gfx.Browsable;

/**
 * Slider over the states 0 to numberOfStates - 1 that the focus can reach. action1 steps up,
 * action2 steps down, and a drag moves it too. After each change action() decides: true keeps the
 * new state in lastVal, false puts the slider back on lastVal. lastVal still holds the old state
 * while action() runs.
 */
public abstract class BrowsableSlider extends Slider implements Browsable {
	public byte lastVal;
	private final byte max;

	public BrowsableSlider(byte numberOfStates) {
		// Range 0 to numberOfStates - 1 in steps of 1: 5 states give 0 to 4.
		super(0, numberOfStates - 1, 1, GUI.skin);
		max = (byte) (numberOfStates - 1);
		setValueChangedListener(new ValueChangedListener() {
			@Override
			public void changed(Slider slider, float value) {
				decide();
			}
		});
	}

	public abstract boolean action();

	/**
	 * Sets the state without calling action().
	 */
	public void initValue(byte value) {
		setValue(value);
		lastVal = value;
	}

	private void decide() {
		// The cast truncates the float value, so moves within the same whole-number state are
		// ignored.
		if ((byte) getValue() != lastVal) {
			if (action())
				lastVal = (byte) getValue();
			else
				setValue(lastVal);
		}
	}

	@Override
	public void action1() {
		if (getValue() < max) {
			// If setValue fires the listener, decide has already run; this second call then finds
			// lastVal current or restored, so action() runs once per step.
			setValue(getValue() + 1);
			decide();
		}
	}

	@Override
	public void action2() {
		if (getValue() > 0) {
			setValue(getValue() - 1);
			decide();
		}
	}

	@Override
	public void chat() {
	}

	@Override
	public void selection() {
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = x;
		dim.y = y;
		dim.width = width;
		dim.height = height;
		return dim;
	}
}
