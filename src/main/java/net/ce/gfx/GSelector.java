/*
 * A vertical value picker: an up button, a label showing the current string and a down button,
 * stacked in a table with spacer rows of height spacing between them. Both buttons step a shared
 * index through the values array, wrap at either end, update the label and then call valueChanged,
 * which subclasses override to react. The constructor sets the values before it wires the
 * listeners and lays out the cells.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import net.ce.GUI;

public class GSelector extends Table {
	int idx;
	Button up = new Button(
			new TextureRegion(GUI.loadTexture("up")),
			new TextureRegion(GUI.loadTexture("upBD")));
	Button down = new Button(
			new TextureRegion(GUI.loadTexture("down")),
			new TextureRegion(GUI.loadTexture("downBD")));
	String[] values = new String[0];
	Label selected = new Label(GUI.skin);
	int spacing;
	
	public GSelector(int spacing, String[] values){
		this.spacing = spacing;
		// idx is still 0 here, so setValues reads values[0] and an empty array throws.
		setValues(values);
		
		up.setClickListener(new ClickListener(){
			@Override
			public void click(Actor actor, float x, float y) {
				// Pre-increment and wrap: with three values, idx 2 becomes 3, equals the length
				// and is reset to 0.
				if(++idx == GSelector.this.values.length)
					idx = 0;
				selected.setText(GSelector.this.values[idx]);
				valueChanged(GSelector.this.values[idx]);
			}
		});
		
		down.setClickListener(new ClickListener(){
			@Override
			public void click(Actor actor, float x, float y) {
				// Mirror of the up button: with three values, idx 0 becomes -1 and wraps to 2.
				if(--idx == -1)
					idx = GSelector.this.values.length - 1;
				selected.setText(GSelector.this.values[idx]);
				valueChanged(GSelector.this.values[idx]);
			}
		});
		
		build();
	}
	
	protected void valueChanged(String newVal){
		
	}
	
	public void setValues(String[] values){
		this.values = values;
		// idx is kept across calls, so a new array shorter than idx + 1 makes this index out of
		// range.
		selected.setText(values[idx]);
	}
	
	public String getValue(){
		// Reads the label, so it reports whatever setText last showed rather than looking values
		// up by idx.
		return selected.getText().toString();
	}
	
	private void build(){
		clear();
		add(up);
		row().width(200);
		add().height(spacing);
		row();
		add(selected);
		row();
		add().height(spacing);
		row();
		add(down);
	}
	
	public int getSelectedIdx(){
		return idx;
	}
}
