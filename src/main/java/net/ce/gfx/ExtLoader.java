/*
 * Keeps a static table of map extensions read from a text file and turns one entry into
 * registrations on a caller's ExtRegister. load fills extMap, one entry per id, and returns the
 * value given on the id 0 line. registerIfNeeded looks up an id and, by its first field, registers
 * an ambiance point, a sound, a dynamic sound, a particle emitter or an animation. Each animation
 * is loaded once per id into animCache, and each registration gets its own lightweight instance;
 * redefining an id through load drops its cached animation.
 */
package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.Log;
import net.ce.tool.FSQLoader;
import net.britenix.util.FileLineReader;

public class ExtLoader
{
	/**
	 * Receives what registerIfNeeded builds from one entry: one register call per entry, with
	 * setYoffset called before an emitter is registered.
	 */
	public static interface ExtRegister
	{
		public Obj3D getObj();
		public void setObj(Obj3D obj);
		public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float entropy);
		public void registerFireEmitter(Fx3D fx, byte numOfPlayer, float delay, float entropy);
		public void setYoffset(float y_offset);
		public void registerAnim(Anim3D animWeakCopy, boolean isHot);
		public void registerSound(Obj3D ambianceSound, String soundPath, float range);
		public void registerAmbiance(byte playOn, float x, float y, float z);
		public void registerDynaSound(String dynaFile, byte playOn);
	}
	
	private static final HashMap<Integer, String[]> extMap = new HashMap<Integer, String[]>();
	/**
	 * One full animation per id, loaded once per definition; every registration receives its own
	 * lightweight instance.
	 */
	private static final HashMap<Integer, Anim3D> animCache = new HashMap<Integer, Anim3D>();
	
	/**
	 * Does nothing for an id of 0 or less. Any positive id must already be loaded by load, or vals
	 * is null. Fields are read by position: L/2/1.0/0.0/-3.5 registers an ambiance with playOn 2
	 * at obj.x+1, obj.y, obj.z-3.5.
	 */
	public static void registerIfNeeded(final Obj3D obj, final ExtRegister registrar, int id)  throws IOException
	{
		if (id > 0)
		{
			String[] vals = extMap.get(id);
			if (vals[0].equals("L"))
			{
				registrar.registerAmbiance(Byte.parseByte(vals[1]), obj.x + Float.parseFloat(vals[2]), 
																	obj.y + Float.parseFloat(vals[3]), 
																	obj.z + Float.parseFloat(vals[4]));
			}
			else if (vals[0].equals("S"))
			{
				registrar.registerSound(obj, vals[1], Float.parseFloat(vals[2]));
			}
			else if (vals[0].equals("D"))
			{
				// D entries store playOn first and the file second, so the two fields are passed
				// in swapped order.
				registrar.registerDynaSound(vals[2], Byte.parseByte(vals[1]));
			}
			else if (vals[0].equals("E") || vals[0].equals("F"))
			{
				final String fxFile = vals[1];
				final int num = Integer.parseInt(vals[2]);
				float yOffset = 0.0f;
				final float delay = Float.parseFloat(vals[3]);
				final float entrop = Float.parseFloat(vals[4]);
				// The sixth field is optional; without it, the emitter's y offset is 0.
				if (vals.length > 5)
					yOffset = Float.parseFloat(vals[5]);
				
				final FileHandle fh = CE.getAssetFileHandle(fxFile + ".fx");
				final Fx3D fx = new Fx3D(fh, true);
				
				registrar.setYoffset(yOffset);
				if (vals[0].equals("E"))
					registrar.registerEmitter(fx, (byte) num, delay, entrop);
				else
					registrar.registerFireEmitter(fx, (byte) num, delay, entrop);
			}
			else if (vals[0].equals("A") || vals[0].equals("B")) // Anims
			{
				final String animName = vals[1];
				final String textName = vals[2];
				boolean useBone = vals[0].equals("B");
				// On a cache miss the full animation is loaded: an A entry from its animation
				// handle, a .obj mesh and a texture, a B entry from an .fsq file.
				Anim3D anim = animCache.get(id);
				if (anim == null)
				{
					if (vals[0].equals("A"))
					{
						final FileHandle animFile = CE.getAssetSAnimHandler(animName);
						final Texture texture = CE.getAssetTexture(textName);
						anim = SAnim3D.loader.loadAnim(animName, texture, animFile.read(), 
								CE.getAssetFileHandle(animName + ".obj").read(), true, true);
					}
					else
					{
						useBone = true;
						final FileHandle animFile = CE.getAssetFileHandle(animName + ".fsq");
						anim = FSQLoader.load(animFile.file().getAbsolutePath());
					}
					animCache.put(id, anim);
				}
				Anim3D a = anim.getNewLightWeightInstance();
				// The position fields are optional, but if any are given, all three of x, y and z
				// must be present.
				if (vals.length > 3)
				{
					a.x = Float.parseFloat(vals[3]);
					a.y = Float.parseFloat(vals[4]);
					a.z = Float.parseFloat(vals[5]);
				}
				registrar.registerAnim(a, useBone);
			}
		}
	}
	
	/**
	 * Reads each line as a one-digit id, one skipped character and slash-separated fields. For
	 * example, 3:E/smoke/4/0.5/0.3/1.5 stores [E, smoke, 4, 0.5, 0.3, 1.5] under id 3, replacing
	 * any earlier entry. A line starting with 0 instead sets the result from its second character;
	 * with no such line the result is 0. Because the id is one character, only ids 0 to 9 can be
	 * stored.
	 */
	public static int load(final FileHandle extFile) throws Exception
	{
		final AtomicInteger moc = new AtomicInteger(0);
		
		final FileLineReader flr = new FileLineReader()
		{
			@Override
			public void doOnReadLine(String line) throws Exception
			{
				Integer w = Integer.parseInt(line.substring(0, 1));
				if (w == 0)
					moc.set(Integer.parseInt(line.substring(1, 2)));
				else
				{
					final String [] vals = line.substring(2, line.length()).split("/");
					extMap.put(w, vals);
					// Forces the next registration of this id to load the animation again from the
					// new definition.
					animCache.remove(w);
					Log.log("Loading map extension : " + line, Level.INFO);
				}
			}	
		};
		flr.parse(extFile.read());
		return moc.get();
	}
}
