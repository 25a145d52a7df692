/*
 * Builds the 3D models for actors described by ActorInfo. getCharacter gives each player a fresh
 * light-weight copy of a preloaded character model. getMob loads a monster model from files on
 * first use and caches it by model number, so later calls return and reposition that same shared
 * instance. Both copy the actor's 2D location onto the model's x and z and set y to 0.
 * creatureActors is filled once, at class initialisation, with one mob per level.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import net.ce.Obj3DLoader;
import com.badlogic.gdx.math.Vector3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import net.ce.CE;
import net.ce.GUI;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.SAnim3D;
import net.ce.tool.FSQLoader;
import net.valrofen.CharacterHall;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.BasicActorInfo;
import net.valrofen.common.InitMobTypeInfo;

/** Util class holding static {@link ClientActor} instances and a cache of mob animations
 * to avoid loading the same data twice. */
public class GameHelper {

	/**
	 * Index i holds a level i+1 creature, from 1 to 11. Health and speed come from that level's
	 * stats, and maxHP is set to the same health.
	 */
	public static final ClientActor[] creatureActors = initCreatures();
	/**
	 * Keyed by model number only, so the skin and user of the first request for a model decide its
	 * texture and flags for every later mob of that model.
	 */
	public static final HashMap<Integer,Anim3D> mobCache = new HashMap<Integer, Anim3D>();
	
	/** Map the received character's {@link ActorInfo} to an instance of its model 
	 * in {@link CharacterHall#charactersModels}. */
	public static Anim3D getCharacter(ActorInfo info){
		Anim3D anim;
		// A skin index beyond the model's skin list falls back to skin 0 and takes its texture
		// from the shadow.
		if(info.skin < CharacterHall.charactersModels[info.model].length){
			anim = CharacterHall.charactersModels[info.model][info.skin].getNewLightWeightInstance();
		}else{
			 // unknown skin: fall back to the first skin of the model
			anim = CharacterHall.charactersModels[info.model][0].getNewLightWeightInstance();
			anim.texture = anim.shadow.texture;
		}
		// odd models get a fix offset
		if(info.model % 2 == 1){
			// model % 2 is -1 for negative odd models, so only positive odd models get this fix.
			anim.fix = 0.05f;
		}
		// The 2D location's y becomes the model's z.
		anim.x = info.location.x;
		anim.y = 0;
		anim.z = info.location.y;
		anim.rotation = info.location.rotation;
		anim.type = Obj3D.TYPE.PLAYER;
		return anim;
	}
	
	private static ClientActor[] initCreatures() {
		int limit = 11;
		ClientActor[] ret = new ClientActor[limit];
		// One stat object is reused across levels; its values are copied into each info before the
		// next level overwrites them.
		BasicActorInfo stat = new BasicActorInfo();
		for(int i =0;i<limit;i++){
			InitMobTypeInfo info = new InitMobTypeInfo();
			info.user = "Saskroll";
			info.lvl = (byte) (i+1);
			InitMobTypeInfo.getStatForTransientCreature(stat, info.lvl);
			info.health  = stat.health;
			info.indicedMesh = true;
			info.speed  = stat.speed;
			info.model= -1;
			ret[i] = new ClientMob(info);
			ret[i].maxHP = info.health;
		}
		return ret;
	}

