/*
 * Replays a sound each time the frame time accumulated through play passes a delay, with NONE as a
 * silent placeholder.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;

import net.ce.CESoundHandler;

public class LoopingSnd {
	
	public static final LoopingSnd NONE = new LoopingSnd(null, 0f) {
		public void play() 	{}
	};
	
	public LoopingSnd(CESoundHandler.CESound snd, float delay) {
		this.delay = delay;
		sound = snd;
	}
	
	float elapsed, delay;
	CESoundHandler.CESound sound;
	
	public void play() {
		
		// Meant to be called every frame; elapsed goes back to zero after each playback.
		elapsed += Gdx.graphics.getDeltaTime();
		if(elapsed > delay) {
			elapsed = 0f;
			sound.play();
		}
	}
	
	public void stop() {
		
		try {
			sound.stop();
		}
		catch(Exception e) { }
		
	}
}
