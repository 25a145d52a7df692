package net.ce.tool;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.io.File;

import net.ce.gfx.Anim3D;
import net.ce.gfx.BAnim3D;
import net.ce.gfx.CAnim3D;
import net.britenix.util.FileLineReader;

public class FSQLoader
{
	private static final String NONE = "<none>";
	
	private static String home;
	
	public static Anim3D load(String fsqFilePath)
	{
		return load(fsqFilePath,false,1.0f);
	}
	
	public static Anim3D load(String fsqFilePath,boolean noTexture,float shadowBlob)
	{
		BAnim3D anim = null; 
		try 
		{
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if(home==null)
				home = (new File(fsqFilePath)).getParent()+File.separator;
			
			String bobFile = lines[0];
			String animFile = lines[1];
			String texFile = lines[2];

			boolean flip = false;
			boolean indiced = false;
			boolean repeat = false;

			if(lines.length>3)
			{
				String directives = lines[3];
				// Directives are substring tests in any order; for example "flip repeat" sets flip
				// and repeat, and no line four leaves all false.
				if(directives.indexOf("flip")!=-1)
					flip = true;
				else
					flip = false;
				if(directives.indexOf("indiced")!=-1)
					indiced = true;
				else
					indiced = false;
				if(directives.indexOf("repeat")!=-1)
					repeat = true;
				else
					repeat = false;
			}

			
			anim = new BAnim3D(new File(home+bobFile), new File(home+animFile),flip,indiced,shadowBlob);
			// The animation always repeats; the repeat directive only controls texture wrapping.
			anim.repeat = true;
			if(!noTexture)
			{
				if(!texFile.equals(NONE))
				{
					anim.texture = new Texture(new FileHandle(new File(home+texFile)));
					if(repeat)
						anim.texture.setWrap(Texture.TextureWrap.Repeat,Texture.TextureWrap.Repeat);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return anim;
	}

	/**
	 * Builds a model sharing the parent's animation; line two is ignored, yet three lines are
	 * still required since the texture comes from line three.
	 */
	public static Anim3D loadAddon(String fsqFilePath,BAnim3D parent)
	{
		BAnim3D anim = null; 
		try 
		{
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if(home==null)
				home = (new File(fsqFilePath)).getParent()+File.separator;
			
			boolean flip = false;
			boolean indiced = false;
			String bobFile = lines[0];
			String texFile = lines[2];
			boolean repeat = false;

			if(lines.length>3)
			{
				String directives = lines[3];
				if(directives.indexOf("flip")!=-1)
					flip = true;
				else
					flip = false;
				if(directives.indexOf("indiced")!=-1)
					indiced = true;
				else
					indiced = false;
				if(directives.indexOf("repeat")!=-1)
					repeat = true;
				else
					repeat = false;
			}

			anim = new BAnim3D(new File(home+bobFile),parent,flip,indiced);
			if(!texFile.equals(NONE))
			{
				anim.texture = new Texture(new FileHandle(new File(home+texFile)));
				if(repeat)
					anim.texture.setWrap(Texture.TextureWrap.Repeat,Texture.TextureWrap.Repeat);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return anim;
	}

	public static Anim3D loadModel(String fsqFilePath,float[][][][] skull)
	{
		BAnim3D anim = null; 
		try 
		{
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if(home==null)
				home = (new File(fsqFilePath)).getParent()+File.separator;
			
			boolean flip = false;
			boolean indiced = false;
			String bobFile = lines[0];
			String texFile = lines[2];

			if(lines.length>3)
			{
				String directives = lines[3];
				if(directives.indexOf("flip")!=-1)
					flip = true;
				else
					flip = false;
				if(directives.indexOf("indiced")!=-1)
					indiced = true;
				else
					indiced = false;
			}

			// A space means several model files; for example "a.bob b.bob" passes two names to
			// CAnim3D.
			if(bobFile.indexOf(" ")!=-1)
			{
				String[] allBobs = bobFile.split(" ");
				anim = new CAnim3D(home,allBobs,skull,flip,indiced);
			}
			else
				anim = new BAnim3D(new File(home+bobFile), skull,flip,indiced);
			
			if(!texFile.equals(NONE))
				anim.texture = new Texture(new FileHandle(new File(home+texFile)));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return anim;
	}
}