	/** Map the received monster's {@link ActorInfo} to an Anim3D, loading it on first use.
	 * Returns null for model -1. */
	public static Anim3D getMob(ActorInfo info) throws IOException {
		Anim3D anim;
		// -1 yields no model and only marks the info as using an indexed mesh.
		if(info.model == -1){
			info.indicedMesh = true;
			anim = null;
		}
		else{
			anim = mobCache.get(info.model);
			if(anim == null){
				// Negative models other than -1 load an FSQ file named after the absolute value;
				// for example, model -4 reads "mob4.fsq".
				if(info.model < 0){
					Texture tex = null;
					boolean doNotUseTex = true;
					boolean forceAnim = false;
					// A negative skin keeps the file's own texture and is made positive in info
					// itself. Otherwise, the users "Platform" and "useFSQtx" keep the file texture
					// and force animation, and any other non-empty user loads texture "mob"+skin,
					// which replaces the texture after loading.
					if(info.skin < 0) {
						doNotUseTex = false;
						info.skin = (short) -info.skin;
					}
					else if(info.user.length() > 0) {
						if( info.user.equals("Platform")){
							doNotUseTex =false;
							forceAnim = true;
						}
						else if( info.user.equals("useFSQtx")){
							doNotUseTex =false;
							forceAnim = true;
						}
						else{
							tex = CE.getAssetTexture("mob"+info.skin);
						}
					}
					anim = FSQLoader.load(
							CE.getAssetFileHandle("mob"+Math.abs(info.model)+".fsq").file().getAbsolutePath()
							,doNotUseTex,info.shadowBlob/10f);
					if(info.user.equals("Plant")){
						anim.alpha = 1;
						forceAnim = true;
					}
					anim.forceAnim= forceAnim;
					anim.indiced = true;
					// Cached before the resize and the settings below, which apply to the same
					// cached object.
					mobCache.put((int)info.model, anim);
					anim.resize(1.85f);
					anim.fix = info.fix;
					if(doNotUseTex)anim.texture = tex;
				}else{
					Texture tex = null;
					if(info.user.length() > 0) tex = CE.getAssetTexture("mob"+info.skin);
					// Positive models load "mob<model>" through the SAnim and obj handlers, with
					// texture "mob<skin>" only when user is non-empty. They are scaled smaller
					// than FSQ models.
					anim = SAnim3D.loader.loadAnim(
							"mob"+info.model,
							tex,
							CE.getAssetSAnimHandler("mob"+info.model).read(),
							CE.getAssetObjHandler("mob"+info.model).read(),
							true,
							info.indicedMesh
							);
					mobCache.put((int)info.model, anim);
					anim.resize(1.25f);
				}
			}
			// Sets indiced on the cached instance; nothing here clears it for later requests.
			if(info.indicedMesh)anim.indiced = true;
			// Position and rotation are written onto the shared cached instance, so they hold the
			// values of the latest caller.
			anim.x = info.location.x;
			anim.y = 0;
			anim.z = info.location.y;
			anim.rotation = info.location.rotation;
			anim.type = Obj3D.TYPE.MOB;
		}
		return anim;
	}

	public static Vector3 getPosition(Anim3D anim) {
		// Returns a new vector, so changing it does not move the model.
		return new Vector3(anim.x,anim.y,anim.z);
	}
	
	/** Load the specified 3d <code>.3da</code> file stored in the ui folder */
	public static Obj3D loadUIObj(String name) throws FileNotFoundException{
		FileHandle _3daFile = Gdx.files.getFileHandle("ui"+File.separator+name+".3da",Files.FileType.Internal);
		// The .3da file names the obj file on its first line and the texture file on its second.
		// Both are resolved in the ui folder with the same file type.
		String content[] = _3daFile.readString().split("\n");
		FileHandle texture = Gdx.files.getFileHandle("ui"+File.separator+content[1],_3daFile.type());
		FileHandle obj = Gdx.files.getFileHandle("ui"+File.separator+content[0],_3daFile.type());
		// use the HD texture when available
		String hdPath = texture.path().replace(".png", ".hd.png");
		// On screens that are not low density, a ".hd.png" variant of the texture is used when
		// that file exists.
		if(!GUI.isLowDensity() && Gdx.files.getFileHandle("ui"+File.separator+hdPath,_3daFile.type()).exists()){
			texture = Gdx.files.getFileHandle("ui"+File.separator+hdPath,_3daFile.type());
		}
		Obj3D obj3d = new Obj3D(Obj3DLoader.loadObj(obj.read(),true,false),new Texture(texture));
		return obj3d ;
	}

	/** Convert the specified {@link Obj3D} type to an actor type code: 2 for mobs, 0 otherwise. */
	public static byte convertObjType2ActorType(Obj3D.TYPE type) {
		return type == Obj3D.TYPE.MOB ? (byte) 2 : (byte) 0;
	}

	public static Anim3D loadLootAnim(String name) throws IOException{
		// Not cached, unlike getMob, so each call reads the files again. It uses the anim handler
		// rather than the SAnim one, with no texture and a non-indexed mesh.
		return SAnim3D.loader.loadAnim(
				name, null, 
				CE.getAssetAnimHandler(name).read(),
				CE.getAssetObjHandler(name).read(),
				true,false);
	}
	
}
