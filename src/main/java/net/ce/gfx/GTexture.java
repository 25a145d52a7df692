/*
 * A Texture with a use counter: use adds one and free subtracts one, disposing the texture and
 * ignoring any exception from dispose once the count reaches exactly zero.
 */
package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

public class GTexture extends Texture {
	/**
	 * The count lives in a byte and is tested only for equality with zero, so calling free before
	 * use takes it to -1 and never disposes.
	 */
	private byte useCount = 0;
	
	public GTexture(FileHandle bestAssetFile4Device) {
		super(bestAssetFile4Device);
	}
	
	public GTexture(Pixmap pixmap, Pixmap.Format format, boolean useMipMaps){
		super(pixmap, format, useMipMaps);
	}
	
	public void use(){
		useCount++;
	}
	
	public void free(){
		useCount--;
		if(useCount == 0){
			try{
				dispose();
			}catch(Exception e){}
		}
	}
}
