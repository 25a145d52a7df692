// Stand-in for libGDX: scene2d.ui Slider; a touch at x picks the value at that fraction of the width.
package com.badlogic.gdx.scenes.scene2d.ui;

public class Slider extends Widget {
	public interface ValueChangedListener {
		void changed(Slider slider, float value);
	}

	private float min, max, value;
	private final float step;
	private ValueChangedListener listener;

	public Slider(float min, float max, float step, Skin skin) {
		this.min = min;
		this.max = max;
		this.step = step;
		value = min;
		width = 140;
		height = skin.getFont("default-font").getLineHeight();
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		pick(x);
		return true;
	}

	@Override
	public void touchDragged(float x, float y, int pointer) {
		pick(x);
	}

	/** The value nearest to x on the step grid; the listener hears of a change. */
	private void pick(float x) {
		float v = min + (max - min) * Math.max(0, Math.min(1, x / width));
		v = Math.min(max, min + Math.round((v - min) / step) * step);
		if (v != value) {
			value = v;
			if (listener != null)
				listener.changed(this, v);
		}
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = Math.max(min, Math.min(max, value));
	}

	public void setRange(float min, float max) {
		this.min = min;
		this.max = max;
		setValue(value);
	}

	public void setValueChangedListener(ValueChangedListener listener) {
		this.listener = listener;
	}
}
