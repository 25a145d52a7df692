/*
 * Loads the game's named sound effects once, at construction, through the inherited load method.
 * It also keeps a separate table of sounds that callers load and later fetch by a byte key.
 */
package net.valrofen.util;

import net.ce.CESoundHandler;
import net.britenix.util.struct.DynamicArray;
import net.valrofen.CharacterHall;

public class SoundHandler extends CESoundHandler{
	public CESound[] fxSounds;
	
	private final DynamicArray<CESound> dynas = new DynamicArray<CESound>((byte)15) {
		@Override
		protected CESound[] createArray(int size) {
			return new CESound[size];
		}
	};
	public CESound[] attacks =new CESound[CharacterHall.CLAZZ_NUM];
	public CESound potz = load("potion"),
		pond = load("pond"),rain = load("rain"),energy= load("energy"),
		dashF= load("dash"),dashM= load("dash2"),
		online= load("online"),cash= load("cash"),enhance= load("enhance"),
		radioactive= load("radioactive"), tick = load("tick"), click = load("click"),
		button = load("button"), earthquake = load("earthquake");
			
	public CESound up,pick;
	public SoundHandler() {
		// Attack sounds are numbered from 1, so sound attack_i goes to index i-1; with CLAZZ_NUM
		// 3, attack_1 to attack_3 fill indexes 0 to 2.
		for (byte i=1;i<=CharacterHall.CLAZZ_NUM;i++)
			attacks[i-1]= load("attack_"+i);
		
		up = load("up");
		pick = load("pop");	
	}
	
	/**@return dyna, must be loaded first with {@link #loadDyna(byte, String)} */
	public CESound dyna(byte ext) { return dynas.get(ext); }
	public void loadDyna(byte ext, String name) { 
		CESound s = load(name);
		dynas.set(ext, s); 
	}
}
