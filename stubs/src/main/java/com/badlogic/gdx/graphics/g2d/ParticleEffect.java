// Stand-in for libGDX: ParticleEffect; reads its effect file, keeps its position, draws nothing.
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.files.FileHandle;

public class ParticleEffect {
	String definition;
	float x, y;

	public void load(FileHandle effectFile, FileHandle imagesDir) {
		definition = effectFile.readString();
	}

	public void start() {
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void update(float delta) {
	}

	public void draw(SpriteBatch batch) {
	}

	public void draw(SpriteBatch batch, float delta) {
		update(delta);
		draw(batch);
	}

	public void dispose() {
	}
}
